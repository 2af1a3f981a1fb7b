/*
 * Static wrappers that each forward to one platform call for notifications, app-ops, permissions
 * and fragments, so callers reach these APIs through a single class.
 */
package app.compat;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

public abstract class PlatformCompat {
    public static Notification.Action.Builder newActionBuilder(Icon icon, CharSequence title, PendingIntent pendingIntent) {
        return new Notification.Action.Builder(icon, title, pendingIntent);
    }

    /**
     * Returns the manager typed as Object; callers cast it to AppOpsManager before passing it to
     * noteProxyOp.
     */
    public static Object getAppOpsService(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    /**
     * Uses the NoThrow variant, so a denied or unknown op comes back as a mode value instead of a
     * SecurityException.
     */
    public static int noteProxyOp(AppOpsManager appOpsManager, String op, String proxiedPackageName) {
        return appOpsManager.noteProxyOpNoThrow(op, proxiedPackageName);
    }

    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static void requestPermissions(androidx.fragment.app.Fragment fragment, String[] permissionRequests, int requestCode) {
        fragment.requestPermissions(permissionRequests, requestCode);
    }

    public static void setLargeIcon(Notification.Builder builder, Icon icon) {
        builder.setLargeIcon(icon);
    }
}
