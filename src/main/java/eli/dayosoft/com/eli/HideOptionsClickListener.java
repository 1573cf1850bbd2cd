/*
 * On click, calls the activity's pickImage and then dismisses the activity's current dialog.
 */
package eli.dayosoft.com.eli;

import android.view.View;

class HideOptionsClickListener implements View.OnClickListener {
    final MainActivity activity;

    HideOptionsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.pickImage();
        activity.dialog.dismiss();
    }
}
