/*
 * A container that inflates a layout holding a caption text view and sets the caption from the
 * CaptionTxt attribute; IsTop removes the caption's margins. setTitle and getTitle tolerate a
 * layout without that text view, and in that case getTitle returns null.
 */
package com.service.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.R;

public class ViewCaption extends RelativeLayout 
{
	private TextView TxtCaption=null;
	public ViewCaption(Context context){this(context,null);}
	public ViewCaption (Context context, AttributeSet attrs) {this(context,attrs,0);}
	public ViewCaption (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater.from (context).inflate(R.layout.com_view_caption, this, true);
		TxtCaption = findViewById(R.id.txtCaption);

		if(attrs!=null)
		{
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_CaptionView);
			if(TxtCaption!=null)
			{
				TxtCaption.setText(a.getString(R.styleable.com_CaptionView_CaptionTxt));
				boolean isTop = a.getBoolean(R.styleable.com_CaptionView_IsTop, false);
				if(isTop)
				{
					// Zeroes all four margins from the layout so the caption sits flush when
					// placed at the top.
					MarginLayoutParams marginParams = (MarginLayoutParams) TxtCaption.getLayoutParams();
					marginParams.setMargins(0, 0, 0, 0);
					TxtCaption.setLayoutParams(marginParams);
				}
			}
			a.recycle();
		}			
	}
	
	public void setTitle (int resId) { if(TxtCaption!=null)TxtCaption.setText(resId); }
	public void setTitle (String Title) { if(TxtCaption!=null) TxtCaption.setText(Title); }
	public String getTitle () { if(TxtCaption!=null) return TxtCaption.getText().toString();else return null; }

	public void setError(CharSequence error) { TxtCaption.setError(error);}
	
}
