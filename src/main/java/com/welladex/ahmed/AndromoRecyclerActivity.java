package com.welladex.ahmed;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the app's screens: its layout holds a grid, a DetachingRecyclerView laid out by a
 * ColumnGridLayoutManager, of the app's listed activities.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /**
     * Columns that the grid asks for; a large screen may get more.
     */
    static final int COLUMNS = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);
        final String[] names = getActivityClassNames();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each cell shows the label of its activity.
                CharSequence label = names[position];
                try {
                    label = getPackageManager().getActivityInfo(new ComponentName(getPackageName(),
                            getPackageName() + "." + names[position]), 0).loadLabel(getPackageManager());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                ((TextView) holder.itemView).setText(label);
            }

            @Override
            public int getItemCount() {
                return names.length;
            }
        });
    }

    /**
     * The app's listed activity class names, relative to the package.
     */
    protected String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_class_names);
    }
}
