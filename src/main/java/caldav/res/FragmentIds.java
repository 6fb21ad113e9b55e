/*
 * Holds the view ids that code in this package reads, as constants that point at the app's
 * generated R ids. Several names share the same id: menu_setup_options, menu_options and
 * SETUP_OPTIONS_ITEM all refer to the options item, while menu_about and ABOUT_ITEM both refer to
 * the about item. The class holds only constants and cannot be instantiated.
 */
package caldav.res;

import com.taltevel.auerswald.R;

/**
 * View ids the code reads from this package.
 */
public final class FragmentIds
{
	/**
	 * The view in a list row that opens that list's settings when clicked.
	 */
	public static final int SYNC_TOGGLE = R.id.sync_toggle;


	/**
	 * Private so the constants class is never instantiated.
	 */
	private FragmentIds()
	{
	}
	public static final int account_name = R.id.account_name;
	public static final int read_write = R.id.read_write;
	public static final int fragment_container = R.id.fragment_container;
	// the WebCal subscription
	public static final int client_cert_button = R.id.client_cert_button;
	public static final int client_cert_label = R.id.client_cert_label;
	public static final int custom_account_name = R.id.custom_account_name;
	public static final int drop_cert_button = R.id.drop_cert_button;
	public static final int help_text = R.id.help_text;
	public static final int intro_text = R.id.intro_text;
	public static final int menu_about = R.id.about;
	// the OAuth2 setup with the authorization flow in its container
	public static final int menu_setup_options = R.id.options;
	public static final int oauth_container = R.id.oauth_container;
	/**
	 * Same id as menu_setup_options and SETUP_OPTIONS_ITEM; changing one of them leaves the others
	 * pointing at the old item.
	 */
	public static final int menu_options = R.id.options;
	public static final int SETUP_OPTIONS_ITEM = R.id.options;
	/**
	 * Same id as menu_about.
	 */
	public static final int ABOUT_ITEM = R.id.about;
	public static final int password_field = R.id.password_field;
	public static final int password_label = R.id.password_label;
	public static final int requires_auth = R.id.requires_auth;
	public static final int sign_up_link = R.id.sign_up_link;
	public static final int status_text = R.id.status_text;
	public static final int url_field = R.id.url_field;
	public static final int url_label = R.id.url_label;
	public static final int use_ssl = R.id.use_ssl;
	public static final int username_field = R.id.username_field;
	public static final int username_label = R.id.username_label;
}
