/*
 * Checks that the rows/columns settings list pages by the count of fully visible items and that
 * each list type keeps its own page. open starts the settings screen with "type" false for rows
 * and true for columns; firstItem reads the label of the first list item.
 */
package com.obletec.launcher;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListPagingTest {
    private static SettingsRowsColumnsActivity open(boolean columns) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsRowsColumnsActivity.class).putExtra("type", columns);
        return Robolectric.buildActivity(SettingsRowsColumnsActivity.class, intent).setup().get();
    }

    private static String firstItem(SettingsRowsColumnsActivity activity) {
        return ((TextView) activity.buttons.listItems.get(0).getChildAt(0)).getText().toString();
    }

    @Test
    public void pagesByItemsFullyVisibleAndKeepsEachListsPage() {
        SettingsRowsColumnsActivity rows = open(false);
        int step = rows.buttons.itemsFullyVisible;
        assertTrue(rows.buttons.numberOfPages > 1);
        // A page holds one item more than fully fit, yet Down moves by only the fully visible
        // count.
        assertEquals(step + 1, rows.buttons.itemsPerPage);
        Host.tap(rows, "Down");
        // Items are labelled from 1, so with step 5 one Down makes "6" the first item.
        assertEquals(String.valueOf(step + 1), firstItem(rows));

        // The columns list starts on its first page, unaffected by paging the rows list.
        assertEquals("1", firstItem(open(true)));

        rows = open(false);
        // A fresh rows screen reopens on the page left before.
        assertEquals(String.valueOf(step + 1), firstItem(rows));
        rows.buttons.listItems.get(0).performClick();
        // Clicking an item stores its number as the row count: with step 5 that is 6.
        assertEquals(step + 1, rows.buttons.preferences.getInt("number-of-rows", 0));
    }
}
