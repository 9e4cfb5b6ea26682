/*
 * Wraps one inflated view in the bottom bar, either a separator or a captioned icon button, and
 * mirrors its caption, icon, id, visibility and checked flag in fields. Both constructors add the
 * view to the given row themselves. Only the three-argument form finds the caption and icon views,
 * so the separator form supports id and visibility alone.
 */
package com.service.common.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.service.common.R;

public class BottomNavigationItem {

    private View mView;
    private TextView textCaption;
    private ImageView imageIcon;
    private String mCaption;
    private int mImageResourceId;
    private int mId;
    private boolean mVisible;
    private boolean mChecked;
    private BottomNavigation.OnMenuItemSelectedListener mListener;

    public BottomNavigationItem(LayoutInflater layoutInflater, LinearLayout linearLayout) {
        // -1 marks the icon and id as not yet set.
        mImageResourceId = -1;
        mId = -1;
        // Inflated without a parent, so explicit params are supplied: natural width and full row
        // height.
        mView = layoutInflater.inflate(R.layout.com_bottom_navigation_sep, null);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.addView(mView, linearParams);
    }

    public BottomNavigationItem(LayoutInflater layoutInflater, LinearLayout linearLayout, BottomNavigation.OnMenuItemSelectedListener listener) {
        mImageResourceId = -1;
        mId = -1;
        mView = layoutInflater.inflate(R.layout.com_bottom_navigation_item, null);
        textCaption = mView.findViewById(R.id.textCaption);
        imageIcon = mView.findViewById(R.id.imageIcon);
        // addView with no params gives the view LinearLayout params, which makes the cast below
        // hold.
        linearLayout.addView(mView);

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)mView.getLayoutParams();
        // Zero width with weight 1 splits the row equally among items; for example, four visible
        // items each get a quarter, and GONE items take no share.
        linearParams.weight = 1.0f;
        linearParams.width = 0;

        mView.setLayoutParams(linearParams);

        mListener = listener;

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before the flag flips, so getChecked called inside it returns
                // the state from before this click.
                mListener.MenuItemSelectedEvent(BottomNavigationItem.this);
                BottomNavigationItem.this.mChecked = !BottomNavigationItem.this.mChecked;
            }
        });
    }

    public void setCaption(String caption) {
        mCaption = caption;
        textCaption.setText(mCaption);
    }

    public String getCaption() {
        return mCaption;
    }

    public void setImageResourceId(int imageResourceId) {
        mImageResourceId = imageResourceId;
        imageIcon.setImageResource(mImageResourceId);
    }

    public int getImageResourceId() {
        return mImageResourceId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setVisible(boolean verdadero) {
        mVisible = verdadero;
        mView.setVisibility(verdadero ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the view rather than mVisible, so it reflects any visibility change made directly on
     * the view.
     */
    public boolean getVisible() {
        return mView.getVisibility() == View.VISIBLE;
    }

    public void setChecked(boolean verdadero) {
        mChecked = verdadero;
    }

    public boolean getChecked() {
        return mChecked;
    }

}
