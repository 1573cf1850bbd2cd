/*
 * Opens a project file from the options dialog. If the activity has unsaved changes, a warning
 * asks first, and ConfirmOpenFileListener launches the picker for the stored file on proceed.
 * Otherwise the picker launches right away.
 */
package eli.dayosoft.com.eli;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

class OpenFileClickListener implements View.OnClickListener {
    final MainActivity activity;
    final File file;

    OpenFileClickListener(MainActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        if (activity.isDirty()) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.warning))
                    .setMessage(activity.getString(R.string.current_project_not_saved))
                    .setPositiveButton(activity.getString(R.string.proceed), new ConfirmOpenFileListener(this))
                    .setNegativeButton(activity.getString(R.string.cancel), new DismissOpenFileListener(this))
                    .create().show();
        }
        else {
            activity.launchOpenFilePicker(file);
        }
        // The options dialog closes in both branches, so cancelling the warning leaves no dialog
        // open.
        activity.dialog.dismiss();
    }
}
