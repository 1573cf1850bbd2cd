/*
 * A drawing surface that records finger input as a list of Stroke objects, draws them into an
 * off-screen layer bitmap, and replays them over time. Each stroke is a start point plus child
 * points, and each of these takes one playback position, so a stroke with n children takes n + 1
 * positions and pointCount holds the total. While a stroke is being drawn, its live path is
 * painted directly in onDraw; on finger up it is committed to the layer bitmap. playbackPos limits
 * how far drawStrokes goes, and -1 means no limit, which is also the live drawing state. Playback
 * runs a ValueAnimator over positions with this view as its interpolator, using lookup tables that
 * computeInterpolator builds from stroke delays. onSizeChanged must run before touch, background
 * or playback calls, because it creates the bitmaps and layerCanvas they draw on.
 */
package eli.dayosoft.com.eli.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

import eli.dayosoft.com.eli.callback.Scaler;
import eli.dayosoft.com.eli.callback.TimelineController;
import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.export.Encoder;
import eli.dayosoft.com.eli.strokes.Stroke;
import eli.dayosoft.com.eli.strokes.Transformable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the animator's interpolator for playback and, as a Transformable, has every recorded
 * point moved or scaled by a Scaler.
 */
public class DrawingView extends View implements Interpolator, Transformable {

    private final static String TAG = DrawingView.class.getName();
    /**
     * Stroke being recorded, or the last stroke loaded or added; addDelay checks its type so that
     * delays do not stack.
     */
    Stroke currentStroke;
    boolean dirty = false;
    /**
     * Default pen; strokePaint points at it until the first stroke replaces it.
     */
    private Paint paint = new Paint();
    /**
     * Live path of the stroke under the finger; it is null except between finger down and finger
     * up, and onDraw draws it only while it is set.
     */
    Path currentPath;
    List<Stroke> strokes = new ArrayList<Stroke>();
    /**
     * Total playback positions: one for each stroke start and one for each child point.
     */
    private int pointCount = 0;
    private int color = Color.BLACK;
    /**
     * Stroke index and point position that drawStrokes last returned, so setPosPlayback can resume
     * drawing from there instead of from stroke 0.
     */
    private int playbackX = 0;
    private int playbackY = 0;
    /**
     * When overrideColorEnabled is set, drawStrokes paints every dot and line with
     * overrideColorValue in place of each stroke's own color.
     */
    private int overrideColorValue = 0;
    private boolean overrideColorEnabled = false;

    private Bitmap backgroundBitmap;
    private int backgroundColor = Color.WHITE;
    /**
     * Last nonzero view size seen by onSizeChanged.
     */
    private int knownWidth, knownHeight;
    /**
     * layerBitmap holds the committed drawing; playbackBitmap is a copy of it taken after each
     * playback frame, so the next frame can start from it.
     */
    private Bitmap layerBitmap, playbackBitmap;
    private Canvas layerCanvas;
    private boolean initialized = false;
    private boolean readOnly = false;

    TimelineController listener;
    /**
     * Passed to AppUtils.computeScaledSize; in mode 1 the view is also resized to match the scaled
     * background bitmap.
     */
    private int backgroundMode = 2;
    private float strokeWidth = 3f;
    private float lastX, lastY;
    /**
     * Bounding box of all recorded points; a minimum of 0 counts as not yet set in updateBounds.
     */
    private float minEventX = 0f;
    private float minEventY = 0f;
    private float maxEventX = 0f;
    private float maxEventY = 0f;
    /**
     * Playback limit in positions; -1 means draw everything, and 0 means draw only the background.
     */
    private int playbackPos = -1;
    /**
     * Time of the last recorded event, used to derive each point's delay.
     */
    private long lastEventTime;
    /**
     * resumeAfterFreeze is set only when freezing is switched off, and beginStroke clears it, so
     * just the first stroke after a freeze is recorded as not frozen.
     */
    private boolean timeFrozen, resumeAfterFreeze;
    /**
     * Screen area changed by the latest touch batch, used to invalidate only that region.
     */
    private final RectF bounds = new RectF();
    /**
     * Lookup tables of 3600 entries that map an elapsed-time fraction to a position fraction;
     * forward leaves out frozen time and reverse includes it.
     */
    private float[] forwardTable;
    private float[] reverseTable;
    private int totalDurationNoFreeze;
    private int totalDuration;
    private String backgroundPath;
    Paint strokePaint;
    private ValueAnimator animator;
    /**
     * Size of the view when the first stroke was drawn; after that, onSizeChanged keeps it up to
     * date.
     */
    int canvasWidth;
    int canvasHeight;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // strokeWidth starts at 3 and is treated as dp, so the pen is converted to pixels for the
        // current display.
        paint.setStrokeWidth(getStrokeWidthInPixels());
        strokePaint = paint;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public int getKnownWidth() {
        return knownWidth;
    }

    public int getKnownHeight() {
        return knownHeight;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public void setPos(int pos) {
        // The layer is wiped and fully redrawn from stroke 0, because redrawBackground calls
        // drawStrokes, which then stops at the new limit; before onSizeChanged there is no layer,
        // so only the limit is stored.
        playbackPos = pos;
        if (layerBitmap != null) {
            layerBitmap.eraseColor(Color.TRANSPARENT);
            redrawBackground();
            invalidate();
        }
    }

    /**
     * Snap to the beginning of the current stroke.
     *
     * @return a number between 0 and playbackLength representing current position.
     */
    public int snapToStrokeStart() {
        // Position 0 is already the start of the first stroke.
        if (playbackPos != 0) {
            int currentPos = 0;
            int startPos = 0;
            // Example: strokes with 2 and 3 children take positions 0–2 and 3–6; for a desired
            // position of 5, the first stroke ends at 3, which is below 5, and the second ends at
            // 7, so the result is its start, 3.
            int desiredPos = playbackPos; //remember initial desired position
            if (playbackPos == -1) {
                desiredPos = pointCount; //animating in a forward direction
            }
            //iterate over strokes
            for (int i = 0; i < strokes.size(); i++) {
                Stroke stroke = strokes.get(i);
                startPos = currentPos;
                currentPos += stroke.getChildren().size() + 1;
                if (currentPos >= desiredPos) {
                    break;
                }
            }
            setPos(startPos);
            return startPos;
        }
        return 0;
    }


    /**
     * Step to the start of the next stroke.
     *
     * @return new position
     */
    public int stepForward() {
        // -1 means playback is already at the end with no limit, so there is nothing further to
        // step to.
        if (playbackPos != -1) {
            int desiredPos = playbackPos;
            int pos = 0;
            int resultPos = 0;
            for (int i = 0; i < strokes.size(); i++) {
                Stroke stroke = strokes.get(i);
                // Example: for strokes taking positions 0–2 and 3–6, position 1 gives 3; position
                // 3 gives 7, which reaches pointCount, so the limit is lifted and -1 is returned.
                resultPos = pos + stroke.getChildren().size() + 1;
                // the first stroke that ends past the position: its end is the next stroke's start
                if (resultPos > desiredPos) {
                    break;
                }
                pos += stroke.getChildren().size() + 1;
            }
            //step to next stroke
            if (resultPos >= pointCount) {
                setPos(-1);
                return -1;
            }
            setPos(resultPos);
            return resultPos;
        }
        return -1;
    }

    /**
     * Draws one playback frame incrementally: rather than redrawing every stroke, each frame
     * starts from the bitmap saved by the previous frame.
     */
    public void setPosPlayback(int pos) {

        playbackPos = pos;
        if (layerBitmap != null) {

            layerBitmap.eraseColor(Color.TRANSPARENT);

            if (pos == 0 || pos == -1) {
                if (backgroundBitmap != null) {
                    layerCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
                } else if (backgroundColor != Color.WHITE) {
                    fillBackground();
                }
            } else {
                layerCanvas.drawBitmap(playbackBitmap, 0, 0, null);
                playbackBitmap.recycle();
            }
            // drawStrokes resumes at stroke index playbackX, which begins at point position
            // playbackY, and draws only as far as the new limit.
            Pair<Integer, Integer> result = redraw(layerCanvas, playbackX, playbackY);
            //save a copy of the bitmap so we can continue to play from the current position
            playbackBitmap = layerBitmap.copy(layerBitmap.getConfig(), true);
            // The result is null when the limit is 0; the saved indices are then kept.
            if (result != null) {
                playbackX = result.first;
                playbackY = result.second;
            }
            invalidate();
        }
    }

    @Override
    public float getInterpolation(float input) {
        if (forwardTable != null) {
            // Example: an elapsed fraction of 0.5 reads entry 1800; a fraction of 1.0 would index
            // 3600, so it is clamped to the last entry.
            int i = (int) (input * 3600);
            if (i >= 3600) {
                i = 3599;
            } //keep the index inside the table
            if (i < 0) {
                i = 0;
            }
            return forwardTable[i];
        }
        return 0f;
    }

    /**
     * Same lookup as getInterpolation, but reads the table whose timeline includes frozen time.
     */
    public float getReverseInterpolation(float input) {
        if (reverseTable != null) {
            int i = (int) (input * 3600);
            if (i >= 3600) {
                i = 3599;
            } //keep the index inside the table
            if (i < 0) {
                i = 0;
            }
            return reverseTable[i];
        }
        return 0f;
    }

    /**
     * Inverse lookup: scans the chosen table for the first entry whose position fraction is
     * greater than input and returns that entry's time fraction, or 0 if there is none.
     */
    public float findTimeAt(boolean theFuture, float input) {
        if (reverseTable == null || forwardTable == null) {
            computeInterpolator();
        }
        for (int i = 0; i < 3600; i++) {
            if (theFuture) {
                float value = forwardTable[i];
                if (value > input) {
                    return i / 3600f;
                }
            } else {
                float value = reverseTable[i];
                if (value > input) {
                    return i / 3600f;
                }
            }
        }
        return 0f;
    }

    /**
     * Adds up the delays of all strokes and children; with remove set, frozen ones are skipped.
     * Example: a frozen stroke with delay 100 and unfrozen children with delays 20 and 30 gives
     * 50, or 150 with remove false.
     */
    public int sumDuration(boolean remove) {
        int end = 0;
        for (int i = 0; i < strokes.size(); i++) {
            Stroke stroke = strokes.get(i);
            if (!remove || !stroke.isTimeFreeze()) {
                end += stroke.delay;
            }
            for (Stroke child : stroke.getChildren()) {
                if (remove && child.isTimeFreeze()) {
                    continue;
                }
                end += child.delay;
            }
        }
        return end;
    }

    @Override
    public void applyTransform(Scaler scaler) {
        // The bounds are reset to the "unset" value 0 and rebuilt from the moved points.
        setMinEventX(0);
        setMinEventY(0);
        setMaxEventX(0);
        setMaxEventY(0);

        for (Stroke stroke : strokes) {
            stroke.setX(scaler.scaleX(stroke.getX()));
            stroke.setY(scaler.scaleY(stroke.getY()));
            if (stroke.getPaint() != null) {
                // Only each stroke's own Paint is scaled; children are drawn with their parent's
                // paint.
                stroke.getPaint().setStrokeWidth(scaler.scaleWidth(stroke.getPaint().getStrokeWidth()));
            }
            for (Stroke child : stroke.getChildren()) {
                child.setX(scaler.scaleX(child.getX()));
                child.setY(scaler.scaleY(child.getY()));
                updateBounds(child);
            }
            // after the children moved, so the bounds hold no old coordinates
            updateBounds(stroke);
        }
    }

    public boolean isTimeFrozen() {
        return timeFrozen;
    }

    public void setTimeFreeze(boolean b) {
        // Only a change from frozen to not frozen arms resumeAfterFreeze.
        if (timeFrozen && !b) {
            resumeAfterFreeze = true;
        }
        timeFrozen = b;
    }

    public void addDelay(int duration) {
        // A delay directly after another delay is ignored, so a run of pauses counts as one
        // position.
        if (currentStroke != null && currentStroke.getType() == 3) { //delay stroke
            return;
        }
        // Ends any live path, so onDraw stops drawing it.
        this.currentPath = null;
        Stroke stroke = new Stroke(0, 0, null);
        stroke.setType(3); //delay stroke
        stroke.setDelay(duration);
        currentStroke = stroke;
        strokes.add(stroke);

        // New timing baseline, so the next stroke's delay is measured from the moment of this
        // pause.
        lastEventTime = SystemClock.uptimeMillis();
        // While time is frozen, the existing drawing is veiled with translucent white; otherwise
        // the layer is reset to the bare background, which is what drawStrokes also does when it
        // replays a delay stroke.
        if (timeFrozen) {
            //translucent white overlay
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setAlpha(200);
            p.setStyle(Paint.Style.FILL);
            layerCanvas.drawRect(0, 0, getWidth(), getHeight(), p);
        } else {
            layerBitmap.eraseColor(Color.TRANSPARENT);
            if (backgroundBitmap != null) {
                layerCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
            } else if (backgroundColor != Color.WHITE) {
                fillBackground();
            }
        }
        // A delay stroke has no children, so it takes exactly one position.
        pointCount++;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setImage(Bitmap bitmap) {
        // Only the fields change, with no redraw; drawStrokes prefers a background bitmap over the
        // color in any case.
        this.backgroundBitmap = bitmap;
        backgroundColor = Color.WHITE;
    }


    /**
     * Overrides View's method: the color is kept for drawing on the layer and is not passed to the
     * View itself.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        redrawBackground();
        invalidate();
    }

    public Bitmap setBackgroundImage(String path, final int mode) {
        Log.d(TAG, "Setting background Image from " + path);

        this.backgroundMode = mode;
        // With no path, the background goes back to plain white and the strokes are redrawn over
        // it.
        if (path == null) {
            backgroundPath = null;
            backgroundBitmap = null;
            backgroundColor = Color.WHITE;
            Encoder.drawBackground(layerCanvas, null, Color.WHITE, getWidth(), getHeight());
            redrawBackground();
        } else {
            backgroundPath = path;
            backgroundColor = Color.WHITE;
            // If the file cannot be decoded, the previous background bitmap stays and is the one
            // returned.
            loadBackgroundImage(mode, getWidth(), getHeight());
            Encoder.drawBackground(layerCanvas, null, Color.WHITE, getWidth(), getHeight());
            redrawBackground();
        }
        invalidate();
        return backgroundBitmap;
    }

    public void loadBackgroundImage(int mode, int width, int height) {
        // Before the first layout the size is 0; onSizeChanged calls this again once the size is
        // known.
        if (width == 0) {
            //view is not yet initialized with canvas width & height
            return;
        }
        if (backgroundPath == null) {
            return;
        }
        Bitmap original = BitmapFactory.decodeFile(backgroundPath);
        if (original != null) {
            // The first element of the result holds the target width and height, chosen by the
            // given mode.
            Pair<Pair<Integer, Integer>, ?> result = AppUtils.computeScaledSize(
                    original.getWidth(),
                    original.getHeight(),
                    width, height, mode);
            Log.d(TAG, "final new width = " + result.first.first + " new height = " + result.first.second);
            backgroundBitmap = AppUtils.scaleBitmap(original, result.first.first, result.first.second);
            original.recycle();
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setOverrideColor(int color) {
        // Once enabled, drawStrokes also writes this color into the Paint of each line stroke it
        // draws.
        overrideColorEnabled = true;
        overrideColorValue = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public float getMinEventX() {
        return minEventX;
    }

    public void setMinEventX(float minEventX) {
        this.minEventX = minEventX;
    }

    public float getMinEventY() {
        return minEventY;
    }

    public void setMinEventY(float minEventY) {
        this.minEventY = minEventY;
    }

    public float getMaxEventX() {
        return maxEventX;
    }

    public void setMaxEventX(float maxEventX) {
        this.maxEventX = maxEventX;
    }

    public float getMaxEventY() {
        return maxEventY;
    }

    public void setMaxEventY(float maxEventY) {
        this.maxEventY = maxEventY;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setOnStartSignListener(TimelineController listener) {
        this.listener = listener;
    }

    public void clear() {
        // Resets to an empty, live drawing: no strokes, no limit, no positions, and bounds unset.
        strokes.clear();
        currentPath = null;
        currentStroke = null;
        playbackPos = -1;
        pointCount = 0;
        invalidate();
        dirty = false;
        setMinEventX(0);
        setMinEventY(0);
        setMaxEventY(0);
        setMaxEventX(0);
        if (layerBitmap != null)
            layerBitmap.eraseColor(Color.TRANSPARENT);
        // The layer is left showing only the background.
        if (backgroundBitmap != null) {
            layerCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
        } else if (backgroundColor != Color.WHITE) {
            fillBackground();
        }
        // handleTouch ignores input while the listener is not playing, so this lets the user draw
        // again.
        if (listener != null) {
            listener.play();
        }
    }

    private void fillBackground() {
        // Before onSizeChanged there is no canvas, so nothing is drawn.
        if (layerCanvas != null) {
            Paint p = new Paint();
            p.setColor(backgroundColor);
            p.setStyle(Paint.Style.FILL);
            layerCanvas.drawRect(0, 0, getWidth(), getHeight(), p);
        }
    }

    public float getStrokeWidthInPixels() {
        Resources r = getResources();
        // Example: 3 dp on a screen with density 2 gives 6 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getStrokeWidth(), r.getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        //draw the bitmap layer first
        Paint pen = new Paint();
        pen.setAntiAlias(true);
        pen.setFilterBitmap(true);
        // Relies on onSizeChanged having created layerBitmap; the committed strokes come from it,
        // and only the live stroke is drawn on top.
        canvas.drawBitmap(layerBitmap, 0, 0, pen);
        //draw currently selected path (ie the one not yet committed to bitmap)
        if (currentPath != null) {
            // A stroke typed as a dot is drawn as a circle, with a radius equal to its paint's
            // stroke width.
            if (currentStroke.getType() == 2) { //dot stroke
                Paint p = new Paint();
                p.setColor(strokePaint.getColor());
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(currentStroke.getX(), currentStroke.getY(), currentStroke.getPaint().getStrokeWidth(), currentStroke.getPaint());
            } else
                canvas.drawPath(currentPath, strokePaint);
        }
    }

    /**
     * mutates  the canvas passed in
     *
     * @param canvas    canvas to draw on
     * @param startPos  index of the first stroke to draw
     * @param pointsStart point position at which that stroke starts
     * @param width     width of the background area
     * @param height    height of the background area
     * @return the stroke index and point position where drawing stopped
     */
    public Pair<Integer, Integer> drawStrokes(Canvas canvas, int startPos, int pointsStart, int width, int height) {

        if (canvas == null) {
            return null;
        }
        // With no limit, everything recorded is drawn.
        int desiredPos = pointCount;
        if (playbackPos != -1) {
            desiredPos = playbackPos;
        }
        // Only a full redraw starts with the background; with a white color and no bitmap nothing
        // is painted, so callers erase the bitmap first.
        if (startPos == 0) {
            //erase the canvas so you start with a clean bitmap surface and stroke count position incase
            //you are using a cached bitmap
            if (backgroundBitmap != null) {
                canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            } else if (backgroundColor != Color.WHITE) {
                Paint p = new Paint();
                p.setColor(backgroundColor);
                p.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, width, height, p);
            }

        }
        // A limit of 0 shows only the background.
        if (playbackPos == 0) {
            //dont play
            return null;
        }
        int lastStroke = 0;
        int lastStrokeStart = 0;
        for (; startPos < strokes.size(); startPos++) {
            Stroke stroke = strokes.get(startPos);
            if (stroke.getType() == 3) { //delay stroke
                // Repaints the background through Encoder.drawBackground, matching the clear that
                // addDelay makes on the live layer, so the strokes before the pause drop out of
                // the frame.
                Encoder.drawBackground(canvas, backgroundBitmap, backgroundColor, width, height);
            } else if (stroke.getType() == 2) { //dot stroke
                Paint p = new Paint();
                if (overrideColorEnabled) {
                    p.setColor(overrideColorValue);
                } else {
                    p.setColor(stroke.getPaint().getColor());
                }
                p.setStyle(Paint.Style.FILL);
                // Unlike the live dot in onDraw, the replayed dot uses half the stroke width as
                // its radius.
                canvas.drawCircle(stroke.getX(), stroke.getY(), (stroke.getPaint().getStrokeWidth() / 2f), p);
            } else if (stroke.getPressure() == 0f && stroke.x == 0f && stroke.y == 0f) {
                Encoder.drawBackground(canvas, backgroundBitmap, backgroundColor, width, height);
            } else {
                if (overrideColorEnabled) {
                    stroke.getPaint().setColor(overrideColorValue);
                }
                // toPath receives the stroke's starting position and the limit, so a stroke that
                // crosses the limit is drawn only in part.
                canvas.drawPath(stroke.toPath(pointsStart, desiredPos), stroke.getPaint());
            }
            // Position where the next stroke starts; this stroke takes its start point plus its
            // children.
            int nextStart = pointsStart + stroke.getChildren().size() + 1;
            //stop at the desired position unless there are no limits
            if (playbackPos != -1 && nextStart >= desiredPos) {
                //were done, remember where we got to
                return new Pair<Integer, Integer>(startPos, pointsStart);
            }
            lastStroke = startPos;
            lastStrokeStart = pointsStart;
            pointsStart = nextStart;
        }
        //ran out of strokes: report the last one drawn
        return new Pair<Integer, Integer>(lastStroke, lastStrokeStart);
    }

    private Pair<Integer, Integer> redraw(Canvas c, int strokesStart, int pointsStart) {
        // Draws at the view's current size.
        return drawStrokes(c, strokesStart, pointsStart, getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged w = " + w + " h = " + h + " ow = " + oldw + " oldh = " + oldh);
        // A zero width happens before layout; the bitmaps are kept until a real size arrives.
        if (w == 0) {
            //View has no width
            return;
        }
        if (layerBitmap != null) {
            layerBitmap.recycle();
        }
        knownWidth = w;
        knownHeight = h;
        // Once drawn on, the canvas is the view as it now shows, such as after the seek bar row
        // appears below it.
        if (initialized) {
            canvasWidth = w;
            canvasHeight = h;
        }
        // Both bitmaps are created again at the new size, so the saved playback frame is lost and
        // the layer is redrawn from the strokes below.
        layerBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        playbackBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        playbackBitmap.eraseColor(Color.TRANSPARENT);
        layerBitmap.eraseColor(Color.TRANSPARENT);
        layerCanvas = new Canvas(layerBitmap);
        // The background is scaled again for the new size.
        loadBackgroundImage(backgroundMode, w, h);
        if (backgroundBitmap != null) {

            //in mode 1 the view follows the size of the background bitmap
            if (backgroundMode == 1) {
                // In mode 1, the view is resized to match the scaled bitmap if it does not already
                // match.
                if (w != backgroundBitmap.getWidth() || h != backgroundBitmap.getHeight()) {
                    AppUtils.fitViewToBitmap(this, backgroundBitmap);
                    // the new size is set during layout: lay out again once this pass is over
                    post(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                        }
                    });
                }
            }
        }
        // Paints the background and all strokes up to the current limit onto the new layer.
        redrawBackground();
    }

    /**
     * Entry point for drawing input; it returns true to consume the event whenever input is
     * ignored or handled.
     */
    public boolean handleTouch(MotionEvent event) {
        if (readOnly) {
            return true;
        }

        float posX = event.getX();
        float posY = event.getY();

        // While the listener reports that it is not playing, input is ignored.
        if (listener != null) {
            if (listener.isPlaying() == false) {
                return true;
            }
        }
        // Touching down while a playback limit is set discards everything after the limit and
        // returns to live drawing before the new stroke starts.
        if (playbackPos != -1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                undo();
            }
        }

        //record the current event time
        if (lastEventTime == 0) {
            lastEventTime = event.getEventTime(); // first event
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // processMoveEvent returns true when no stroke is in progress, and the redraw is
                // then skipped.
                if (processMoveEvent(event, posX, posY)) return true;
                break;
            case MotionEvent.ACTION_DOWN:
                beginStroke(event.getPressure(), posX, posY, event.getEventTime());
                lastX = posX;
                lastY = posY;
                // Uses the listener without a null check, so a TimelineController must be set
                // before drawing.
                listener.removeLayer(currentStroke);
                return true;
            case MotionEvent.ACTION_UP:
                if (processMoveEvent(event, posX, posY)) return true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;

            default:
                return false;
        }
        // Include half the stroke width to avoid clipping
        float radius = getStrokeWidthInPixels() / 2.0f;
        // Example: bounds from 10 to 40 with a 6 px pen invalidate the area from 7 to 43.
        invalidate(
                (int) (bounds.left - radius),
                (int) (bounds.top - radius),
                (int) (bounds.right + radius),
                (int) (bounds.bottom + radius)
        );

        lastX = posX;
        lastY = posY;
        return true;
    }

    /**
     * Records every sample in the event, and on finger up commits the stroke to the layer, either
     * as a dot or as a line.
     */
    private boolean processMoveEvent(MotionEvent event, float posX, float posY) {
        if (this.currentPath == null) return true;
        // The dirty area starts as the box from the previous position to the current one, then
        // grows to include each batched sample.
        resetBounds(posX, posY);
        final int historySize = event.getHistorySize();

        // Android batches move samples; each one is recorded with its own time and pressure, so
        // replay timing matches the original input.
        for (int i = 0; i < historySize; i++) {
            float historicalX = event.getHistoricalX(i);
            float historicalY = event.getHistoricalY(i);
            long historicalTime = event.getHistoricalEventTime(i);
            float pressure = event.getHistoricalPressure(i);
            expandBounds(historicalX, historicalY);

            addPoint(historicalX, historicalY, historicalTime, pressure);
        }
        addPoint(posX, posY, event.getEventTime(), event.getPressure());

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A stroke whose points all stay within 1 dp of its start is stored and drawn as a
            // dot.
            if (isPointCluster(currentStroke)) {
                currentStroke.setType(2); //dot stroke
                Paint dot = new Paint();
                dot.setStyle(Paint.Style.FILL);
                dot.setColor(strokePaint.getColor());
                // Example: a 5 px pen gives a dot radius of ceil(2.5), which is 3.
                layerCanvas.drawCircle(currentStroke.getX(), currentStroke.getY(), (float) Math.ceil(strokePaint.getStrokeWidth() / 2.0d), dot);
            } else {
                currentStroke.setType(0); //line stroke
                layerCanvas.drawPath(this.currentPath, strokePaint);
            }
            // Clearing the live path ends the stroke for onDraw, after it has been drawn into the
            // layer.
            this.currentPath = null;
            listener.addLayer(currentStroke);
        }
        // false tells handleTouch to invalidate the dirty area.
        return false;
    }

    private double distance(float x1, float y1, float x0, float y0) {
        float dX = x1 - x0;
        float dY = y1 - y0;
        return Math.sqrt(dX * dX + dY * dY);
    }

    /**
     * A stroke with no children also counts as a cluster.
     */
    private boolean isPointCluster(Stroke stroke) {
        float x0 = stroke.getX();
        float y0 = stroke.getY();
        float threshold = AppUtils.dpToPx(1f, getContext()); //ie 1dp
        for (Stroke point : stroke.getChildren()) {
            double distance = distance(x0, y0, point.getX(), point.getY());
            if (distance > threshold) { //1 dp
                //there is atleast one point thats a part of the line
                return false;
            }
        }
        return true;
    }

    //drop everything after the playback position and continue drawing from there
    private void undo() {
        //chop off all branches beyond the current position
        truncateToPosition();
        // count the positions that are left, so new strokes follow on from them
        pointCount = 0;
        // Each remaining stroke takes its start point plus its children.
        for (Stroke stroke : strokes) {
            pointCount += stroke.getChildren().size() + 1;
        }
        currentPath = null;
        // The layer is rebuilt from the strokes that are left; playbackPos is still set during
        // this redraw, so the redraw stops at it.
        layerBitmap.eraseColor(Color.TRANSPARENT);
        redrawBackground();
        //leave playback mode
        playbackPos = -1;
        // Runs in the middle of handleTouch, before beginStroke starts the new stroke.
        listener.pause();
        invalidate();
    }

    /**
     * Keeps the strokes up to the playback limit. A stroke that starts at or after the limit is
     * kept, but with its children removed. Example: for strokes taking positions 0–2 and 3–6 and a
     * limit of 3, the result is the first stroke plus the second stroke's start point only.
     */
    private void truncateToPosition() {
        int count = 0;
        List<Stroke> chopped = new ArrayList<Stroke>();
        for (Stroke stroke : strokes) {
            chopped.add(stroke);
            if (count >= playbackPos) {
                //truncate at this branch
                stroke.setChildren(new ArrayList<Stroke>());
                strokes = chopped;
                return;
            }
            // If Stroke.truncateChildren reports true, the list ends after this stroke.
            boolean chopStroke = stroke.truncateChildren(count, playbackPos);
            if (chopStroke) {
                //truncate the stroke array
                strokes = chopped;
                break;
            }
            count += stroke.getChildren().size() + 1;
        }
    }

    private void beginStroke(final float pressure, final float posX, final float posY, long time) {
        // The canvas size is captured when the first stroke is drawn.
        if (!initialized) {
            this.canvasHeight = this.getHeight();
            this.canvasWidth = this.getWidth();
            initialized = true;
        }
        // Each stroke has its own paint, built from the current color and width, so later changes
        // to these leave recorded strokes as they were.
        final Paint penPaint = new Paint();
        penPaint.setAntiAlias(true);
        penPaint.setColor(color);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeWidth(getStrokeWidthInPixels());
        startPath(posX, posY, penPaint);

        new Path().moveTo(posX, posY);
        Log.d(TAG, "Setting up stroke ");
        currentStroke = new Stroke(posX, posY, penPaint);
        currentStroke.setPressure(pressure);

        // A stroke at exactly (0,0) gets no delay and does not move the timing baseline.
        if (posX == 0 && posY == 0) {
            currentStroke.setDelay(0);
        } else {
            long duration = (time - lastEventTime);
            lastEventTime = time;
            // Example: a gap of 2 s before this stroke is stored as 500 ms, so long pauses replay
            // briefly.
            if (duration > 500) {
                duration = 500; //(ms)
            }
            //the first stroke after time was unfrozen is not frozen
            if (timeFrozen && !resumeAfterFreeze) {
                currentStroke.setTimeFreeze(true);
            } else {
                currentStroke.setTimeFreeze(false);
            }
            resumeAfterFreeze = false;

            currentStroke.setDelay(duration);
        }
        // The start point takes one position.
        pointCount++;
        strokes.add(currentStroke);
        updateBounds(currentStroke);
    }

    /**
     * Sets strokePaint, which onDraw and the commit on finger up both use; if the path already
     * exists and the pen is unchanged, moveTo starts a new subpath on it.
     */
    private void startPath(float posX, float posY, Paint paint) {
        // only create a new path if there is none yet
        if (currentPath == null) {
            currentPath = new Path();
            strokePaint = paint;
        }
        //create a new path if the pen colour or line width changes
        if (strokePaint.getStrokeWidth() != getStrokeWidthInPixels() ||
                strokePaint.getColor() != paint.getColor() ||
                strokePaint.getAlpha() != paint.getAlpha()) {
            currentPath = new Path();
            strokePaint = paint;
        }
        currentPath.moveTo(posX, posY);
    }

    /**
     * Each point takes one position and stores its delay since the previous event, capped at 500
     * ms; a point at exactly (0,0) gets 0 and leaves the baseline as it was.
     */
    private void addPoint(float posX, float posY, long time, float pressure) {
        long duration;
        if (posX == 0 && posY == 0) {
            duration = 0;
        } else {
            //cap the delay between points
            duration = time - lastEventTime;
            lastEventTime = time;

            if (duration > 500) {
                duration = 500;  //ms
            }
        }
        pointCount++;
        currentStroke.addChild(posX, posY, timeFrozen, duration, pressure);
        currentPath.lineTo(posX, posY);
        updateBounds(currentStroke);

    }

    private void expandBounds(float posX, float posY) {
        // An else is enough here, because resetBounds already spans the previous and current
        // positions.
        if (posX < bounds.left) {
            bounds.left = posX;
        } else if (posX > bounds.right) {
            bounds.right = posX;
        }
        if (posY < bounds.top) {
            bounds.top = posY;
        } else if (posY > bounds.bottom) {
            bounds.bottom = posY;
        }
    }

    private void resetBounds(float posX, float posY) {
        bounds.left = Math.min(lastX, posX);
        bounds.right = Math.max(lastX, posX);
        bounds.top = Math.min(lastY, posY);
        bounds.bottom = Math.max(lastY, posY);
    }

    public void loadFromJson(JSONArray json) throws JSONException {
        // Starts from an empty drawing; clear also calls listener.play.
        clear();

        for (int i = 0; i < json.length(); i++) {
            JSONObject layer = json.getJSONObject(i);
            Stroke stroke = Stroke.fromJson(getContext(), layer);
            updateBounds(stroke);
            // Positions are counted just as when drawing, so playback positions match what was
            // recorded.
            pointCount = pointCount + stroke.getChildren().size() + 1;
            strokes.add(stroke);
            currentStroke = stroke;
        }
        // The tables are rebuilt so the loaded drawing can be played back.
        computeInterpolator();
        // Without a layer, the redraw waits for onSizeChanged.
        if (layerCanvas != null) {
            redrawBackground();
        }
        invalidate();
    }

    public void clearAndRedraw() {
        // Erases first, unlike redrawBackground, which draws over what is already on the layer.
        layerBitmap.eraseColor(Color.TRANSPARENT);
        redraw(layerCanvas, 0, 0);
        invalidate();
    }

    public void redrawBackground() {
        redraw(layerCanvas, 0, 0);
    }

    private void updateBounds(Stroke stroke) {
        float posX = stroke.getX();
        float posY = stroke.getY();
        // A minimum of 0 counts as unset, so the stroke's start replaces it; children are only
        // compared. Example: a stroke at (10, 20) with a child at (4, 25) gives minX 4, minY 20
        // and maxY 25.
        if (posX < getMinEventX() || getMinEventX() == 0) {
            setMinEventX(posX);
        }
        if (posY < getMinEventY() || getMinEventY() == 0) {  //0 counts as not set yet
            setMinEventY(posY);
        }
        if (posX > getMaxEventX()) {
            setMaxEventX(posX);
        }
        if (posY > getMaxEventY()) {
            setMaxEventY(posY);
        }
        for (Stroke child : stroke.getChildren()) {
            if (child.x > getMaxEventX()) {
                setMaxEventX(child.x);
            }
            if (child.y > getMaxEventY()) {
                setMaxEventY(child.y);
            }
            if (child.x < getMinEventX()) {
                setMinEventX(child.x);
            }
            if (child.y < getMinEventY()) {
                setMinEventY(child.y);
            }
        }
    }

    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        // If an exception occurs, the strokes serialized before it are still returned.
        try {
            for (int i = 0; i < strokes.size(); i++) {
                Stroke stroke = strokes.get(i);
                json.put(stroke.toJson(getContext()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    private void computeInterpolator() {
        Log.d(TAG, ">>>> computeInterpolator()");
        // Each position gets a time fraction on two timelines: one leaving out frozen delays, one
        // including them.
        totalDurationNoFreeze = sumDuration(true);
        totalDuration = sumDuration(false);
        float[] hookPoints; //where points occur in a linear scale from 0 to 1
        float[] insertPoints;
        // The arrays have one slot per position; this relies on pointCount matching the strokes'
        // start points plus their children.
        hookPoints = new float[getCount()];
        insertPoints = new float[getCount()];

        int pos = 0;
        float time = 0; //time till this point, without frozen time
        float totalTime = 0; //time till this point, including frozen time
        for (int i = 0; i < strokes.size(); i++) {
            Stroke stroke = strokes.get(i);
            // The stroke's own hook comes before its children's, matching the order of positions
            // used in the rest of the class (start point, then children).
            hookPoints[pos] = time / totalDurationNoFreeze;
            insertPoints[pos] = totalTime / totalDuration;
            if (stroke.isTimeFreeze()) {
                totalTime += stroke.delay;
            } else {
                time += stroke.delay;
                totalTime += stroke.delay;
            }
            pos++;
            for (Stroke child : stroke.getChildren()) {
                hookPoints[pos] = time / totalDurationNoFreeze;
                insertPoints[pos] = totalTime / totalDuration;
                if (child.isTimeFreeze()) {
                    totalTime += child.delay;
                } else {
                    time += child.delay;
                    totalTime += child.delay;
                }
                pos++;
            }
        }

        forwardTable = buildTimeTable(hookPoints);
        reverseTable = buildTimeTable(insertPoints);
    }

    /**
     * For each of 3600 time steps, finds the first position whose time fraction reaches the step
     * and returns that position's index divided by the number of positions.
     */
    float[] buildTimeTable(float[] timeTable) {
        float[] table = new float[3600];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0f;
            boolean set = false;
            float inputValue = i / 3600f;
            for (int c = 0; c < timeTable.length; c++) {
                if (timeTable[c] >= inputValue) {
                    //for times that are equal to ones to coming before it, skip
                    if (c >= timeTable.length - 1 || timeTable[c + 1] != timeTable[c]) {
                        table[i] = c / (float) timeTable.length;
                        set = true;
                        break;
                    }
                }
            }
            //if we got nothing (ie we were asked for a value past the valid range)
            if (!set) {
                table[i] = 1f;
            }
        }
        return table;
    }

    public int getCount() {
        return pointCount;
    }

    public ValueAnimator startPlayback(int promisePlaybackDuration) {
        // The tables are rebuilt so they match the current strokes.
        updateInterpolation(false);
        if (playbackPos == -1) {
            //start from the beginning
            playbackPos = 0;
        }
        // Animates position numbers up to the last position, passing time through
        // getInterpolation, so positions advance as fast as they were drawn.
        animator = ValueAnimator.ofInt(playbackPos, pointCount - 1);
        animator.setInterpolator(this);
        // Playback starts drawing again from stroke 0, on a saved frame reset to white.
        playbackX = 0;
        playbackY = 0;
        playbackBitmap.eraseColor(Color.WHITE);
        animator.addUpdateListener(new PlaybackUpdateListener(this));


        // The duration is scaled to the share of positions left. Example: 100 positions starting
        // from 25 with a promised 8000 ms gives 6000 ms.
        int actualRemainingPlaybackDuration = (int) ((float) (pointCount - playbackPos) / (float) pointCount * ((float) promisePlaybackDuration));
        animator.setDuration(actualRemainingPlaybackDuration);
        animator.start();
        return animator;
    }

    public void updateInterpolation(boolean redraw) {
        // With no strokes, the old tables are left in place.
        if (strokes.size() > 0) {
            //re-compute the interpolator
            computeInterpolator();
            if (redraw) {
                invalidate();
            }
        }
    }

    /**
     * Drawing input goes through handleTouch, not here. Only a view with a click listener (the
     * full-screen player) consumes events here, so a tap reaches it as a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    /**
     * Moves points by subtracting the offset. Example: an offset of (10, 20) maps (15, 25) to (5,
     * 5). Widths are unchanged.
     */
    public static class OffsetMapper implements Scaler {

        private final float offsetX;
        private final float offsetY;

        public OffsetMapper(final float offsetX, final float offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        @Override
        public float scaleX(final float x) {
            return x - offsetX;
        }

        @Override
        public float scaleY(final float y) {
            return y - offsetY;
        }

        @Override
        public float scaleWidth(final float width) {
            return width;
        }
    }

    /**
     * Scales points about the fixed point, which stays in place. Example: scale 2 about (100, 100)
     * maps x 150 to 200 and a width of 3 to 6.
     */
    public static class ScaleMapper implements Scaler {
        float scale;
        private final float fixedPointX;
        private final float fixedPointY;

        public ScaleMapper(final float scale, final float fixedPointX, final float fixedPointY) {
            this.scale = scale;
            this.fixedPointX = fixedPointX;
            this.fixedPointY = fixedPointY;
        }

        @Override
        public float scaleX(final float x) {
            return (x - fixedPointX) * scale + fixedPointX;
        }

        @Override
        public float scaleY(final float y) {
            return (y - fixedPointY) * scale + fixedPointY;
        }

        @Override
        public float scaleWidth(final float width) {
            return width * scale;
        }
    }

}
