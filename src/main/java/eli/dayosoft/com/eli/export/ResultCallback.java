package eli.dayosoft.com.eli.export;

import android.net.Uri;

/**
 * Receives what IntentHandler found in an intent.
 */
public interface ResultCallback {

    /**
     * A file to open, as a file:// Uri with its MIME type; both are null when the intent carried
     * no file.
     */
    void onUri(Uri uri, String type);

    /**
     * The path of a finished encode whose Share was tapped.
     */
    void onFilename(String filename);
}
