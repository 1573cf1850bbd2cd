/*
 * Dialog button that passes the stored EditText to the activity's createNewProject; no dismiss
 * call is made here.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameProjectListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText text;

    RenameProjectListener(MainActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.createNewProject(text);
    }
}
