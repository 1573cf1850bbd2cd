/*
 * On click, calls the activity's launchSaveFilePicker with the stored file and then dismisses the
 * activity's current dialog.
 */
package eli.dayosoft.com.eli;

import android.view.View;

import java.io.File;

class LoadFileClickListener implements View.OnClickListener {
    final MainActivity activity;
    final File file;

    LoadFileClickListener(MainActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        activity.launchSaveFilePicker(file);
        activity.dialog.dismiss();
    }
}
