/*
 * Holds a drawing's strokes in play order and replays them onto a canvas. loadStrokes rebuilds the
 * list from JSON, extends the bounds, and counts points as each root plus its children. It then
 * builds a table that maps a fraction of playback time to a fraction of points, and interpolate
 * reads that table. drawFrame draws from a given stroke index up to the play limit and returns
 * where to resume. translate and applyTransform move the stroke coordinates in place.
 */
package eli.dayosoft.com.eli.strokes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.util.Pair;

import eli.dayosoft.com.eli.callback.Scaler;
import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.export.Encoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrokeTimeline implements Transformable {

    private static final String logTag = StrokeTimeline.class.getName();
    private final Context context;
    List<Stroke> strokes = new ArrayList<Stroke>();
    Path path;
    Stroke currentStroke;
    /**
     * The count of roots plus children; drawFrame, Stroke.toPath and the interpolator all share
     * this point numbering.
     */
    private int pointCount = 0;
    /**
     * A value of -1 means no limit, and 0 makes drawFrame draw only the background.
     */
    private int playLimit = -1;
    private int highlightColor = 0;
    private boolean highlighted = false;
    /**
     * A value of -1 means no colour; because opaque white is also -1 as an ARGB int, white reads
     * as no colour.
     */
    private int backgroundColor = -1;

    //bounds
    private float minX = 0;
    private float minY = 0;
    float maxX = 0;
    float maxY = 0;

    private Bitmap background;
    private String backgroundPath;
    private int bgWidth, bgHeight;

    /**
     * A table of 7200 entries mapping time fractions to point fractions, null until the first
     * computeInterpolator.
     */
    private float[] interpolator;

    public StrokeTimeline(Context context){
        this.context = context;
    }

    public float getMinX() {
        return minX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMaxY() {
        return maxY;
    }

    public Bitmap getBackground() {
        return background;
    }

    /**
     * The background, its colour, the highlight state and the interpolator table all survive a
     * reset.
     */
    public void reset(){
        strokes.clear();

        path = null;
        currentStroke = null;
        playLimit = -1;
        pointCount = 0;
        minX = 0;
        minY = 0;
        maxY = 0;
        maxX = 0;
    }

    public void loadStrokes(JSONArray jsonStrokeArray) throws JSONException {
        reset();

        for(int i =0; i < jsonStrokeArray.length(); i++){
            JSONObject strokeObj = jsonStrokeArray.getJSONObject(i);
            Stroke stroke = Stroke.fromJson(context, strokeObj);
            updateBounds(stroke);

            // The +1 counts the root point itself.
            pointCount += stroke.getChildren().size() + 1;

            strokes.add(stroke);
            // Once the loop ends, currentStroke is the last stroke loaded.
            currentStroke = stroke;

        }

        // The table is rebuilt only here and in refreshInterpolator, so translate and
        // applyTransform leave the timing unchanged.
        computeInterpolator();
    }

    public Bitmap loadBackground(String backgroundPath, int fitMode) {
        Log.d(logTag, "Setting background Image from " + backgroundPath);

        if(backgroundPath == null) {
            this.backgroundPath = null;
            background = null;
            // A null path clears both the bitmap and the colour.
            backgroundColor = -1;
        }else{
            this.backgroundPath = backgroundPath;
            backgroundColor = -1;
            // The bitmap is rebuilt only when bgWidth is nonzero, so the returned bitmap can still
            // be null or the one loaded earlier.
            scaleBackground(fitMode, getBgWidth(), getBgHeight());
        }

        return background;
    }

    /**
     * Draws the strokes starting at index
     * @param canvas target canvas
     * @param index first stroke to draw
     * @param totalPointCount number of points before the stroke at index
     * @return stroke index and point offset to continue from, or null
     */
    public Pair< Integer, Integer> drawFrame(Canvas canvas, int index, int totalPointCount, int width, int height){

        if(canvas == null) return null;

        int numPoints = this.pointCount;
        // When unlimited, the local limit becomes the point count, so with 50 points it is 50.
        int playLimit = this.playLimit != -1 ? this.playLimit : numPoints;
        int lastIdx = totalPointCount;

        // The background is painted only when drawing starts at the first stroke, so a resumed
        // call draws on top of what the canvas already holds.
        if(index == 0) {
            if (background != null) {
                canvas.drawBitmap(background, 0, 0, null);
            }else if(backgroundColor != -1){
                Paint paint = new Paint();
                paint.setColor(backgroundColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, width, height, paint);
            }
        }

        if(this.playLimit == 0) {
            return null;
        }

        int prevIndex = 0;
        int prevIdx = 0;
        while(index < strokes.size()) {
            Stroke stroke = strokes.get(index);

            if(stroke.getType() == 3){

                // A type 3 stroke repaints the background, hiding every stroke drawn before it.
                Encoder.drawBackground(canvas, background, backgroundColor, width, height);

            }else if(stroke.getType() == 2) {
                //circles
                Paint paint = new Paint();
                if (highlighted){
                    paint.setColor(highlightColor);
                }else{
                    paint.setColor(stroke.getPaint().getColor());
                }
                paint.setStyle(Paint.Style.FILL);
                // The dot's radius is half the stroke width.
                canvas.drawCircle(stroke.getX(), stroke.getY(), stroke.getPaint().getStrokeWidth() / 2, paint);
            }else {

                // A line with zero pressure at the origin also serves as a background-redraw
                // marker.
                if(stroke.getPressure() == 0 && stroke.x == 0 && stroke.y == 0){
                    Encoder.drawBackground(canvas, background, backgroundColor, width, height);
                }else {
                    Paint strokePaint = stroke.getPaint();
                    if (highlighted){
                        // on a copy, so the stroke keeps its own colour after highlighting ends
                        strokePaint = new Paint(strokePaint);
                        strokePaint.setColor(highlightColor);
                    }
                    // Passing lastIdx as the offset lets the play limit cut this stroke partway
                    // through.
                    canvas.drawPath(stroke.toPath(lastIdx, playLimit), strokePaint);
                }

            }

            int points = stroke.getChildren().size();
            // nextLastIdx is the count of points before the next stroke. Starting at 0 with a
            // stroke of 4 children it is 5; with limit 8 the loop moves on, and a next stroke of 4
            // children gives 10, which is not below 8, so the loop stops there and returns that
            // stroke with offset 5.
            int nextLastIdx = lastIdx +  points + 1;

            if(this.playLimit == -1 || nextLastIdx < playLimit) {
                prevIndex = index;
                prevIdx = lastIdx;
                lastIdx = nextLastIdx;
                index++;
            }else{
                break;
            }
        }

        //ran past the last stroke: report the last stroke drawn and its offset
        if(index >= strokes.size()) {
            // An empty stroke list starting at index 0 yields (0, 0).
            index = prevIndex;
            lastIdx = prevIdx;
        }

        Pair<Integer, Integer> playData = new Pair<Integer, Integer>(index, lastIdx);

        return playData;
    }

    /**
     * extends the bounds to cover the stroke and its direct children
     * @param parent stroke to include
     */
    private void updateBounds(Stroke parent) {
        float x = parent.getX();
        float y = parent.getY();

        // A min of 0 counts as unset, so the root's coordinate replaces it, while children are
        // only compared. Only the root and its direct children are checked.
        if(x < minX || minX == 0) minX = x;
        if(y < minY || minY == 0) minY = y;
        if(x > maxX) maxX = x;
        if(y > maxY) maxY = y;

        for(Stroke child: parent.getChildren()){

            if(child.x > maxX) maxX = child.x;
            if(child.y > maxY) maxY = child.y;
            if(child.x < minX) minX = child.x;
            if(child.y < minY) minY = child.y;
        }

    }

    public int getBgWidth() {
        return bgWidth;
    }

    public void setBgWidth(int bgWidth) {
        this.bgWidth = bgWidth;
    }

    public int getBgHeight() {
        return bgHeight;
    }

    public void setBgHeight(int bgHeight) {
        this.bgHeight = bgHeight;
    }

    private int activeDuration;
    private int totalDuration;

    private void computeInterpolator() {
        Log.d(logTag, ">>>> computeInterpolator()");
        // The active duration leaves out time-freeze delays. If every delay is zero, the 0/0
        // divisions below give NaN, and every table entry becomes 1.
        activeDuration = computeDuration(true);
        totalDuration = computeDuration(false);

        float[] activePoints = new float[pointCount];
        float[] totalPoints = new float[pointCount];
        int refIdx = 0;
        float totalTime = 0;
        float activeTime = 0;
        for (int i = 0; i < strokes.size(); i++) {

            Stroke stroke = strokes.get(i);

            // the root point comes before its children, as point indexes count them
            activePoints[refIdx] = activeTime / activeDuration;
            totalPoints[refIdx] = totalTime / totalDuration;

            if(stroke.isTimeFreeze()){
                // A frozen point adds no active time, so it shares its active time with the next
                // point.
                totalTime += stroke.delay;
            }else{
                activeTime += stroke.delay;
                totalTime += stroke.delay;
            }

            refIdx++;

            for (Stroke child : stroke.getChildren()) {

                activePoints[refIdx] = activeTime / activeDuration;
                totalPoints[refIdx] = totalTime / totalDuration;

                if(child.isTimeFreeze()){
                    totalTime += child.delay;
                }else{
                    activeTime += child.delay;
                    totalTime += child.delay;
                }
                refIdx++;
            }
        }

        interpolator = buildInterpolator(activePoints);
    }

    float[] buildInterpolator(float[] points){
        // For each step i/7200, the search finds the first point whose time is at or past it,
        // passes over a point whose next point has the same time, and stores that point's index
        // divided by the point count. For points [0, 0.5, 0.5, 1], step 0.25 skips index 1 and
        // stores 2/4 = 0.5, step 0 stores 0, and a step past every point stores 1. The cost grows
        // as 7200 times the point count.
        final int size = 7200;
        float[] interpolator = new float[size];

        for (int i = 0; i < size; i++) {
            interpolator[i] = 0;
            float point = (i / (float)size);

            boolean found = false;
            for(int j = 0; j < points.length; j++) {

                if (points[j] >= point) {
                    if (j >= points.length-1 || points[j+1] !=  points[j]) {//ignore consecutive stationary frames when looking
                        interpolator[i] = j / (float) points.length;
                        found = true;
                        break;
                    }

                }
            }

            if(!found){
                interpolator[i] = 1;
            }
        }
        return interpolator;
    }

    public int computeDuration(boolean stripTimeFreezeFrames) {
        int duration = 0;
        for (int i = 0; i < strokes.size(); i++) {

            Stroke stroke = strokes.get(i);
            // With stripping on, time-freeze delays are skipped for the root and its children;
            // with it off, every delay is summed.
            if(!stripTimeFreezeFrames || !stroke.isTimeFreeze()) {
                duration += stroke.delay;
            }

            for (final Stroke child : stroke.getChildren()) {

                if(stripTimeFreezeFrames && child.isTimeFreeze()){
                    continue;
                }
                duration += child.delay;
            }
        }
        return duration;
    }

    /**
     * initial scaling also will take care of aspect ratio
     * @param fitMode
     * @param canvasWidth
     * @param canvasHeight
     */
    public void scaleBackground(int fitMode, int canvasWidth, int canvasHeight) {

        // The method returns without change when the canvas width is 0 or there is no path, and a
        // file that fails to decode also leaves the current background in place.
        if(canvasWidth == 0 || backgroundPath == null)
            return;

        Bitmap aBitmap = BitmapFactory.decodeFile(backgroundPath);

        if(aBitmap != null) {

            // Only the width and height from the result are used; the float is ignored.
            Pair<Pair<Integer, Integer>, Float> scaledSize = AppUtils.computeScaledSize(aBitmap.getWidth(), aBitmap.getHeight(), canvasWidth, canvasHeight, fitMode);
            Log.d(logTag, "final new width = " + scaledSize.first.first + " new height = " + scaledSize.first.second);
            background = AppUtils.scaleBitmap(aBitmap, scaledSize.first.first, scaledSize.first.second);
            aBitmap.recycle();
        }

    }

    public void refreshInterpolator() {
        // With no strokes the previous table stays as it is.
        if(strokes.size() > 0) {
            computeInterpolator();
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void translate(float distanceX, float distanceY) {
        // The bounds are not moved here, so the min and max getters keep their old values until
        // applyTransform or loadStrokes.
        for (Stroke stroke: strokes) {

            stroke.setX(stroke.getX() + distanceX);
            stroke.setY(stroke.getY() + distanceY);

            for (Stroke subStroke: stroke.getChildren()) {
                subStroke.setX(subStroke.getX() + distanceX);
                subStroke.setY(subStroke.getY() + distanceY);
            }

        }
    }

    @Override
    public void applyTransform(Scaler scaler) {
        // The bounds restart from 0 and are rebuilt from the scaled coordinates.
        minX = 0;
        minY = 0;
        maxX = 0;
        maxY = 0;
        for (Stroke stroke: strokes) {

            stroke.setX(scaler.scaleX(stroke.getX()));
            stroke.setY(scaler.scaleY(stroke.getY()));

            if(stroke.getPaint() != null) {
                // The width scales by scaleX only.
                stroke.getPaint().setStrokeWidth(scaler.scaleX(stroke.getPaint().getStrokeWidth()));
            }

            for (Stroke subStroke: stroke.getChildren()) {
                subStroke.setX(scaler.scaleX(subStroke.getX()));
                subStroke.setY(scaler.scaleY(subStroke.getY()));

                updateBounds(subStroke);
            }

            // after the children moved, so the bounds hold no old coordinates
            updateBounds(stroke);

        }
    }

    public float interpolate(float sourceTime) {
        if(interpolator != null) {
            // For example, 0.5 reads entry 3600. Values at or past 1 clamp to 7199 and negatives
            // to 0, and the method returns 0 before any table exists.
            int idx = (int) (sourceTime * interpolator.length);
            if (idx >= interpolator.length) {
                idx = interpolator.length - 1;
            }
            if (idx < 0) {
                idx = 0;
            }

            float result = interpolator[idx];
            return result;
        }
        return 0;
    }

    /**
     * The limit is a point index in the pointCount numbering, with -1 meaning no limit.
     */
    public void setPlayLimit(int playLimit) {
        this.playLimit = playLimit;
    }

    public int getPointCount() {
        return pointCount;
    }
}
