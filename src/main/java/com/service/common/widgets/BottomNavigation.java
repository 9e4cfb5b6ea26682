/*
 * A custom horizontal bar that inflates its own layout and fills an inner row with tappable items,
 * separators and thin dividers. Items and separators are kept in a map keyed by caller-chosen ids.
 * Callers add entries once, then read or change visibility, checked state and captions by those
 * ids. Clicks go straight from each item to the listener that was set when that item was added.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.service.common.Misc;
import com.service.common.R;

import java.util.HashMap;
import java.util.Map;

public class BottomNavigation extends LinearLayout {

    public interface OnMenuItemSelectedListener {
        void MenuItemSelectedEvent(BottomNavigationItem item);
    }

    /**
     * Passed to each item at the moment it is added, not looked up on click, so set it before
     * calling addItem or the new item keeps the older value.
     */
    private OnMenuItemSelectedListener mListener = null;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final LinearLayout linearLayout;
    /**
     * Keyed by caller id. Adding the same id twice replaces the entry here, so later lookups reach
     * only the newest item while the earlier view stays in the row.
     */
    private final Map<Integer, BottomNavigationItem> items;

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        // Attaches the layout to this view, so the findViewById calls here and in
        // setBackgroundColorId search its children.
        mLayoutInflater.inflate(R.layout.com_bottom_navigation_view, this, true);
        linearLayout = findViewById(R.id.linearLayout);
        items = new HashMap<>();
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Colors the outer container rather than the inner row that holds the items.
     */
    public void setBackgroundColorId(int id) {
        int color = Misc.getColor(mContext, id);
        findViewById(R.id.linearLayout0).setBackgroundColor(color);
    }


    /**
     * Every overload ends in the four-argument form. Resource ids are resolved to strings first,
     * and visibility defaults to true.
     */
    public void addItem(int id, int captionId, int imageId) {
        addItem(id, mContext.getString(captionId), imageId, true);
    }

    public void addItem(int id, String caption, int imageId) {
        addItem(id, caption, imageId, true);
    }

    public void addItem(int id, int captionId, int imageId, boolean visible) {
        addItem(id, mContext.getString(captionId), imageId, visible);
    }

    public void addItem(int id, String caption, int imageId, boolean visible) {
        BottomNavigationItem e = new BottomNavigationItem(mLayoutInflater, linearLayout, mListener);
        e.setCaption(caption);
        e.setImageResourceId(imageId);
        e.setId(id);
        e.setVisible(visible);
        this.items.put(id, e);
    }

    public void addSeparator(int id, boolean visible) {

        BottomNavigationItem e = new BottomNavigationItem(mLayoutInflater, linearLayout);
        e.setId(id);
        e.setVisible(visible);
        items.put(id, e);
    }

    /**
     * Adds a divider whose width comes from Misc.getPadding(mContext, 1) and that spans the row's
     * height. It is not stored in the map, so no id can later hide it.
     */
    public void addMargim() {
        View view = new View(mContext, null);
        view.setBackgroundColor(Misc.getColor(mContext, R.color.com_bottom_navigation_sep));
        int width = Misc.getPadding(mContext, 1);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.addView(view, linearParams);
    }

    public synchronized void hide() {
    }


    /**
     * The id must have been added by addItem or addSeparator, since getItem returns null for any
     * other id.
     */
    public void setVisible(int id, boolean visible) {
        BottomNavigationItem e = getItem(id);
        e.setVisible(visible);
    }

    public boolean getVisible(int id) {
        BottomNavigationItem e = getItem(id);
        return e.getVisible();
    }


    /**
     * Only stores the flag on the item; the item's view is not restyled.
     */
    public void setChecked(int id, boolean checked) {
        BottomNavigationItem e = getItem(id);
        e.setChecked(checked);
    }

    public boolean getChecked(int id) {
        BottomNavigationItem e = getItem(id);
        return e.getChecked();
    }


    public String getCaption(int id) {
        BottomNavigationItem e = getItem(id);
        return e.getCaption();
    }

    public void setCaption(int id, String caption) {
        BottomNavigationItem e = getItem(id);
        e.setCaption(caption);
    }

    public void setCaption(int id, int captionResId) {
        BottomNavigationItem e = getItem(id);
        e.setCaption(mContext.getString(captionResId));
    }

    private BottomNavigationItem getItem(int id) {
        return items.get(id);
    }
}
