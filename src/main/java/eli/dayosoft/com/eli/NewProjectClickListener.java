/*
 * Starts a new project from the options dialog. If the activity reports unsaved changes, a warning
 * asks first: proceed goes through ConfirmNewProjectListener and cancel only closes the warning.
 * Otherwise the new-project dialog opens at once.
 */
package eli.dayosoft.com.eli;

import android.app.AlertDialog;
import android.view.View;

class NewProjectClickListener implements View.OnClickListener {
    final MainActivity activity;

    NewProjectClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.isDirty()) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.warning))
                    .setMessage(activity.getString(R.string.current_project_not_saved))
                    .setPositiveButton(activity.getString(R.string.proceed), new ConfirmNewProjectListener(this))
                    .setNegativeButton(activity.getString(R.string.cancel), new DismissNewProjectListener(this))
                    .create().show();
        }
        else {
            activity.showNewProjectDialog();
            // In the warning branch the options dialog stays open until ConfirmNewProjectListener
            // closes it on proceed.
            activity.dialog.dismiss();
        }
    }
}
