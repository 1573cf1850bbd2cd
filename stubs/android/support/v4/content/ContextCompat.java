// Stand-in for the support library's ContextCompat: only its permission check.
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

    /**
     * Whether this app holds the permission: PackageManager.PERMISSION_GRANTED or
     * PERMISSION_DENIED. Below API 23 permissions are granted at install time, so the check goes
     * through checkPermission with the app's own pid and uid.
     */
    public static int checkSelfPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.checkSelfPermission(permission);
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
}
