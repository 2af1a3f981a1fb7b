/*
 * Singleton empty coroutine context: every instance hashes to zero and prints a fixed name, and
 * deserialization resolves back to INSTANCE.
 */
package coroutine.context;

import java.io.Serializable;

public final class EmptyContext implements Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }

    // Deserializing hands back the shared instance, which equals compares by identity.
    private Object readResolve() {
        return INSTANCE;
    }
}
