package eli.dayosoft.com.eli;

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
        // A dirty project needs confirmation before loading. The options dialog closes in both
        // branches, so any warning stays as the only dialog.
        if (activity.isDirty()) {
            new com.afollestad.materialdialogs.a_2.a(activity)
                    .b(activity.getString(R.string.warning))
                    .a(activity.getString(R.string.current_project_not_saved))
                    .b(activity.getString(R.string.proceed), new ConfirmOpenFileListener(this))
                    .a(activity.getString(R.string.cancel), new DismissOpenFileListener(this))
                    .a().show();
        }
        else {
            activity.launchOpenFilePicker(file);
        }
        activity.dialog.dismiss();
    }
}
