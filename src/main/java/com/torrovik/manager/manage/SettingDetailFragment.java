/*
 * Shows the content text of one DummyContent item, chosen by an id passed in the fragment
 * arguments, in the setting_detail text view.
 */
package com.torrovik.manager.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrovik.manager.R;
import com.torrovik.manager.dummy.DummyContent;

public class SettingDetailFragment extends Fragment {
    public static final String ARG_ITEM_ID = "item_id";

    private DummyContent.DummyItem mItem;

    public SettingDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs an arguments bundle to be set before onCreate. Without the key, or with an id
        // missing from ITEM_MAP, mItem stays null.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = DummyContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_detail, container, false);

        // With no item, the text view keeps whatever the layout gives it.
        if (mItem != null) {
            ((TextView) rootView.findViewById(R.id.setting_detail)).setText(mItem.content);
        }

        return rootView;
    }
}
