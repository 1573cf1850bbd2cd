package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class RefreshLayerListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RefreshLayerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Moves progress to pendingCount through setProgressSilently. The dialog stays open.
        MainActivity.setProgressSilently(activity, activity.pendingCount);
    }
}
