/*
 * A two-line list row that implements Checkable by forwarding every call to a CheckBox with id
 * android.R.id.checkbox, so a ListView in a choice mode checks and unchecks that box.
 */
package org.dmfs.dialogtoolbox.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TwoLineListItem;

import res.Layouts;

public class TwoLineMultiSelectListItem extends TwoLineListItem implements Checkable
{

	/**
	 * Null until onFinishInflate finds it, so isChecked, setChecked and toggle only work after
	 * inflation.
	 */
	private CheckBox checkBox;


	public TwoLineMultiSelectListItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public static int getResoucreId()
	{
		return Layouts.multiselect_two_line_item;
	}


	@Override
	public boolean isChecked()
	{
		return checkBox.isChecked();
	}


	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		checkBox = (CheckBox) findViewById(android.R.id.checkbox);
	}


	@Override
	public void setChecked(boolean checked)
	{
		checkBox.setChecked(checked);
	}


	@Override
	public void toggle()
	{
		checkBox.toggle();
	}
}
