/*
 * Callback pairing an EmptyContext with resume, which receives the result.
 */
package coroutine.context;

public interface ResumptionCallback {

    EmptyContext getContext();

    void resume(Object result);
}
