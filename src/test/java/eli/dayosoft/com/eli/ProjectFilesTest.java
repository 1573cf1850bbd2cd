/*
 * Exercises project files, canvas backgrounds and opening from other apps through MainActivity's
 * file options dialog. Two content providers are registered per test. StreamProvider serves
 * content uris for arbitrary files under the app's file provider authority. MediaProvider answers
 * image picks with a DATA column holding the file path. The picker and crop activities are not run
 * by the platform. Helpers capture each started intent, build the real FilePickerActivity or write
 * the crop output themselves, and then feed the result back with receiveResult. Saved files are
 * read back as gzip or plain JSON and compared with the drawing view's JSON.
 */
package eli.dayosoft.com.eli;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.commonsware.cwac.provider.StreamProvider;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.model.AnimationProject;
import eli.dayosoft.com.eli.view.DrawingView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Project files, the canvas background and opening from outside, through the file
 * options dialog (the file button) and the activities that answer it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectFilesTest {

    private static final String AUTHORITY = "eli.dayosoft.com.eli.fileprovider";

    private File projectsDir;

    @Before
    public void setUp() {
        // Save and open pickers are answered with entries relative to this folder, so it must
        // exist before a test lists it.
        projectsDir = RuntimeEnvironment.getApplication().getExternalFilesDir("projects");
        projectsDir.mkdirs();
        // Registered so StreamProvider.getUriForFile uris can be opened by the app's content
        // resolver.
        Robolectric.setupContentProvider(StreamProvider.class, AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        // One test makes paused AsyncTasks run inline; resetting keeps that executor from leaking
        // into later tests.
        ShadowPausedAsyncTask.reset();
    }

    // ---- files

    @Test
    public void namedProjectIsSavedInTheChosenFolderThenInPlace() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.drag(activity, 60, 60, 120, 90, 160, 140);

        AlertDialog options = openFileOptions(activity);
        ((EditText) options.findViewById(R.id.name)).setText("walk");
        click(options, R.id.save_button);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The save path starts the picker with mode 2; opening uses mode 0.
        assertEquals(2, picker.getIntExtra("nononsense.intent.MODE", -1));
        // Choosing "." picks the projects folder itself, and the file name comes from the name
        // field with the .gffz extension.
        answerWithPicker(activity, picker, ".");

        File saved = new File(projectsDir, "walk.gffz");
        assertEquals(saved.getCanonicalPath(), activity.currentFileName);
        assertFalse(activity.dirty);
        JSONObject json = readGzipJson(saved);
        assertEquals("walk", json.getString("name"));
        // The saved file is gzipped JSON whose drawing array matches the view's strokes.
        assertEquals(activity.drawingView.toJson().toString(), json.getJSONArray("drawing").toString());

        AppTestSupport.drag(activity, 200, 60, 240, 100);
        // With a current file, save writes in place without starting the picker.
        click(openFileOptions(activity), R.id.save_button);

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The first drag and this one give two strokes.
        assertEquals(2, readGzipJson(saved).getJSONArray("drawing").length());
        assertFalse(activity.dirty);

        // A save that fails says so and leaves the work unsaved.
        activity.currentFileName = new File(projectsDir, "gone/walk.gffz").getPath();
        AppTestSupport.drag(activity, 260, 60, 280, 100);
        click(openFileOptions(activity), R.id.save_button);
        assertEquals(activity.getString(R.string.file_not_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.dirty);
    }

    @Test
    public void saveAsOntoAnExistingFileAsksAndYesOverwritesThatFile() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.drag(activity, 60, 60, 120, 90);
        activity.currentFileName = new File(projectsDir, "mine.gffz").getCanonicalPath();
        File other = new File(projectsDir, "other.gffz");
        writeText(other, "old");

        click(openFileOptions(activity), R.id.saveas_button);
        answerWithPicker(activity, shadowOf(activity).getNextStartedActivityForResult().intent, "other.gffz");
        // Before the overwrite question is answered the existing file is untouched.
        assertEquals("old", readText(new java.io.FileReader(other)));

        AppTestSupport.press(AppTestSupport.POSITIVE);

        assertEquals(other.getCanonicalPath(), activity.currentFileName);
        assertEquals(1, readGzipJson(other).getJSONArray("drawing").length());
        // After Save As the project lives only at the chosen file; the earlier current name is
        // never written.
        assertFalse(new File(projectsDir, "mine.gffz").exists());
    }

    @Test
    public void openAfterTheWarningLoadsAGzippedProject() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        JSONArray strokes = drawStrokes(activity);
        File file = new File(projectsDir, "walk.gffz");
        // Gzipped project with a 300×200 canvas, which assertLoaded checks.
        writeProject(file, strokes, Color.BLUE, true);
        AppTestSupport.drag(activity, 30, 30, 40, 40);

        click(openFileOptions(activity), R.id.open_button);
        // A dirty drawing gets a warning first, and the picker is started only after the positive
        // answer.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AppTestSupport.press(AppTestSupport.POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(0, picker.getIntExtra("nononsense.intent.MODE", -1));
        answerWithPicker(activity, picker, "walk.gffz");

        assertLoaded(activity, strokes, Color.BLUE);
        assertEquals(file.getCanonicalPath(), activity.currentFileName);
        assertFalse(activity.dirty);
    }

    @Test
    public void openOfACleanProjectLoadsAPlainJsonProjectWithDefaults() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        JSONArray strokes = drawStrokes(activity);
        // Clearing dirty skips the discard warning, so the picker starts on the first click.
        activity.dirty = false;
        File file = new File(projectsDir, "plain.json");
        // Plain, uncompressed JSON with no name, fps or background, so the loader's defaults must
        // fill them in.
        writeText(file, new JSONObject().put("drawing", strokes).put("width", 300).put("height", 200).toString());

        click(openFileOptions(activity), R.id.open_button);
        answerWithPicker(activity, shadowOf(activity).getNextStartedActivityForResult().intent, "plain.json");

        assertLoaded(activity, strokes, Color.WHITE);
        assertEquals("untitled", activity.drawing.getName());
        assertEquals(12, activity.drawing.getFps());
        assertEquals(file.getCanonicalPath(), activity.currentFileName);
    }

    @Test
    public void newProjectAfterTheWarningAsksANameAndStartsEmpty() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.drag(activity, 60, 60, 120, 90);
        activity.currentFileName = new File(projectsDir, "old.gffz").getPath();

        AlertDialog options = openFileOptions(activity);
        click(options, R.id.new_project_button);
        AppTestSupport.press(AppTestSupport.POSITIVE);
        AlertDialog nameDialog = AppTestSupport.latestDialog();
        // Confirming the warning dismisses the options dialog before the name dialog appears.
        assertFalse(options.isShowing());
        ((EditText) nameDialog.findViewById(R.id.title)).setText("second");
        AppTestSupport.press(nameDialog, AppTestSupport.POSITIVE);

        assertEquals("second", activity.drawing.getName());
        assertEquals(0, activity.drawingView.getCount());
        assertEquals(0, activity.drawingView.toJson().length());
        // A new project has no file yet, so the next save goes through the picker.
        assertNull(activity.currentFileName);
        assertFalse(activity.dirty);
    }

    @Test
    public void sendProjectSharesAContentUriThatReadsBackTheSavedFile() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        AppTestSupport.drag(activity, 60, 60, 120, 90);
        activity.drawing.setName("walk");

        click(openFileOptions(activity), R.id.save_drive);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gffy", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The shared copy is written under the internal files/projects folder as name_digits.gffz,
        // and it is the only file there.
        File[] written = new File(activity.getFilesDir(), "projects").listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().matches("walk_\\d+\\.gffz"));
        // Reading the content uri through the resolver and gunzipping gives back the same project
        // JSON.
        JSONObject json = readJson(new GZIPInputStream(activity.getContentResolver().openInputStream(stream)));
        assertEquals("walk", json.getString("name"));
        assertEquals(activity.drawingView.toJson().toString(), json.getJSONArray("drawing").toString());
    }

    @Test
    public void openFromAnotherAppOpensAFileOrContentResult() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        JSONArray strokes = drawStrokes(activity);
        File file = new File(activity.getFilesDir(), "walk.gffz");
        writeProject(file, strokes, Color.BLUE, true);

        click(openFileOptions(activity), R.id.open_drive);
        Intent getContent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        shadowOf(activity).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Moves the clock 100 ms so the delayed load has run before the checks.
        AppTestSupport.advance(100);
        assertLoaded(activity, strokes, Color.BLUE);

        File shared = new File(activity.getFilesDir(), "shared.gffz");
        writeProject(shared, new JSONArray().put(strokes.get(0)), Color.GREEN, true);
        click(openFileOptions(activity), R.id.open_drive);
        getContent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(getContent, Activity.RESULT_OK,
                new Intent().setData(StreamProvider.getUriForFile(AUTHORITY, shared)));
        AppTestSupport.advance(100);
        assertEquals(1, activity.drawingView.toJson().length());
        assertEquals(Color.GREEN, activity.drawingView.getBackgroundColor());
    }

    // ---- background

    @Test
    public void pickedImageCroppedToTheCanvasBecomesTheBackground() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        File image = writePng(activity, "red.png", Color.RED, 80, 40);

        AlertDialog scale = pickImage(activity, MediaProvider.uriFor(image));
        // Crop is preselected in the scale dialog and is stored as fit mode 2.
        assertTrue(((RadioButton) scale.findViewById(R.id.crop_image_option)).isChecked());
        AppTestSupport.press(scale, AppTestSupport.POSITIVE);

        assertEquals(image.getPath(), activity.drawing.getBackgroundImage());
        assertEquals(2, activity.drawing.getFitMode());
        // In crop mode the canvas keeps filling its parent instead of taking the image's size.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.drawingView.getLayoutParams().width);
        assertEquals(Color.RED, canvasPixel(activity, 3, 3));
    }

    @Test
    public void pickedImageFittedSizesTheCanvasToItAlsoOnTheNextStart() throws Exception {
        AppTestSupport.markHintsShown();
        ActivityController<MainActivity> controller = AppTestSupport.start(AppTestSupport.launchIntent());
        MainActivity activity = controller.get();
        File image = writePng(activity, "tall.png", Color.RED, 40, 80);

        AlertDialog scale = pickImage(activity, MediaProvider.uriFor(image));
        ((RadioButton) scale.findViewById(R.id.fit_image_option)).setChecked(true);
        AppTestSupport.press(scale, AppTestSupport.POSITIVE);
        AppTestSupport.advance(100);

        assertEquals(image.getPath(), activity.drawing.getBackgroundImage());
        assertEquals(1, activity.drawing.getFitMode());
        int width = activity.drawingView.getWidth();
        int height = activity.drawingView.getHeight();
        assertTrue(width > 0);
        // The 40×80 image makes the fitted canvas twice as high as it is wide, within 2 pixels of
        // rounding.
        assertEquals(width * 2, height, 2);
        assertEquals(Color.RED, canvasPixel(activity, width - 2, height - 2));

        controller.pause().stop().destroy();
        MainActivity later = AppTestSupport.start(AppTestSupport.launchIntent()).get();
        // The fitted size is restored from the saved project on the next start.
        assertEquals(width, later.drawingView.getWidth());
        assertEquals(height, later.drawingView.getHeight());
        assertEquals(Color.RED, canvasPixel(later, width - 2, height - 2));
    }

    @Test
    public void customCropStartsTheCropActivityWhoseResultBecomesTheBackground() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        File image = writePng(activity, "red.png", Color.RED, 80, 40);

        AlertDialog scale = pickImage(activity, MediaProvider.uriFor(image));
        ((RadioButton) scale.findViewById(R.id.crop_custom_option)).setChecked(true);
        AppTestSupport.press(scale, AppTestSupport.POSITIVE);

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        // The crop input is a file uri built from MediaProvider's DATA path.
        assertEquals(Uri.fromFile(image), crop.getData());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the crop activity by writing its output file before returning the result.
        writePng(new File(output.getPath()), Color.GREEN, 60, 40);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        AppTestSupport.advance(100);

        assertEquals(output.getPath(), activity.drawing.getBackgroundImage());
        // A custom crop is stored as fit mode 1, the same as fit.
        assertEquals(1, activity.drawing.getFitMode());
        assertEquals(Color.GREEN, canvasPixel(activity, 3, 3));
    }

    @Test
    public void pickedImageWithoutAPathIsCopiedIntoAppStorageFirst() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Makes the copy task run inline so the copy exists when the dialog's positive button
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File image = writePng(new File(activity.getCacheDir(), "outside.png"), Color.RED, 50, 30);

        // The StreamProvider uri, unlike MediaProvider's, leads the app to copy the image into its
        // files folder before using it.
        AlertDialog scale = pickImage(activity, StreamProvider.getUriForFile(AUTHORITY, image));
        AppTestSupport.press(scale, AppTestSupport.POSITIVE);

        File copy = new File(activity.drawing.getBackgroundImage());
        assertEquals(activity.getFilesDir().getCanonicalPath(), copy.getParent());
        Bitmap copied = BitmapFactory.decodeFile(copy.getPath());
        assertEquals(50, copied.getWidth());
        assertEquals(Color.RED, copied.getPixel(10, 10));
        assertEquals(Color.RED, canvasPixel(activity, 3, 3));

        // An image that cannot be read closes the progress dialog, says so and changes nothing.
        AlertDialog progress = pickImage(activity, StreamProvider.getUriForFile(AUTHORITY, new File(activity.getCacheDir(), "gone.png")));
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.image_not_loaded), ShadowToast.getTextOfLatestToast());
        assertEquals(copy.getPath(), activity.drawing.getBackgroundImage());
    }

    @Test
    public void backgroundColourFromThePickerReplacesTheImage() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        // The path need not exist; the test only checks that choosing a colour clears it.
        activity.drawing.setBackgroundImage("/nowhere.png");

        click(openFileOptions(activity), R.id.set_background_color);
        AlertDialog picker = AppTestSupport.latestDialog();
        ((ColorPicker) picker.findViewById(R.id.picker)).setColor(Color.BLUE);
        AppTestSupport.press(picker, AppTestSupport.POSITIVE);

        assertNull(activity.drawing.getBackgroundImage());
        assertEquals(Color.BLUE, activity.drawing.getBackgroundColor());
        assertEquals(Color.BLUE, activity.drawingView.getBackgroundColor());
        assertEquals(Color.BLUE, canvasPixel(activity, 3, 3));
    }

    @Test
    public void unsetBackgroundGoesBackToWhiteWithoutAnImage() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        File image = writePng(activity, "red.png", Color.RED, 80, 40);
        AppTestSupport.press(pickImage(activity, MediaProvider.uriFor(image)), AppTestSupport.POSITIVE);

        AlertDialog options = openFileOptions(activity);
        View unset = options.findViewById(R.id.unset_image_background);
        // The unset entry is shown because an image background is set.
        assertEquals(View.VISIBLE, unset.getVisibility());
        click(options, R.id.unset_image_background);

        assertNull(activity.drawing.getBackgroundImage());
        assertEquals(Color.WHITE, activity.drawing.getBackgroundColor());
        assertEquals(Color.WHITE, activity.drawingView.getBackgroundColor());
        assertNotEquals(Color.RED, canvasPixel(activity, 3, 3));
    }

    // ---- open from outside

    @Test
    public void viewOfAProjectFileOpensIt() throws Exception {
        MainActivity first = AppTestSupport.startMain();
        JSONArray strokes = drawStrokes(first);
        File file = new File(first.getFilesDir(), "walk.gffz");
        writeProject(file, strokes, Color.BLUE, true);

        // ACTION_VIEW with a file uri and the project type opens that file, which becomes the
        // current file.
        MainActivity activity = AppTestSupport.start(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/gffy")).get();

        assertLoaded(activity, strokes, Color.BLUE);
        assertEquals(file.getCanonicalPath(), activity.currentFileName);
    }

    @Test
    public void sendOfAnImageStreamMakesItsCopyTheBackgroundOfTheDrawingHad() throws Exception {
        AppTestSupport.markHintsShown();
        ActivityController<MainActivity> own = AppTestSupport.start(AppTestSupport.launchIntent());
        MainActivity first = own.get();
        JSONArray strokes = drawStrokes(first);
        first.drawing.setName("walk");
        // Destroying the first run saves its drawing and name, which the SEND start below must
        // keep.
        own.pause().stop().destroy();
        File image = writePng(new File(first.getCacheDir(), "photo.png"), Color.RED, 80, 40);

        MainActivity activity = AppTestSupport.start(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, StreamProvider.getUriForFile(AUTHORITY, image))).get();
        AlertDialog scale = AppTestSupport.latestDialog();
        assertNotNull(scale.findViewById(R.id.scale_options_group));
        AppTestSupport.press(scale, AppTestSupport.POSITIVE);

        // The copy keeps the source file's name under files/imports.
        File copy = new File(activity.getFilesDir(), "imports/photo.png");
        assertEquals(copy.getPath(), activity.drawing.getBackgroundImage());
        assertTrue(copy.exists());
        assertEquals(Color.RED, canvasPixel(activity, 3, 3));
        assertEquals(strokes.toString(), activity.drawingView.toJson().toString());
        assertEquals("walk", activity.drawing.getName());
    }

    @Test
    @Config(qualifiers = "land")
    public void projectFromALargerCanvasIsFittedOnceAndStaysSo() throws Exception {
        MainActivity first = AppTestSupport.startMain();
        JSONArray strokes = drawStrokes(first);
        // Reloading the strokes into the view before scaling them by 2 about the origin gives a
        // drawing twice the size.
        first.drawingView.loadFromJson(strokes);
        first.drawingView.applyTransform(new DrawingView.ScaleMapper(2, 0, 0));
        File file = new File(first.getFilesDir(), "big.json");
        writeText(file, new JSONObject().put("drawing", first.drawingView.toJson())
                .put("width", 2 * first.drawingView.getWidth()).put("height", 2 * first.drawingView.getHeight()).toString());

        ActivityController<MainActivity> controller = AppTestSupport.start(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/json"));
        MainActivity activity = controller.get();

        // Opening returns the strokes to their original coordinates.
        assertEquals(strokes.toString(), activity.drawingView.toJson().toString());
        JSONObject point = strokes.getJSONObject(0).getJSONArray("line_strokes").getJSONObject(0);
        float x = (float) point.getDouble("startX"), y = (float) point.getDouble("startY");
        // The first point is drawn where it was originally, and nothing is drawn at its doubled
        // position.
        assertTrue(Color.red(canvasPixel(activity, (int) x, (int) y)) < 128);
        assertEquals(Color.WHITE, canvasPixel(activity, (int) (2 * x), (int) (2 * y)));
        activity.findViewById(R.id.button_zoom).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.leaveZoomButton).performClick();
        ShadowLooper.idleMainLooper();
        // Entering and leaving zoom must not rescale the fitted strokes again.
        assertEquals(strokes.toString(), activity.drawingView.toJson().toString());
        controller.pause().stop().destroy();
        // After a restart the strokes are not fitted a second time.
        assertEquals(strokes.toString(), AppTestSupport.start(AppTestSupport.launchIntent()).get().drawingView.toJson().toString());
    }

    // ---- rules

    @Test
    public void projectJsonMissingKeysTakesTheDefaults() throws Exception {
        // An explicit JSON null for backgroundImage must read as null, not as a string.
        AnimationProject empty = AnimationProject.fromJson(new JSONObject().put("backgroundImage", JSONObject.NULL));
        assertEquals("untitled", empty.getName());
        assertEquals(0, empty.getDrawing().length());
        assertNull(empty.getBackgroundImage());
        assertEquals(Color.WHITE, empty.getBackgroundColor());
        assertEquals(2, empty.getFitMode());
        assertEquals(10, empty.getDuration());
        assertEquals(12, empty.getFps());
        assertEquals(1, empty.getResolution());
        assertEquals(0, empty.getRotation());
        assertEquals(2, empty.getFormat());

        empty.setBackgroundImage("/a.png");
        empty.setRotation(90);
        // The round trip goes through text so the values survive serialisation, not only the
        // in-memory object.
        AnimationProject back = AnimationProject.fromJson(new JSONObject(empty.toJson().toString()));
        assertEquals("/a.png", back.getBackgroundImage());
        assertEquals(90, back.getRotation());
    }

    // ---- steps

    /** Answers ACTION_PICK with images whose MediaStore DATA is the file's path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The test content authority under which setUp registers this provider.
         */
        static final String AUTHORITY = "test.media";

        static Uri uriFor(File file) {
            // The file's absolute path becomes the uri path, so getPath on the uri gives the file
            // back.
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever projection is asked for, the cursor has one row whose DATA column is the
            // uri's path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Read only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static AlertDialog openFileOptions(MainActivity activity) {
        // The same button whose options dialog holds the save, open, share and background entries.
        activity.findViewById(R.id.button_saveopen).performClick();
        // Idling lets the dialog be shown before it is looked up.
        ShadowLooper.idleMainLooper();
        return AppTestSupport.latestDialog();
    }

    private static void click(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Background image, then the image picker answers with the uri; gives the scale options. */
    private static AlertDialog pickImage(MainActivity activity, Uri uri) {
        click(openFileOptions(activity), R.id.set_image_background);
        // The started intent is captured and answered here instead of running a gallery app.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
        return AppTestSupport.latestDialog();
    }

    /** Starts the file picker with the app's intent, taps the entry and hands its result back. */
    private static void answerWithPicker(MainActivity activity, Intent intent, String entry) {
        assertEquals(FilePickerActivity.class.getName(), intent.getComponent().getClassName());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        // The picker's list is expected as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // The loop does not stop at a match, so if an entry is listed twice the last position
            // is used.
            if (list.getItemAtPosition(i).equals(entry)) {
                position = i;
            }
        }
        assertTrue(entry + " listed", position >= 0);
        list.performItemClick(list.getChildAt(position), position, position);
        ShadowActivity shadowPicker = shadowOf(picker);
        // The click must finish the picker, or its result would not yet be set.
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are passed back to the app as if returned by the
        // platform.
        shadowOf(activity).receiveResult(intent, shadowPicker.getResultCode(), shadowPicker.getResultIntent());
        AppTestSupport.advance(100);
    }

    private static JSONArray drawStrokes(MainActivity activity) {
        AppTestSupport.drag(activity, 60, 60, 120, 90, 160, 140);
        // A single-point touch adds a second, point-sized stroke after the three-point one.
        AppTestSupport.drag(activity, 200, 50);
        return activity.drawingView.toJson();
    }

    private static void assertLoaded(MainActivity activity, JSONArray strokes, int color) {
        assertEquals(strokes.length(), activity.drawingView.toJson().length());
        // 300×200 is the canvas size written by writeProject and by the plain JSON test.
        assertEquals(300, activity.drawingView.getCanvasWidth());
        assertEquals(200, activity.drawingView.getCanvasHeight());
        assertEquals(color, activity.drawingView.getBackgroundColor());
        // The seek bar row is expected to be visible once a project is loaded.
        assertEquals(View.VISIBLE, activity.seekBar.getVisibility());
    }

    private static void writeProject(File file, JSONArray strokes, int color, boolean gzip) throws Exception {
        AnimationProject project = new AnimationProject();
        project.setName("walk");
        project.setDrawing(strokes);
        project.setWidth(300);
        project.setHeight(200);
        project.setBackgroundColor(color);
        OutputStream out = new FileOutputStream(file);
        if (gzip) {
            // Closing the outer stream also closes the gzip stream, which writes its trailer;
            // without close the file could not be read back.
            out = new GZIPOutputStream(out);
        }
        out.write(project.toJson().toString().getBytes("UTF-8"));
        out.close();
    }

    private static void writeText(File file, String text) throws Exception {
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static String readText(Reader reader) throws Exception {
        String text = AppUtils.readText(reader);
        // The reader is closed here because AppUtils.readText is given it open.
        reader.close();
        return text;
    }

    private static JSONObject readJson(InputStream in) throws Exception {
        return new JSONObject(readText(new InputStreamReader(in, "UTF-8")));
    }

    private static JSONObject readGzipJson(File file) throws Exception {
        return readJson(new GZIPInputStream(new java.io.FileInputStream(file)));
    }

    private static File writePng(MainActivity activity, String name, int color, int width, int height) throws Exception {
        return writePng(new File(activity.getFilesDir(), name), color, width, height);
    }

    private static File writePng(File file, int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        OutputStream out = new FileOutputStream(file);
        // PNG is lossless, so solid-colour pixels read back with the exact colour.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** A pixel of the canvas as the screen shows it. */
    private static int canvasPixel(MainActivity activity, int x, int y) {
        View view = activity.drawingView;
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the view into a bitmap of its own size gives the background and strokes as
        // shown; x and y must lie within the view's bounds.
        view.draw(new Canvas(shown));
        return shown.getPixel(x, y);
    }
}
