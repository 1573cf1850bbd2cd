/*
 * Positive button of the unsaved-changes warning before a new project: opens the new-project
 * dialog, then closes this warning and the activity's current dialog.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class ConfirmNewProjectListener implements DialogInterface.OnClickListener {
    final NewProjectClickListener owner;

    ConfirmNewProjectListener(NewProjectClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.activity.showNewProjectDialog();
        dialogInterface.dismiss();
        owner.activity.dialog.dismiss();
    }
}
