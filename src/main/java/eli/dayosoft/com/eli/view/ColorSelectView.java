package eli.dayosoft.com.eli.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A colour slot: a swatch of currentColor inside the padding, kept 4 dp clear of the edge, with a
 * 1 dp grey outline so that a white swatch still shows. When selected, a 2 dp black frame is drawn
 * along the view's edge, in the clear space around the swatch.
 */
public class ColorSelectView extends View {

    private boolean selected;
    private int currentColor = Color.BLACK;

    public ColorSelectView(Context context) {
        super(context);
    }

    public ColorSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Like LineWidthView's, this flag is kept apart from View's own selected state.
     */
    public void setIsSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setCurrentColor(int color) {
        this.currentColor = color;
        invalidate();
    }

    public int getCurrentColor() {
        return currentColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float margin = dp(4);
        float left = getPaddingLeft() + margin;
        float top = getPaddingTop() + margin;
        float right = getWidth() - getPaddingRight() - margin;
        float bottom = getHeight() - getPaddingBottom() - margin;

        Paint fill = new Paint();
        fill.setAntiAlias(true);
        fill.setColor(currentColor);
        fill.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, fill);

        Paint outline = new Paint();
        outline.setAntiAlias(true);
        outline.setColor(Color.GRAY);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(dp(1));
        canvas.drawRect(left, top, right, bottom, outline);

        if (selected) {
            Paint frame = new Paint();
            frame.setAntiAlias(true);
            frame.setColor(Color.BLACK);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeJoin(Paint.Join.ROUND);
            float frameWidth = dp(2);
            frame.setStrokeWidth(frameWidth);
            // Inset by half the width, so the whole frame falls inside the bounds.
            float inset = frameWidth / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, frame);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
