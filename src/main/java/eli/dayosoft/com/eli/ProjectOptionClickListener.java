/*
 * On click, calls the activity's resetBackground with the button and view stored at construction,
 * then dismisses the activity's dialog.
 */
package eli.dayosoft.com.eli;

import android.view.View;
import android.widget.Button;

class ProjectOptionClickListener implements View.OnClickListener {
    final MainActivity activity;
    final Button button;
    final View view;

    ProjectOptionClickListener(MainActivity activity, Button button, View view) {
        this.activity = activity;
        this.button = button;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        // this.view is the stored view, not the clicked view, because the parameter shadows the
        // field.
        activity.resetBackground(button, this.view);
        activity.dialog.dismiss();
    }
}
