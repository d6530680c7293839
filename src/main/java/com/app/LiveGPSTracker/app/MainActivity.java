/*
 * Entry screen for the current travel. It takes its title from the travel's name and lists each
 * point as day, local time and name. Tapping a point opens PublishFragment in publish_container,
 * added to the back stack so Back closes it. The two buttons open ExportActivity with the travel's
 * id and name, and SendStatActivity. The chosen language is applied twice: to the base context
 * before creation and to the resources in onCreate.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.socials.PublishFragment;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the current travel's points, the export and send statistics buttons, and the
 * publish screen of a tapped point.
 */
public class MainActivity extends AppCompatActivity {
    private final String Tag = this.getClass().getName();

    @Override
    protected void attachBaseContext(Context newBase) {
        Logger.v(Tag,"OnAttach",false);
        // Wraps the base context so its resources load in the language chosen in preferences.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout inflates in the chosen language.
        Commons.initLocale(this);
        setContentView(R.layout.main_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        TravelManager travelManager = App_Application.getInstance().getTravelManager();
        // TravelManager's onCreate inserts a first travel, so after a fresh database there is a
        // travel to show here.
        TravelManager.Travel travel = travelManager.getCurrentTravel();
        setTitle(travel.getName());

        // Kept for the click handler: rows are built in this list's order, so a row's position is
        // the point's index here.
        List<TravelManager.TravelPoint> points = travelManager.getPoints(travel.getId());
        ArrayList<String> rows = new ArrayList<>();
        for (TravelManager.TravelPoint point : points) {
            rows.add(getString(R.string.day_caption) + " " + point.getDay() + "  "
                    + TravelManager.getTime(point.getTime()) + "  " + point.getNamePoint());
        }
        ListView pointsList = (ListView) findViewById(R.id.points_list);
        pointsList.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_row, rows));
        pointsList.setOnItemClickListener((parent, view, position, id) -> getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.publish_container, PublishFragment.newInstance(travel.getId(), points.get(position)))
                .addToBackStack(null)
                .commit());

        Button exportBtn = (Button) findViewById(R.id.export_button);
        exportBtn.setOnClickListener(view -> {
            Intent intent = new Intent(this, ExportActivity.class);
            intent.putExtra("id", travel.getId());
            intent.putExtra("name", travel.getName());
            startActivity(intent);
        });
        Button statBtn = (Button) findViewById(R.id.stat_button);
        statBtn.setOnClickListener(view -> startActivity(new Intent(this, SendStatActivity.class)));
    }
}
