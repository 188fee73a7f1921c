/*
 * Blank fragment that only holds a tab title for the pager's title strip.
 */
package com.quavazo.mynews360.logic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class TabStripFragment extends Fragment
{
    private String _title;
    public static TabStripFragment newInstance(String title)
    {
        TabStripFragment fragment = new TabStripFragment();
        fragment._title = title;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Nothing is inflated; each page is an empty LinearLayout in the host's context.
        return new LinearLayout(getContext());
    }

    public String getTitle()
    {
        return _title;
    }
}
