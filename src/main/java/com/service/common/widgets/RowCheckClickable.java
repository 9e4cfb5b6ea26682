/*
 * Extends the highlighted row with a check-mark image that is visible only while the row is
 * checked. The image is looked up by id on the first setChecked call rather than in the
 * constructor, and is cached once found.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.service.common.R;

public class RowCheckClickable extends ListItemClickable
{
    private ImageView imageCheck = null;

    public RowCheckClickable(Context context){ super(context); }
    public RowCheckClickable(Context context, AttributeSet attrs){ super(context, attrs); }
    public RowCheckClickable(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
    public RowCheckClickable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    public void setChecked(boolean state)
    {
        super.setChecked(state);
        // If the lookup finds nothing, imageCheck stays null and the search repeats on the next
        // call, so an image added later is still picked up.
        if(imageCheck == null)
        {
            imageCheck = findViewById(R.id.com_ImageCheck);
            if(imageCheck != null)
                imageCheck.setVisibility(state ? View.VISIBLE : View.GONE);
        }
        else imageCheck.setVisibility(state ? View.VISIBLE : View.GONE);
    }
}
