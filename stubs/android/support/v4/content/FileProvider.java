// Stand-in for the support library's FileProvider: only getUriForFile, which hands on to
// StreamProvider, the one provider that owns the app's file authority.
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import com.commonsware.cwac.provider.StreamProvider;

import java.io.File;

public class FileProvider {

    /**
     * A content URI for the file under the authority, served by StreamProvider.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return StreamProvider.getUriForFile(authority, file);
    }
}
