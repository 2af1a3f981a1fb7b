/*
 * Stores a kind and an owner that handleMessage never reads. Returning false tells a Handler the
 * message was not handled, so the Handler falls through to its own handleMessage.
 */
package messaging;

import android.os.Handler;
import android.os.Message;

/**
 * The callback of MainThreadGuard's handler. That handler is never kept, so no message reaches it
 * and it handles none.
 */
public final class MessageCallback implements Handler.Callback {
    public final int kind;
    public final Object owner;

    public MessageCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}
