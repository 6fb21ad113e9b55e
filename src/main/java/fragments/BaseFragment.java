package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment whose fields annotated with {@link annotation.PersistKey} are taken from its arguments (or its saved state) and whose
 * {@link annotation.NamespacedField} fields are kept across restarts.
 */
public abstract class BaseFragment extends Fragment
{
	@Override
	public void F0(Bundle savedInstanceState)
	{
		super.F0(savedInstanceState);
		FieldRetention.restore(this, savedInstanceState, getArguments(), prefs());
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		FieldRetention.retain(this, outState, null);
	}


	@Override
	public void V0()
	{
		super.V0();
		FieldRetention.retain(this, null, prefs());
	}


	private SharedPreferences prefs()
	{
		return getActivity() == null ? null : getActivity().getSharedPreferences("retained_fields", Context.MODE_PRIVATE);
	}
}
