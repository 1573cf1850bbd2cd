package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class DismissAndApplyListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissAndApplyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // Clear runs after dismissal, using clearStrokeDuration as it is at click time.
        activity.drawingView.addDelay(activity.clearStrokeDuration);
    }
}
