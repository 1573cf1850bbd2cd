/*
 * Dialog button that dismisses its dialog first and only then calls the activity's startPlayback.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class ReloadDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ReloadDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.startPlayback();
    }
}
