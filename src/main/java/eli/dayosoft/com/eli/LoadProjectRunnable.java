package eli.dayosoft.com.eli;

import android.graphics.Bitmap;
import android.text.TextUtils;

import org.json.JSONException;

class LoadProjectRunnable implements Runnable {
    final PlayActivity activity;

    LoadProjectRunnable(PlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.drawingView.loadDrawingData(activity.project.getDrawingData());
            // Canvas size is synced after any background has loaded. With an image, syncing waits
            // until the view has a width, because 0 means it is not laid out yet.
            if (!TextUtils.isEmpty(activity.project.getBackgroundPath()) ) {
                Bitmap bitmap = activity.drawingView.loadBackground(activity.project.getBackgroundPath(), activity.project.getBackgroundMode());
                // Only background mode 1 also draws the loaded bitmap into the canvas.
                if (activity.project.getBackgroundMode() == 1) {
                    activity.drawBitmap(bitmap);
                }
                if (activity.drawingView.getWidth() != 0) {
                    activity.syncCanvasSize();
                }
            }
            else {
                activity.syncCanvasSize();
            }
            activity.startPlayback();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
