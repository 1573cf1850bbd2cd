/*
 * Saves canvas state and then starts an activity. The background step posts
 * UpdateCanvasSizeRunnable to the UI thread, and onPostExecute starts the stored intent.
 */
package eli.dayosoft.com.eli;

import android.content.Intent;
import android.os.AsyncTask;

class LaunchActivityTask extends AsyncTask {
    final MainActivity activity;
    final Intent intent;

    LaunchActivityTask(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        activity.runOnUiThread(new UpdateCanvasSizeRunnable(this));
        return null;
    }

    @Override
    protected void onPostExecute(Object value) {
        // The save runnable was queued on the main thread before this callback, so it runs first.
        activity.startActivity(intent);
    }
}
