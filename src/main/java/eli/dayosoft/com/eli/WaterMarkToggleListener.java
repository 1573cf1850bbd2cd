/*
 * Stores the switch's checked state as the boolean preference "water_mark" through AppUtils each
 * time it changes.
 */
package eli.dayosoft.com.eli;

import android.widget.CompoundButton;

import eli.dayosoft.com.eli.export.AppUtils;

class WaterMarkToggleListener implements CompoundButton.OnCheckedChangeListener {
    final SettingsActivity activity;

    WaterMarkToggleListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        AppUtils.setBooleanPref(activity, "water_mark", b);
    }
}
