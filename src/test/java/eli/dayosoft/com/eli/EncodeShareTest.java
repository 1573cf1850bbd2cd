/*
 * Drives MainActivity's settings, encode and share paths end to end under Robolectric and checks
 * the files that the renderer service writes. The service is never run by the framework. setUp
 * binds a Renderer subclass as the binder the app gets from bindService. Each test clicks through
 * the encode dialog, takes the started service intent and passes it to Renderer.handle on the test
 * thread. It then idles the main looper so the result reaches the activity. The GIF and MP4
 * helpers at the end split and decode the output so frame counts, sizes and the red mark's
 * position can be checked against the canvas geometry.
 */
package eli.dayosoft.com.eli;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.model.AnimationProject;
import eli.dayosoft.com.eli.services.GffyRendererIntentService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, encode and share, pick for another app, the notification's Share:
 * MainActivity's buttons and dialogs, and the renderer service handed the intent the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class EncodeShareTest {

    // Positions in the encode dialog's spinners.
    private static final int RES_320 = 0, RES_640 = 1;
    /**
     * Positions, not stored values: the settings test shows MIRROR at position 3 being saved as
     * rotation 1.
     */
    private static final int ROTATE_90 = 1, MIRROR = 3;
    /**
     * Spinner positions for frame rate; the stored fps is the option's value, so FPS_24 saves 24.
     */
    private static final int FPS_12 = 0, FPS_24 = 1;

    /** The renderer with onHandleIntent reachable; the hook runs before each frame's progress. */
    public static class Renderer extends GffyRendererIntentService {
        /**
         * Called from onProgress before the service's own progress step, so a test sees the
         * notification as the previous frame left it.
         */
        interface Hook {
            void beforeFrame(int frame) throws Exception;
        }

        /**
         * Null means onProgress only forwards to the service.
         */
        Hook hook;
        /**
         * Frame count from the last onStart; the clamp test reads it after each handle call.
         */
        long total;
        /**
         * Frame index at which onProgress starts returning false; tests set 0 when only the frame
         * count or the output file name matters.
         */
        int stopAt = Integer.MAX_VALUE;

        void handle(Intent intent) {
            // Runs onHandleIntent synchronously, so the whole render has finished when this
            // returns.
            onHandleIntent(intent);
        }

        @Override
        public void onStart(long frames) {
            total = frames;
            super.onStart(frames);
        }

        @Override
        public boolean onProgress(int i, long frames) {
            if (hook != null) {
                try {
                    hook.beforeFrame(i);
                } catch (Exception e) {
                    // beforeFrame may throw checked exceptions that onProgress cannot declare;
                    // wrapping them in AssertionError fails the test instead of being swallowed.
                    throw new AssertionError(e);
                }
            }
            // super.onProgress runs first so the service posts progress for every frame; the
            // result is false once either the service asks to stop or i reaches stopAt.
            return super.onProgress(i, frames) && i < stopAt;
        }
    }

    private Application app;
    private Renderer renderer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front so the app's external-storage paths are not
        // blocked by a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The system hands the app's bindService this service's binder.
        renderer = Robolectric.buildIntentService(Renderer.class).create().get();
        // Without this mapping, bindService to GffyRendererIntentService would have no binder to
        // connect to in Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GffyRendererIntentService.class), renderer.onBind(null));
    }

    @Test
    public void settingsChangesAreSavedAndPreselectedInTheEncodeDialog() {
        MainActivity activity = AppTestSupport.startMain();
        activity.findViewById(R.id.button_saveopen).performClick();
        // The neutral button of the file options dialog is the one that starts SettingsActivity
        // for a result.
        AppTestSupport.press(AppTestSupport.NEUTRAL);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
        SettingsActivity screen = settings.get();
        ((Spinner) screen.findViewById(R.id.duration_spinner)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.fps_spinner)).setSelection(FPS_24);
        ((Spinner) screen.findViewById(R.id.resolution_spinner)).setSelection(RES_320);
        ((Spinner) screen.findViewById(R.id.output_rotation)).setSelection(MIRROR);
        ((RadioButton) screen.findViewById(R.id.option_gif)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.add_watermark)).setChecked(false);
        // Lets posted work run so the spinner and checkbox listeners have saved their changes
        // before the project is read back.
        ShadowLooper.idleMainLooper();

        AnimationProject saved = AppUtils.loadProject(app);
        // Stored values differ from spinner positions: duration position 0 is saved as 5, and the
        // gif option as format 1.
        assertEquals(Arrays.asList(5, 24, 0, 1, 1),
                Arrays.asList(saved.getDuration(), saved.getFps(), saved.getResolution(), saved.getRotation(), saved.getFormat()));
        assertFalse(AppUtils.getBooleanPref(app, "water_mark", true));

        settings.pause().stop().destroy();
        // Cancelling the settings result still leaves the saved values in place; the dialog below
        // must preselect them from storage.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        activity.shareButton.performClick();
        AlertDialog options = AppTestSupport.latestDialog();
        assertEquals(Arrays.asList(5, 24, 0, 1), Arrays.asList(
                selected(options, R.id.duration_spinner), selected(options, R.id.fps_spinner),
                selected(options, R.id.resolution_spinner), selected(options, R.id.output_rotation)));
        assertTrue(((RadioButton) options.findViewById(R.id.option_gif)).isChecked());
        assertFalse(((CheckBox) options.findViewById(R.id.add_watermark)).isChecked());
    }

    @Test
    public void encodedGifIsMirroredShowsProgressAndIsSharedThroughTheProvider() throws Exception {
        MainActivity activity = startAndDrawMark();
        // The builder's notification changes later: read what the progress one shows at once.
        final List<String> progress = new ArrayList<>();
        renderer.hook = new Renderer.Hook() {
            @Override
            public void beforeFrame(int frame) {
                // At frame 2 the notification still shows the progress posted on the previous
                // call, which the test expects to read 1 of 24 with Cancel as the first action.
                if (frame == 2) {
                    // The notification is read here because the builder is reused, and by the end
                    // of the render it shows the finished state.
                    Notification shown = shadowOf(notifications()).getNotification(1);
                    progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) + " " + shown.actions[0].title);
                }
            }
        };
        activity.shareButton.performClick();
        File gif = encode(activity, true, FPS_24, RES_320, MIRROR, false);

        assertEquals(Arrays.asList("1/24 " + app.getString(R.string.cancel)), progress);

        byte[] bytes = Files.readAllBytes(gif.toPath());
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        // GIF logical screen width and height are little-endian 16-bit values at bytes 6–7 and
        // 8–9.
        assertEquals(320, (bytes[6] & 0xff) | (bytes[7] & 0xff) << 8);
        assertEquals(320, (bytes[8] & 0xff) | (bytes[9] & 0xff) << 8);
        List<int[]> frames = gifFrames(bytes);
        assertEquals(24, frames.size());
        float[] expected = markInFrame(activity, 320, 320);
        // Mirroring flips x only, so the expected mark is at 320 minus the unrotated x and keeps
        // the same y.
        assertMarkAt(gifFrame(bytes, frames.size() - 1), 320 - expected[0], expected[1]);

        Intent send = chooserSend(activity);
        assertEquals("image/gif", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("eli.dayosoft.com.eli.fileprovider", stream.getAuthority());
        assertEquals("image/gif", app.getContentResolver().getType(stream));
        assertArrayEquals(bytes, read(stream));
    }

    @Test
    public void encodedMp4IsRotatedAndReEncodingAddsTheWatermark() throws Exception {
        MainActivity activity = startAndDrawMark();
        activity.shareButton.performClick();
        File mp4 = encode(activity, false, FPS_12, RES_640, ROTATE_90, false);

        byte[] bytes = Files.readAllBytes(mp4.toPath());
        // An MP4 starts with a box whose 4-byte type, at offset 4, is ftyp; ISO-8859-1 maps each
        // byte to one char so moov can be searched anywhere.
        assertEquals("ftyp", new String(bytes, 4, 4, "US-ASCII"));
        assertTrue(new String(bytes, "ISO-8859-1").contains("moov"));
        Bitmap plain = mp4Frame(mp4, 11);
        // A 90° rotation swaps the dimensions: 640 by 480 becomes 480 wide by 640 high.
        assertEquals(Arrays.asList(480, 640), Arrays.asList(plain.getWidth(), plain.getHeight()));
        float[] expected = markInFrame(activity, 640, 480);
        // Rotating clockwise by 90° maps an unrotated point (x, y) to (480 − y, x) in the 480-wide
        // frame.
        assertMarkAt(plain, 480 - expected[1], expected[0]);
        Intent send = chooserSend(activity);
        assertEquals("video/mp4", send.getType());
        assertArrayEquals(bytes, read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // Share again while the file is current: share it as it is, or encode again.
        activity.shareButton.performClick();
        AppTestSupport.press(AppTestSupport.POSITIVE);
        // Positive shares the existing file unchanged, so its bytes match the first encode.
        assertArrayEquals(bytes, read((Uri) chooserSend(activity).getParcelableExtra(Intent.EXTRA_STREAM)));
        activity.shareButton.performClick();
        AppTestSupport.press(AppTestSupport.NEGATIVE);
        // Negative reopens the encode options instead of sharing.
        assertNotNull(AppTestSupport.latestDialog().findViewById(R.id.duration_spinner));
        encode(activity, false, FPS_12, RES_640, ROTATE_90, true);

        Bitmap marked = mp4Frame(mp4, 11);
        // The watermark is expected in the bottom-right region (x 240–480, y 560–640) and not in
        // the top half, where fewer than 50 pixels may differ from encoding noise.
        assertTrue(differingPixels(plain, marked, 240, 560, 480, 640) > 500);
        assertTrue(differingPixels(plain, marked, 0, 0, 480, 320) < 50);
        // chooserSend consumes the next started activity, so this checks that the re-encode
        // started its own chooser.
        assertNotNull(chooserSend(activity));
    }

    @Test
    public void longPressOnShareOpensTheOptionsEvenWithAFileCurrent() throws Exception {
        MainActivity activity = startAndDrawMark();
        activity.shareButton.performClick();
        encode(activity, true, FPS_12, RES_320, 0, false);
        chooserSend(activity);

        // A long press skips the share-as-is question that a plain click asks while a file is
        // current.
        activity.shareButton.performLongClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(AppTestSupport.latestDialog().findViewById(R.id.duration_spinner));
    }

    @Test
    public void notificationCancelStopsTheRenderAndNothingIsShared() throws Exception {
        MainActivity activity = startAndDrawMark();
        renderer.hook = new Renderer.Hook() {
            @Override
            public void beforeFrame(int frame) throws Exception {
                if (frame == 2) {
                    // Sends the Cancel action's PendingIntent in the middle of the render, and the
                    // looper is idled so the cancel is handled before onProgress returns.
                    shadowOf(notifications()).getNotification(1).actions[0].actionIntent.send();
                    ShadowLooper.idleMainLooper();
                }
            }
        };
        activity.shareButton.performClick();
        File gif = encode(activity, true, FPS_12, RES_320, 0, false);

        // Only the two frames written before the cancel reach the file, and no chooser is started
        // afterwards.
        assertEquals(2, gifFrames(Files.readAllBytes(gif.toPath())).size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pickForAnotherAppReturnsTheEncodedFileAndLeavesTheDrawingSaved() throws Exception {
        ActivityController<MainActivity> own = AppTestSupport.start(launchAfterHints());
        AppTestSupport.drag(own.get(), 40, 40, 90, 60);
        String strokes = own.get().drawingView.toJson().toString();
        // Destroying the first activity saves its drawing, and the pick session below must not
        // overwrite that saved drawing.
        own.pause().stop().destroy();
        MainActivity activity = AppTestSupport.start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/gif")).get();
        // Started for ACTION_GET_CONTENT, the share button shows the send icon instead of share.
        assertEquals(R.drawable.ic_send_black_36dp, shadowOf(activity.shareButton.getDrawable()).getCreatedFromResId());
        AppTestSupport.drag(activity, 30, 30, 80, 90);

        activity.shareButton.performClick();
        File gif = encode(activity, true, FPS_12, RES_320, 0, false);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        // The result carries a file uri with the encoded file's canonical path, not a content uri,
        // and the activity finishes instead of opening a chooser.
        assertEquals(gif.getCanonicalPath(), uri.getPath());
        assertEquals(12, gifFrames(Files.readAllBytes(new File(uri.getPath()).toPath())).size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(strokes, AppTestSupport.start(AppTestSupport.launchIntent()).get().drawingView.toJson().toString());
    }

    @Test
    public void notificationShareSharesTheFileInANewActivity() throws Exception {
        ActivityController<MainActivity> controller = AppTestSupport.start(launchAfterHints());
        MainActivity first = controller.get();
        AppTestSupport.drag(first, 30, 30, 80, 90);
        first.shareButton.performClick();
        prepareEncode(first, true, FPS_12, RES_320, 0, false);
        AppTestSupport.press(AppTestSupport.POSITIVE);
        // The service intent is taken before the activity is destroyed, so the render runs with no
        // activity to receive its broadcast.
        Intent service = shadowOf(first).getNextStartedService();
        controller.pause().stop().destroy();
        renderer.handle(service);
        ShadowLooper.idleMainLooper();

        Notification done = shadowOf(notifications()).getNotification(1);
        // The Share action is expected last among the finished notification's actions.
        Notification.Action share = done.actions[done.actions.length - 1];
        assertEquals(app.getString(R.string.share), share.title.toString());
        // The saved intent reopens MainActivity with the output file under the filename extra.
        Intent open = shadowOf(share.actionIntent).getSavedIntent();
        MainActivity later = AppTestSupport.start(open).get();

        Uri stream = chooserSend(later).getParcelableExtra(Intent.EXTRA_STREAM);
        File gif = new File(open.getStringExtra("filename"));
        assertTrue(gif.length() > 0);
        assertArrayEquals(Files.readAllBytes(gif.toPath()), read(stream));

        // The next render, as MP4, shares its own file.
        renderer.stopAt = 0;
        // Reusing the same intent with format 2 switches to MP4; the render stops at the first
        // frame, and only the file name in the new Share intent is checked.
        renderer.handle(service.putExtra("format", 2));
        done = shadowOf(notifications()).getNotification(1);
        open = shadowOf(done.actions[done.actions.length - 1].actionIntent).getSavedIntent();
        assertEquals(new File(gif.getParent(), "share.mp4").getPath(), open.getStringExtra("filename"));
    }

    @Test
    public void serviceClampsTheRecordedLengthToWholeSecondsUpToTheChosenMaximum() throws Exception {
        File project = new File(app.getFilesDir(), "clamp.json");
        try (FileWriter writer = new FileWriter(project)) {
            writer.write(new AnimationProject().toJson().toString());
        }
        renderer.stopAt = 0;
        // Each row holds recorded milliseconds, chosen maximum seconds and expected seconds. 4500
        // ms gives 4, 800 ms still gives 1, and 90000 ms is capped at 15. The expected frame count
        // is seconds × 12.
        int[][] cases = {{4500, 15, 4}, {800, 15, 1}, {90000, 15, 15}};
        for (int[] c : cases) {
            renderer.handle(new Intent(app, GffyRendererIntentService.class)
                    .putExtra("filename", project.getPath()).putExtra("format", 1).putExtra("resolution", 0)
                    .putExtra("totalDelay", c[0]).putExtra("duration", c[1]));
            assertEquals(c[2] * 12L, renderer.total);
        }
    }

    // --- steps ---

    private static Intent launchAfterHints() {
        // Marked before launch so start() returns the controller of a plain run whose lifecycle
        // the test drives.
        AppTestSupport.markHintsShown();
        return AppTestSupport.launchIntent();
    }

    /** A later run with a thick red mark drawn low on the left of the canvas, above the seek bar row. */
    private static MainActivity startAndDrawMark() {
        MainActivity activity = AppTestSupport.startMain();
        activity.findViewById(R.id.color_slot_2).performClick();
        activity.findViewById(R.id.line_width_8dp).performClick();
        // The drag passes through canvas points (20,280), (40,305) and (60,330). markInFrame uses
        // the middle point as the mark's centre.
        AppTestSupport.drag(activity, 20, 280, 40, 305, 60, 330);
        return activity;
    }

    /** Sets the open encode dialog's choices (duration stays; the drawing is shorter). */
    private static void prepareEncode(MainActivity activity, boolean gif, int fps, int resolution, int rotation, boolean watermark) {
        AlertDialog options = AppTestSupport.latestDialog();
        ((Spinner) options.findViewById(R.id.fps_spinner)).setSelection(fps);
        ((Spinner) options.findViewById(R.id.resolution_spinner)).setSelection(resolution);
        ((Spinner) options.findViewById(R.id.output_rotation)).setSelection(rotation);
        ((RadioButton) options.findViewById(gif ? R.id.option_gif : R.id.option_mp4)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.add_watermark)).setChecked(watermark);
    }

    /** Chooses in the open encode dialog, encodes, runs the started service and delivers its broadcast. */
    private File encode(MainActivity activity, boolean gif, int fps, int resolution, int rotation, boolean watermark) {
        prepareEncode(activity, gif, fps, resolution, rotation, watermark);
        AppTestSupport.press(AppTestSupport.POSITIVE);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(GffyRendererIntentService.class.getName(), service.getComponent().getClassName());
        renderer.handle(service);
        ShadowLooper.idleMainLooper();
        // The path is built here, not read from the app; the output is always share.gif or
        // share.mp4 under the external gifs folder.
        return new File(app.getExternalFilesDir("gifs"), gif ? "share.gif" : "share.mp4");
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent chooserSend(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call needs a new share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private byte[] read(Uri uri) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static int selected(AlertDialog dialog, int spinnerId) {
        // Spinner items are SpinnerOption objects; their value, not the position, is compared.
        return ((MainActivity.SpinnerOption) ((Spinner) dialog.findViewById(spinnerId)).getSelectedItem()).getValue();
    }

    // --- checking the output ---

    /**
     * Where the middle of the mark (canvas 40,305) lands in an unrotated frame: the canvas, as the
     * screen shows it, is scaled to fit, keeping its aspect ratio, and centred.
     */
    private static float[] markInFrame(MainActivity activity, int width, int height) {
        int cw = activity.drawingView.getWidth();
        int ch = activity.drawingView.getHeight();
        // Fit keeping the aspect ratio: the smaller of the two ratios. For example, a 400×300
        // canvas in a 320×320 frame gives scale min(0.8, 1.067) = 0.8.
        float scale = Math.min((float) width / cw, (float) height / ch);
        // Integer division happens before the float conversion. With 400×300 into 320×320, the
        // scaled size is 320×240, so left is 0 and top is 40, and the mark lands at (32, 284).
        float left = (width - Math.round(cw * scale)) / 2;
        float top = (height - Math.round(ch * scale)) / 2;
        return new float[] {left + 40 * scale, top + 305 * scale};
    }

    /** The centre of the red pixels is within a few pixels of (x, y). */
    private static void assertMarkAt(Bitmap frame, float x, float y) {
        long sumX = 0, sumY = 0, count = 0;
        for (int j = 0; j < frame.getHeight(); j++) {
            for (int i = 0; i < frame.getWidth(); i++) {
                int p = frame.getPixel(i, j);
                // Thresholds allow for GIF palette and MP4 colour loss; anything strongly red and
                // weak in green and blue counts.
                if (Color.red(p) > 170 && Color.green(p) < 90 && Color.blue(p) < 90) {
                    sumX += i;
                    sumY += j;
                    count++;
                }
            }
        }
        // More than 20 red pixels are needed so the centroid is not driven by stray pixels.
        assertTrue("no red mark", count > 20);
        String at = "mark at " + (sumX / count) + "," + (sumY / count) + ", expected " + x + "," + y;
        assertTrue(at, Math.abs(sumX / (float) count - x) < 5 && Math.abs(sumY / (float) count - y) < 5);
    }

    private static int differingPixels(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // Sum of absolute channel differences; above 60 counts as changed, which ignores
                // small encoding noise.
                if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q)) > 60) {
                    n++;
                }
            }
        }
        return n;
    }

    /** [start, end) of each frame's blocks (its extensions and image) in a GIF. */
    private static List<int[]> gifFrames(byte[] b) {
        // Skips the 6-byte signature, the 7-byte logical screen descriptor and the optional global
        // colour table. If the packed byte at index 10 has bit 0x80 set, the table holds 3 ×
        // 2^(n+1) bytes for its low 3 bits n, so n = 7 gives 768 bytes and p = 781.
        int p = 13 + ((b[10] & 0x80) != 0 ? 3 << ((b[10] & 7) + 1) : 0);
        List<int[]> frames = new ArrayList<>();
        int start = p;
        // 0x3B is the GIF trailer. 0x21 starts an extension (introducer, label, then sub-blocks),
        // and 0x2C starts an image descriptor.
        while (b[p] != 0x3B) {
            if (b[p] == 0x21) {
                p = skipSubBlocks(b, p + 2);
            } else {
                assertEquals(0x2C, b[p]);
                int packed = b[p + 9];
                // The image descriptor is 10 bytes, with its own packed byte at offset 9 sizing an
                // optional local colour table the same way as the global one.
                p += 10 + ((packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0);
                // The +1 skips the LZW minimum code size byte before the image data sub-blocks.
                p = skipSubBlocks(b, p + 1);
                frames.add(new int[] {start, p});
                // start moves only after an image, so extensions before an image, such as its
                // graphic control block, fall into that frame's range.
                start = p;
            }
        }
        return frames;
    }

    private static int skipSubBlocks(byte[] b, int p) {
        while (b[p] != 0) {
            // Each sub-block starts with its length byte. From bytes 3,a,b,c,0 at p, p moves by 4
            // to the zero terminator and the method returns p+5.
            p += (b[p] & 0xff) + 1;
        }
        return p + 1;
    }

    /** Decodes one frame: the header with only that frame's blocks, which the platform decodes. */
    private static Bitmap gifFrame(byte[] b, int index) {
        int[] range = gifFrames(b).get(index);
        int header = 13 + ((b[10] & 0x80) != 0 ? 3 << ((b[10] & 7) + 1) : 0);
        ByteArrayOutputStream single = new ByteArrayOutputStream();
        single.write(b, 0, header);
        // The frame is decoded without the frames before it, so the check sees only what this
        // frame's own blocks draw.
        single.write(b, range[0], range[1] - range[0]);
        single.write(0x3B);
        byte[] data = single.toByteArray();
        Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertNotNull(frame);
        return frame;
    }

    private static Bitmap mp4Frame(File file, int index) throws Exception {
        Picture yuv = FrameGrab.getFrameFromFile(file, index);
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        // Converts the decoded frame from its YUV colour space into a single packed RGB plane.
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[rgb.getWidth() * rgb.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // jcodec plane bytes hold each channel shifted down by 128; adding 128 to the signed
            // byte gives 0–255.
            pixels[i] = Color.rgb(data[3 * i] + 128, data[3 * i + 1] + 128, data[3 * i + 2] + 128);
        }
        return Bitmap.createBitmap(pixels, rgb.getWidth(), rgb.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
