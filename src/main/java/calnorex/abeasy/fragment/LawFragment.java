/*
 * Shows a static user-agreement screen. It inflates the layout and installs its titled toolbar as
 * the action bar of the hosting MainActivity.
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
 * 用户协议：一段文字
 */
public class LawFragment extends Fragment {

    public static LawFragment newInstance() {
        return new LawFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_law, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_law);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        return v;
    }
}
