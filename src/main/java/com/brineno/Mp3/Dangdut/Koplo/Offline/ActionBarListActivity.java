/*
 * Abstract AndromoActivity base; concrete subclasses must supply onItemClick.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
        implements AdapterView.OnItemClickListener {
}
