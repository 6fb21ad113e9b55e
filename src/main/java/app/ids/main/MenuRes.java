package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * Menu resources the code reads from this package.
 */
public final class MenuRes
{
	public static final int authenticator_menu = R.menu.authenticator_menu;
	public static final int account_sync = R.menu.account_sync;
	public static final int NEXT_STEPS_MENU = R.menu.next_steps_menu;
	public static final int contact_selection = R.menu.contact_selection;
}
