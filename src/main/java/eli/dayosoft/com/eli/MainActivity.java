/*
 * Hosts the drawing canvas for recorded stroke animations and wires every toolbar control to it.
 * Touches on the container are either shifted into canvas coordinates and handed to the drawing
 * view, or, in zoom mode, sent to scale and scroll detectors that transform the strokes. The
 * project model in `drawing` is the shared state: the canvas's stroke JSON, width and height are
 * copied into it before each file save, encode, instance-state bundle and pause, and copied back
 * out by applyDrawing after a restore or an open. Encoding writes the project to a JSON file, then
 * starts and binds a renderer service. A broadcast later reports the result, which is shared or
 * returned to a GET_CONTENT caller. Picked, opened, saved and cropped files come back through
 * onActivityResult, keyed by request code.
 */
package eli.dayosoft.com.eli;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.provider.StreamProvider;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.nononsenseapps.filepicker.FilePickerActivity;

import eli.dayosoft.com.eli.callback.CancelListener;
import eli.dayosoft.com.eli.callback.ColorListener;
import eli.dayosoft.com.eli.callback.TimelineController;
import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.export.Encoder;
import eli.dayosoft.com.eli.export.IntentHandler;
import eli.dayosoft.com.eli.export.ResultCallback;
import eli.dayosoft.com.eli.model.AnimationProject;
import eli.dayosoft.com.eli.services.GffyRendererIntentService;
import eli.dayosoft.com.eli.strokes.Stroke;
import eli.dayosoft.com.eli.view.ColorSelectView;
import eli.dayosoft.com.eli.view.DrawingView;
import eli.dayosoft.com.eli.view.LineWidthView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, long-click and seek bar listener, as the drawing view's timeline callback
 * (set through setOnStartSignListener), and as the result callback that IntentHandler reports URIs
 * and file names to, so most events arrive at the override methods below.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, TimelineController, ResultCallback {

    static final String TAG = MainActivity.class.getName();

    /**
     * Custom broadcast actions that one receiver registered in onCreate listens for. COMPLETE
     * turns shareFile into imageUri and shares or returns it. CANCEL clears imageUri and marks the
     * bound renderer service canceled.
     */
    private static final String ENCODING_COMPLETE = "eli.dayosoft.com.eli.ENCODING_COMPLETE";
    private static final String ENCODING_CANCEL = "eli.dayosoft.com.eli.ENCODING_CANCEL";
    /**
     * Preference key behind the watermark checkbox in the encode dialog; an unset preference reads
     * as true.
     */
    private static final String WATER_MARK = "water_mark";

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the GRANT_* values
     * below are instead passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int READ_REQUEST_CODE = 1;
    private static final int DIALOG_SAVE_FILE = 2;
    private static final int IMAGE_RETURN_CODE = 3;
    private static final int GET_CONTENT_REQUEST = 5;
    private static final int GRANT_STORAGE_PERMISSION_ENCODE = 6;
    private static final int GRANT_STORAGE_PERMISSION_READ = 7;
    private static final int GRANT_STORAGE_PERMISSION_COPY_IMAGE = 8;
    /**
     * Compared against the request code when the crop screen started in showScaleOptions returns
     * its result.
     */
    private static final int REQUEST_CROP = 6709;

    /**
     * Fit modes stored in the project. With FIT_IMAGE_TO_CANVAS the drawing view is resized to the
     * decoded background bitmap; FILL_CANVAS_WIDTH is the mode resetCanvasLayout writes when the
     * canvas goes back to match its parent.
     */
    private static final int FIT_IMAGE_TO_CANVAS = 1;
    private static final int FILL_CANVAS_WIDTH = 2;

    /**
     * Output formats kept in encodeFormat; they choose between share.gif and share.mp4 as the
     * output name and between the image/gif and video/mp4 share types.
     */
    private static final int FORMAT_GIF = 1;
    private static final int FORMAT_MP4 = 2;

    /**
     * Stroke width that maps to the top of the width picker's 0..100 seek bar, so a width of 5 dip
     * shows as progress 20.
     */
    private static final float MAX_STROKE_DIP = 25.0F;

    /**
     * The project model. It is replaced as a whole on open, restore and new project. The canvas
     * holds the live strokes, so every save path first copies the canvas JSON and size into it.
     */
    AnimationProject drawing = new AnimationProject();
    /**
     * URI of the last encoded output. Non-null makes the share button offer to reuse it; it is set
     * to null whenever strokes change or an encode is canceled, so the next share encodes again.
     */
    public Uri imageUri;
    /**
     * The URI of the image picked from the gallery, kept so copyImageToCache can still read it
     * after a permission prompt.
     */
    public Uri sourceUri;

    DrawingView drawingView;

    ImageButton playButton, pauseButton, backButton, nextButton, shareButton;
    private ImageButton pickImageButton, clearStrokeButton;

    private LineWidthView lineWidth2dp, lineWidth3dp, lineWidth5dp, lineWidth8dp;
    private ColorSelectView colorSlot1, colorSlot2, colorSlot3, colorSlot4, colorSlot5;
    private View eraseButton;
    private View zoomButton, zoomContainer;
    private View leaveZoomButton, zoomFitButton,  zoomControlPanel;
    private View saveOpenButton, fileButton;
    SeekBar seekBar;
    private View rootView;
    private View drawContainer, bottomContainer, leftContainer;

    String currentFileName;

    /**
     * When true, container touches go to the pinch and scroll detectors instead of drawing
     * strokes.
     */
    public boolean zoomMode =false;

    /**
     * Unsaved-change flag. It enables the save button, is written with the saved state in onPause,
     * and is restored from the bundle or preferences in onCreate.
     */
    boolean dirty = false;
    /**
     * The running playback animation, if any. Handlers that move the timeline position cancel it
     * first so playback does not overwrite the new position.
     */
    ValueAnimator playbackAnimator;
    /**
     * Milliseconds of delay the clear stroke button inserts into the timeline; starts at 100 and
     * can be edited through a long press on that button.
     */
    int clearStrokeDuration = 100;

    /**
     * Format chosen in the encode dialog. It is read again when the completion broadcast arrives
     * or onFilename fires, to pick the share MIME type.
     */
    int encodeFormat;
    /**
     * Set when the activity was launched for ACTION_GET_CONTENT. In that case no state is loaded
     * from or saved to preferences, and a finished encode is returned with setResult instead of
     * being shared.
     */
    private boolean fromIntent = false;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    ScrollView controlsScrollView;
    private Handler handler;
    /**
     * Output file of the current encode, replaced on each startEncodingService call and read by
     * the completion receiver.
     */
    private File shareFile;
    /**
     * The file options dialog, kept in a field so its button handlers and resetBackground can
     * dismiss it.
     */
    Dialog dialog;
    /**
     * Target of the custom crop. cropPath is read back as the background image once the crop
     * result arrives.
     */
    private Uri cropUri;
    private String cropPath;
    private BroadcastReceiver encodingReceiver;
    private NotificationManager notificationManager;

    /**
     * Set through serviceConnection after bindService; serviceBound guards the cancel call and the
     * unbind in onDestroy.
     */
    private GffyRendererIntentService rendererService;
    private boolean serviceBound = false;

    /**
     * The binder is cast to the service's LocalBinder, which only holds when the service runs in
     * this process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            GffyRendererIntentService.LocalBinder binder = (GffyRendererIntentService.LocalBinder) service;
            rendererService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Setup order matters here. Views and listeners are wired first, then default widths and
     * colors, then the drawing is restored from the bundle or preferences, then the launch intent
     * is handled, and last the encode receiver is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        // Landscape is forced; fixCanvasSize only refits strokes when the view is wider than it is
        // tall.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(eli.dayosoft.com.eli.R.layout.activity_main);

        rootView = findViewById(android.R.id.content);

        drawingView = (DrawingView) findViewById(eli.dayosoft.com.eli.R.id.drawing);
        drawingView.setOnStartSignListener(this);
        // Both detectors are built once and share the same drawing view; the touch listener below
        // decides which one sees each event.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureListener(drawingView));
        gestureDetector = new GestureDetector(this, new ScrollGestureListener(drawingView));

        drawContainer = findViewById(eli.dayosoft.com.eli.R.id.draw_container);
        // Every touch on the container is consumed by returning true, whichever branch handles it.
        drawContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The scroll detector is fed only while no pinch is in progress, so a two-finger
                // pinch does not also pan the strokes.
                if (zoomMode) {
                    scaleDetector.onTouchEvent(motionEvent);
                    if (!scaleDetector.isInProgress()){
                        gestureDetector.onTouchEvent(motionEvent);
                    }
                } else {
                    // The drawing view sits inside the container at an offset, but the event
                    // coordinates are relative to the container, so they are shifted before the
                    // canvas sees them.
                    MotionEvent clippedMotionEvent = offsetEventToCanvas(view, motionEvent);
                    drawingView.handleTouch(clippedMotionEvent);
                }

                return true;
            }
        });

        bottomContainer =  findViewById(R.id.bottom_container);
        leftContainer = findViewById(R.id.left_container);
        zoomContainer = findViewById(eli.dayosoft.com.eli.R.id.zoom_container);

        pauseButton = (ImageButton) findViewById(eli.dayosoft.com.eli.R.id.button_pause_record);
        pauseButton.setOnClickListener(this);
        backButton = (ImageButton) findViewById(eli.dayosoft.com.eli.R.id.back_button);
        backButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(eli.dayosoft.com.eli.R.id.next_button);
        nextButton.setOnClickListener(this);

        // fileButton and saveOpenButton resolve the same view id, so its clicks match onClick's
        // fileButton branch and open the file options.
        fileButton = findViewById(R.id.button_saveopen);
        fileButton.setOnClickListener(this);

        eraseButton = findViewById(eli.dayosoft.com.eli.R.id.button_erase);
        eraseButton.setOnClickListener(this);

        saveOpenButton = findViewById(eli.dayosoft.com.eli.R.id.button_saveopen);
        saveOpenButton.setOnClickListener(this);

        zoomControlPanel = findViewById(R.id.zoomControlPanel);
        leaveZoomButton = findViewById(R.id.leaveZoomButton);

        zoomFitButton = findViewById(R.id.zoomFitDrawingToContainerButton);
        // Zoom-to-fit in two transforms. First the strokes are shifted so their minimum event
        // point sits one stroke width from the origin. Then they are scaled about the origin by
        // the ratio of the view's extent to the strokes' extent along the view's longer side. For
        // example, with a 1200x800 view and strokes spanning x 100..700 with width 3, the offset
        // is 97 and the scale is 1200 / 600 = 2.
        zoomFitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float strokeWidthInPixels = drawingView.getStrokeWidthInPixels();

                float offsetX = drawingView.getMinEventX() - strokeWidthInPixels;
                float offsetY = drawingView.getMinEventY() - strokeWidthInPixels;

                drawingView.applyTransform(new DrawingView.OffsetMapper(offsetX, offsetY));

                float newHeight = drawingView.getMaxEventY() - drawingView.getMinEventY();
                float newWidth = drawingView.getMaxEventX() - drawingView.getMinEventX();

                float size;
                // The width ratio is used for a landscape view and the height ratio otherwise;
                // only one factor is applied, so the aspect ratio of the strokes is kept.
                if (drawingView.getMeasuredWidth()> drawingView.getMeasuredHeight()) {
                    size = drawingView.getWidth() / newWidth;
                } else {
                    size = drawingView.getHeight() / newHeight;
                }

                drawingView.applyTransform(new DrawingView.ScaleMapper(size, 0, 0));
                drawingView.clearAndRedraw();
            }
        });

        zoomButton = findViewById(R.id.button_zoom);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE rather than GONE keeps the toolbars' space, so the canvas does not
                // resize while zooming.
                zoomMode = true;
                zoomControlPanel.setVisibility(View.VISIBLE);
                bottomContainer.setVisibility(View.INVISIBLE);
                leftContainer.setVisibility(View.INVISIBLE);
            }
        });

        leaveZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomMode = false;
                bottomContainer.setVisibility(View.VISIBLE);
                leftContainer.setVisibility(View.VISIBLE);
                // The zoom panel is removed from layout on exit, while the toolbars come back.
                zoomControlPanel.setVisibility(View.GONE);
            }
        });

        playButton = (ImageButton) findViewById(eli.dayosoft.com.eli.R.id.button_play);
        playButton.setOnClickListener(this);
        playButton.setOnLongClickListener(this);

        shareButton = (ImageButton) findViewById(eli.dayosoft.com.eli.R.id.button_share);
        shareButton.setOnClickListener(this);
        shareButton.setOnLongClickListener(this);

        // Each width button gets its width from AppUtils.getLine using the button's tag and the
        // given default; the 3 dp button starts selected and sets the drawing width.
        lineWidth2dp = (LineWidthView) findViewById(eli.dayosoft.com.eli.R.id.line_width_2dp);
        setupLineWidthButton(lineWidth2dp, 2);

        lineWidth3dp = (LineWidthView) findViewById(eli.dayosoft.com.eli.R.id.line_width_3dp);
        setupLineWidthButton(lineWidth3dp, 3);
        lineWidth3dp.setSelected(true);
        drawingView.setStrokeWidth(lineWidth3dp.getStrokeWidthInDip());

        lineWidth5dp = (LineWidthView) findViewById(eli.dayosoft.com.eli.R.id.line_width_5dp);
        setupLineWidthButton(lineWidth5dp, 5);

        lineWidth8dp = (LineWidthView) findViewById(eli.dayosoft.com.eli.R.id.line_width_8dp);
        setupLineWidthButton(lineWidth8dp, 8);

        clearStrokeButton = (ImageButton) findViewById(eli.dayosoft.com.eli.R.id.button_clear_stroke);
        clearStrokeButton.setOnClickListener(this);
        clearStrokeButton.setOnLongClickListener(this);

        // Slot 1 starts selected and supplies the drawing color. Each slot's color comes from
        // AppUtils.getColor using its tag, with black, red, white, green and gray passed as the
        // defaults for slots 1 to 5.
        colorSlot1 = (ColorSelectView) findViewById(eli.dayosoft.com.eli.R.id.color_slot_1);
        colorSlot1.setIsSelected(true);
        colorSlot1.setCurrentColor(AppUtils.getColor(this, (String) colorSlot1.getTag(), Color.BLACK));
        drawingView.setColor(colorSlot1.getCurrentColor());

        colorSlot1.setOnClickListener(this);
        colorSlot1.setOnLongClickListener(this);

        colorSlot2 = (ColorSelectView) findViewById(eli.dayosoft.com.eli.R.id.color_slot_2);
        colorSlot2.setOnClickListener(this);
        colorSlot2.setCurrentColor(AppUtils.getColor(this, (String) colorSlot2.getTag(), Color.RED));
        colorSlot2.setOnLongClickListener(this);

        colorSlot3 = (ColorSelectView) findViewById(eli.dayosoft.com.eli.R.id.color_slot_3);
        colorSlot3.setOnClickListener(this);
        colorSlot3.setCurrentColor(AppUtils.getColor(this, (String) colorSlot3.getTag(), Color.WHITE));
        colorSlot3.setOnLongClickListener(this);

        colorSlot4 = (ColorSelectView) findViewById(eli.dayosoft.com.eli.R.id.color_slot_4);
        colorSlot4.setOnClickListener(this);
        colorSlot4.setCurrentColor(AppUtils.getColor(this, (String) colorSlot4.getTag(), Color.GREEN));
        colorSlot4.setOnLongClickListener(this);

        colorSlot5 = (ColorSelectView) findViewById(eli.dayosoft.com.eli.R.id.color_slot_5);
        colorSlot5.setOnClickListener(this);
        colorSlot5.setCurrentColor(AppUtils.getColor(this, (String) colorSlot5.getTag(), Color.GRAY));
        colorSlot5.setOnLongClickListener(this);

        // The 0..100 seek bar maps to timeline positions in onProgressChanged. It stays hidden
        // until a stroke or a loaded drawing calls showControls.
        seekBar = (SeekBar) findViewById(eli.dayosoft.com.eli.R.id.seekerBar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(100);
        seekBar.setVisibility(View.GONE);

        // The width and color are set again from the selected 3 dp button and slot 1 after all
        // buttons are built.
        drawingView.setStrokeWidth(lineWidth3dp.getStrokeWidthInDip());
        drawingView.setColor(colorSlot1.getCurrentColor());

        // Handler for the delayed scroll-to-top posted in onResume.
        handler = new Handler();
        controlsScrollView = (ScrollView) findViewById(R.id.controls_scroll_view);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        controlsScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutScrollListener(this));

        Intent intent = getIntent();
        // GET_CONTENT launches swap the share icon for a send icon; their finished encode is
        // returned to the caller.
        if (intent != null && intent.getAction().equals(Intent.ACTION_GET_CONTENT)){
            Log.d(TAG, "GET CONTENT detected");
            fromIntent = true;
            shareButton.setImageResource(eli.dayosoft.com.eli.R.drawable.ic_send_black_36dp);
        }

        // Restore priority: the bundle from a recreate comes first. Without one, the state saved
        // in preferences is loaded unless this is a GET_CONTENT launch, which starts with an empty
        // project.
        if (savedInstanceState != null){
            Log.d(TAG, "loading savedInstanceState ... ");
            try {
                dirty = savedInstanceState.getBoolean("dirty");

                if (savedInstanceState.getString("drawing")!=null) {
                    // A JSON parse failure is only printed; the empty project from the field
                    // initializer stays, while the dirty flag has already been restored.
                    drawing = AnimationProject.fromJson(new JSONObject(savedInstanceState.getString("drawing")));
                    applyDrawing();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            imageUri = savedInstanceState.getParcelable("uriToImage");
            currentFileName = savedInstanceState.getString("currentFileName");

        } else if (!fromIntent){
            Log.d(TAG, "loading via shared prefs");
            drawing = AppUtils.loadDrawingState(this);
            // No saved state yields null, which is replaced by a fresh project without touching
            // the canvas.
            if (drawing== null) {
                 drawing = new AnimationProject();
            } else {
                applyDrawing();
            }
            // the file state saved with the drawing, as the bundle keeps it on a recreate
            dirty = AppUtils.isDrawingStateDirty(this);
            currentFileName = AppUtils.getDrawingStateFileName(this);
        }

        if (!fromIntent) {
            // The launch intent goes to IntentHandler, which reports back through onUri or
            // onFilename; onUri with a null URI restores the saved drawing.
            IntentHandler.handleIntent(getIntent(), this, this);
        }

        // One receiver serves both actions. Whichever action arrives, notification id 1 is
        // canceled at the end.
        encodingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ENCODING_COMPLETE)) {
                    try {
                        imageUri = Uri.parse("file://" + shareFile.getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (fromIntent) {
                        // The caller receives the output URI as result data, and the activity
                        // closes.
                        MainActivity.this.setResult(RESULT_OK, new Intent().setData(imageUri));
                        finish();
                    } else {
                        shareEncoded(encodeFormat);
                    }
                } else if (intent.getAction().equals(ENCODING_CANCEL)) {
                    // The cancel only reaches the service when it is bound; imageUri is cleared so
                    // the share button will encode again.
                    if (serviceBound) {
                        imageUri = null;
                        rendererService.markCanceled();
                    }
                }

                notificationManager.cancel(1);
            }
        };

        // The same receiver is registered once per action, and the single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(encodingReceiver, new IntentFilter(ENCODING_COMPLETE));
        registerReceiver(encodingReceiver, new IntentFilter(ENCODING_CANCEL));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(encodingReceiver);
        // Unbinding happens only once a connection was made, because unbindService on a connection
        // that was never bound throws.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // COPY_IMAGE continues the image copy or warns the user. ENCODE reopens the encode dialog,
        // so the user picks the settings again after granting. READ takes no action.
        switch (requestCode) {
            case GRANT_STORAGE_PERMISSION_COPY_IMAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    copyImageToCache();
                } else {
                    Toast.makeText(this, "Permission must be granted in order to load the selected image" ,Toast.LENGTH_LONG).show();
                }
                break;

            case GRANT_STORAGE_PERMISSION_READ:
                break;

            case GRANT_STORAGE_PERMISSION_ENCODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showEncodeOptions();
                }
                break;


        }
    }

    /**
     * The offset is the difference between the canvas's and the container's screen positions. For
     * example, a canvas at (40,100) in a container at (0,60) gives (40,40), and a touch at
     * (140,90) reaches the canvas as (100,50). A new event is built rather than the original being
     * changed.
     */
    private MotionEvent offsetEventToCanvas(View view, MotionEvent motionEvent) {
        int[] canvasLocation = new int[2];
        int[] containerLocation = new int[2];
        drawingView.getLocationOnScreen(canvasLocation);
        view.getLocationOnScreen(containerLocation);
        float offSetX = canvasLocation[0] - containerLocation[0];
        float offSetY = canvasLocation[1] - containerLocation[1];

        // Per-pointer copies with shifted coordinates; these are used only when the event has no
        // history.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[motionEvent.getPointerCount()];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[motionEvent.getPointerCount()];

        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
            MotionEvent.PointerProperties prop = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords coord = new MotionEvent.PointerCoords();
            motionEvent.getPointerProperties(i, prop);
            motionEvent.getPointerCoords(i, coord);

            coord.x -= offSetX;
            coord.y -= offSetY;

            properties[i] = prop;
            coords[i] = coord;
        }

        MotionEvent clippedMotionEvent;
        // With batched history the event is rebuilt from the first pointer's samples alone: the
        // first historical sample is the base event, and the rest are added as batches in order.
        if (motionEvent.getHistorySize() > 0) {
            clippedMotionEvent = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getHistoricalEventTime(0), motionEvent.getAction(), motionEvent.getHistoricalX(0) - offSetX, motionEvent.getHistoricalY(0) - offSetY, motionEvent.getMetaState());
            for (int i = 1; i < motionEvent.getHistorySize(); i++) {
                clippedMotionEvent.addBatch(motionEvent.getHistoricalEventTime(i), motionEvent.getHistoricalX(i) - offSetX, motionEvent.getHistoricalY(i) - offSetY, motionEvent.getHistoricalPressure(i), motionEvent.getHistoricalSize(i), motionEvent.getMetaState());
            }
            // The current sample is added last, so the rebuilt event ends at the same position and
            // time as the original.
            clippedMotionEvent.addBatch(motionEvent.getEventTime(), motionEvent.getX() - offSetX, motionEvent.getY() - offSetY, motionEvent.getPressure(), motionEvent.getSize(), motionEvent.getMetaState());

        } else {
            // Without history the full pointer arrays are kept, so multi-touch events reach the
            // canvas with all pointers shifted.
            clippedMotionEvent = MotionEvent.obtain(motionEvent.getDownTime(), motionEvent.getEventTime(), motionEvent.getAction(), motionEvent.getPointerCount(), properties, coords, motionEvent.getMetaState(), motionEvent.getButtonState(), motionEvent.getXPrecision(), motionEvent.getYPrecision(), motionEvent.getDeviceId(), motionEvent.getEdgeFlags(), motionEvent.getSource(), motionEvent.getFlags());
        }
        return clippedMotionEvent;
    }

    /**
     * The button's tag serves as the key for its stored width; the long-click listener opens the
     * width picker directly.
     */
    private void setupLineWidthButton(LineWidthView lineWidthButton, int defaultWidth) {
        lineWidthButton.setOnClickListener(this);
        lineWidthButton.setStrokeWidthInDp(AppUtils.getLine(this, (String) lineWidthButton.getTag(), defaultWidth));
        lineWidthButton.setOnLongClickListener(this);
    }

    /**
     * The canvas is copied into the project and the whole project is saved as a JSON string under
     * "drawing", which onCreate parses back with AnimationProject.fromJson.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("uriToImage", imageUri);
        outState.putString("currentFileName", currentFileName);
        outState.putBoolean("dirty", dirty);

        Log.d(TAG, "onSaveInstanceState = " + drawingView.getKnownHeight() + " " + drawingView.getKnownWidth());

        drawing.setHeight(drawingView.getCanvasHeight());
        drawing.setWidth(drawingView.getCanvasWidth());
        drawing.setDrawing(drawingView.toJson());
        outState.putString("drawing", drawing.toJson().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item is consumed with no further action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * State is written only for normal launches. The canvas JSON and size are copied into the
     * project first, so the stored state matches what is on screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!fromIntent) {
            drawing.setDrawing(drawingView.toJson());
            drawing.setWidth(drawingView.getCanvasWidth());
            drawing.setHeight(drawingView.getCanvasHeight());
            AppUtils.saveDrawingState(this, dirty, currentFileName, drawing);
        }
    }

    /**
     * After 800 ms the controls scroll view returns to the top. On first run an intro project is
     * played and an instructions dialog may follow.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                controlsScrollView.smoothScrollTo(0, 0);
            }
        }, 800);

        final Activity mainActivity = this;
        // Posted to the decor view so that it runs after the window is attached, where starting an
        // activity and showing a dialog are possible.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.isFirstTime(mainActivity)){
                    // The first-run flag is cleared before the asset is opened, so a failed read
                    // is not retried on the next resume.
                    AppUtils.setFirstTime(mainActivity, false);
                    InputStream inputStream = null;
                    try {
                        inputStream = getAssets().open("gffy_intro.gffy");
                        Reader reader = new InputStreamReader(inputStream);
                        String json = AppUtils.readText(reader);

                        // The intro asset's JSON text is passed as the "project" extra with a 1000
                        // ms "lengthInMillis" for PlayActivity to play.
                        Intent intent = new Intent(mainActivity, PlayActivity.class);
                        intent.putExtra("lengthInMillis", 1000);
                        intent.putExtra("project", json);
                        startActivity(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (inputStream!=null){
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The dialog appears when AppUtils.isInstructionsShown returns true; pressing
                    // the button or canceling the dialog both call markInstructionsShown.
                    if (AppUtils.isInstructionsShown(mainActivity)){
                        new AlertDialog.Builder(mainActivity)
                                .setMessage(getString(eli.dayosoft.com.eli.R.string.first_time_instructions))
                                .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.got_it), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        AppUtils.markInstructionsShown(mainActivity);
                                        dialogInterface.dismiss();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                AppUtils.markInstructionsShown(mainActivity);
                            }
                        }).create().show();
                    }
                }
            }
        });


    }

    /**
     * Called by the drawing view for each new stroke. The controls are shown, the project is
     * marked dirty, and any earlier encode is dropped because it no longer matches the strokes.
     */
    @Override
    public void addLayer(Stroke stroke) {
        Log.d(TAG, "onStroke()");
        showControls();
        setDirty(true);
        imageUri = null;
    }

    /**
     * Moves the seek bar without feeding back into onProgressChanged by detaching the listener
     * around setProgress. An index of -1 means the end. Otherwise the index fraction goes through
     * findTimeAt: with i = 3 of 12 strokes it passes 0.25, and a returned 0.4 gives progress 40.
     */
    @Override
    public void selectLayer(Integer i) {
        final SeekBar seekBar = this.seekBar;

        seekBar.setOnSeekBarChangeListener(null);

        if (i == -1){
            seekBar.setProgress(seekBar.getMax());
        } else {
            seekBar.setProgress((int) (100*(drawingView.findTimeAt(false, (float) i / (float) drawingView.getCount()))));
        }

        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Puts the seek bar at the end without triggering a seek, stops playback and marks the project
     * dirty; the existing encode is dropped.
     */
    @Override
    public void pause() {
        final SeekBar seekBar = this.seekBar;

        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(seekBar.getMax());
        seekBar.setOnSeekBarChangeListener(this);
        imageUri = null;

        if (playbackAnimator != null) {
            playbackAnimator.cancel();
        }

        setDirty(true);
    }

    /**
     * After a stroke is removed the seek bar goes to the end and the play button shows the replay
     * icon.
     */
    @Override
    public void removeLayer(Stroke stroke) {
        final SeekBar seekBar = this.seekBar;
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(seekBar.getMax());
        seekBar.setOnSeekBarChangeListener(this);

        playButton.setImageResource(eli.dayosoft.com.eli.R.drawable.ic_replay_black_24dp);

        setDirty(true);
    }

    /**
     * When an animator exists it is canceled and false is returned; true is returned only when no
     * playback was ever started.
     */
    @Override
    public boolean isPlaying() {
        if (playbackAnimator != null) {
            playbackAnimator.cancel();
            return false;
        }

        return true;
    }

    /**
     * Toolbar buttons are matched by identity; width and color buttons are matched by type so that
     * all four width views and all five color slots share one branch each.
     */
    @Override
    public void onClick(View view) {

        if (view == backButton) {

            // Playback is canceled first so the animator does not move the position after the
            // jump; the returned stroke index then syncs the seek bar.
            if (playbackAnimator != null) {
                playbackAnimator.cancel();
            }

            int pos = drawingView.snapToStrokeStart();
            selectLayer(pos);
            playButton.setImageResource(eli.dayosoft.com.eli.R.drawable.ic_play_black_24dp);

        } else if (view == nextButton) {
            if (playbackAnimator != null) {
                playbackAnimator.cancel();
            }
            int pos = drawingView.stepForward();
            selectLayer(pos);
        } else if (view instanceof LineWidthView) {

            LineWidthView lineWidthView = (LineWidthView) view;

            // A tap on the selected width opens its picker; a tap on any other width selects it
            // and applies its width.
            if (lineWidthView.isSelected()) {
                showLineWidthPicker(lineWidthView);
            } else {
                deselectLineWidths();
                lineWidthView.setSelected(true);
                drawingView.setStrokeWidth(lineWidthView.getStrokeWidthInDip());
            }
        } else if (view == eraseButton) {
            // Discarding is confirmed in a dialog; ResetDialogListener handles the confirm.
            new AlertDialog.Builder(this)
                    .setMessage(getString(eli.dayosoft.com.eli.R.string.discard_warning))
                    .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.discard), new ResetDialogListener(this))
                    .setNegativeButton(getString(eli.dayosoft.com.eli.R.string.cancel), new CancelDialogListener(this)).show();

        } else if (view == pickImageButton) {
            pickImage();
        } else if (view == playButton) {

            // The first play press only shows an explanation and marks it shown; later presses
            // toggle playback.
            if (AppUtils.isFirstTimePlayback(this)){
                AppUtils.markPlaybackShown(this);
                new AlertDialog.Builder(this)
                        .setMessage(getString(eli.dayosoft.com.eli.R.string.playback_message))
                        .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.got_it), new ReloadDialogListener(this)).create().show();

            } else {
                // A press while an animator exists cancels it; otherwise playback starts.
                if (playbackAnimator != null) {
                    playbackAnimator.cancel();
                } else {
                    startPlayback();
                }
            }

        } else if (view == shareButton) {
            if (playbackAnimator != null) {
                playbackAnimator.cancel();
            }

            // An existing encode lets the user share it again or encode anew; without one the
            // encode options open directly.
            if (imageUri != null) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(eli.dayosoft.com.eli.R.string.encoded_file_already_present))
                        .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.share), new RefreshLayerListener(this))
                        .setNegativeButton(getString(eli.dayosoft.com.eli.R.string.re_encode), new ShowOutputOptionsListener(this)).create().show();
            } else {
                showEncodeOptions();
            }

        } else if (view == pauseButton) {
            // The first press only explains pause recording; later presses toggle the frozen time.
            if (AppUtils.isFirstTimePauseRecord(this)){
                AppUtils.markPauseRecordShown(this);
                new AlertDialog.Builder(this)
                        .setMessage(getString(eli.dayosoft.com.eli.R.string.pause_record_message))
                        .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.got_it), new DismissAndRefreshListener(this))
                        .show();
            } else {
                togglePause();
            }
        }

        else if (view == clearStrokeButton) {
            if (AppUtils.isFirstTimeClearStroke(this)){
                AppUtils.markClearStrokeShown(this);

                new AlertDialog.Builder(this)
                        .setTitle(getString(eli.dayosoft.com.eli.R.string.clear_stroke))
                        .setMessage(getString(eli.dayosoft.com.eli.R.string.clear_screen_message))
                        .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.got_it), new DismissAndApplyListener(this)).create().show();

            } else {
                // Adds a pause of clearStrokeDuration milliseconds, 100 by default, to the
                // timeline.
                drawingView.addDelay(clearStrokeDuration);
            }
        } else if (view instanceof ColorSelectView){

            final ColorSelectView colorSlot = (ColorSelectView) view;

            // Same rule as the width buttons: a tap on the selected slot opens the color picker,
            // and a tap on another slot selects it and applies its color.
            if (colorSlot.isSelected()) {
                showColorPicker(colorSlot.getCurrentColor(), new ColorSelectListener(this, colorSlot));
            } else {
                deselectColorSlots();
                colorSlot.setIsSelected(true);
                drawingView.setColor(colorSlot.getCurrentColor());
            }
        } else if (view == fileButton){
            showFileOptions();
        }
    }

    /**
     * The drawing view's frozen-time flag decides the direction, so the button and the view cannot
     * disagree.
     */
    void togglePause() {
        if (drawingView.isTimeFrozen()){
            resumeRecording();
        } else {
            pauseRecording();
        }
    }

    /**
     * Freezing time is shown by the pause icon and a dark container background.
     */
    private void pauseRecording() {
        drawingView.setTimeFreeze(true);
        pauseButton.setImageResource(eli.dayosoft.com.eli.R.drawable.ic_checkbox_blank_circle_black_18dp);
        drawContainer.setBackgroundColor(getResources().getColor(eli.dayosoft.com.eli.R.color.primary_dark_material_light));
    }

    /**
     * Recording is shown by a red container background; applyDrawing, createNewProject and
     * discardDrawing all call this to leave the view unfrozen.
     */
    private void resumeRecording() {
        drawingView.setTimeFreeze(false);
        pauseButton.setImageResource(eli.dayosoft.com.eli.R.drawable.ic_checkbox_blank_circle);
        drawContainer.setBackgroundResource(eli.dayosoft.com.eli.R.color.red);
    }

    /**
     * Any running animator is canceled before a new one starts. When the seek bar sits at its max
     * the position is set to -1, the value onProgressChanged also uses for the end. The total
     * duration comes from sumDuration(true).
     */
    void startPlayback() {
        playButton.setImageResource(eli.dayosoft.com.eli.R.drawable.ic_play_black_24dp);

        if (playbackAnimator != null) {
            playbackAnimator.cancel();
        }

        if (seekBar.getMax() == seekBar.getProgress()) {
            drawingView.setPos(-1);
        }

        playbackAnimator = drawingView.startPlayback(drawingView.sumDuration(true));
        playbackAnimator.addListener(new ReplayAnimatorListener(this));
    }

    /**
     * The file dialog shows the unset-background button and hides the background options when the
     * project has an image, or a color other than transparent and white. Save as is hidden until
     * the project has a file name, and save is enabled only when the project is dirty.
     */
    private void showFileOptions() {
        View inflatedView = getLayoutInflater().inflate(R.layout.file_options, null);
        final EditText nameField =  (EditText) inflatedView.findViewById(R.id.name);
        View openButton = inflatedView.findViewById(R.id.open_button);
        View newProjectButton = inflatedView.findViewById(R.id.new_project_button);
        View saveButton =  inflatedView.findViewById(R.id.save_button);
        View saveAsButton =  inflatedView.findViewById(R.id.saveas_button);
        View openDriveButton =  inflatedView.findViewById(R.id.open_drive);
        View saveDriveButton = inflatedView.findViewById(R.id.save_drive);

        final View backgroundOptionsContainer = inflatedView.findViewById(R.id.background_options_container);
        final Button setImageBackgroundButton = (Button) inflatedView.findViewById(R.id.set_image_background);
        final Button setBackgroundColorButton = (Button) inflatedView.findViewById(R.id.set_background_color);
        final Button unsetImageBackgroundButton = (Button) inflatedView.findViewById(R.id.unset_image_background);

        if (!TextUtils.isEmpty(getBackgroundImage())) {
            unsetImageBackgroundButton.setVisibility(View.VISIBLE);
            backgroundOptionsContainer.setVisibility(View.GONE);
        } else if (drawingView.getBackgroundColor()!=Color.TRANSPARENT && drawingView.getBackgroundColor() != Color.WHITE){
            unsetImageBackgroundButton.setVisibility(View.VISIBLE);
            backgroundOptionsContainer.setVisibility(View.GONE);
        }

        if (currentFileName == null) {
            saveAsButton.setVisibility(View.GONE);
        } else {
            saveAsButton.setVisibility(View.VISIBLE);
        }

        if (dirty) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }

        unsetImageBackgroundButton.setOnClickListener(new ProjectOptionClickListener(this, unsetImageBackgroundButton, backgroundOptionsContainer));

        setBackgroundColorButton.setOnClickListener(new ColorBackgroundClickListener(this));

        setImageBackgroundButton.setOnClickListener(new HideOptionsClickListener(this));

        // The name field writes each edit straight into the project, so save and save-as use the
        // latest name.
        nameField.setText(drawing.getName());
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                drawing.setName(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The dialog is stored before the button handlers are attached because several of them,
        // including the drive button below, dismiss it through this field.
        dialog = new AlertDialog.Builder(this)
                .setView(inflatedView)
                .setNeutralButton(getString(R.string.settings), new OpenSettingsClickListener(this))
                .setNegativeButton(getString(eli.dayosoft.com.eli.R.string.dismiss), new CloseDialogListener(this)).create();

        saveDriveButton.setOnClickListener(new ShareProjectClickListener(this));

        openDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Any MIME type may be picked; the result returns under GET_CONTENT_REQUEST and
                // goes to handleIntent.
                Intent target = new Intent(Intent.ACTION_GET_CONTENT);
                target.setType("*/*"); //mime type
                startActivityForResult(target, GET_CONTENT_REQUEST);
            }
        });

        dialog.show();

        // The app's external "projects" directory is created if needed and passed as the start
        // path to the open and save pickers.
        final File externalDir = getExternalFilesDir("projects");
        externalDir.mkdirs();
        Log.d(TAG, "exteranl dir " + externalDir + " dirty = " + isDirty());

        newProjectButton.setOnClickListener(new NewProjectClickListener(this));

        openButton.setOnClickListener(new OpenFileClickListener(this, externalDir));

        saveAsButton.setOnClickListener(new LoadFileClickListener(this, externalDir));

        saveButton.setOnClickListener(new SaveFileClickListener2(this, externalDir));
    }

    /**
     * The image is removed, the color set to white and the canvas returned to its parent's size
     * before the file dialog closes.
     */
    void resetBackground(Button unsetImageBackgroundButton, View backgroundOptionsContainer) {
        setBackgroundImage(null);
        drawing.setBackgroundColor(Color.WHITE);
        drawingView.setBackgroundImage(null, drawing.getFitMode());
        unsetImageBackgroundButton.setVisibility(View.VISIBLE);
        backgroundOptionsContainer.setVisibility(View.GONE);

        dialog.dismiss();
        resetCanvasLayout();
    }

    /**
     * The picked image returns under IMAGE_RETURN_CODE, where a file path is looked up for it.
     */
    void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, IMAGE_RETURN_CODE);
    }

    /**
     * The picker may return a directory or an existing file; onActivityResult under
     * DIALOG_SAVE_FILE handles both.
     */
    void launchSaveFilePicker(File externalDir) {
        Intent i = new Intent(this, FilePickerActivity.class);
        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        i.putExtra("nononsense.intent.MODE", 2);
        i.putExtra("nononsense.intent.START_PATH", externalDir.toString());

        startActivityForResult(i, DIALOG_SAVE_FILE);
    }

    /**
     * The entered title is given to RenameProjectListener when the create button is pressed.
     */
    void showNewProjectDialog() {
        View view= getLayoutInflater().inflate(R.layout.new_project, null);
        final EditText titleField =  (EditText) view.findViewById(R.id.title);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.name_of_project))
                .setView(view)
                .setPositiveButton(getString(R.string.create), new RenameProjectListener(this, titleField))
                .create().show();
    }

    /**
     * resetCanvasLayout runs after the new project is assigned so that its fit mode is written
     * into the new project. The file name is cleared, which hides save as, and the project starts
     * clean with recording on and an empty canvas.
     */
    void createNewProject(EditText titleField) {
        drawing = new AnimationProject();
        resetCanvasLayout();
        drawing.setName(titleField.getText().toString());

        currentFileName = null;
        setBackgroundImage(null);
        setDirty(false);
        resumeRecording();
        drawingView.setBackgroundImage(null, drawing.getFitMode());
        drawingView.clear();
    }

    /**
     * Sets the seek bar with its listener detached, so no seek or playback cancel follows.
     */
    void setProgressValue(int max) {
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(max);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Same picker as for saving, but with no directory creation and a different mode value; the
     * result returns under READ_REQUEST_CODE.
     */
    void launchOpenFilePicker(File externalDir) {
        Intent i = new Intent(this, FilePickerActivity.class);
        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
        i.putExtra("nononsense.intent.MODE", 0);
        i.putExtra("nononsense.intent.START_PATH", externalDir.toString());

        startActivityForResult(i, READ_REQUEST_CODE);
    }


    /**
     * Decodes the full-size bitmap through a read-only descriptor from the content resolver, then
     * closes the descriptor. BitmapFactory returns null for data it cannot decode.
     */
    Bitmap decodeUri(Uri selectedImage) throws IOException {

        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(selectedImage, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();

        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Log.d(TAG, "onActivityResult " + resultCode + " " + requestCode);

        // Request code 4 reloads the project through AppUtils.loadProject whatever the result
        // code.
        if (requestCode == 4) {
            drawing = AppUtils.loadProject(this);
        }


        if (resultCode == RESULT_OK) {
            // The cropped file becomes the background in fit mode, and the view is resized to the
            // decoded bitmap.
            if (requestCode == REQUEST_CROP && resultCode == RESULT_OK) {
                setBackgroundImage(cropPath);
                drawing.setFitMode(FIT_IMAGE_TO_CANVAS);
                Bitmap bitmap = drawingView.setBackgroundImage(cropPath, drawing.getFitMode());

                if (drawing.getFitMode() == FIT_IMAGE_TO_CANVAS) {
                    setBackgroundBitmap(bitmap);
                }
            } else if (requestCode == IMAGE_RETURN_CODE) {
                // The picked URI is kept in sourceUri for copyImageToCache; the DATA column gives
                // a file path when the provider has one.
                Uri returnUri = sourceUri = resultData.getData();
                String path = null;

                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(returnUri, filePathColumn, null, null, null);

                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // A provider without the DATA column (or without a row) gives no path.
                    if (cursor.moveToFirst() && columnIndex != -1) {
                        path = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }

                if (path == null) {
                    // withStoragePermission runs the callback at once when both permissions are
                    // held; otherwise the copy continues in onRequestPermissionsResult.
                    withStoragePermission(GRANT_STORAGE_PERMISSION_COPY_IMAGE, new CancelListener() {
                        @Override
                        public void onCancel() {
                            copyImageToCache();
                        }
                    });
                } else {
                    showScaleOptions(path);
                }


            } else if (requestCode == READ_REQUEST_CODE  || requestCode == GET_CONTENT_REQUEST){
                // Files from the app's picker and from the system picker are both opened through
                // handleIntent.
                handleIntent(resultData);
            } else if (requestCode == DIALOG_SAVE_FILE) {
                String uri = resultData.getData().toString();
                if (uri.startsWith("file://")) {
                    uri = uri.replace("file://", "");
                }

                File selectedFile = new File(uri);

                try {
                    Log.d(TAG, "saving to " + selectedFile.getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A chosen directory is saved as the project name plus ".gffz"; for example,
                // directory /x/projects and name "cat" give /x/projects/cat.gffz. A path that is
                // neither a directory nor an existing file is not saved.
                if (selectedFile.isDirectory()) {
                    try {
                        currentFileName = selectedFile.getCanonicalPath() + File.separator + drawing.getName() + ".gffz";
                        saveDrawing(currentFileName);
                        setDirty(false);
                        Toast.makeText(this, String.format(getString(R.string.file_saved), currentFileName), Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.file_not_saved, Toast.LENGTH_LONG).show();
                    }

                } else if (selectedFile.exists()) {
                    try {
                        // The chosen file itself is the target of the save.
                        final String newPath = selectedFile.getCanonicalPath();

                        // currentFileName is also a canonical path, so a reopened file compares
                        // equal and is overwritten without a prompt; any other existing file asks
                        // first.
                        if (!selectedFile.getCanonicalPath().equals(currentFileName)) {
                            new AlertDialog.Builder(this)
                                    .setMessage(getString(eli.dayosoft.com.eli.R.string.file_exists))
                                    .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                currentFileName = newPath;
                                                dirty = false;
                                                saveDrawing(newPath);
                                                Toast.makeText(MainActivity.this, String.format(getString(R.string.file_saved), newPath), Toast.LENGTH_LONG).show();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Toast.makeText(MainActivity.this, R.string.file_not_saved, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(eli.dayosoft.com.eli.R.string.cancel), new DismissDialogClickListener(this)).show();
                        } else {
                            dirty = false;
                            currentFileName = newPath;
                            saveDrawing(newPath);
                            Toast.makeText(MainActivity.this, String.format(getString(R.string.file_saved), newPath), Toast.LENGTH_LONG).show();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.file_not_saved, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    /**
     * A progress dialog stays up while SaveBitmapTask handles sourceUri; the dialog is passed to
     * the task.
     */
    private void copyImageToCache() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.processing_your_image));
        progressDialog.show();

        new SaveBitmapTask(this, sourceUri, progressDialog).execute();
    }

    private void handleIntent(Intent resultData) {
        String path = resultData.getData().toString();
        Log.d(TAG, "target = " + path);
        if (path.startsWith("file://")) {
            path = path.replace("file://", "");
        } else if (path.startsWith("content://")){
            IntentHandler.handleIntent(resultData, MainActivity.this, new ResultCallback() {
                @Override
                public void onUri(Uri uri, String type) {

                    String path = uri.toString();
                    if (path.startsWith("file://")) {
                        path = path.replace("file://", "");
                    }

                    openPath(path);
                }

                @Override
                public void onFilename(String filename) {

                }
            });
        }

        openPath(path);
    }

    /**
     * Only paths that exist are opened. Read and JSON errors are printed, and the current project
     * stays when the read fails.
     */
    private void openPath(String path) {
        File selectedFile = new File(path);

        if (selectedFile.exists()) {
            try {
                openFile(selectedFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The fill option starts checked. Custom crop hands off to a crop screen; the other choices
     * set the background at once.
     */
    void showScaleOptions(final String path) {
        View view = getLayoutInflater().inflate(R.layout.scale_options, null);
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.scale_options_group);
        final RadioButton option = (RadioButton) view.findViewById(R.id.crop_image_option);
        option.setChecked(true);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.scale_image_option))
                .setView(view)
                .setNegativeButton(getString(eli.dayosoft.com.eli.R.string.cancel), new DismissDialogListener(this))
                .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int checkedId = radioGroup.getCheckedRadioButtonId();

                        // The crop aspect follows the canvas's known size, and the result returns
                        // under REQUEST_CROP.
                        if  (checkedId == R.id.crop_custom_option) {
                            File inFile = new File(path);
                            File cacheDir = getFilesDir();

                            try {
                                // A timestamp in the name gives each crop its own file in the
                                // app's files directory.
                                cropPath = cacheDir.getCanonicalPath() + File.separator + "crop_" + String.valueOf(System.currentTimeMillis());
                                final File cropFile = new File(cropPath);
                                cropUri = Uri.fromFile(cropFile);
                                new com.soundcloud.android.crop.Crop(Uri.fromFile(inFile)).output(cropUri)
                                        .withAspect(drawingView.getKnownWidth(), drawingView.getKnownHeight())
                                        .start(MainActivity.this);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (checkedId == R.id.crop_image_option) {
                            // Fill mode keeps the canvas at its current size, so the bitmap is not
                            // used for resizing.
                            drawing.setFitMode(FILL_CANVAS_WIDTH);
                            setBackgroundImage(path);
                            Bitmap bitmap = drawingView.setBackgroundImage(path, drawing.getFitMode());

                            if (drawing.getFitMode() == FIT_IMAGE_TO_CANVAS) {
                                setBackgroundBitmap(bitmap);
                            }
                        } else if (checkedId == R.id.fit_image_option) {
                            // Fit mode resizes the drawing view to the decoded bitmap.
                            drawing.setFitMode(FIT_IMAGE_TO_CANVAS);
                            setBackgroundImage(path);

                            Bitmap bitmap = drawingView.setBackgroundImage(path, drawing.getFitMode());

                            if (drawing.getFitMode() == FIT_IMAGE_TO_CANVAS) {
                                setBackgroundBitmap(bitmap);
                            }
                        } else {
                            // Any other checked id falls back to fill mode.
                            drawing.setFitMode(FILL_CANVAS_WIDTH);
                            setBackgroundImage(path);
                            Bitmap bitmap = drawingView.setBackgroundImage(path, drawing.getFitMode());

                            if (drawing.getFitMode() == FIT_IMAGE_TO_CANVAS) {
                                setBackgroundBitmap(bitmap);
                            }
                        }

                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Sets fill mode and makes both the drawing view and its parent match their parents again,
     * undoing a resize from fitViewToBitmap.
     */
    private void resetCanvasLayout() {
        drawing.setFitMode(FILL_CANVAS_WIDTH);
        ViewGroup.LayoutParams layoutParams = drawingView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        drawingView.setLayoutParams(layoutParams);

        ViewGroup viewGroup = (ViewGroup) drawingView.getParent();
        ViewGroup.LayoutParams containerLayoutParams = viewGroup.getLayoutParams();
        containerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewGroup.setLayoutParams(containerLayoutParams);
    }

    /**
     * The drawing view's size is fitted to the bitmap by AppUtils.fitViewToBitmap.
     */
    private void setBackgroundBitmap(Bitmap drawable) {
        AppUtils.fitViewToBitmap(drawingView, drawable);
    }

    /**
     * A canonical path containing ".gffz" anywhere is read through gzip; for such files the plain
     * reader opened first is closed. The file name is recorded and the dirty flag cleared only
     * after the read succeeds.
     */
    private void openFile(File selectedFile) throws IOException, JSONException {

        InputStreamReader reader = new FileReader(selectedFile);
        Log.d(TAG, "name " + selectedFile.getCanonicalPath());
        if (selectedFile.getCanonicalPath().contains(".gffz")) {
            reader.close();
            GZIPInputStream gzipInputStream = new GZIPInputStream(new FileInputStream(selectedFile));
            reader = new InputStreamReader(gzipInputStream);
        }

        readDrawingJson(reader);
        currentFileName = selectedFile.getCanonicalPath();
        setDirty(false);
    }

    /**
     * Parsing replaces the project, then applyDrawing pushes it into the view.
     */
    private void readDrawingJson(Reader reader) throws IOException, JSONException {
        drawing = AppUtils.readProject(reader);
        applyDrawing();
    }

    /**
     * Wrapped in runOnUiThread, which runs at once on the UI thread and posts otherwise. The
     * strokes and the saved canvas size are loaded first, then the background, then the timeline
     * is reset to the end with recording on.
     */
    private void applyDrawing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    drawingView.loadFromJson(drawing.getDrawing());
                    drawingView.setCanvasHeight(drawing.getHeight());
                    drawingView.setCanvasWidth(drawing.getWidth());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(getBackgroundImage())) {
                    drawingView.setBackgroundImage(getBackgroundImage(), drawing.getFitMode());
                    // Before the first layout the width is 0, and the refit for an image
                    // background is skipped.
                    if (drawingView.getWidth() != 0) {
                        fixCanvasSize();
                    }
                } else {
                    Log.d(TAG, "no background image... reset.");
                    // Without an image the canvas gets the project's color and full size, and
                    // waits for its parent's next layout to refit the strokes.
                    drawingView.setBackgroundImage(null, FILL_CANVAS_WIDTH);
                    drawingView.setBackgroundColor(drawing.getBackgroundColor());
                    resetCanvasLayout();
                    ViewTreeObserver viewTreeObserver = ((ViewGroup) drawingView.getParent()).getViewTreeObserver();
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // once: later layouts (zoom, a fitted background) do not refit
                            ((ViewGroup) drawingView.getParent()).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            fixCanvasSize();
                        }
                    });
                }

                // Time is unfrozen and the seek bar set to the end without a seek, so a loaded
                // drawing shows all strokes.
                drawingView.setTimeFreeze(false);
                setProgressValue(seekBar.getMax());
                resumeRecording();
                showControls();
            }
        });

    }

    private void showControls() {
        seekBar.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Refits the strokes from the saved canvas size to the current view size, only for a view that
     * is wider than tall. The refit strokes and the view's size are written back into the project
     * and the view, so a later call at the same size finds nothing to change.
     */
    private void fixCanvasSize() {
        if (drawing.getWidth() != drawingView.getWidth() || drawing.getHeight() != drawingView.getHeight()) {
            if (drawingView.getWidth() > drawingView.getHeight()) {
                Log.d(TAG, "width/height mismatch " + drawing.getHeight() + " =/= " + drawingView.getHeight() + "  " + drawing.getWidth() + " =/= " + drawingView.getWidth());
                // Strokes are refit from the saved size to the view's size. For example, a project
                // saved at 1000x600 shown on a 1200x720 view is refit and then stored as 1200x720,
                // so the check above finds no mismatch next time.
                Encoder.fitToBounds(drawingView, drawing.getWidth(), drawing.getHeight(), drawingView.getWidth(), drawingView.getHeight());
                drawing.setDrawing(drawingView.toJson());
                drawing.setWidth(drawingView.getWidth());
                drawing.setHeight(drawingView.getHeight());
                drawingView.setCanvasWidth(drawingView.getWidth());
                drawingView.setCanvasHeight(drawingView.getHeight());
                drawingView.clearAndRedraw();
            }
        }
    }

    /**
     * Creates the file if needed and gzips only when the name ends in ".gffz". Before writing, the
     * project gets the view's known size and current strokes. Write failures propagate as
     * IOException to the callers, which show the not-saved toast.
     */
    File saveDrawing(String filename) throws IOException {
        File file = new File(filename);
        file.createNewFile();

        OutputStream outputStream;
        if (filename.endsWith(".gffz")) {
            outputStream = new GZIPOutputStream(new FileOutputStream(file));
        } else {
            outputStream = new FileOutputStream(file);
        }

        PrintWriter printWriter = new PrintWriter(outputStream);
        drawing.setWidth(drawingView.getKnownWidth());
        drawing.setHeight(drawingView.getKnownHeight());
        drawing.setDrawing(drawingView.toJson());

        printWriter.write(drawing.toJson().toString());
        printWriter.flush();
        // Closing the PrintWriter also closes the wrapped stream, which for gzip writes its
        // trailer.
        printWriter.close();
        outputStream.close();

        return file;
    }

    /**
     * Used before a slot is selected so that one slot shows as selected.
     */
    private void deselectColorSlots() {
        colorSlot1.setIsSelected(false);
        colorSlot2.setIsSelected(false);
        colorSlot3.setIsSelected(false);
        colorSlot4.setIsSelected(false);
        colorSlot5.setIsSelected(false);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Launch-intent callback. JPEG and PNG open the scale options, other types are opened as a
     * project file if the path exists, and a null URI restores the saved drawing.
     */
    @Override
    public void onUri(Uri uri, String type) {

        if (uri != null) {
            String path = uri.toString();
            if (path.startsWith("file://")) {
                path = path.replace("file://", "");
            }

            Log.d(TAG, "loading " + path);

            if (type.equals("image/jpeg") || type.equals("image/png")) {
                showScaleOptions(path);
            } else {

                File selectedFile = new File(path);

                if (selectedFile.exists()) {
                    try {
                        openFile(selectedFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        } else {
            restoreSavedDrawing();
        }
    }

    /**
     * A file name reported by IntentHandler becomes the share target and is shared with the
     * current encodeFormat.
     */
    @Override
    public void onFilename(String filename) {
        imageUri = Uri.fromFile(new File(filename));
        shareEncoded(encodeFormat);
    }

    /**
     * The current project is replaced only when saved state exists.
     */
    private void restoreSavedDrawing() {
        AnimationProject drawing = AppUtils.loadDrawingState(this);
        if (drawing != null) {
            this.drawing = drawing;
            applyDrawing();
        } else {
            Log.d(TAG, "no drawing saved.");
        }
    }

    /**
     * The background image path is stored in the project, so it is saved and reopened with it; an
     * empty or null path means no image.
     */
    public String getBackgroundImage() {
        return drawing.getBackgroundImage();
    }

    public void setBackgroundImage(String backgroundImage) {
        Log.d(TAG, "backgroundImage = " + backgroundImage);
        // Passing null clears the image.
        this.drawing.setBackgroundImage(backgroundImage);
    }

    void showEncodeOptions() {
        // The project state is saved before encoding, in the same way as in onPause, and as there
        // never for a GET_CONTENT session.
        if (!fromIntent) {
            AppUtils.saveDrawingState(this, isDirty(), currentFileName, drawing);
        }
        // The dialog preselects the project's stored duration, fps, resolution, rotation and
        // format; the OK button reads the chosen values and starts the encode.
        View inflatedView = getLayoutInflater().inflate(R.layout.output_options, null);
        final Spinner durationSpinner = (Spinner) inflatedView.findViewById(R.id.duration_spinner);
        final Spinner fpsSpinner = (Spinner) inflatedView.findViewById(R.id.fps_spinner);
        final Spinner resolutionSpinner = (Spinner) inflatedView.findViewById(R.id.resolution_spinner);

        final View basicContainer = inflatedView.findViewById(R.id.basic_container);

        final View showAdvancedButton = inflatedView.findViewById(R.id.show_advanced_button);
        final View showBasicButton = inflatedView.findViewById(R.id.show_basic_button);
        final View advancedContainer = inflatedView.findViewById(R.id.advanced_container);
        final Spinner outputRotationSpinner = (Spinner) inflatedView.findViewById(R.id.output_rotation);

        CheckBox watermark = (CheckBox) inflatedView.findViewById(R.id.add_watermark);
        // The checkbox starts from the stored preference, and each toggle is written at once, even
        // if the dialog is later canceled.
        boolean isWaterMark = AppUtils.getBooleanPref(this, WATER_MARK, true);
        watermark.setChecked(isWaterMark);
        watermark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppUtils.setBooleanPref(MainActivity.this, WATER_MARK, b);
            }
        });
        // Switches the dialog to the advanced settings and swaps which toggle button is shown; the
        // button below switches back.
        showAdvancedButton.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View view) {
                                                      basicContainer.setVisibility(View.GONE);
                                                      advancedContainer.setVisibility(View.VISIBLE);
                                                      showAdvancedButton.setVisibility(View.GONE);
                                                      showBasicButton.setVisibility(View.VISIBLE);
                                                  }
                                              }

        );

        showBasicButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   basicContainer.setVisibility(View.VISIBLE);
                                                   advancedContainer.setVisibility(View.GONE);
                                                   showAdvancedButton.setVisibility(View.VISIBLE);
                                                   showBasicButton.setVisibility(View.GONE);
                                               }
                                           }
        );

        // Option values are passed on as is: duration in seconds, frames per second, a resolution
        // index from 0 to 4, and rotation in degrees with Mirror as 1.
        final List<SpinnerOption> durationOptions = new ArrayList<SpinnerOption>();
        durationOptions.add(new SpinnerOption("5 secs", 5));
        durationOptions.add(new SpinnerOption("10 secs (Recommended)", 10));
        durationOptions.add(new SpinnerOption("15 secs", 15));
        durationOptions.add(new SpinnerOption("30 secs", 30));
        durationOptions.add(new SpinnerOption("1 min", 60));
        durationOptions.add(new SpinnerOption("2 min", 120));

        ArrayAdapter<SpinnerOption> durationAdapter = new ArrayAdapter<SpinnerOption>(this, android.R.layout.simple_spinner_dropdown_item, durationOptions);
        durationSpinner.setAdapter(durationAdapter);
        AppUtils.selectSpinnerItem(durationSpinner, durationOptions, drawing.getDuration());

        final List<SpinnerOption> fpsOptions = new ArrayList<SpinnerOption>();
        fpsOptions.add(new SpinnerOption("12 fps (Recommended)", 12));
        fpsOptions.add(new SpinnerOption("24 fps", 24));
        fpsOptions.add(new SpinnerOption("60 fps", 60));

        ArrayAdapter<SpinnerOption> fpsAdapter = new ArrayAdapter<SpinnerOption>(this, android.R.layout.simple_spinner_dropdown_item, fpsOptions);
        fpsSpinner.setAdapter(fpsAdapter);
        AppUtils.selectSpinnerItem(fpsSpinner, fpsOptions, drawing.getFps());

        final List<SpinnerOption> resolutionOptions = new ArrayList<SpinnerOption>();
        resolutionOptions.add(new SpinnerOption("320 x 320 ", 0));
        resolutionOptions.add(new SpinnerOption("640 x 480 (Recommended)", 1));
        resolutionOptions.add(new SpinnerOption("800 x 600", 2));
        resolutionOptions.add(new SpinnerOption("1280 x 720", 3));
        resolutionOptions.add(new SpinnerOption("1920 x 1080", 4));

        ArrayAdapter<SpinnerOption> resolutionAdapter = new ArrayAdapter<SpinnerOption>(this, android.R.layout.simple_spinner_dropdown_item, resolutionOptions);
        resolutionSpinner.setAdapter(resolutionAdapter);
        AppUtils.selectSpinnerItem(resolutionSpinner, resolutionOptions, drawing.getResolution());

        final List<SpinnerOption> rotationOptions = new ArrayList<SpinnerOption>();
        rotationOptions.add(new SpinnerOption("None", 0));
        rotationOptions.add(new SpinnerOption("90 Clockwise", 90));
        rotationOptions.add(new SpinnerOption("180 Clockwise", 180));
        rotationOptions.add(new SpinnerOption("Mirror", 1));

        ArrayAdapter<SpinnerOption> rotationAdapter = new ArrayAdapter<SpinnerOption>(this, android.R.layout.simple_spinner_dropdown_item, rotationOptions);
        outputRotationSpinner.setAdapter(rotationAdapter);
        AppUtils.selectSpinnerItem(outputRotationSpinner, rotationOptions, drawing.getRotation());

        final RadioGroup formatGroup = (RadioGroup) inflatedView.findViewById(R.id.radioGroup);

        final RadioButton option1 = (RadioButton) inflatedView.findViewById(eli.dayosoft.com.eli.R.id.option_gif);
        final RadioButton option2 = (RadioButton) inflatedView.findViewById(R.id.option_mp4);

        // GIF is checked for a GIF project; any other stored format checks MP4.
        if (drawing.getFormat() == FORMAT_GIF) {
            option1.setChecked(true);
        } else {
            option2.setChecked(true);
        }

        String okButtonText = getString(R.string.encode_and_share);
        String title = getString(eli.dayosoft.com.eli.R.string.share_this);
        // GET_CONTENT launches get send wording instead of share wording.
        if (fromIntent) {
            okButtonText = getString(eli.dayosoft.com.eli.R.string.send);
            title = getString(eli.dayosoft.com.eli.R.string.encode_and_share_app);
        }

        new AlertDialog.Builder(this)
                .setView(inflatedView)
                .setTitle(title)
                .setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // An unmatched radio id leaves encodeFormat at its previous value.
                        switch (formatGroup.getCheckedRadioButtonId()) {
                            case R.id.option_gif:
                                encodeFormat = FORMAT_GIF;
                                break;
                            case R.id.option_mp4:
                                encodeFormat = FORMAT_MP4;
                                break;
                            default:
                                break;
                        }

                        SpinnerOption durationOption = (SpinnerOption) durationSpinner.getSelectedItem();
                        SpinnerOption fpsOption = (SpinnerOption) fpsSpinner.getSelectedItem();
                        SpinnerOption resolutionOption = (SpinnerOption) resolutionSpinner.getSelectedItem();
                        SpinnerOption rotationOption = (SpinnerOption) outputRotationSpinner.getSelectedItem();

                        int duration = durationOption.getValue();
                        int fps = fpsOption.getValue();
                        int resolution = resolutionOption.getValue();
                        int rotation = rotationOption.getValue();

                        startEncoding(encodeFormat, duration, fps, resolution, rotation);
                    }
                })
                .setNegativeButton(getString(eli.dayosoft.com.eli.R.string.cancel), new DismissDialogListener(this)).create().show();
    }

    /**
     * Clears the selection before one width is selected.
     */
    private void deselectLineWidths() {
        lineWidth2dp.setSelected(false);
        lineWidth3dp.setSelected(false);
        lineWidth5dp.setSelected(false);
        lineWidth8dp.setSelected(false);
    }

    /**
     * The canvas is emptied, playback stopped, the edit controls hidden and recording resumed; the
     * file name and dirty flag are left as they are.
     */
    void discardDrawing() {
        drawingView.clear();
        pauseButton.setImageResource(eli.dayosoft.com.eli.R.drawable.ic_checkbox_blank_circle);
        drawingView.setTimeFreeze(false);
        hideEditControls();
        if (playbackAnimator != null) {
            playbackAnimator.cancel();
        }
        resumeRecording();

        imageUri = null;
    }

    /**
     * Counterpart of showControls, which shows these same five views again.
     */
    private void hideEditControls() {
        seekBar.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
    }

    /**
     * On Android M and later the encode waits for the storage permissions; on earlier versions,
     * where they are granted at install, it starts directly. An IOException is only printed.
     */
    private void startEncoding(final int format, final int duration, final int fps, final int resolution, final int rotation) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            withStoragePermission(GRANT_STORAGE_PERMISSION_ENCODE, new CancelListener() {
                @Override
                public void onCancel() {
                    try {
                        startEncodingService(format, duration, fps, resolution, rotation);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {

            try {
                startEncodingService(format, duration, fps, resolution, rotation);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both write and read permissions are needed; if either is missing, both are requested under
     * the given code, and the callback does not run here.
     */
    private void withStoragePermission(int resultCode, CancelListener callback) {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readpermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED || readpermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    resultCode
            );
        } else {
            callback.onCancel();
        }
    }

    /**
     * Outputs go to the app's external "gifs" directory with fixed names, so each encode replaces
     * the last share.gif or share.mp4. The directory is made readable and traversable for all, so
     * other apps can read the file.
     */
    private void startEncodingService(final int format, final int duration, final int fps, final int resolution, final int rotation) throws IOException {
        File encodeDir = getExternalFilesDir("gifs");
        if (!encodeDir.exists())
            encodeDir.mkdirs();

        encodeDir.setReadable(true, false);
        encodeDir.setExecutable(true, false);

        String filePath;
        if (format == FORMAT_MP4){
            filePath = encodeDir.getCanonicalPath() + File.separator + "share.mp4";
        } else {
            filePath = encodeDir.getCanonicalPath() + File.separator + "share.gif";
        }
        shareFile = new File(filePath);

        // to read on other apps
        shareFile.setReadable(true, false);
        // Deleting and recreating gives the service an empty output file.
        shareFile.delete();
        shareFile.createNewFile();

        // share.json receives the current project, with the canvas synced first, for the service
        // to render; its path is passed as "filename".
        File gffyFile = new File(encodeDir.getCanonicalPath() + File.separator + "share.json");
        gffyFile.createNewFile();

        Encoder.EncodeOptions options = new Encoder.EncodeOptions();
        options.fps = fps;

        drawing.setDrawing(drawingView.toJson());
        drawing.setWidth(drawingView.getCanvasWidth());
        drawing.setHeight(drawingView.getCanvasHeight());
        FileOutputStream fileOutputStream = new FileOutputStream(gffyFile);
        PrintWriter printWriter = new PrintWriter(fileOutputStream);
        printWriter.write(drawing.toJson().toString());
        printWriter.flush();
        printWriter.close();

        Intent intent = new Intent(this, GffyRendererIntentService.class);
        intent.putExtra("filename", gffyFile.getCanonicalPath());
        intent.putExtra("duration", duration);
        intent.putExtra("rotation", rotation);
        intent.putExtra("resolution", resolution);
        intent.putExtra("fps", fps);
        // The total timeline duration is sent along with the chosen settings.
        intent.putExtra("totalDelay", drawingView.sumDuration(true));
        intent.putExtra("format", format);

        // The service is started so it keeps running and bound so a cancel broadcast can reach it;
        // completion arrives as the ENCODING_COMPLETE broadcast.
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Toast.makeText(this, getString(R.string.check_notificaton), Toast.LENGTH_LONG).show();
    }

    /**
     * The file path from imageUri is exposed through StreamProvider with read permission granted
     * to the receiver, then offered through a chooser with the type picked by format.
     */
    void shareEncoded(int format) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        String path = imageUri.getPath();
        Log.d(TAG, "sharing " + path);
        Uri fileUri = StreamProvider.getUriForFile("eli.dayosoft.com.eli.fileprovider", new File(path));

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(fileUri, getContentResolver().getType(fileUri));

        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        if (format == FORMAT_GIF)
            shareIntent.setType("image/gif");
        else if (format == FORMAT_MP4)
            shareIntent.setType("video/mp4");

        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Seeking stops playback and maps progress to a stroke position: 0 gives 0 and 100 gives -1,
     * the end. Between them the reverse interpolation is scaled by the stroke count; for example,
     * progress 40 gives 0.4, and a mapped 0.25 with 12 strokes gives position 3.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (playbackAnimator != null) {
            playbackAnimator.cancel();
        }

        drawingView.updateInterpolation(false);
        playButton.setImageResource(eli.dayosoft.com.eli.R.drawable.ic_play_black_24dp);

        int pos = -1;

        if (progress==0){
            pos = 0;
        } else if (progress == 100) {
            pos = -1;
        } else {
            float x = (float)progress/100F;
            float mappedValue = drawingView.getReverseInterpolation(x);
            pos = (int) (mappedValue * drawingView.getCount());
        }

        drawingView.setPos(pos);
        drawingView.invalidate();

    }

    @Override
    public void play() {

    }

    /**
     * Long presses are consumed by the handled views so that letting go does not also fire a
     * click; any other view returns false.
     */
    @Override
    public boolean onLongClick(View view) {

        if (view == clearStrokeButton) {
            View inflatedView = getLayoutInflater().inflate(R.layout.clear_stroke_options, null);
            final EditText durationField = (EditText) inflatedView.findViewById(R.id.duration_field);
            durationField.setText(String.valueOf(clearStrokeDuration));

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.clear_stroke_options))
                    .setView(inflatedView)
                    .setNegativeButton(getString(eli.dayosoft.com.eli.R.string.cancel), new DismissListener(this)).setPositiveButton(getString(eli.dayosoft.com.eli.R.string.set), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Any integer parses here, including zero or a negative value.
                        clearStrokeDuration = Integer.parseInt(durationField.getText().toString());
                    } catch (NumberFormatException e) {
                        // keep the previous duration when the field holds no valid number
                        e.printStackTrace();
                    }
                }
            }).create().show();
            // consumed, so letting go does not also click and add a pause
            return true;
        }

        else if (view == playButton){

            Log.d(TAG, "Playing fullscreen");
            final Intent intent = new Intent(this, PlayActivity.class);

            // Full-screen playback of the current drawing is started through LaunchActivityTask.
            new LaunchActivityTask(this, intent).execute();

            return true;
        } else if (view == shareButton) {
            // Goes straight to the encode dialog, skipping the reuse-or-re-encode prompt of a
            // short press.
            showEncodeOptions();
            return true;
        } else if (view instanceof ColorSelectView) {
            final ColorSelectView colorSlot = (ColorSelectView) view;

            // A long press opens the picker for any slot, selected or not.
            showColorPicker(colorSlot.getCurrentColor(), new ColorSelectViewListener(this, colorSlot));

            return true;
        } else if (view instanceof LineWidthView){
            showLineWidthPicker((LineWidthView) view);
            return true;
        }

        return false;
    }

    /**
     * The indicator shows the current width in dip, and the seek bar starts at width / 25; 8 dip
     * gives 32. Cancel receives the width held when the dialog opened; select only closes the
     * dialog.
     */
    private void showLineWidthPicker(final LineWidthView lineWidthView) {
        View inflatedView = getLayoutInflater().inflate(R.layout.line_picker, null);
        final TextView indicator = (TextView) inflatedView.findViewById(R.id.indicator);
        final int selectedWidth = lineWidthView.getStrokeWidthInDip();
        indicator.setText(String.valueOf(selectedWidth));

        final LineWidthView thickness = (LineWidthView) inflatedView.findViewById(R.id.thickness);
        thickness.setStrokeWidth(lineWidthView.getStrokeWidth());

        final SeekBar widthBar = (SeekBar) inflatedView.findViewById(R.id.seekerBar);
        widthBar.setMax(100);
        float percent = lineWidthView.getStrokeWidthInDip()/ MAX_STROKE_DIP;
        widthBar.setProgress(Math.round(percent*100));

        widthBar.setOnSeekBarChangeListener(new StrokeWidthSeekListener(this, thickness, lineWidthView, indicator));

        new AlertDialog.Builder(this)
                .setTitle(getString(eli.dayosoft.com.eli.R.string.adjust_line_thickness))
                .setView(inflatedView)
                .setNegativeButton(getString(eli.dayosoft.com.eli.R.string.cancel), new StrokeWidthConfirmListener(this, lineWidthView, selectedWidth))
                .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.select), new CloseDialogListener(this))
                .show();
    }

    /**
     * The four bars are attached to the picker; the color is set as both current and old center so
     * that it shows on open. The confirm listener gets the picker and the caller's listener.
     */
    void showColorPicker(final int color, final ColorListener listener) {
        View inflatedView = getLayoutInflater().inflate(eli.dayosoft.com.eli.R.layout.color_picker, null);

        final ColorPicker picker = (ColorPicker) inflatedView.findViewById(eli.dayosoft.com.eli.R.id.picker);
        SVBar svBar = (SVBar) inflatedView.findViewById(eli.dayosoft.com.eli.R.id.svbar);
        OpacityBar opacityBar = (OpacityBar) inflatedView.findViewById(eli.dayosoft.com.eli.R.id.opacitybar);
        SaturationBar saturationBar = (SaturationBar) inflatedView.findViewById(eli.dayosoft.com.eli.R.id.saturationbar);
        ValueBar valueBar = (ValueBar) inflatedView.findViewById(eli.dayosoft.com.eli.R.id.valuebar);

        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.addSaturationBar(saturationBar);
        picker.addValueBar(valueBar);

        picker.setColor(color);
        picker.setOldCenterColor(color);

        new AlertDialog.Builder(this)
                .setTitle(getString(eli.dayosoft.com.eli.R.string.pick_color))
                .setView(inflatedView)
                .setPositiveButton(getString(eli.dayosoft.com.eli.R.string.select), new ColorPickerConfirmListener(this, listener, picker))
                .setNegativeButton(getString(eli.dayosoft.com.eli.R.string.cancel), new CancelDialogListener(this))
                .show();
    }

    /**
     * A spinner entry: ArrayAdapter shows the label via toString, and the dialog reads the value.
     */
    public static class SpinnerOption {
        String label;
        int value;

        public SpinnerOption(String label, int value){
            this.label = label;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Pinches zoom the strokes themselves about the gesture's focus point instead of changing the
     * view's scale.
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private final DrawingView drawingView;

        public ScaleGestureListener(final DrawingView drawingView) {
            this.drawingView = drawingView;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.d(TAG, " scale factor " + detector.getScaleFactor());

            // damp the scale factor towards 1
            float k = (1.0F - detector.getScaleFactor()) * 0.95F + detector.getScaleFactor();

            // k is 0.95 plus 5% of the factor, so 1.2 gives 1.01 and 0.8 gives 0.99. Returning
            // false keeps the detector accumulating from the last accepted event, so the factor
            // grows through the gesture and each event applies a damped share of it.
            drawingView.applyTransform(new DrawingView.ScaleMapper(k, detector.getFocusX(), detector.getFocusY()));
            drawingView.clearAndRedraw();
            return false;
        }
    }

    /**
     * Each scroll event shifts the strokes by the distance since the previous event, which the
     * detector gives as previous minus current position.
     */
    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final DrawingView drawingView;

        public ScrollGestureListener(final DrawingView drawingView) {
            this.drawingView = drawingView;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            drawingView.applyTransform(new DrawingView.OffsetMapper(distanceX, distanceY));
            drawingView.clearAndRedraw();
            return false;
        }
    }
}
