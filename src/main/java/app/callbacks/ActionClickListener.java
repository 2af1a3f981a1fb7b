/*
 * Routes a view click to one of two static handlers picked by the kind fixed at construction.
 * Owner and target are held as Object and cast only when a click arrives.
 */
package app.callbacks;

import android.view.View;

import com.lanbemex.player.Channel;
import com.lanbemex.player.ChannelAdapter;
import com.lanbemex.player.MainActivity;

public final class ActionClickListener implements View.OnClickListener {

    public final int kind;
    public final Object owner;
    public final Object target;

    public ActionClickListener(Object owner, int kind, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (kind) {
            case 0: ChannelAdapter.handleItemClick((ChannelAdapter) owner, (Channel) target, view); break;
            // Every kind other than 0 ends here, so owner must be an AlertDialog and target a
            // MainActivity, or the click throws ClassCastException.
            default: MainActivity.exitApp((androidx.appcompat.app.AlertDialog) owner, (MainActivity) target, view); break;
        }
    }
}
