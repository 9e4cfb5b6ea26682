/*
 * A drawer row that shows its checked state three ways at once: background color, text color and
 * an optional icon tint. Two styled attributes read at construction set the accent color and
 * decide whether an unchecked icon loses its tint. setChecked uses the text and icon views found
 * once inflation finishes.
 */
package com.service.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.widgets.ListItemClickable;

public class DrawerListItemClickable extends ListItemClickable {
    private TextView text1;
    private int colorAccent = 0;
    private boolean clearColorFilter = false;

    private ImageView imageResIcon;

    public DrawerListItemClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each attribute defaults to the current field value, so an omitted attribute leaves
        // clearColorFilter false and colorAccent 0. recycle hands the TypedArray back to the
        // framework pool.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.com_DrawerListItemClickable);
            clearColorFilter = a.getBoolean(R.styleable.com_DrawerListItemClickable_ClearColorFilter, clearColorFilter);
            colorAccent = a.getColor(R.styleable.com_DrawerListItemClickable_ColorAccent, colorAccent);
            a.recycle();
        }
    }
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        text1 = findViewById(android.R.id.text1);
        imageResIcon = findViewById(R.id.imageResIcon);
    }
    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        setBackgroundResource(checked? R.color.com_drawer_item_selected : android.R.color.transparent);
        if(checked) {
            text1.setTextColor(GetColorAccent());
        }else {
            // Context.getColor exists only from API 23, so older releases go through the Resources
            // lookup instead.
            if(Build.VERSION.SDK_INT >= 23)
                text1.setTextColor(context.getColor(R.color.com_drawer_item_text));
            else
                text1.setTextColor(getResources().getColor(R.color.com_drawer_item_text));
        }
        if(imageResIcon != null) {
            Drawable drawable = imageResIcon.getDrawable();
            if(drawable != null) {
                if (checked) {
                    // mutate gives this drawable its own state, so tinting it does not recolor
                    // other drawables loaded from the same resource. An icon view with no drawable
                    // is left alone.
                    drawable.mutate().setColorFilter(GetColorAccent(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    if (clearColorFilter) {
                        drawable.mutate().clearColorFilter();
                    } else {
                        drawable.mutate().setColorFilter(getResources().getColor(R.color.com_drawer_icon), PorterDuff.Mode.SRC_ATOP);
                    }
                }
                imageResIcon.setImageDrawable(drawable);
            }
        }
    }

    private int GetColorAccent() {
        // Zero counts as unset, so a ColorAccent attribute of exactly 0 is also replaced by the
        // theme accent. That accent is then cached in the field and reused on later calls.
        if(colorAccent == 0)
            colorAccent = Misc.getResourceAttributeAccent(context);
        return colorAccent;
    }
}
