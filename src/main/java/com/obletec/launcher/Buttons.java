/*
 * Works out every size in pixels once, in the constructor, from the display, the status bar and
 * the stored grid and text size, and then places text, image, edit and button views on a
 * RelativeLayout by left and top margins. Clicks on placed views all go through one shared
 * View.OnClickListener made by registerRootToHandleClicks. That handler looks up the per-view
 * OnClickListener stored by place and drops the click while pocketProtectionActive is set.
 * registerRootToHandleClicks must therefore run before any clickable view is added, or those views
 * are given no handler. addListAndButtons builds a paged list from a fixed set of row views, and
 * showPage refills those same views through the ListActivity.
 */
package com.obletec.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds every screen from views placed at absolute positions in a RelativeLayout, sized from the
 * display and the stored text size.
 */
public class Buttons {
    public Preferences preferences;

    /**
     * Full display width in pixels; height below is the display height less the status bar, so y =
     * 0 is the first pixel under the status bar.
     */
    public int width;
    public int height;
    public float density;
    /**
     * Read from preferences with a 3 by 2 default; both must be at least 1, since the cell size
     * divides by them.
     */
    public int numberOfRows;
    public int numberOfColumns;
    /**
     * An index from 0 to 2 into the size tables in the constructor, not a size itself; any other
     * value throws ArrayIndexOutOfBoundsException there.
     */
    public int textSize;
    public int textViewTextSize;
    public int textViewTextSizeLarge;
    public String theme;
    public int iconsColor = Color.WHITE;

    /**
     * Pixel values derived from density or from line; all positions passed to the add methods are
     * built from these.
     */
    public int margin;
    public int innerMargin;
    public int titleHeight;
    public int bottomHeight;
    public int bottomButtonsWidth;
    public int clockHeight;
    public int cellDimension;
    public int inputsHeight;

    /**
     * Rows shown whole on one list page; paging steps by this count, so the row cut off at the
     * bottom comes back at the top of the next page.
     */
    public int itemsFullyVisible;
    /**
     * One more than itemsFullyVisible, the count of row views created, including the one drawn cut
     * off.
     */
    public int itemsPerPage;
    public int numberOfItems;
    public int numberOfPages;
    public int currentPage;
    /**
     * The row views of the list, reused for every page; showListPage receives this same list each
     * time.
     */
    public ArrayList<LinearLayout> listItems;

    /**
     * While true, the shared click handler ignores every click on placed views.
     */
    public boolean pocketProtectionActive = false;

    /**
     * Height in pixels of one line of normal text, the unit behind the clock, title, bottom bar
     * and icon sizes.
     */
    private int line;
    private int statusBarHeight = 0;
    /**
     * Maps each clickable placed view to its OnClickListener; removeView drops the entry along
     * with the view.
     */
    private final HashMap<View, OnClickListener> listeners = new HashMap<>();
    private View.OnClickListener clickHandler = null;

    public Buttons(Context context) {
        preferences = new Preferences(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        width = metrics.widthPixels;
        // Looks up the platform's status bar height dimension; getIdentifier returns 0 when it is
        // missing, and statusBarHeight then stays 0.
        int statusBar = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBar > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(statusBar);
        }
        height = metrics.heightPixels - statusBarHeight;
        // The defaults are the grid that MainActivity writes on the first launch.
        numberOfRows = preferences.getInt("number-of-rows", 3);
        numberOfColumns = preferences.getInt("number-of-columns", 2);
        textSize = preferences.getInt("text-size", 1);
        theme = preferences.getString("theme", "default");

        // Example: textSize 1 gives 19 sp and 40 sp; with a scaledDensity of 2, line is 19 * 2 =
        // 38 px.
        textViewTextSize = new int[]{15, 19, 26}[textSize];
        textViewTextSizeLarge = new int[]{36, 40, 46}[textSize];
        line = (int) (textViewTextSize * metrics.scaledDensity);

        margin = (int) (16 * density);
        innerMargin = (int) (8 * density);
        clockHeight = line * 3;
        titleHeight = line * 3;
        bottomHeight = line * 7 / 2;
        inputsHeight = bottomHeight;
        // Two bottom buttons side by side with innerMargin between them; a width of 1080 gives
        // (1080 - 88 - 22) / 2 = 485.
        bottomButtonsWidth = (width - 2 * margin - innerMargin) / 2;

        // Cells are square and take the smaller of the two fits. Example: height 2200, 3 rows
        // gives (2200 - 133 - 114 - 44) / 3 = 636; width 1080, 2 columns gives 485; cellDimension
        // is 485.
        int cellForHeight = (height - bottomHeight - Math.max(clockHeight, titleHeight) - (numberOfRows - 1) * innerMargin) / numberOfRows;
        int cellForWidth = (width - 2 * margin - (numberOfColumns - 1) * innerMargin) / numberOfColumns;
        cellDimension = Math.min(cellForHeight, cellForWidth);
    }

    /**
     * Maps a role name to its drawable; any other name gives 0, which setBackgroundResource treats
     * as no background.
     */
    public int getThemeResource(String name) {
        switch (name) {
            case "background":
                return R.drawable.background;
            case "button":
                return R.drawable.button;
            case "button_green":
                return R.drawable.button_green;
        }
        return 0;
    }

    /**
     * A screen built with another text size than the stored one is built again.
     */
    public void onResume(Activity activity) {
        // textSize was read when this object was built; recreate makes the activity build a new
        // Buttons with the new sizes.
        if (preferences.getInt("text-size", 1) != textSize) {
            activity.recreate();
        }
    }

    /**
     * place copies clickHandler into each clickable view when it adds it, so this must come before
     * those views are added.
     */
    public void registerRootToHandleClicks(RelativeLayout root) {
        clickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnClickListener listener = listeners.get(view);
                // Views placed without a listener have no entry and are ignored here.
                if (!pocketProtectionActive && listener != null) {
                    listener.onClick(view.getContext());
                }
            }
        };
    }

    /**
     * Positions the view by its left and top margins in root; only views given a listener are
     * entered in the map and get the shared handler.
     */
    private void place(RelativeLayout root, View view, int x, int y, int w, int h, OnClickListener listener) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        root.addView(view, params);
        if (listener != null) {
            listeners.put(view, listener);
            view.setOnClickListener(clickHandler);
        }
    }

    /**
     * setTextSize takes the size in sp, so the stored table values scale with the user's font
     * setting.
     */
    private TextView newText(Context context, int size, int gravity, String text) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(size);
        textView.setGravity(gravity);
        textView.setText(text);
        return textView;
    }

    public TextView addTitle(Context context, RelativeLayout root, String text) {
        return addTitle(context, root, width - 2 * margin, text);
    }

    /**
     * The title always sits at the top, margin from the left, titleHeight tall; up to two lines,
     * with the rest cut off with an ellipsis.
     */
    public TextView addTitle(Context context, RelativeLayout root, int w, String text) {
        TextView title = newText(context, textViewTextSize, Gravity.CENTER_VERTICAL | Gravity.LEFT, text);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        place(root, title, margin, 0, w, titleHeight, null);
        return title;
    }

    public TextView addText(Context context, RelativeLayout root, int x, int y, int w, int h, int gravity, String text) {
        return addText(context, root, x, y, w, h, gravity, textViewTextSize, text);
    }

    public TextView addText(Context context, RelativeLayout root, int x, int y, int w, int h, int gravity, int size, String text) {
        TextView textView = newText(context, size, gravity, text);
        place(root, textView, x, y, w, h, null);
        return textView;
    }

    public ImageView addImage(Context context, RelativeLayout root, int x, int y, int w, int h, int drawable) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawable);
        place(root, image, x, y, w, h, null);
        return image;
    }

    public EditText addEditText(Context context, RelativeLayout root, int x, int y, int w, int h, boolean unused, String text) {
        EditText editText = new EditText(context);
        editText.setTextColor(Color.WHITE);
        editText.setTextSize(textViewTextSize);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setBackgroundResource(getThemeResource("button"));
        editText.setPadding(innerMargin, 0, innerMargin, 0);
        editText.setText(text);
        place(root, editText, x, y, w, h, null);
        return editText;
    }

    public TextView addTextButton(Context context, RelativeLayout root, int x, int y, int w, int h, int background, String text, OnClickListener listener) {
        TextView button = newText(context, textViewTextSize, Gravity.CENTER, text);
        button.setBackgroundResource(background);
        place(root, button, x, y, w, h, listener);
        return button;
    }

    /**
     * The icon (child 0) above the text (child 1); drawable 0 leaves the icon empty.
     */
    public LinearLayout addImageButton(Context context, RelativeLayout root, int x, int y, int w, int h, int drawable, String text, OnClickListener listener) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setBackgroundResource(getThemeResource("button"));
        button.setPadding(innerMargin, innerMargin, innerMargin, innerMargin);
        ImageView icon = new ImageView(context);
        if (drawable != 0) {
            icon.setImageResource(drawable);
        }
        // Weight 1 with height 0 lets the icon take all the height the text below does not use.
        button.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        TextView textView = newText(context, textViewTextSize, Gravity.CENTER, text);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        button.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        place(root, button, x, y, w, h, listener);
        return button;
    }

    public LinearLayout addImageHorizontalButton(Context context, RelativeLayout root, int x, int y, int w, int h, boolean forward, int drawable, String text, OnClickListener listener) {
        return addImageHorizontalButton(context, root, x, y, w, h, forward, drawable, text, getThemeResource("button"), listener);
    }

    /**
     * Icon and text side by side; a forward-going button shows its icon after the text.
     */
    public LinearLayout addImageHorizontalButton(Context context, RelativeLayout root, int x, int y, int w, int h, boolean forward, int drawable, String text, int background, OnClickListener listener) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(background);
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        // The icon is one and a half lines square, 57 px when line is 38.
        int iconSize = line * 3 / 2;
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        TextView textView = newText(context, textViewTextSize, Gravity.CENTER, text);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Children are added in the order they appear, so the order of the two addView calls
        // decides which side the icon is on.
        if (forward) {
            textView.setPadding(0, 0, innerMargin, 0);
            button.addView(textView, textParams);
            button.addView(icon, iconParams);
        } else {
            textView.setPadding(innerMargin, 0, 0, 0);
            button.addView(icon, iconParams);
            button.addView(textView, textParams);
        }
        place(root, button, x, y, w, h, listener);
        return button;
    }

    /**
     * Builds a paged list screen and sets root as the activity's content view. Items fill the
     * left of the area between the title and the bottom bar, with one more item cut off at its
     * end; the page up and down buttons stand to their right. The current page is kept in
     * preferences under pageKey.
     */
    public void addListAndButtons(final Context context, final ListActivity listActivity, RelativeLayout root, String title, final String pageKey, boolean withIcons, boolean withSecondText, boolean unused) {
        // Without a title the list starts margin below the top; with one it starts right under the
        // title.
        int listTop = margin;
        if (title != null) {
            addTitle(context, root, title);
            listTop = titleHeight;
        }
        int listHeight = height - bottomHeight - listTop;
        int arrowsWidth = bottomHeight;
        // The list takes the width left of the arrow column; the arrow column is as wide as the
        // bottom bar is tall.
        int listWidth = width - 2 * margin - innerMargin - arrowsWidth;
        int itemHeight = withSecondText ? bottomHeight * 3 / 2 : bottomHeight;

        // n rows and n - 1 gaps fit when n * itemHeight + (n - 1) * innerMargin <= listHeight,
        // which gives this formula. Example: listHeight 1953, itemHeight 133, gap 22 gives 1975 /
        // 155 = 12 rows. At least one row is kept even when none would fit.
        itemsFullyVisible = Math.max(1, (listHeight + innerMargin) / (itemHeight + innerMargin));
        itemsPerPage = itemsFullyVisible + 1;
        numberOfItems = listActivity.getListLength();
        // Example: 25 items with 12 per page gives 3 pages; an empty list gives 0 pages.
        numberOfPages = (int) Math.ceil((float) numberOfItems / (float) itemsFullyVisible);
        // The stored page is clamped because the list may have shrunk since it was saved; with 0
        // pages, min gives -1 and max brings it back to 0.
        currentPage = Math.max(0, Math.min(preferences.getInt(pageKey, 0), numberOfPages - 1));

        // Clips the item that shows in part.
        RelativeLayout list = new RelativeLayout(context);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(listWidth, listHeight);
        listParams.leftMargin = margin;
        listParams.topMargin = listTop;
        root.addView(list, listParams);

        listItems = new ArrayList<>();
        // Row i sits at i * (itemHeight + innerMargin) inside the clipping list, so row
        // itemsPerPage - 1 shows in part.
        for (int i = 0; i < itemsPerPage; i++) {
            final LinearLayout item = new LinearLayout(context);
            item.setBackgroundResource(getThemeResource("button"));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(innerMargin, innerMargin / 2, innerMargin, innerMargin / 2);
            // When icons are on, the icon is child 0 and the text child 1; without them the text
            // is child 0, which SettingsActivity reads.
            if (withIcons) {
                ImageView icon = new ImageView(context);
                int iconSize = itemHeight - innerMargin * 2;
                item.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            }
            TextView text = newText(context, textViewTextSize, Gravity.CENTER_VERTICAL | Gravity.LEFT, "");
            text.setPadding(innerMargin, 0, 0, 0);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            // A second-text row stacks a title that fills the rest of the height over a one-line
            // subtitle.
            if (withSecondText) {
                item.setOrientation(LinearLayout.VERTICAL);
                item.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                TextView second = newText(context, textViewTextSize, Gravity.CENTER_VERTICAL | Gravity.LEFT, "");
                second.setPadding(innerMargin, 0, 0, 0);
                second.setMaxLines(1);
                item.addView(second, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                item.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            // A copy of i for the listener, which needs a final value.
            final int position = i;
            place(list, item, 0, i * (itemHeight + innerMargin), listWidth, itemHeight, new OnClickListener() {
                @Override
                public void onClick(Context clickedContext) {
                    // The index uses currentPage at click time, so the same row view maps to a new
                    // item after paging. Example: page 2, 12 rows fully visible, row 3 gives 27.
                    listActivity.listItemClick(currentPage * itemsFullyVisible + position, item);
                }
            });
            listItems.add(item);
        }

        int arrowsLeft = width - margin - arrowsWidth;
        // The up and down buttons split the list height, with innerMargin between them.
        int arrowHeight = (listHeight - innerMargin) / 2;
        addImageButton(context, root, arrowsLeft, listTop, arrowsWidth, arrowHeight, R.drawable.ic_baseline_arrow_upward_24, context.getString(R.string.list_up), new OnClickListener() {
            @Override
            public void onClick(Context clickedContext) {
                // Page bounds are checked here, so showPage is only called with a page from 0 to
                // numberOfPages - 1.
                if (currentPage > 0) {
                    showPage(listActivity, pageKey, currentPage - 1);
                }
            }
        });
        addImageButton(context, root, arrowsLeft, listTop + arrowHeight + innerMargin, arrowsWidth, arrowHeight, R.drawable.ic_baseline_arrow_downward_24, context.getString(R.string.list_down), new OnClickListener() {
            @Override
            public void onClick(Context clickedContext) {
                if (currentPage < numberOfPages - 1) {
                    showPage(listActivity, pageKey, currentPage + 1);
                }
            }
        });
        // Back sits on the left half of the bottom bar, below an innerMargin gap, and finishes the
        // activity.
        addImageHorizontalButton(context, root, margin, height - bottomHeight + innerMargin, bottomButtonsWidth, bottomHeight - innerMargin, false, R.drawable.ic_baseline_arrow_back_24, context.getString(R.string.back), new OnClickListener() {
            @Override
            public void onClick(Context clickedContext) {
                ((Activity) context).finish();
            }
        });

        // The first page is filled before root becomes the content view, so the rows never show
        // without their text.
        listActivity.showListPage(currentPage, listItems);
        ((Activity) context).setContentView(root);
    }

    /**
     * Saving the page under pageKey lets the list reopen on the same page when it is built again.
     */
    private void showPage(ListActivity listActivity, String pageKey, int page) {
        currentPage = page;
        preferences.putInt(pageKey, page);
        listActivity.showListPage(currentPage, listItems);
    }

    /**
     * The window's usable height now, which shrinks while the keyboard shows; measured like height,
     * below the status bar.
     */
    public int getHeight(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // rect.bottom is measured from the top of the screen, so subtracting the status bar gives
        // the same frame of reference as height.
        return rect.bottom - statusBarHeight;
    }

    /**
     * Only works for views added through place, whose layout params are
     * RelativeLayout.LayoutParams; other params throw ClassCastException.
     */
    public void setElementTop(View view, int top, int h) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = top;
        params.height = h;
        view.setLayoutParams(params);
    }

    public void setElementHeight(View view, int h) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.height = h;
        view.setLayoutParams(params);
    }

    /**
     * Dropping the map entry as well keeps listeners from holding the removed view.
     */
    public void removeView(RelativeLayout root, View view) {
        root.removeView(view);
        listeners.remove(view);
    }
}
