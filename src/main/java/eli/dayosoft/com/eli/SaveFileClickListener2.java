/*
 * Saves the current drawing from the options dialog. With a current file name, it writes to that
 * file, clears the dirty flag and shows the name in a toast. On IOException it shows a failure
 * toast. Without a name, it launches the save picker for the stored file.
 */
package eli.dayosoft.com.eli;

import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

class SaveFileClickListener2 implements View.OnClickListener {
    final MainActivity activity;
    final File file;

    SaveFileClickListener2(MainActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        if (activity.currentFileName != null) {
            try {
                activity.saveDrawing(activity.currentFileName);
                // dirty is cleared only after saveDrawing returns, so a failed save keeps the
                // unsaved-changes warnings active.
                activity.dirty = false;
                Toast.makeText(activity, String.format(activity.getString(R.string.file_saved), activity.currentFileName), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(activity, R.string.file_not_saved, Toast.LENGTH_LONG).show();
            }
        }
        else {
            activity.launchSaveFilePicker(file);
        }
        activity.dialog.dismiss();
    }
}
