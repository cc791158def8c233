package com.obletec.launcher;

import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A screen whose list Buttons.addListAndButtons builds and pages.
 */
public interface ListActivity {
    void showListPage(int page, ArrayList<LinearLayout> items);

    void listItemClick(int index, LinearLayout item);

    int getListLength();
}
