// Stand-in for com.google.android.material.textfield.TextInputLayout (Material Components, served only
// as an AAR): a vertical android.widget.LinearLayout around the text field with an error line below it.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout
{
	private final TextView errorView;
	private CharSequence error;
	private boolean errorEnabled;


	public TextInputLayout(Context context)
	{
		this(context, null);
	}


	public TextInputLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		errorView = new TextView(context);
		errorView.setTextColor(0xffd50000);
		errorView.setVisibility(View.GONE);
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		addView(errorView);
	}


	public void setErrorEnabled(boolean enabled)
	{
		errorEnabled = enabled;
		if (!enabled)
		{
			setError(null);
		}
	}


	public void setError(CharSequence error)
	{
		this.error = error;
		errorView.setText(error);
		if (error != null)
		{
			errorEnabled = true;
		}
		errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
	}


	public CharSequence getError()
	{
		return error;
	}


	/**
	 * The hint of this stand-in is the field's own, which has no animation to switch.
	 */
	public void setHintAnimationEnabled(boolean enabled)
	{
	}
}
