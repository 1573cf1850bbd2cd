/*
 * Draws one black diagonal line from the top-left to the bottom-right corner of the padded content
 * area, at a chosen stroke width. When selected, it also draws a 2dp frame around the whole view.
 * The width comes from three sources: pixels through setStrokeWidth, dp through
 * setStrokeWidthInDp, or the "thickness" XML attribute parsed by DimensionUtils. Each setter calls
 * invalidate so that onDraw repaints with the new state.
 */
package eli.dayosoft.com.eli.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import eli.dayosoft.com.eli.util.DimensionUtils;

public class LineWidthView extends View{


	boolean selected;
	int strokeWidth;
	/**
	 * Only setStrokeWidthInDp sets this field, so after setStrokeWidth or the thickness attribute
	 * it keeps an older value or 0.
	 */
	private int strokeWidthInDip;
	
	public void setStrokeWidth(int sw){
		this.strokeWidth = sw;
		invalidate();
	}
	
	public void setStrokeWidthInDp(int dp){
		Resources res= getContext().getResources();
		strokeWidthInDip = dp;
		// Converts dp to pixels using the screen density and truncates the fraction, e.g. 3dp at
		// density 1.5 gives 4.5, stored as 4.
		strokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
		invalidate();
	}
	
	@Override
	public boolean isSelected() {
		return selected;
	}
	
	@Override
	public void setSelected(boolean selected) {
		this.selected =selected;
		invalidate();
	}

	public int getStrokeWidth(){
		return strokeWidth;
	}
	
	/**
	 * No attributes are read here, so strokeWidth stays 0 until a setter runs, and a Paint width
	 * of 0 draws a hairline.
	 */
	public LineWidthView(Context context) {
		super(context);
	}
	
	public LineWidthView(Context context, AttributeSet attrs) {
		super(context,attrs);
		readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		// If the thickness attribute is absent, strokeWidth stays 0; selected defaults to false.
		if(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "thickness")!=null){
			Resources res= getContext().getResources();
			strokeWidth = DimensionUtils.parseThickness(attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "thickness"), res.getDisplayMetrics());
		}
		selected = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "selected", false);
	}

	public LineWidthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		readAttributes(attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		

		super.onDraw(canvas);

		Paint pa = new Paint();
		pa.setAntiAlias(true);
		pa.setColor(Color.BLACK);
		pa.setStyle(Paint.Style.STROKE);
		pa.setStrokeJoin(Paint.Join.ROUND);

		Resources res= getContext().getResources();
		pa.setStrokeWidth(strokeWidth);

		Path pt = new Path();
		pt.moveTo(getPaddingLeft(),getPaddingTop());
		pt.lineTo(getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());

		canvas.drawPath(pt, pa);

		if(selected){
			Paint papaint = new Paint();
			papaint.setAntiAlias(true);
			papaint.setColor(Color.BLACK);
			papaint.setStyle(Paint.Style.STROKE);
			papaint.setStrokeJoin(Paint.Join.ROUND);
			// The frame is always 2dp, converted to pixels on each draw, whatever the line width.
			papaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics()));

			Path frame = new Path();
			// The frame follows the full view bounds and ignores padding, so half of its stroke
			// lies outside the view's edges.
			frame.moveTo(0, 0);

			frame.lineTo(getWidth(), 0);
			frame.lineTo(getWidth(),getHeight());
			frame.lineTo(0,getHeight());
			frame.lineTo(0,0);

			canvas.drawPath(frame, papaint);
		}

	}

	public int getStrokeWidthInDip() {
		return strokeWidthInDip;


	}


}
