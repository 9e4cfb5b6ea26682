/*
 * Preference that pops up a menu anchored to its own row. onBindView records the row view, and
 * getSimpleMenu builds a popup on it and returns the menu to fill. After that, a listener can be
 * set and showSimpleMenu displays the popup.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public class SimpleMenuPreference extends Preference {
    private PopupMenu popup;
    private View view;
    private Context context;

    public SimpleMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SimpleMenuPreference(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
    }

    /**
     * Call after the row is bound and before setOnMenuItemClickListener or showSimpleMenu, which
     * use the popup created here; each call replaces the previous popup and its listener.
     */
    public Menu getSimpleMenu()
    {
        this.popup= new PopupMenu(this.context, this.view);
        return this.popup.getMenu();
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener)
    {
        popup.setOnMenuItemClickListener(listener);
    }

    public void showSimpleMenu()
    {
        popup.show();
    }


}
