/*
 * Shows a grid that lists the app's activities by their manifest labels. The class names come from
 * a string-array resource, and each is resolved once in onCreate. A fixed array of labels then
 * backs a plain adapter whose cells are single TextViews. Subclasses can supply other names by
 * overriding getActivityClassNames.
 */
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
        // Each cell shows the label of its activity, looked up once here rather than at each bind.
        String[] names = getActivityClassNames();
        final CharSequence[] labels = new CharSequence[names.length];
        for (int i = 0; i < names.length; i++) {
            // The bare class name is the fallback, so a name with no matching activity still shows
            // as text instead of leaving the cell empty.
            labels[i] = names[i];
            try {
                // Names are relative: with package name "p", the entry "Foo" is looked up as
                // component "p.Foo".
                labels[i] = getPackageManager().getActivityInfo(new ComponentName(getPackageName(),
                        getPackageName() + "." + names[i]), 0).loadLabel(getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
                // hold the inflated row.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            // The root of simple_list_item_1 is a TextView, which the cast relies on; position
            // indexes labels directly because getItemCount returns its length.
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(labels[position]);
            }

            @Override
            public int getItemCount() {
                return labels.length;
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
