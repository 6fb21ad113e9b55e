// Stand-in for the colour-picker library's ColorDialogFragment (package renamed to "colordialog"; not
// served by a registry; the code calls show by its shortened name t2): a dialog with the colours of one
// palette at a time and a spinner to switch palettes. The picked colour goes to the activity or a
// fragment of it that implements ResultListener. Hands on to the framework's android.app.DialogFragment.
package colordialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.dmfs.android.colorpicker.palettes.Palette;

public class ColorDialogFragment extends DialogFragment
{
	/**
	 * Receives the picked colour.
	 */
	public interface ResultListener
	{
		void onColorSelected(int color, String paletteId, String colorName, String paletteName);

		void onDismiss();
	}


	private Palette[] mPalettes = new Palette[0];
	private int mSelected = 0;


	public void setPalettes(Palette[] palettes)
	{
		mPalettes = palettes;
	}


	/**
	 * Opens on the palette of the given id, if there is one.
	 */
	public void selectPaletteId(String id)
	{
		for (int i = 0; i < mPalettes.length; ++i)
		{
			if (mPalettes[i].getId().equals(id))
			{
				mSelected = i;
			}
		}
	}


	/**
	 * show(FragmentManager, String).
	 */
	public void t2(androidx.fragment.app.FragmentManager manager, String tag)
	{
		show(manager.framework(), tag);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		Spinner spinner = new Spinner(getActivity());
		String[] names = new String[mPalettes.length];
		for (int i = 0; i < names.length; ++i)
		{
			names[i] = mPalettes[i].getName();
		}
		spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
		final GridView grid = new GridView(getActivity());
		grid.setNumColumns(4);
		final ColorAdapter adapter = new ColorAdapter();
		grid.setAdapter(adapter);
		spinner.setSelection(mSelected);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				mSelected = position;
				adapter.notifyDataSetChanged();
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Palette palette = mPalettes[mSelected];
				ResultListener listener = listener();
				if (listener != null)
				{
					// This stub always passes null as the colour name, whereas the library's
					// dialog passes the palette's name for the picked colour.
					listener.onColorSelected(palette.getColor(position), palette.getId(), null, palette.getName());
				}
				dismiss();
			}
		});
		layout.addView(spinner);
		layout.addView(grid);
		return new AlertDialog.Builder(getActivity()).setView(layout).create();
	}


	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		ResultListener listener = listener();
		if (listener != null)
		{
			listener.onDismiss();
		}
	}


	private ResultListener listener()
	{
		if (getActivity() instanceof ResultListener)
		{
			return (ResultListener) getActivity();
		}
		if (getFragmentManager() != null)
		{
			for (Fragment fragment : getFragmentManager().getFragments())
			{
				if (fragment instanceof ResultListener)
				{
					return (ResultListener) fragment;
				}
			}
		}
		return null;
	}


	private final class ColorAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mPalettes.length == 0 ? 0 : mPalettes[mSelected].getNumberOfColors();
		}


		@Override
		public Object getItem(int position)
		{
			return mPalettes[mSelected].getColor(position);
		}


		@Override
		public long getItemId(int position)
		{
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView != null ? convertView : new View(parent.getContext());
			view.setMinimumHeight((int) (48 * parent.getResources().getDisplayMetrics().density));
			view.setBackgroundColor(mPalettes[mSelected].getColor(position));
			return view;
		}
	}
}
