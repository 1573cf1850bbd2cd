/*
 * Applies a color chosen for the background. It clears any background image in both the activity
 * and the drawing view, then sets the color on the drawing model and the view, and closes the
 * activity's dialog.
 */
package eli.dayosoft.com.eli;

import eli.dayosoft.com.eli.callback.ColorListener;

class ColorBackgroundSelectListener implements ColorListener {
    final ColorBackgroundClickListener parent;

    ColorBackgroundSelectListener(ColorBackgroundClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onColorSelected(int color) {
        // a plain background color replaces any background image
        parent.activity.setBackgroundImage((String) null);
        parent.activity.drawingView.setBackgroundImage(null, parent.activity.drawing.getFitMode());
        parent.activity.drawing.setBackgroundColor(color);
        // The model and the view both get the color, so the stored project matches the screen.
        parent.activity.drawingView.setBackgroundColor(color);
        parent.activity.dialog.dismiss();
    }
}
