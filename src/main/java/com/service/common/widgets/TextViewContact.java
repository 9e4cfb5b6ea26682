/*
 * A text view showing a caption with a phone number or email address. A tap opens the dialer or
 * sends an email, depending on which setter was used last, and a long press copies the value.
 * setTextViewPhone and setTextViewEmail choose the mode and hide the view when the value is empty.
 */
package com.service.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.Misc;

public class TextViewContact extends TextView
{
	private boolean isMail;
	private String  value;
	private String caption;
	
	public TextViewContact(Context context) 
	{
		super(context);
		setListener(context);
	}

	public TextViewContact(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setListener(context);
	}

	private void setListener(final Context context)
	{
		this.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				{
					try
					{
				        // An empty value makes taps do nothing; failures while starting the
				        // activity are shown as an error message.
				        if(!sStrings.isEmpty(value))
				        {
							if (isMail) Message.SendEmailTo(context, value);
				        	else 
				        	{
	                        	Intent callIntent = new Intent(Intent.ACTION_DIAL);
	                        	// ACTION_DIAL opens the dialer with the number filled in but
	                        	// places no call, so no call permission is needed.
	                        	callIntent.setData(Uri.parse("tel:" + value));
	                        	context.startActivity(callIntent);
				        	}
				        }
					}
					catch (Exception ex) { Message.ShowError(ex, context); }
				}
			}
		});
		this.setOnLongClickListener(new OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) 
			{
				// Whatever copyText returns tells the system whether the long press was consumed.
				return Misc.copyText(context,caption,value);
			}
		});
	}

	public void setText(String caption, String value)
	{
		this.value = value;
		this.caption = caption;
		setText(sStrings.getSepString(getContext(), caption, value));
	}
	
	public void setText(int resId, String value)
	{
		setText(getContext().getString(resId), value);
	}

	public boolean setTextViewPhone (String value, int resId)
	{
		isMail = false;
		return setTextView (value, resId);
	}
	public boolean setTextViewEmail (String value, int resId)
	{
		isMail = true;
		return setTextView (value, resId);		
	}
	private boolean setTextView (String value, int resId)
	{
		// Hiding the view takes effect for an empty value; the stored value and caption keep their
		// previous contents, but a hidden view cannot be tapped.
		if (sStrings.isEmpty(value))
		{
			setVisibility(View.GONE);
			setText("");
			return false;
		}
		else
		{
			setVisibility(View.VISIBLE);
			setText(resId, value);
		}
		return true;
	}
}
