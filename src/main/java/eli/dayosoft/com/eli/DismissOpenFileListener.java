/*
 * Negative button of the open-file warning. It only closes the warning, since the options dialog
 * was already dismissed.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class DismissOpenFileListener implements DialogInterface.OnClickListener {
    final OpenFileClickListener owner;

    DismissOpenFileListener(OpenFileClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
