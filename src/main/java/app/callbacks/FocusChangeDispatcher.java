/*
 * Sends a focus change to one of three handlers picked by kind. Kind 0 goes to a static
 * ChannelAdapter handler for list items, and the others go to a text-field end-icon delegate.
 * Owner is cast on every event, so it must be a Context, a ClearTextEndIconDelegate or a
 * DropdownMenuEndIconDelegate to match kind 0, 1 or any other value.
 */
package app.callbacks;

import android.content.Context;
import android.view.View;

import com.lanbemex.player.ChannelAdapter;

import material.textfield.ClearTextEndIconDelegate;
import material.textfield.DropdownMenuEndIconDelegate;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {

    public final int kind;
    public final Object owner;

    public FocusChangeDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onFocusChange(android.view.View v, boolean hasFocus) {
        switch (kind) {
            case 0: ChannelAdapter.onItemFocusChange((Context) owner, v, hasFocus); break;
            case 1: {
                ClearTextEndIconDelegate delegate = (ClearTextEndIconDelegate) owner;
                // hasFocus is not used here; the delegate computes visibility itself through
                // shouldBeVisible.
                delegate.animateIcon(delegate.shouldBeVisible());
                break;
            }
            default: {
                DropdownMenuEndIconDelegate delegate = (DropdownMenuEndIconDelegate) owner;
                // The flag is stored before refreshIconState runs. Losing focus also unchecks the
                // end icon and clears dropdownPopupDirty.
                delegate.editTextHasFocus = hasFocus;
                delegate.refreshIconState();
                if (!hasFocus) {
                    delegate.setEndIconChecked(false);
                    delegate.dropdownPopupDirty = false;
                }
                break;
            }
        }
    }
}
