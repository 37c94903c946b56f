/*
 * Shown to a user who has not logged in. It hands its toolbar to MainActivity, and its button lets
 * the user go on without logging in.
 */
package com.mirobex.zokea.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.utils.Prefs_;

public class NoLoggedFragment extends Fragment {
    Prefs_ prefs;
    Toolbar toolbar;

    public static NoLoggedFragment newInstance() {
        NoLoggedFragment fragment = new NoLoggedFragment_();
        fragment.setArguments(new Bundle());
        // The platform fragment is kept across configuration changes, not recreated.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void updateViews() {
        ((MainActivity) getActivity()).updateToolbar(toolbar);
    }

    void btnSinIdentificarmeClicked(View v){
        // Marks the user as logged before MainActivity picks the next fragment, so it can show the
        // app instead of this screen.
        prefs.logged().put(true);
        ((MainActivity)getActivity()).initializeFragment();
    }

}
