/*
 * Shows the provider titles from a string array resource in a list view built in code. Tapping a
 * row passes that row's title to the hosting activity, which must implement ProviderCallback.
 */
package app.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.taltevel.auerswald.R;


/**
 * Lists the providers; a tap on one hands it to the activity, a {@link ProviderCallback}.
 */
public class ProviderListFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final String[] providers = getResources().getStringArray(R.array.provider_titles);
		ListView list = new ListView(getActivity());
		// Views are saved and restored only when they have an id, so this keeps the list's state
		// across recreation.
		list.setId(R.id.provider_list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, providers));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// The position indexes the same array the adapter shows, so it picks the tapped title.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((ProviderCallback) getActivity()).onProviderSelected(providers[position]);
			}
		});
		return list;
	}
}
