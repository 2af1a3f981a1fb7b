/*
 * Holds a MainActivity as an o3.d_2 implementation and adds no methods.
 */
package app.callbacks;

import com.lanbemex.player.MainActivity;

public final class MainActivityHolder implements o3.d_2 {

    public final MainActivity activity;

    public MainActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
