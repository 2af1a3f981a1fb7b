package app.callbacks;

import com.lanbemex.player.MainActivity;

public final class GridLayoutRunnable implements Runnable {

    public final androidx.recyclerview.widget.GridLayoutManager layoutManager;
    public final int arg;
    public final int kind;

    public GridLayoutRunnable(androidx.recyclerview.widget.GridLayoutManager layoutManager,
                              int arg, int kind) {
        this.kind = kind;
        this.layoutManager = layoutManager;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: MainActivity.requestFocusAtHolderAlt(layoutManager, arg); break;
            default: MainActivity.requestFocusAtHolder(layoutManager, arg); break;
        }
    }
}
