/*
 * Dialog button handler whose only action is dismissing the clicked dialog; the activity reference
 * is kept but not used.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CloseDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
