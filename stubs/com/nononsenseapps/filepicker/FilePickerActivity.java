// Stand-in for the NoNonsense file picker's FilePickerActivity: a plain list of one folder's
// entries, built in code, that returns the chosen file or folder as a file:// Uri.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the folder given by START_PATH: the folder itself first (as "."), then its entries
 * sorted by name, folders marked with a trailing "/". Tapping an entry chooses it and finishes
 * with RESULT_OK and the entry's file:// Uri as data. In MODE_FILE a folder cannot be chosen:
 * tapping one lists it instead. Back finishes with RESULT_CANCELED.
 * ALLOW_CREATE_DIR and ALLOW_MULTIPLE are not used: the choice is always a single existing entry.
 */
public class FilePickerActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    private static final String EXTRA_MODE = "nononsense.intent.MODE";

    /** Only files can be chosen. */
    private static final int MODE_FILE = 0;
    /** Files or folders can be chosen. */
    private static final int MODE_FILE_AND_DIR = 2;

    private int mode;
    private ListView listView;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_FILE);
        String startPath = getIntent().getStringExtra(EXTRA_START_PATH);

        listView = new ListView(this);
        listView.setOnItemClickListener(this);
        setContentView(listView);

        showFolder(new File(startPath != null ? startPath : "/"));
    }

    private void showFolder(File folder) {
        setTitle(folder.getAbsolutePath());

        File[] children = folder.listFiles();
        if (children == null) {
            children = new File[0];
        }
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return first.getName().compareToIgnoreCase(second.getName());
            }
        });

        entries.clear();
        List<String> labels = new ArrayList<>();
        entries.add(folder);
        labels.add(".");
        for (File child : children) {
            entries.add(child);
            labels.add(child.isDirectory() ? child.getName() + "/" : child.getName());
        }

        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File chosen = entries.get(position);
        if (chosen.isDirectory() && mode != MODE_FILE_AND_DIR) {
            showFolder(chosen);
            return;
        }
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        finish();
    }
}
