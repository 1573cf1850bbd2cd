/*
 * Handles a color picked for a slot view. The slot shows the color, the color is saved under the
 * slot's tag, and the drawing view's pen changes only while this slot is selected.
 */
package eli.dayosoft.com.eli;

import eli.dayosoft.com.eli.callback.ColorListener;
import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.view.ColorSelectView;

class ColorSelectViewListener implements ColorListener {
    final MainActivity activity;
    final ColorSelectView view;

    ColorSelectViewListener(MainActivity activity, ColorSelectView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onColorSelected(int color) {
        view.setCurrentColor(color);
        // A tag that is not a String makes this cast throw ClassCastException.
        AppUtils.setColor(activity, (String)view.getTag(), color);
        if (view.isSelected()) {
            activity.drawingView.setColor(color);
        }
    }
}
