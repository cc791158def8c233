package com.obletec.launcher;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListPagingTest {
    private static SettingsRowsColumnsActivity open(boolean columns) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsRowsColumnsActivity.class).putExtra("type", columns);
        return Robolectric.buildActivity(SettingsRowsColumnsActivity.class, intent).setup().get();
    }

    private static String firstItem(SettingsRowsColumnsActivity activity) {
        return ((TextView) activity.buttons.listItems.get(0).getChildAt(0)).getText().toString();
    }

    private static View arrowDown(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ImageView
                    && shadowOf(((ImageView) ((ViewGroup) child).getChildAt(0)).getDrawable()).getCreatedFromResId() == R.drawable.ic_baseline_arrow_downward_24) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void pagesByItemsFullyVisibleAndKeepsEachListsPage() {
        SettingsRowsColumnsActivity rows = open(false);
        int step = rows.buttons.itemsFullyVisible;
        assertTrue(rows.buttons.numberOfPages > 1);
        assertEquals(step + 1, rows.buttons.itemsPerPage);
        arrowDown((ViewGroup) rows.buttons.listItems.get(0).getParent().getParent()).performClick();
        assertEquals(String.valueOf(step + 1), firstItem(rows));

        assertEquals("1", firstItem(open(true)));

        rows = open(false);
        assertEquals(String.valueOf(step + 1), firstItem(rows));
        rows.buttons.listItems.get(0).performClick();
        assertEquals(step + 1, rows.buttons.preferences.getInt("number-of-rows", 0));
    }
}
