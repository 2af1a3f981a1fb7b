package p3;

/** The dropdown controller that FocusChangeDispatcher's other kind names; no job of this app makes one. */
public abstract class j_2 {
    public boolean l;
    public boolean m;

    public abstract void p();

    public abstract void s(boolean checked);
}
