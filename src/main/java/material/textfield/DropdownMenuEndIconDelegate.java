/*
 * Two public mutable flags sit beside abstract hooks that refresh the icon and set its checked
 * state; subclasses supply both hooks.
 */
package material.textfield;

/** The dropdown-menu end-icon delegate that FocusChangeDispatcher's other kind names; no job of this app makes one. */
public abstract class DropdownMenuEndIconDelegate {
    public boolean editTextHasFocus;
    public boolean dropdownPopupDirty;

    public abstract void refreshIconState();

    public abstract void setEndIconChecked(boolean checked);
}
