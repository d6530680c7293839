/*
 * Screen that reads Logger's whole log file into memory and lists it one line per row, with the
 * file's path shown above. It reuses the shared list layout and hides that layout's choose button.
 */
package com.app.LiveGPSTracker.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.lib.logger.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the lines of the app's log file.
 */
public class LogListActivity extends AppCompatActivity {
    private final String Tag = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        setTitle(R.string.log_title);
        findViewById(R.id.choose_button).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.path_text)).setText(Logger.getLogFile().getAbsolutePath());

        // Starts as an empty list, so a read failure shows no rows; the failure itself is written
        // to the log.
        List<String> lines = new ArrayList<>();
        try {
            lines = Files.readAllLines(Logger.getLogFile().toPath());
        } catch (IOException e) {
            Logger.v(Tag, "Log file is not read: " + e.getMessage(), true);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_row, lines));
    }
}
