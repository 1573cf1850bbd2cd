/*
 * Loads the PlayActivity's project into its drawing view and starts playback. The strokes come
 * from the project's JSON, and an optional background image is applied. The view is then sized to
 * the project and the animation starts.
 */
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
            activity.drawingView.loadFromJson(activity.project.getDrawing());
            if (!TextUtils.isEmpty(activity.project.getBackgroundImage()) ) {
                Bitmap bitmap = activity.drawingView.setBackgroundImage(activity.project.getBackgroundImage(), activity.project.getFitMode());
                // Fit mode 1 also hands the decoded bitmap to the activity; any other mode skips
                // that step.
                if (activity.project.getFitMode() == 1) {
                    activity.applyBackgroundBitmap(bitmap);
                }
                // With a background image, resizing is skipped while the drawing view's width is
                // still 0. Without an image, the resize always runs.
                if (activity.drawingView.getWidth() != 0) {
                    activity.adjustToProjectSize();
                }
            }
            else {
                activity.adjustToProjectSize();
            }
            activity.startAnimation();
        } catch (JSONException e) {
            e.printStackTrace();
            // nothing to play: leave instead of showing a blank screen
            activity.finish();
        }
    }
}
