/*
 * Lists the app's screens and opens the tapped one. Row titles come from dashboard_titles, and a
 * tapped position picks the class name at the same index in dashboard_classes, so the two arrays
 * must keep the same order. The launch is wrapped in a Runnable handed to InterstitialHelper.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: one row per screen, from the dashboard_titles and dashboard_classes arrays.
 */
public class AndromoDashboardActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.dashboard_row, R.id.dashboard_row_title,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes dashboard_classes directly, so a titles array longer than the
        // classes array throws here for the extra rows.
        final String className = getResources().getStringArray(R.array.dashboard_classes)[position];
        InterstitialHelper.INSTANCE.show(this, new Runnable() {
            @Override
            public void run() {
                // Market135278 is run through its own runIntent instead of being started by class
                // name like the other entries.
                if (Market135278.class.getName().equals(className)) {
                    new Market135278().runIntent(AndromoDashboardActivity.this);
                } else {
                    startActivity(new Intent().setClassName(AndromoDashboardActivity.this, className));
                }
            }
        });
    }
}
