/*
 * Dialog button handler that does nothing but dismiss the dialog it belongs to; its activity field
 * goes unread.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
