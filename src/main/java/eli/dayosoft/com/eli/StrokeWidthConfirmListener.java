package eli.dayosoft.com.eli;

import android.content.DialogInterface;

import eli.dayosoft.com.eli.export.AppUtils;
import eli.dayosoft.com.eli.view.LineWidthView;

class StrokeWidthConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final LineWidthView view;
    final int width;

    StrokeWidthConfirmListener(MainActivity activity, LineWidthView view, int width) {
        this.activity = activity;
        this.view = view;
        this.width = width;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.view.setStrokeWidthInDp(width);
        // The slot view and its stored width go back to the opening width. The drawing's stroke
        // follows only when this slot is selected.
        AppUtils.setLine(activity, (String) view.getTag(), width);
        if (view.isSelected()) {
            activity.drawingView.setStrokeWidth(width);
        }
        dialogInterface.dismiss();
    }
}
