/*
 * Saves the current drawing through AppUtils, then opens SettingsActivity for a result.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;
import android.content.Intent;

import eli.dayosoft.com.eli.export.AppUtils;

class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    OpenSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppUtils.saveProject(activity, activity.drawing);
        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
        AppUtils.saveProject(activity, activity.drawing);
        // Request code 4 identifies this launch in the result the activity receives when settings
        // returns.
        activity.startActivityForResult(settingsIntent, 4);
    }
}
