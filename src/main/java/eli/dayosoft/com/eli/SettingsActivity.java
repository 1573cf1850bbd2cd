/*
 * Edits the export settings of the saved project: duration, frame rate, resolution, rotation and
 * output format, plus a watermark preference. onCreate fills each spinner with label and value
 * options, loads the project, selects the options that match its stored values, and then attaches
 * the listeners. After that, each change is written into the same project object and saved at
 * once. The watermark checkbox reads and writes its own boolean preference rather than a project
 * field.
 */
package eli.dayosoft.com.eli;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import eli.dayosoft.com.eli.model.AnimationProject;
import eli.dayosoft.com.eli.export.AppUtils;

import java.util.ArrayList;

public class SettingsActivity extends Activity implements
        AdapterView.OnItemSelectedListener,
        RadioGroup.OnCheckedChangeListener{

    private static final String TAG = SettingsActivity.class.getName();

    private Spinner durationSpinner;
    private Spinner resolutionSpinner;
    private Spinner fpsSpinner;
    private Spinner rotationSpinner;

    private View basicContainer;
    private View advancedContainer;

    private View showBasicButton;
    private View showAdvancedButton;

    private RadioGroup formatGroup;
    private CheckBox watermarkCheckBox;

    private TextView donateLink;

    private AnimationProject project;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        donateLink = (TextView) findViewById(R.id.donate_link);
        durationSpinner = ((Spinner) findViewById(R.id.duration_spinner));
        fpsSpinner = ((Spinner) findViewById(R.id.fps_spinner));
        resolutionSpinner = ((Spinner) findViewById(R.id.resolution_spinner));

        basicContainer = findViewById(R.id.basic_container);
        showAdvancedButton = findViewById(R.id.show_advanced_button);
        showBasicButton = findViewById(R.id.show_basic_button);
        advancedContainer = findViewById(R.id.advanced_container);
        rotationSpinner =(Spinner) findViewById(R.id.output_rotation);
        formatGroup = (RadioGroup)findViewById(R.id.radioGroup);
        RadioButton optionGif = (RadioButton) findViewById(R.id.option_gif);
        RadioButton optionMp4 = (RadioButton) findViewById(R.id.option_mp4);
        watermarkCheckBox = (CheckBox) findViewById(R.id.add_watermark);

        // The box is checked when the "water_mark" preference has never been stored.
        watermarkCheckBox.setChecked(AppUtils.getBooleanPref(this, "water_mark", true));
        watermarkCheckBox.setOnCheckedChangeListener(new WaterMarkToggleListener(this));

        // Duration values are in seconds, so "1 min" stores 60.
        ArrayList durationOptions = new ArrayList<MainActivity.SpinnerOption>();

        durationOptions.add(new MainActivity.SpinnerOption("5 secs", 5));
        durationOptions.add(new MainActivity.SpinnerOption("10 secs (Recommended)", 10));
        durationOptions.add(new MainActivity.SpinnerOption("15 secs", 15));
        durationOptions.add(new MainActivity.SpinnerOption("30 secs", 30));
        durationOptions.add(new MainActivity.SpinnerOption("1 min", 60));
        durationOptions.add(new MainActivity.SpinnerOption("2 min", 120));

        durationSpinner.setAdapter(new ArrayAdapter<MainActivity.SpinnerOption>(this, android.R.layout.simple_spinner_dropdown_item, durationOptions));
        // Index 1 (10 secs) is the starting choice, and the stored project duration selected
        // further down may replace it.
        durationSpinner.setSelection(1);

        ArrayList fpsOptions = new ArrayList<MainActivity.SpinnerOption>();
        fpsOptions.add(new MainActivity.SpinnerOption("12 fps (Recommended)", 12));
        fpsOptions.add(new MainActivity.SpinnerOption("24 fps", 24));
        fpsOptions.add(new MainActivity.SpinnerOption("60 fps", 60));

        fpsSpinner.setAdapter(new ArrayAdapter<MainActivity.SpinnerOption>(this, android.R.layout.simple_spinner_dropdown_item, fpsOptions));

        ArrayList resolutionOptions = new ArrayList<MainActivity.SpinnerOption>();
        // Resolution values are list positions 0 to 4, not pixel sizes, so the project stores the
        // position.
        resolutionOptions.add(new MainActivity.SpinnerOption("320 x 320 ", 0));
        resolutionOptions.add(new MainActivity.SpinnerOption("640 x 480 (Recommended)", 1));
        resolutionOptions.add(new MainActivity.SpinnerOption("800 x 600", 2));
        resolutionOptions.add(new MainActivity.SpinnerOption("1280 x 720", 3));
        resolutionOptions.add(new MainActivity.SpinnerOption("1920 x 1080", 4));

        resolutionSpinner.setAdapter(new ArrayAdapter<MainActivity.SpinnerOption>(this, android.R.layout.simple_spinner_dropdown_item, resolutionOptions));

        ArrayList rotationOptions = new ArrayList<MainActivity.SpinnerOption>();
        // Rotation values are degrees, except Mirror, which uses 1 so it cannot clash with 0, 90
        // or 180.
        rotationOptions.add(new MainActivity.SpinnerOption("None", 0));
        rotationOptions.add(new MainActivity.SpinnerOption("90 Clockwise", 90));
        rotationOptions.add(new MainActivity.SpinnerOption("180 Clockwise", 180));
        rotationOptions.add(new MainActivity.SpinnerOption("Mirror", 1));
        rotationSpinner.setAdapter(new ArrayAdapter<MainActivity.SpinnerOption>(this, android.R.layout.simple_spinner_dropdown_item, rotationOptions));

        // LinkMovementMethod makes links inside the donate text respond to taps.
        donateLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Each spinner receives its option list and the project's stored value so that it can show
        // the current setting.
        project = AppUtils.loadProject(this);
        AppUtils.selectSpinnerItem(durationSpinner, durationOptions, project.getDuration());
        AppUtils.selectSpinnerItem(fpsSpinner, fpsOptions, project.getFps());
        AppUtils.selectSpinnerItem(resolutionSpinner, resolutionOptions, project.getResolution());
        AppUtils.selectSpinnerItem(rotationSpinner, rotationOptions, project.getRotation());

        // Only format 1 checks GIF; any other stored value, including an unset one, checks MP4.
        if(project.getFormat() == 1){
            optionGif.setChecked(true);
        }else{
            optionMp4.setChecked(true);
        }

        // The listeners are attached last, so the setup and selection calls above run before any
        // of them exist.
        durationSpinner.setOnItemSelectedListener(this);
        resolutionSpinner.setOnItemSelectedListener(this);
        fpsSpinner.setOnItemSelectedListener(this);
        rotationSpinner.setOnItemSelectedListener(this);
        formatGroup.setOnCheckedChangeListener(this);

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The value is read from the spinner's selected item rather than from position. The cast
        // requires every spinner to hold SpinnerOption items.
        MainActivity.SpinnerOption selectedItem = (MainActivity.SpinnerOption) parent.getSelectedItem();
        Log.d(TAG, view + " onItemSelected() selectedValue " + selectedItem.getValue());
        if(parent == durationSpinner){
            project.setDuration(selectedItem.getValue());
        }else if(parent == fpsSpinner){
            project.setFps(selectedItem.getValue());
        }else if(parent == resolutionSpinner){
            project.setResolution(selectedItem.getValue());
        }else if(parent == rotationSpinner){
            project.setRotation(selectedItem.getValue());
        }

        // The save runs on every selection, so even a parent that matches none of the branches
        // re-saves the unchanged project.
        AppUtils.saveProject(this, project);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The id is taken from the group rather than from checkedId; any id other than option_mp4,
        // including -1 when nothing is checked, leaves format at 1.
        int selected =  group.getCheckedRadioButtonId();
        // 1: gif, 2: mp4
        int format = 1;
        switch (selected){
            case R.id.option_mp4:
                format = 2;
                break;
            default:
                break;
        }

        project.setFormat(format);
        AppUtils.saveProject(this, project);
    }
}
