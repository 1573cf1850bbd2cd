// Stand-in for the support library's ActivityCompat: only its permission request.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public class ActivityCompat {

    /**
     * Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult
     * under requestCode. Below API 23 nothing can be asked, so the current grants are posted to
     * that callback instead.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid())
                            == PackageManager.PERMISSION_GRANTED
                            ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }
}
