package app.sync3;

import androidx.appcompat.app.AppCompatActivity;

import org.dmfs.android.authorityservices.DataBinder;

import fragments.BaseFragment;

/**
 * Base Fragment for editing an entity that is provided by a {@link DataBinder}.
 */
public abstract class BaseEntityFragment extends BaseFragment {

	/**
	 * Returns the hosting activity as an AppCompatActivity.
	 */
	protected AppCompatActivity getAppCompatActivity() {
		// Throws ClassCastException unless w() returns an AppCompatActivity. Callers rely on this
		// cast to reach the support action bar.
		return (AppCompatActivity) w();
	}

	/**
	 * Hands the {@link DataBinder} of the edited entity to this fragment.
	 * 
	 * @param syncService
	 */
	public abstract void setAuthorityService(DataBinder syncService);
}
