package eli.dayosoft.com.eli;

import android.view.View;

class NewProjectClickListener implements View.OnClickListener {
    final MainActivity activity;

    NewProjectClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A dirty project gets a warning first. In that case the options dialog stays open and
        // closes only when the user proceeds.
        if (activity.isDirty()) {
            new com.afollestad.materialdialogs.a_2.a(activity)
                    .b(activity.getString(R.string.warning))
                    .a(activity.getString(R.string.current_project_not_saved))
                    .b(activity.getString(R.string.proceed), new ConfirmNewProjectListener(this))
                    .a(activity.getString(R.string.cancel), new DismissNewProjectListener(this))
                    .a().show();
        }
        else {
            activity.showNewProjectDialog();
            activity.dialog.dismiss();
        }
    }
}
