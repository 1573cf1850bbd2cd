/*
 * Live stroke-width control. Each seek bar change is mapped to a dp width, which is shown in both
 * width views and the value text and saved under the selected view's tag. It is also applied to
 * the drawing while that view is selected.
 */
package eli.dayosoft.com.eli;

import android.widget.SeekBar;
import android.widget.TextView;

import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.view.LineWidthView;

class StrokeWidthSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    final LineWidthView widthView;
    final LineWidthView selectedWidthView;
    final TextView valueText;

    StrokeWidthSeekListener(MainActivity activity, LineWidthView widthView, LineWidthView selectedWidthView, TextView valueText) {
        this.activity = activity;
        this.widthView = widthView;
        this.selectedWidthView = selectedWidthView;
        this.valueText = valueText;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // progress is scaled as a percentage of a 25dp maximum stroke width
        int value = Math.round(25.0F * ((float)progress / 100));
        // For example, progress 50 gives round(25 × 0.5) = round(12.5) = 13; progress 0 gives 0
        // and progress 100 gives 25.
        this.widthView.setStrokeWidthInDp(value);
        this.selectedWidthView.setStrokeWidthInDp(value);
        valueText.setText(String.valueOf(value));
        // The width is saved on every change, programmatic ones included, since fromUser is never
        // checked.
        AppUtils.setLine(activity, (String)this.selectedWidthView.getTag(), value);
        if (this.selectedWidthView.isSelected()) {
            // The drawing's width is read back from the selected view instead of using value
            // directly.
            activity.drawingView.setStrokeWidth(this.selectedWidthView.getStrokeWidthInDip());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
