/*
 * Dialog button that dismisses the clicked dialog first and then calls the activity's togglePause.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class DismissAndRefreshListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissAndRefreshListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.togglePause();
    }
}
