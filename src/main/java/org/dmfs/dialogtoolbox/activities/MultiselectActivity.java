/*
 * Shows a list of names from intent extras as a single or multiple choice picker sorted by name
 * and returns the chosen original list indices to the caller. onCreate reads the options, wraps
 * each index in a ListItem that reads and writes the shared names, summaries and colors lists, and
 * hands them to an ItemAdapter. Item clicks, the next or back button or the Up button end the
 * activity; finishWithSelection maps adapter positions back to original indices and adds edited
 * names and colors when allowed. The rename dialog edits the shared names list directly and sets
 * changed, which the result reports.
 */
package org.dmfs.dialogtoolbox.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import annotation.NamespacedField;

import res.Ids;
import res.Layouts;
import res.Strings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dmfs.android.retentionmagic.FragmentActivity;

import graphics.ColorDrawables;

public class MultiselectActivity extends FragmentActivity
{
	private final static int SIMPLE_ITEM_LAYOUT = Layouts.multiselect_item;
	private final static int TWO_LINE_ITEM_LAYOUT = Layouts.multiselect_two_line_item;

	/**
	 * Minimum number of checked items for a multiselect result; the check is skipped when it
	 * exceeds the list size.
	 */
	private int minSelection;
	/**
	 * Starts as the intent's "key" extra and is replaced by the adapter position of a clicked item
	 * when a next button is shown.
	 */
	private int selectedKey;
	private boolean multiselect;
	private boolean showColors;
	private ArrayList<String> names;
	private ArrayList<String> summaries;
	private ArrayList<Integer> colors;
	private boolean allowModify;
	private boolean editColor;
	/**
	 * Set once a rename is confirmed; returned as "changed_color_or_name".
	 */
	private boolean changed;

	/**
	 * True only when a "next" label was supplied; then item clicks just record the position
	 * instead of finishing.
	 */
	private boolean hasNextButton = false;

	private ListView listView;
	private ItemAdapter adapter;

	private final ArrayList<ListItem> items = new ArrayList<ListItem>();

	/**
	 * Adapter position chosen through the edit color context entry; -1 until one is picked.
	 */
	@NamespacedField
	private int mColorIndex = -1;

	@NamespacedField(classNS = "", permanent = true)
	private String mPaletteId = null;


	private void setColorIndex(int colorIndex)
	{
		mColorIndex = colorIndex;
	}


	private void showRenameDialog(int position)
	{
		// open dialog to rename the item
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The item holds its original index, so the rename writes into the names list that
		// finishWithSelection returns, whatever the sorted position.
		final ListItem item = adapter.getItem(position);

		builder.setTitle(getString(Strings.rename));
		final EditText input = new EditText(this);
		input.setText(item.getName());
		builder.setView(input);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				item.setName(input.getText().toString());
				adapter.notifyDataSetChanged();
				changed = true;
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.show();
	}


	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (!hasNextButton)
			{
				finishWithSelection(position);
			}
			else
			{
				selectedKey = position;
			}
		}

	};

	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			showRenameDialog(position);
			return false;
		}

	};


	/**
	 * In single choice the position is looked up in the sorted adapter and its original index is
	 * returned as "key"; in multiselect the position is ignored and every checked position is
	 * mapped to its original index under "keys".
	 */
	private void finishWithSelection(int position)
	{

		Intent callerIntent = new Intent();

		if (!multiselect)
		{
			callerIntent.putExtra("key", adapter.getItem(position).index);
		}
		else
		{
			ArrayList<Integer> keySet = new ArrayList<Integer>();
			SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
			int listSize = items.size();

			for (int i = 0; i < listSize; i++)
			{
				if (checkedItems.get(i))
					keySet.add(adapter.getItem(i).index);
			}

			// Example: minsel 2 with five items and one checked returns without finishing, so the
			// user stays in the list; minsel 6 with five items skips this check.
			if (keySet.size() < minSelection && minSelection <= listSize)
				return;

			callerIntent.putIntegerArrayListExtra("keys", keySet);
		}

		if (allowModify)
			callerIntent.putStringArrayListExtra("names", names);

		if (editColor)
			callerIntent.putIntegerArrayListExtra("colors", colors);

		callerIntent.putExtra("changed_color_or_name", changed);

		setResult(Activity.RESULT_OK, callerIntent);
		finish();
	}


	public void onNextClick(View v)
	{
		// Single choice needs a recorded selection; multiselect passes 0 only because
		// finishWithSelection ignores the position there.
		if (!multiselect && selectedKey >= 0)
		{
			finishWithSelection(selectedKey);
		}
		else if (multiselect)
		{
			finishWithSelection(0);
		}
	}


	public void onBackClick(View v)
	{
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(Layouts.activity_multiselect);

		// get args
		Intent i = getIntent();
		String stringTitle = i.getStringExtra("title");

		if (!TextUtils.isEmpty(stringTitle))
		{
			setTitle(stringTitle);
		}

		showColors = i.getBooleanExtra("showcolors", false);
		multiselect = i.getBooleanExtra("multiselect", false);

		String back = i.getStringExtra("back");

		if (!TextUtils.isEmpty(back))
		{
			Button btnBack = (Button) findViewById(Ids.back_button);
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setText(back);
		}

		String next = i.getStringExtra("next");

		if (!TextUtils.isEmpty(next))
		{
			Button btnNext = (Button) findViewById(Ids.next_button);
			btnNext.setVisibility(View.VISIBLE);
			btnNext.setText(next);
			hasNextButton = true;
		}

		names = i.getStringArrayListExtra("names");
		summaries = i.getStringArrayListExtra("summaries");
		colors = i.getIntegerArrayListExtra("colors");

		// names must be present; summaries and colors may be null as long as showsummary and
		// showcolors are off, since only then are they never read.
		for (int m = 0, nSize = names.size(); m < nSize; ++m)
		{
			items.add(new ListItem(m, names, summaries, colors));
		}

		listView = (ListView) findViewById(Ids.list);

		// Two-line rows are used whenever items can be checked, that is in multiselect or when a
		// next button exists.
		adapter = new ItemAdapter(this, items, i.getBooleanExtra("showsummary", false), multiselect || hasNextButton);
		listView.setAdapter(adapter);
		// Sorting reorders items case-insensitively, so adapter positions differ from the original
		// indices kept in each ListItem.
		adapter.sort(new Comparator<ListItem>()
		{

			@Override
			public int compare(ListItem lhs, ListItem rhs)
			{
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		if (multiselect)
		{
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
		else
		{
			listView.setChoiceMode(hasNextButton ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
			listView.setOnItemClickListener(itemClickListener);
		}

		allowModify = i.getBooleanExtra("allowmodify", false);
		editColor = i.getBooleanExtra("editcolor", false);

		// The context menu is used only when both flags are set; with just one, a long press opens
		// the rename dialog and allowModify is forced on, so edited names are returned even when
		// only editcolor was given.
		if ((editColor ? 1 : 0) + (allowModify ? 1 : 0) > 1)
		{
			listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
			{
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					if (allowModify)
						menu.add(0, 2, 0, getString(Strings.rename));
					if (editColor)
						menu.add(0, 3, 0, getString(Strings.edit_color));
				}
			});
		}
		else if (i.getBooleanExtra("allowmodify", false) || i.getBooleanExtra("editcolor", false))
		{
			listView.setLongClickable(true);
			listView.setOnItemLongClickListener(itemLongClickListener);
			allowModify = true;
		}

		if (multiselect)
		{
			ArrayList<Integer> keys = i.getIntegerArrayListExtra("keys");

			if (keys != null)
			{
				// The "keys" extra holds original indices, so each sorted position is checked when
				// its item's index is listed.
				for (int p = 0, pSize = adapter.getCount(); p < pSize; ++p)
				{
					if (keys.contains(adapter.getItem(p).index))
						listView.setItemChecked(p, true);
				}
			}
		}
		else
		{
			selectedKey = i.getIntExtra("key", -1);
		}

		minSelection = i.getIntExtra("minsel", 0);

		// Example: minsel 3 with three items can only be met by checking all, so everything starts
		// checked, as it does for select_all.
		if (minSelection >= items.size() || i.getBooleanExtra("select_all", false))
		{
			selectedKey = 0;
			for (int l = 0, iSize = items.size(); l < iSize; ++l)
			{
				listView.setItemChecked(l, true);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
			{
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the lists and the selection under the same keys used as intent extras.
		outState.putStringArrayList("names", names);
		outState.putStringArrayList("summaries", summaries);
		outState.putInt("key", selectedKey);
		outState.putIntegerArrayList("colors", colors);

	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			// Ids 2 and 3 match the entries added by the context menu listener in onCreate.
			case 2:
				// rename the selected item
				showRenameDialog(info.position);
				return true;
			case 3:
				// Only records the adapter position in mColorIndex.
				setColorIndex(info.position);
				return true;
			default:
				return false;
		}
	}

	private final class ItemAdapter extends ArrayAdapter<ListItem>
	{
		private final boolean showSummary;
		private final LayoutInflater inflater;
		private final boolean twoLine;


		public ItemAdapter(Context context, List<ListItem> items, boolean showSummary, boolean twoLine)
		{
			// SIMPLE_ITEM_LAYOUT goes to the superclass, but getView inflates its own rows and
			// picks the two-line layout when twoLine is set.
			super(context, SIMPLE_ITEM_LAYOUT, items);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.showSummary = showSummary;
			this.twoLine = twoLine;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListItem item = getItem(position);
			if (item == null)
			{
				return null;
			}

			View result = convertView;
			// Recycled rows are reused and only their texts, visibility and color are refreshed.
			if (result == null)
			{
				result = inflater.inflate(twoLine ? TWO_LINE_ITEM_LAYOUT : SIMPLE_ITEM_LAYOUT, parent, false);
			}

			TextView name = (TextView) result.findViewById(android.R.id.text1);
			TextView summary = (TextView) result.findViewById(android.R.id.text2);

			if (name != null)
			{
				name.setText(item.getName());
			}

			if (showSummary)
			{
				if (summary != null)
				{
					summary.setText(item.getSummary());
				}
			}
			else
			{
				summary.setVisibility(View.GONE);
			}

			View colorView = result.findViewById(Ids.color_indicator);

			// Builds the indicator drawable from the item's color, the only place the colors list
			// is read.
			if (showColors)
			{
				if (colorView != null)
				{
					colorView.setBackgroundDrawable(ColorDrawables.createDrawable(item.getColor()));
				}
			}
			else
			{
				if (colorView != null)
					colorView.setVisibility(View.GONE);
			}
			return result;
		}
	}

	/**
	 * Reads and writes go through the shared lists at index, so a rename is seen both by the
	 * adapter and by the returned names list.
	 */
	private final class ListItem
	{
		private final int index;
		private final List<String> names;
		private final List<String> summaries;
		private final List<Integer> colors;


		protected ListItem(int index, List<String> names, List<String> summaries, List<Integer> colors)
		{
			this.index = index;
			this.names = names;
			this.summaries = summaries;
			this.colors = colors;
		}


		public int getColor()
		{
			return colors.get(index);
		}


		public String getName()
		{
			return names.get(index);
		}


		public String getSummary()
		{
			return summaries.get(index);
		}


		public void setName(String name)
		{
			names.set(index, name);
		}
	}

}
