package com.BraneLix.DogSounds;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the dashboards: shows the dashboard layout, whose RecyclerView lays out its items in a
 * grid of columns.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /** The minimum column count of the dashboard grid. */
    private static final int MIN_COLUMN_COUNT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        // setContentView must run first, since the RecyclerView is looked up in
        // R.layout.dashboard; the grid is handed MIN_COLUMN_COUNT, two columns.
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, MIN_COLUMN_COUNT));
    }

    /** The app's activity class names, relative to the package. */
    protected String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_class_names);
    }
}
