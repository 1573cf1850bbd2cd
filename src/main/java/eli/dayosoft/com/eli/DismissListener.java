/*
 * Dialog click handler that only dismisses the clicked dialog, ignoring which button was pressed.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
