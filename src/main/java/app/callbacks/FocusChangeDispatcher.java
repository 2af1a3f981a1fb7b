package app.callbacks;

import android.content.Context;
import android.view.View;

import com.lanbemex.player.ChannelAdapter;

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
                p3.c_2 controller = (p3.c_2) owner;
                controller.s(controller.t());
                break;
            }
            default: {
                p3.j_2 controller = (p3.j_2) owner;
                controller.l = hasFocus;
                controller.p();
                if (!hasFocus) {
                    controller.s(false);
                    controller.m = false;
                }
                break;
            }
        }
    }
}
