/*
 * Copies an image picked by URI into app storage off the UI thread while a progress dialog shows.
 * The background step decodes the URI through the activity and writes the bitmap as PNG to a new
 * file in the files directory. That file is named by the current time in milliseconds, and the
 * step returns its canonical path. onPostExecute then closes the dialog and hands the path on.
 */
package eli.dayosoft.com.eli;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class SaveBitmapTask extends AsyncTask<Void, Void, String> {
    final MainActivity activity;
    final Uri uri;
    final ProgressDialog dialog;

    SaveBitmapTask(MainActivity activity, Uri uri, ProgressDialog dialog) {
        this.activity = activity;
        this.uri = uri;
        this.dialog = dialog;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return saveBitmapToFile(voids);
    }

    @Override
    protected void onPostExecute(String fileLocation) {
        onFileSaved(fileLocation);
    }

    protected String saveBitmapToFile(Void... arg) {
        String fileLocation = null;
        try {
            Bitmap bitmap = activity.decodeUri(uri);
            File filesDir = activity.getFilesDir();
            File newFile = new File(filesDir.getCanonicalPath() + File.separator + System.currentTimeMillis());
            newFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(newFile);
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // The path is set last, so an IOException at any earlier step leaves fileLocation
            // null.
            fileLocation = newFile.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null means loading or writing failed. onFileSaved then closes the progress dialog, says
        // so and applies nothing.
        return fileLocation;
    }

    protected void onFileSaved(String fileUri) {
        dialog.dismiss();
        if (fileUri != null) {
            // The stored copy's path, not the picked URI, goes on to the scale options step.
            activity.showScaleOptions(fileUri);
        } else {
            Toast.makeText(activity, R.string.image_not_loaded, Toast.LENGTH_LONG).show();
        }

    }
}
