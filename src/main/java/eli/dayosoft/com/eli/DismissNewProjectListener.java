/*
 * Negative button of the new-project warning. It closes only the warning, so the activity's
 * options dialog stays open.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class DismissNewProjectListener implements DialogInterface.OnClickListener {
    final NewProjectClickListener owner;

    DismissNewProjectListener(NewProjectClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
