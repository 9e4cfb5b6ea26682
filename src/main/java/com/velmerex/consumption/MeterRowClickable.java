/*
 * Checkable row that shows its favorite button only while the row is unchecked.
 */
package com.velmerex.consumption;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.service.common.widgets.RowCheckClickable;

public class MeterRowClickable extends RowCheckClickable {
    private ImageView ImageFavorite = null;

    public MeterRowClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // The button is found once and then reused; findViewById must find R.id.BtnFavorite in
        // this row or the next line fails.
        if (ImageFavorite == null)
            ImageFavorite = findViewById(R.id.BtnFavorite);
        ImageFavorite.setVisibility(checked ? View.GONE : View.VISIBLE);
    }
}
