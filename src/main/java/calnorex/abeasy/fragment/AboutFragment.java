/*
 * Shows a static about screen. It inflates the layout and installs its toolbar, with the about
 * title, as the action bar of the hosting MainActivity.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;

/**
 * 关于：一段文字
 */
public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_about);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        return v;
    }
}
