package eli.dayosoft.com.eli.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.commonsware.cwac.provider.StreamProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The branches of IntentHandler that opening from outside and the GET_CONTENT result rest on. */
@RunWith(RobolectricTestRunner.class)
public class IntentHandlerTest {

    /**
     * The same value must go to setupContentProvider and to getUriForFile, or the URIs the tests
     * build point at no registered provider.
     */
    private static final String AUTHORITY = "eli.dayosoft.com.eli.fileprovider";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registered again before each test so content URIs under AUTHORITY can be opened through
        // the application context.
        Robolectric.setupContentProvider(StreamProvider.class, AUTHORITY);
    }

    @Test
    public void launchesWithoutAUriRestoreAndEncodingCompleteSharesItsFile() {
        assertEquals(Arrays.asList("file /x/share.gif"),
                handle(new Intent("eli.dayosoft.com.eli.ENCODING_COMPLETE").putExtra("filename", "/x/share.gif")));
        // Intents without a usable URI, including a null intent, still produce exactly one onUri
        // call, with a null uri and a null type.
        assertEquals(Arrays.asList("uri null null"), handle(new Intent(Intent.ACTION_MAIN)));
        assertEquals(Arrays.asList("uri null null"), handle(new Intent(Intent.ACTION_VIEW)));
        assertEquals(Arrays.asList("uri null null"), handle(new Intent(Intent.ACTION_SEND)));
        assertEquals(Arrays.asList("uri null null"), handle(null));
        // Only the stream of a SEND counts, and a GET_CONTENT launch is not opened.
        assertEquals(Arrays.asList("uri null null"),
                handle(new Intent(Intent.ACTION_SEND).setData(Uri.parse("file:///x/a.gffz"))));
    }

    @Test
    public void fileUriTypeIsTheIntentsElseFromTheExtension() {
        assertEquals(Arrays.asList("uri file:///x/walk.gffz application/gffy"),
                handle(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///x/walk.gffz"))));
        assertEquals(Arrays.asList("uri file:///x/cat.PNG image/png"),
                handle(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///x/cat.PNG"))));
        assertEquals(Arrays.asList("uri file:///x/old.json application/json"),
                handle(new Intent().setData(Uri.parse("file:///x/old.json"))));
        // With no extension in the name, the type set on the intent, image/jpeg, is the one
        // reported.
        assertEquals(Arrays.asList("uri file:///x/photo image/jpeg"),
                handle(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///x/photo"), "image/jpeg")));
        // No intent type and no extension give application/octet-stream.
        assertEquals(Arrays.asList("uri file:///x/notes application/octet-stream"),
                handle(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///x/notes"))));
    }

    @Test
    public void contentIsCopiedIntoImportsAndHandedOnAsAFile() throws Exception {
        File imports = new File(context.getFilesDir(), "imports");
        File project = write("my walk.gffz", "project");
        // The space in "my walk.gffz" becomes an underscore in the copy, and the .gffz extension
        // gives application/gffy.
        assertEquals(Arrays.asList("uri file://" + new File(imports, "my_walk.gffz").getPath() + " application/gffy"),
                handle(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, StreamProvider.getUriForFile(AUTHORITY, project))));
        assertEquals("project", read(new File(imports, "my_walk.gffz")));

        // A name without an extension gets one from the type, so the callers still recognise it.
        Uri shared = StreamProvider.getUriForFile(AUTHORITY, write("shared", "image"));
        // The same source file is handled twice with different types, so the copy's extension
        // (.png, then .gffz) comes from the intent type.
        assertEquals(Arrays.asList("uri file://" + new File(imports, "shared.png").getPath() + " image/png"),
                handle(new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "image/png")));
        assertEquals(Arrays.asList("uri file://" + new File(imports, "shared.gffz").getPath() + " application/gffy"),
                handle(new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "application/gffy")));
        assertEquals("image", read(new File(imports, "shared.gffz")));
    }

    @Test
    public void unreadableContentIsNotHandedOn() {
        // The file is never written, so the provider cannot open it.
        Uri missing = StreamProvider.getUriForFile(AUTHORITY, new File(context.getFilesDir(), "gone.gffz"));
        assertTrue(handle(new Intent(Intent.ACTION_VIEW, missing)).isEmpty());
    }

    /**
     * Calls are collected in order in a list, so each assertion also checks that exactly one
     * callback, or none, was made.
     */
    private List<String> handle(Intent intent) {
        final List<String> calls = new ArrayList<>();
        IntentHandler.handleIntent(intent, context, new ResultCallback() {
            @Override
            public void onUri(Uri uri, String type) {
                calls.add("uri " + uri + " " + type);
            }

            @Override
            public void onFilename(String filename) {
                calls.add("file " + filename);
            }
        });
        return calls;
    }

    private File write(String name, String text) throws Exception {
        // Sources live under the cache dir, apart from the imports folder, so each check reads the
        // copy and not the original.
        File dir = new File(context.getCacheDir(), "source");
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String read(File file) throws Exception {
        return AppUtils.readText(new FileReader(file));
    }
}
