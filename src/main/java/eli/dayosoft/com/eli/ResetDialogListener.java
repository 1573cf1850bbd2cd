/*
 * Dialog button that calls the activity's discardDrawing and then dismisses its dialog.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class ResetDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ResetDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.discardDrawing();
        dialogInterface.dismiss();
    }
}
