/*
 * On click, opens the activity's color picker preset to the drawing view's current background
 * color and routes the choice to ColorBackgroundSelectListener.
 */
package eli.dayosoft.com.eli;

import android.view.View;

class ColorBackgroundClickListener implements View.OnClickListener {
    final MainActivity activity;

    ColorBackgroundClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.showColorPicker(this.activity.drawingView.getBackgroundColor(), new ColorBackgroundSelectListener(this));
    }
}
