/*
 * Abstract DashboardActivity base; concrete subclasses must supply onItemClick.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {
}
