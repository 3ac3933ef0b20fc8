/*
 * Preference fragment whose onCreatePreferences adds no preferences; being final, no subclass can
 * add any there.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }
}
