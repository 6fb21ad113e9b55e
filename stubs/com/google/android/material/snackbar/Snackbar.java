// Stand-in for com.google.android.material.snackbar.Snackbar (Material Components, served only as an
// AAR; the code calls it by shortened member names). A bar with a message and an optional action
// button, added at the bottom of the window's content frame (android.R.id.content) and removed after
// its duration.
package com.google.android.material.snackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar
{
	public static final int LENGTH_SHORT = -1;

	public static final int LENGTH_LONG = 0;

	private final ViewGroup mParent;
	private final LinearLayout mBar;
	private final int mDuration;
	private Button mAction;


	private Snackbar(ViewGroup parent, CharSequence text, int duration)
	{
		mParent = parent;
		mDuration = duration;
		mBar = new LinearLayout(parent.getContext());
		mBar.setOrientation(LinearLayout.HORIZONTAL);
		TextView message = new TextView(parent.getContext());
		message.setText(text);
		message.setTextColor(0xffffffff);
		mBar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		mBar.setBackgroundColor(0xff323232);
	}


	public static Snackbar make(View view, int resId, int duration)
	{
		return new Snackbar(findParent(view), view.getResources().getText(resId), duration);
	}


	/**
	 * Material's Snackbar prefers a CoordinatorLayout and otherwise falls back to the outermost
	 * FrameLayout on the way up; this stub skips CoordinatorLayout and falls back to the first
	 * ViewGroup it meets.
	 */
	private static ViewGroup findParent(View view)
	{
		View candidate = view;
		ViewGroup fallback = null;
		while (candidate != null)
		{
			if (candidate instanceof FrameLayout && candidate.getId() == android.R.id.content)
			{
				return (ViewGroup) candidate;
			}
			if (candidate instanceof ViewGroup && fallback == null)
			{
				fallback = (ViewGroup) candidate;
			}
			candidate = candidate.getParent() instanceof View ? (View) candidate.getParent() : null;
		}
		if (fallback == null)
		{
			throw new IllegalArgumentException("No suitable parent found from the given view.");
		}
		return fallback;
	}


	public Snackbar setAction(int resId, final View.OnClickListener listener)
	{
		if (mAction == null)
		{
			mAction = new Button(mParent.getContext());
			mBar.addView(mAction);
		}
		mAction.setText(resId);
		mAction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onClick(v);
				dismiss();
			}
		});
		return this;
	}


	/**
	 * setActionTextColor(int).
	 */
	public Snackbar g0(int color)
	{
		// Before setAction this stub drops the colour; in the library the action button always
		// exists and keeps it.
		if (mAction != null)
		{
			mAction.setTextColor(color);
		}
		return this;
	}


	/**
	 * getView().
	 */
	public View F()
	{
		return mBar;
	}


	/**
	 * show().
	 */
	public void R()
	{
		ViewGroup.LayoutParams params;
		if (mParent instanceof FrameLayout)
		{
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		}
		else
		{
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mParent.addView(mBar, params);
		mBar.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				dismiss();
			}
		}, mDuration == LENGTH_SHORT ? 1500 : mDuration == LENGTH_LONG ? 2750 : mDuration);
	}


	private void dismiss()
	{
		if (mBar.getParent() == mParent)
		{
			mParent.removeView(mBar);
		}
	}
}
