/*
 * Records a drawn stroke as a start point plus a list of child Strokes, one for each later point.
 * Each child holds its own delay, pressure and time-freeze flag. addPoint grows the list while
 * drawing, buildPath turns it into a polyline up to a position, and truncateStrokes cuts it.
 * toJson and fromJson save and load the tree, storing width in dp.
 */
package eli.dayosoft.com.eli.view;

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

public class Stroke {

	private int type;
	float startX,startY;
	long delay;
	/**
	 * fromJson recurses, so children may have their own children, but buildPath and
	 * truncateStrokes read only this one level.
	 */
	List<Stroke> strokes = new ArrayList<Stroke>();
	private boolean timeFreeze;
	
	private float pressure;

	public float getPressure() {
		return pressure;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	Paint paint;
	
	
	public Stroke(float startX,float startY,Paint paint){
		this.startX = startX;
		this.startY = startY;
		this.paint = paint;
	}
	
	public Path buildPath(int startPos,int endPos){
		Path path = new Path();
		path.moveTo(startX, startY);
		// Positions count globally, so the first child is startPos+1. For example, buildPath(10,
		// 12) adds the children at 11 and 12, then stops. An endPos of -1 adds all children.
		int index =	startPos+1;
		for(Stroke stroke : strokes){
			path.lineTo(stroke.startX, stroke.startY);
			if(endPos!=-1 && index>= endPos){
				break;
			}
			index++;
		}
		return path;
	}
	
	public boolean truncateStrokes(int startPos,int endPos){
		List<Stroke> strokes=  new ArrayList<Stroke>();
		// Here endPos 0 disables cutting. Tracing startPos 10 and endPos 12: the children at 11,
		// 12 and 13 are kept before the method returns true. A list that never passes endPos is
		// left as it is, and the method returns false.
		int index =	startPos+1;
		for(Stroke stroke: this.strokes){
			strokes.add(stroke);
			if(endPos!=0 && index> endPos){
				this.strokes = strokes;
				return true;
			}
			index++;
		}
		return false;
	}
	public void setDelay(long delay){
		this.delay = delay;
	}
	public JSONObject toJson(Context context) throws JSONException{
		JSONObject object = new JSONObject();
		object.put("delay", delay);
		//paint
		if(paint!=null){
			object.put("paint_color", paint.getColor());
			object.put("paint_alpha", paint.getAlpha());
			// Width is saved in dp so that fromJson can rescale it to the density of the loading
			// screen.
			object.put("stroke_width", AppUtils.pxToDp(paint.getStrokeWidth(), context));
		}
		object.put("pressure", pressure);
		object.put("type", type);
		object.put("startX", startX);
		object.put("startY", startY);
		object.put("time_freeze", timeFreeze);
		JSONArray strokesArray = new JSONArray();
		//process strokes
		for(int i= 0;i<strokes.size();i++){
			Stroke stroke = strokes.get(i);
			// Children share the parent's Paint, so each child repeats the same color, alpha and
			// width in its JSON.
			strokesArray.put(stroke.toJson(context));
		}
		
		
		object.put("line_strokes", strokesArray);
		
		return object;
	}

	


	
	public void setStartX(float value){
		this.startX = value;
	}

	public float getStartX() {
		return startX;
	}

	public void setStartY(float value) {
		startY = value;
	}

	public float getStartY(){
		return startY;
	}
	
	public static Stroke fromJson(Context context,JSONObject object) throws JSONException{
		float startX= (float) object.getDouble("startX");
		float startY = (float) object.getDouble("startY");
		int type = object.optInt("type", 0);
		Paint paint = new Paint();
		// strokes of type 3 carry no paint settings
		if(type!= 3){
			paint.setAntiAlias(true);
			paint.setColor(object.getInt("paint_color"));
			paint.setAlpha(object.getInt("paint_alpha"));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);

			Resources res = context.getResources();
			paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) object.getDouble("stroke_width"), res.getDisplayMetrics()));
		}
			Stroke stroke = new Stroke(startX,startY,paint);
			stroke.setPressure((float) object.optDouble("pressure", 1));
			stroke.setTimeFreeze(object.optBoolean("time_freeze", false));
			// delay and line_strokes are required and throw JSONException if missing, while
			// pressure defaults to 1, time_freeze to false and type to 0.
			stroke.setDelay(object.getLong("delay"));
			stroke.setType(type);
			JSONArray strokesArray = object.getJSONArray("line_strokes");
			for(int i= 0;i<strokesArray.length();i++){
				JSONObject jsonObject = strokesArray.getJSONObject(i);
				// Each loaded child builds its own Paint, so after loading, children no longer
				// share the parent's instance the way points from addPoint do.
				stroke.strokes.add(fromJson(context,jsonObject));
			}
			return stroke;
	}
	
	public void addPoint(float x,float y,boolean timeFreeze,long delay,float pressure){
		// The new point holds the same Paint reference as this stroke, not a copy.
		Stroke stroke=  new Stroke(x, y, paint);
		if(timeFreeze){
			stroke.setTimeFreeze(true);
		}else{
			stroke.setTimeFreeze(false);
		}
		stroke.setDelay(delay);
		stroke.setPressure(pressure);
		strokes.add(stroke);
	}
	
	public void setType(int type){
		this.type = type;
	}

	public int getType() {
		return type;
	}
	
	public void setTimeFreeze(boolean value){
		timeFreeze  = value;
	}
	
	public boolean isTimeFreeze(){
		return timeFreeze;
	}


}
