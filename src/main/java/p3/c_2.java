package p3;

/** The end-icon controller that FocusChangeDispatcher's kind 1 names; no job of this app makes one. */
public abstract class c_2 {
    public abstract boolean t();

    public abstract void s(boolean visible);
}
