/*
 * A Toolbar that can hide its title and subtitle without losing them. While display is disabled,
 * the shown text is cleared and new titles are only stored in fields, to be applied again when
 * display is re-enabled. Each constructor then replays any titles stored while the base
 * constructor ran.
 */
package com.service.common.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class MyToolbar  extends Toolbar
{
    private CharSequence toolbarTitle, toolbarSubtitle;
    /**
     * This initializer takes effect only after the base constructor returns; until then the title
     * overrides see false.
     */
    private boolean displayShowTitleEnabled = true;

    public MyToolbar(Context context)
    {
        super(context);
        applyTitlesSetDuringConstruction();
    }

    public MyToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyTitlesSetDuringConstruction();
    }

    public MyToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        applyTitlesSetDuringConstruction();
    }

    // The base constructor may set titles before the field initializers run, so they were only stored.
    private void applyTitlesSetDuringConstruction()
    {
        if(toolbarTitle!=null) super.setTitle(toolbarTitle);
        if(toolbarSubtitle!=null) super.setSubtitle(toolbarSubtitle);
    }

    public void setDisplayShowTitleEnabled(boolean displayShowTitleEnabled)
    {
        // Repeated calls with the same value are ignored, so a second disable cannot overwrite the
        // stored titles with the already-cleared null ones.
        if(this.displayShowTitleEnabled!=displayShowTitleEnabled)
        {
            this.displayShowTitleEnabled = displayShowTitleEnabled;
            if(displayShowTitleEnabled)
            {
                super.setTitle(toolbarTitle);
                super.setSubtitle(toolbarSubtitle);
            }
            else
            {
                // The current titles are captured before the views are cleared, so a later enable
                // can restore them.
                toolbarTitle = getTitle();
                toolbarSubtitle = getSubtitle();
                super.setTitle(null);
                super.setSubtitle(null);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        if(displayShowTitleEnabled) super.setTitle(title);
        else toolbarTitle = title;
    }

    @Override
    public void setTitle(int resId)
    {
        if(displayShowTitleEnabled) super.setTitle(resId);
        else toolbarTitle = getContext().getText(resId);
    }
    
    @Override
    public void setSubtitle(CharSequence subtitle)
    {
        if(displayShowTitleEnabled) super.setSubtitle(subtitle);
        else toolbarSubtitle = subtitle;
    }

    @Override
    public void setSubtitle(int resId)
    {
        if(displayShowTitleEnabled) super.setSubtitle(resId);
        else toolbarSubtitle = getContext().getText(resId);
    }
}
