/*
 * Folder picker started for a result. start() passes the first folder and whether files are
 * listed. show() fills the list for one folder, and tapping a folder row calls show() again; file
 * rows do nothing. folder holds the folder on screen, and the choose button returns its absolute
 * path with RESULT_OK. entries and the shown names are filled in the same order, so a row's
 * position indexes entries.
 */
package com.app.LiveGPSTracker.app.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder picker: lists the subfolders of the current folder, and its files when asked, under a way
 * up. The choose button returns the current folder in the "folder" extra.
 */
public class FileActivity extends AppCompatActivity {
    private File folder;
    private boolean files;
    private TextView pathText;
    private ListView list;
    private final ArrayList<File> entries = new ArrayList<>();

    /**
     * requestCode comes back to the calling activity in onActivityResult along with the chosen
     * folder.
     */
    public static void start(Activity activity, String path, int requestCode, boolean files) {
        Intent intent = new Intent(activity, FileActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("files", files);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        setTitle(R.string.choose_folder_title);

        pathText = (TextView) findViewById(R.id.path_text);
        list = (ListView) findViewById(R.id.list);
        files = getIntent().getBooleanExtra("files", false);
        // Only directories navigate, and the ".." row holds the parent folder, so tapping it goes
        // up.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (entries.get(position).isDirectory()) {
                show(entries.get(position));
            }
        });
        Button chooseBtn = (Button) findViewById(R.id.choose_button);
        chooseBtn.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("folder", folder.getAbsolutePath()));
            finish();
        });
        show(new File(getIntent().getStringExtra("path")));
    }

    private void show(File dir) {
        folder = dir;
        pathText.setText(dir.getAbsolutePath());
        entries.clear();
        ArrayList<String> names = new ArrayList<>();
        // There is no ".." row at the file system root, where getParentFile is null.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        // Keeps folders, and files too when the files extra was true. listFiles returns null when
        // dir is not a readable folder, which leaves only the ".." row.
        File[] children = dir.listFiles(f -> f.isDirectory() || files);
        if (children != null) {
            // File's natural order compares paths, case-sensitively on Android, so "B" sorts
            // before "a", and folders and files are mixed.
            Arrays.sort(children);
            for (File child : children) {
                entries.add(child);
                names.add(child.getName());
            }
        }
        list.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_row, names));
    }
}
