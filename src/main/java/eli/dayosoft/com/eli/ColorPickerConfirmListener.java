/*
 * Confirm button of a color picker dialog. It reads the picker's color at click time, passes it to
 * the supplied ColorListener and then dismisses the dialog.
 */
package eli.dayosoft.com.eli;

import android.content.DialogInterface;

import com.larswerkman.holocolorpicker.ColorPicker;

import eli.dayosoft.com.eli.callback.ColorListener;

class ColorPickerConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final ColorListener listener;
    final ColorPicker picker;

    ColorPickerConfirmListener(MainActivity activity, ColorListener listener, ColorPicker picker) {
        this.activity = activity;
        this.listener = listener;
        this.picker = picker;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The listener's work, such as recoloring a slot or the background, finishes before this
        // dialog is dismissed.
        listener.onColorSelected(picker.getColor());
        dialogInterface.dismiss();
    }
}
