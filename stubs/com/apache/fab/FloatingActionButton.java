package com.apache.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Stand-in for the floating action button library: a plain ImageButton whose icon is set with
 * setIcon. Its look (size, background) comes from the layout that holds it.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int resId) {
        setImageResource(resId);
    }
}
