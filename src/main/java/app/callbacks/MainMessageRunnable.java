/*
 * Runs one MainActivity action picked by kind. Kinds 0 to 3 call static MainActivity methods with
 * the activity, and 4, 5 and any other value show a fixed short toast.
 */
package app.callbacks;

import android.widget.Toast;

import com.lanbemex.player.MainActivity;

public final class MainMessageRunnable implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public MainMessageRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: MainActivity.focusFirstSourceTab(activity); break;
            case 1: MainActivity.showParseError(activity); break;
            case 2: MainActivity.clearCacheInBackground(activity); break;
            case 3: MainActivity.showCacheClearedToast(activity); break;
            // Toasts use the activity as context. Kind 6, and any value outside 0 to 5, falls to
            // the default message.
            case 4: Toast.makeText(activity, "Lỗi kết nối nguồn!", Toast.LENGTH_SHORT).show(); break;
            case 5: Toast.makeText(activity, "Phiên bản ứng dụng không hợp lệ!", Toast.LENGTH_SHORT).show(); break;
            default: Toast.makeText(activity, "Lỗi giải mã dữ liệu nguồn!", Toast.LENGTH_SHORT).show(); break;
        }
    }
}
