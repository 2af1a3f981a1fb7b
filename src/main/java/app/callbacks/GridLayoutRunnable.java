/*
 * Wraps a focus request for a grid position as a Runnable so that it can be posted and run later.
 * Kind 0 calls MainActivity.requestFocusAtHolderAlt, and any other kind calls
 * requestFocusAtHolder, each with the stored layout manager and position.
 */
package app.callbacks;

import com.lanbemex.player.MainActivity;

public final class GridLayoutRunnable implements Runnable {

    public final androidx.recyclerview.widget.GridLayoutManager layoutManager;
    public final int focusPosition;
    public final int kind;

    public GridLayoutRunnable(androidx.recyclerview.widget.GridLayoutManager layoutManager,
                              int focusPosition, int kind) {
        this.kind = kind;
        this.layoutManager = layoutManager;
        this.focusPosition = focusPosition;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: MainActivity.requestFocusAtHolderAlt(layoutManager, focusPosition); break;
            default: MainActivity.requestFocusAtHolder(layoutManager, focusPosition); break;
        }
    }
}
