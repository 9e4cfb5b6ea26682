/*
 * A row layout that implements Checkable so that list views tracking checked items can mark it.
 * The state lives in a field and is shown as a highlight background, and the stored context is
 * left for subclasses.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.service.common.R;

public class ListItemClickable extends RelativeLayout implements Checkable
{
    protected boolean checked = false;
    protected Context context;

    public ListItemClickable(Context context) { super(context); this.context = context; }
    public ListItemClickable(Context context, AttributeSet attrs) { super(context, attrs); this.context = context; };
    public ListItemClickable(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); this.context = context; }
    public ListItemClickable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); this.context = context; }

    /* Highlights the row while it is checked */
    @Override
    public void setChecked(boolean state)
    {
        // Unchecking removes the background entirely, so any background set in XML is lost after
        // the first uncheck.
        checked = state;
        if (checked) {
            this.setBackgroundResource(R.color.com_row_item_selected);
        } else
            this.setBackground(null);
    }

    @Override
    public boolean isChecked() { return checked; }

    /**
     * Goes through setChecked so that overrides in subclasses also run on toggle.
     */
    @Override
    public void toggle() { setChecked(!checked); }

}
