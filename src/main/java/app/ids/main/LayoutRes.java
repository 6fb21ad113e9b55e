/*
 * Gives the app's layout ids, and one platform layout, field names in this package, each a copy of
 * one R.layout value. Several field names differ from their resource names, so search by the
 * resource name when renaming a layout.
 */
package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * Layout resources the code reads from this package.
 */
public final class LayoutRes
{
    public static final int copy_progress = R.layout.copy_progress;
    public static final int account_item = R.layout.account_item;
    public static final int account_selection = R.layout.account_selection;
    public static final int contact_item = R.layout.contact_item;
    public static final int contact_selection = R.layout.contact_selection;
	public static final int APP_ON_SD_WARNING = R.layout.app_on_sd_warning;
	public static final int authenticator = R.layout.authenticator;
	public static final int get_account_name = R.layout.get_account_name;
	/**
	 * authoritiesView is the authorities_view layout.
	 */
	public static final int authoritiesView = R.layout.authorities_view;
	public static final int account_sync_fragment = R.layout.account_sync_fragment;
	public static final int section_header = R.layout.section_header;
	public static final int calendar_list_item = R.layout.calendar_list_item;
	public static final int dav_entity_fragment = R.layout.dav_entity_fragment;
	public static final int permission_item = R.layout.permission_item;
	public static final int NEXT_STEPS_ACTIVITY = R.layout.next_steps_activity;
	public static final int NEXT_STEP_ITEM = R.layout.next_step_item;
	/**
	 * widgetLayout is the settings_widget layout; the field name does not follow the resource
	 * name.
	 */
	public static final int widgetLayout = R.layout.settings_widget;
	public static final int select_addressbook = R.layout.select_addressbook;
	/**
	 * The platform's two-line list item, from android.R and not one of the app's own layouts.
	 */
	public static final int two_line_list_item = android.R.layout.two_line_list_item;
	public static final int password_query = R.layout.password_query;
	public static final int activity_setup = R.layout.activity_setup;
}
