package eli.dayosoft.com.eli.export;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Works out what the activity was started with and reports it to a ResultCallback.
 */
public class IntentHandler {

    private static final String TAG = IntentHandler.class.getName();

    /**
     * Sent by the completion notification's Share, with the encoded file in the "filename" extra.
     */
    private static final String ENCODING_COMPLETE = "eli.dayosoft.com.eli.ENCODING_COMPLETE";

    /**
     * Type of the project files (.gffz), the same one used when a project is sent.
     */
    private static final String TYPE_PROJECT = "application/gffy";

    private static final String TYPE_UNKNOWN = "application/octet-stream";

    /**
     * The data of a VIEW intent or of a picker's result (no action), or the EXTRA_STREAM of a SEND,
     * goes to onUri with a type that is never null: the intent's own, else the content resolver's,
     * else one taken from the file name's extension. A content:// Uri is first copied to
     * files/imports under its display name and handed on as a file:// Uri. ENCODING_COMPLETE goes
     * to onFilename. Any other intent, or one without a Uri, gives onUri(null, null). A content
     * Uri that cannot be copied is only logged, and the callback is not called.
     */
    public static void handleIntent(Intent intent, Context context, ResultCallback callback) {
        if (intent != null && ENCODING_COMPLETE.equals(intent.getAction())) {
            callback.onFilename(intent.getStringExtra("filename"));
            return;
        }

        Uri uri = null;
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action)) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else if (action == null || Intent.ACTION_VIEW.equals(action)) {
                uri = intent.getData();
            }
        }

        if (uri == null) {
            callback.onUri(null, null);
            return;
        }

        // A wildcard such as image/* names no type that the callers can compare against.
        String type = intent.getType();
        if (type != null && type.contains("*")) {
            type = null;
        }

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            if (type == null) {
                type = context.getContentResolver().getType(uri);
            }
            try {
                File file = copyToImports(context, uri, type);
                uri = Uri.fromFile(file);
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "could not copy " + uri, e);
                return;
            }
        }

        if (type == null) {
            type = typeFromName(uri.getLastPathSegment());
        }

        Log.d(TAG, "handing on " + uri + " as " + type);
        callback.onUri(uri, type);
    }

    /**
     * Copies the content to files/imports, replacing an earlier import of the same name. The name
     * keeps only letters, digits, '.', '-' and '_', so the file:// Uri's text is the plain path.
     * A name without an extension gets one from the type, so .gffz projects and images are still
     * recognised by their names.
     */
    private static File copyToImports(Context context, Uri uri, String type) throws IOException {
        String name = displayName(context, uri);
        if (TextUtils.isEmpty(name)) {
            name = "import";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");

        if (name.lastIndexOf('.') <= 0 && type != null) {
            String extension = TYPE_PROJECT.equals(type) ? "gffz" : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (extension != null) {
                name = name + "." + extension;
            }
        }

        File dir = new File(context.getFilesDir(), "imports");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name);

        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /**
     * The provider's DISPLAY_NAME, else the Uri's last path segment (up to its last '/', which
     * some providers' document ids contain).
     */
    private static String displayName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column != -1) {
                        name = cursor.getString(column);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (name != null) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        return name;
    }

    /**
     * For example "walk.gffz" gives application/gffy and "cat.PNG" gives image/png. Names without
     * a known extension give application/octet-stream.
     */
    private static String typeFromName(String name) {
        if (name == null || name.lastIndexOf('.') == -1) {
            return TYPE_UNKNOWN;
        }

        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (extension.equals("gffz")) {
            return TYPE_PROJECT;
        } else if (extension.equals("json")) {
            return "application/json";
        }

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : TYPE_UNKNOWN;
    }
}
