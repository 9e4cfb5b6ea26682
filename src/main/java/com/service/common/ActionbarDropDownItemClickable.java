/*
 * A list row that implements Checkable, so a ListView in choice mode can set its checked state on
 * it. The row shows that state through its background and the color of its text1 child, which is
 * found once inflation finishes.
 */
package com.service.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ActionbarDropDownItemClickable extends RelativeLayout implements Checkable
{
    private Context context;
    public ActionbarDropDownItemClickable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }
    private TextView text1;

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        text1 = findViewById(android.R.id.text1);
    }

    public ActionbarDropDownItemClickable(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        text1 = findViewById(android.R.id.text1);
    }

    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;

        // Checked rows get the selected background and the theme accent for the text. Unchecked
        // rows go back to a transparent background and the drawer text color.
        if(checked)
        {
            setBackgroundResource(R.color.com_actionbar_dropdown_item_selected);
            text1.setTextColor(Misc.getResourceAttributeAccent(context));
        }
        else
        {
            setBackgroundResource(android.R.color.transparent);
            text1.setTextColor(getResources().getColor(R.color.com_drawer_item_text));
        }
    }

    public void toggle()
    {
        setChecked(!checked);
    }

}
