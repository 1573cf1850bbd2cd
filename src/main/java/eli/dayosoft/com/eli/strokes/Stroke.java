/*
 * Represents one drawn stroke as a root point with its paint, type, delay, pressure and
 * time-freeze flag, and an ordered list of child points. toPath and truncateChildren number points
 * with a running index. The root takes the playOffset the caller passes in, and each child adds
 * one, so callers pass the count of points before this stroke. toJson and fromJson convert
 * recursively, storing stroke width in dp and turning it back into pixels on load.
 */
package eli.dayosoft.com.eli.strokes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;

import eli.dayosoft.com.eli.export.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stroke{

    //line thickness and color
    protected Paint paint;

    private int type; //2: dot, 3: background redraw, otherwise a line
    /**
     * When set, this point's delay counts toward total time but not active time in
     * StrokeTimeline's duration and interpolation.
     */
    private boolean timeFreeze;

    //playback delay of this point
    public long delay;
    /**
     * Points added with addChild share the root's Paint object, so a change to it restyles the
     * whole stroke.
     */
    List<Stroke> children = new ArrayList<Stroke>();

    public float x;
    public float y;
    private float pressure;

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public List<Stroke> getChildren() {
        return children;
    }

    public Stroke(float x, float y,  Paint paint) {
        this.x = x;
        this.y = y;
        this.paint = paint;
    }

    /**
     * Returns new Path object representing this stroke with its children
     * @param playOffset point index of this stroke's start
     * @param playLimit stop once this point index is reached, -1 means no limit
     * @return the path
     */
    public Path toPath(int playOffset, int playLimit){
        // The root sits at index playOffset, so the first child is playOffset+1.
        Path out = new Path();
        out.moveTo(x, y);

        int idx = playOffset+1;
        for(Stroke child: children){
            // Each child is drawn before the limit check, so the child at the limit is included.
            // With offset 10 and limit 12, the root and the children at 11 and 12 are drawn; a
            // limit at or below the offset still draws the first child.
            out.lineTo(child.x, child.y);
            if(playLimit != -1 && idx >= playLimit) break;
            idx++;
        }

        return out;
    }

    /**
     * Keeps the children up to and including the first one past the limit
     * @param playOffset point index of this stroke's start
     * @param truncateLimit point index limit, 0 means no limit
     * @return true if the children were truncated
     */
    public boolean truncateChildren(int playOffset, int truncateLimit){
        // With offset 10 and limit 12, the children at 11 and 12 are kept, the one at 13 is added
        // and passes the limit, and three children remain with true returned. If no child passes
        // the limit, the list is left untouched and false is returned.
        int idx = playOffset+1;
        ArrayList<Stroke> truncatedList = new ArrayList<>();
        for(Stroke child: children) {
            truncatedList.add(child);
            if (truncateLimit != 0 && idx > truncateLimit){
                children = truncatedList;
                return true;
            }
            idx++;
        }

        return false;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public Paint getPaint() {
        return paint;
    }

    public JSONObject toJson(Context context) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("delay", delay);

        if (paint != null) {
            obj.put("paint_color", paint.getColor());
            obj.put("paint_alpha", paint.getAlpha());
            // Width is stored in dp so that fromJson can turn it back into pixels for the density
            // of the device that reads it.
            obj.put("stroke_width", AppUtils.pxToDp(paint.getStrokeWidth(), context));
        }

        obj.put("pressure", pressure);

        obj.put("type", type);

        obj.put("startX", x);
        obj.put("startY", y);
        obj.put("time_freeze", timeFreeze);

        JSONArray children = new JSONArray();
        for (int i = 0; i < this.children.size(); i++) {
            // Children are written with the same keys as the root, each with its own paint fields.
            children.put(this.children.get(i).toJson(context));
        }
        obj.put("line_strokes", children);

        return obj;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }

    public static Stroke fromJson(Context context, JSONObject obj) throws JSONException {

        float startX = (float)obj.getDouble("startX");
        float startY = (float)obj.getDouble("startY");
        // A missing type reads as 0, a plain line.
        int type = obj.optInt("type", 0);
        Paint paint = new Paint();

        // Type 3 (background redraw) keeps a default Paint and reads no colour, alpha or width.
        if(type != 3) {
            paint.setAntiAlias(true);
            paint.setColor(obj.getInt("paint_color"));
            paint.setAlpha(obj.getInt("paint_alpha"));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);

            Resources r = context.getResources();
            paint.setStrokeWidth(
                    TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            (float) obj.getDouble("stroke_width"),
                            r.getDisplayMetrics()));
        }

        Stroke strokeRoot = new Stroke(startX, startY, paint);

        // Pressure defaults to 1 and time_freeze to false, while "delay" and "line_strokes" are
        // required and throw JSONException when missing.
        float pressure = (float)obj.optDouble("pressure", 1);
        strokeRoot.setPressure(pressure);
        strokeRoot.setTimeFreeze(obj.optBoolean("time_freeze", false));

        long delay = obj.getLong("delay");

        strokeRoot.setDelay(delay);
        strokeRoot.setType(type);

        JSONArray childrenJson = obj.getJSONArray("line_strokes");
        for (int j = 0; j < childrenJson.length(); j++) {
            JSONObject pressureJson = childrenJson.getJSONObject(j);
            // Loaded children each get their own Paint from fromJson, unlike addChild, which
            // shares the root's.
            strokeRoot.children.add(Stroke.fromJson(context, pressureJson));
        }

        return strokeRoot;
    }

    public void addChild(float x, float y, boolean timeFreeze, long delay, float pressure) {
        Stroke childStroke = new Stroke(x, y, this.paint);

        if(timeFreeze){
            childStroke.setTimeFreeze(true);
        }else{
            childStroke.setTimeFreeze(false);
        }

        childStroke.setDelay(delay);
        childStroke.setPressure(pressure);

        children.add(childStroke);
    }

    public void setType(int type){
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setTimeFreeze(boolean timeFreeze) {
        this.timeFreeze = timeFreeze;
    }

    public boolean isTimeFreeze() {return timeFreeze;}

    /**
     * The given list is stored itself, not copied.
     */
    public void setChildren(ArrayList<Stroke> truncatedList) {
        this.children = truncatedList;
    }
}
