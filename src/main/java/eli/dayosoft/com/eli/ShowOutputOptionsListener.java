/*
 * Dialog button that calls the activity's showEncodeOptions and makes no dismiss call of its own.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class ShowOutputOptionsListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ShowOutputOptionsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.showEncodeOptions();
    }
}
