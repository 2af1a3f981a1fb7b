/*
 * An abstract contract: report whether the icon should show, and animate it to a given visibility.
 */
package material.textfield;

/** The clear-text end-icon delegate that FocusChangeDispatcher's kind 1 names; no job of this app makes one. */
public abstract class ClearTextEndIconDelegate {
    public abstract boolean shouldBeVisible();

    public abstract void animateIcon(boolean visible);
}
