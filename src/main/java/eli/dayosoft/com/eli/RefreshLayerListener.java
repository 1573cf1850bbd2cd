package eli.dayosoft.com.eli;

import android.content.DialogInterface;

class RefreshLayerListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RefreshLayerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Shares the encoded file in the format chosen last. The dialog stays open.
        activity.shareEncoded(activity.encodeFormat);
    }
}
