/*
 * Builder gathers the context, anchor, text, gravity and click listener; build() turns them into a
 * PopupWindow holding a padded white text on a dark rounded background, and show() places that
 * window against the anchor. The builder needs a context before build() and an anchor before
 * show(), since both are dereferenced.
 */
package com.service.common.SimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text bubble shown next to an anchor view. A tap on it dismisses it and runs the click
 * listener; a tap outside only dismisses it.
 */
public class SimpleTooltip
{
	private final PopupWindow popupWindow;
	private final View anchorView;
	private final int gravity;

	private SimpleTooltip(Builder builder)
	{
		anchorView = builder.anchorView;
		gravity = builder.gravity;
		final View.OnClickListener onClickListener = builder.onClickListener;
		// Density turns dp into pixels: at density 2 the corner radius is 8 px and the padding 16
		// px.
		float density = builder.context.getResources().getDisplayMetrics().density;

		GradientDrawable background = new GradientDrawable();
		background.setColor(0xEE303030);
		background.setCornerRadius(4 * density);
		TextView textView = new TextView(builder.context);
		textView.setText(builder.text);
		textView.setTextColor(Color.WHITE);
		textView.setBackground(background);
		int padding = (int) (8 * density);
		textView.setPadding(padding, padding, padding, padding);

		popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Lets a touch outside the window reach it, which is what closes the bubble on an outside
		// tap.
		popupWindow.setOutsideTouchable(true);
		textView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The bubble is closed before the listener runs, so the listener finds it already
				// gone.
				popupWindow.dismiss();
				if (onClickListener != null) onClickListener.onClick(v);
			}
		});
	}

	/**
	 * Waits for the anchor to be laid out, so it may be called from onCreate. Gravity.TOP shows the
	 * bubble above the anchor; any other gravity below it.
	 */
	public void show()
	{
		anchorView.post(new Runnable()
		{
			public void run()
			{
				// The anchor may have left its window before this posted runnable runs, for
				// example when the screen closed meanwhile; then nothing is shown.
				if (!anchorView.isAttachedToWindow()) return;
				int yOff = 0;
				if (gravity == Gravity.TOP)
				{
					View content = popupWindow.getContentView();
					// The content is not shown yet, so it is measured unconstrained to get its
					// natural height.
					content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					// showAsDropDown puts the bubble's top at the anchor's bottom; moving up by
					// both heights puts its bottom at the anchor's top. With an anchor of 48 px
					// and a bubble of 60 px, yOff is -108.
					yOff = -(anchorView.getHeight() + content.getMeasuredHeight());
				}
				popupWindow.showAsDropDown(anchorView, 0, yOff);
			}
		});
	}

	public static class Builder
	{
		private final Context context;
		private View anchorView;
		private CharSequence text;
		/**
		 * Only Gravity.TOP changes placement, so this default and any other value show the bubble
		 * below.
		 */
		private int gravity = Gravity.BOTTOM;
		private View.OnClickListener onClickListener;

		public Builder(Context context) { this.context = context; }
		public Builder anchorView(View anchorView) { this.anchorView = anchorView; return this; }
		public Builder text(CharSequence text) { this.text = text; return this; }
		public Builder gravity(int gravity) { this.gravity = gravity; return this; }
		public Builder onClickListener(View.OnClickListener onClickListener) { this.onClickListener = onClickListener; return this; }
		public SimpleTooltip build() { return new SimpleTooltip(this); }
	}
}
