/*
 * Positive button of the unsaved-changes warning before opening a file; it starts the open-file
 * picker for the owner's stored file.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class ConfirmOpenFileListener implements DialogInterface.OnClickListener {
    final OpenFileClickListener owner;

    ConfirmOpenFileListener(OpenFileClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.activity.launchOpenFilePicker(owner.file);
    }
}
