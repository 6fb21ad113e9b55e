/*
 * A one-row list adapter that names the permission groups still missing and offers a button to
 * request them. The constructor builds a chain from permission names to PermissionGroupInfo
 * objects; getView turns it into label text each time the row is bound, and the button's click
 * handler requests all given permission names at once. The row's content never changes, so
 * observers are not kept and reset does nothing.
 */
package app.sync3;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.ProviderInfo;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import reducers.Reducer;

import transforms.Transform;

import iterables.LazyIterable;

import filters.MappedIterable2;

import permissions.PermissionRequester;

import java.util.ArrayList;

import app.ids.main.IdRes;
import app.ids.main.LayoutRes;
import app.ids.main.StringRes;

public final class PermissionAdapter implements SelectableListAdapter
{

    private final Activity activity;

    /**
     * The names as given; both the group chain and requestPermissions read from this same
     * iterable.
     */
    private final Iterable<String> permissionNames;

    private final Iterable<PermissionGroupInfo> groupInfos;

    private final PackageManager packageManager;


    public PermissionAdapter(Activity activity, String authority, ProviderInfo providerInfo, Iterable<String> permNames)
    {
        this.activity = activity;
        this.packageManager = this.activity.getPackageManager();
        this.permissionNames = permNames;

        // Each permission name is mapped to its group name, then to a PermissionGroupInfo (null
        // when the lookup fails), and the result is handed together with the isGroupPresent test
        // to MappedIterable2.
        groupInfos = new MappedIterable2<PermissionGroupInfo>(
                groupInfo -> isGroupPresent(groupInfo),
                // for each of the permission names compute the associated group or null if there's no group
                new Transform<String, PermissionGroupInfo>((groupName) -> findGroupInfo(groupName),
                        new LazyIterable<String>(
                                new Transform<String, String>(permissionName -> findGroupName(permissionName),
                                        new LazyIterable<String>(permNames)))));

    }


    private CharSequence loadGroupLabel(PermissionGroupInfo info)
    {
        return info.loadLabel(packageManager);
    }


    /**
     * Adds one permission and returns the same list, so it can serve as the step function of the
     * Reducer in requestPermissions.
     */
    private static ArrayList appendPermission(ArrayList result, String permission)
    {
        result.add(permission);
        return result;
    }


    /**
     * Collects every permission name, not only those with a known group, into a list built by a
     * Reducer seeded with an empty list, and requests them with request code 0.
     */
    private void requestPermissions(View view)
    {
        ArrayList<String> permissions = new Reducer<String, ArrayList<String>>(new ArrayList(), (result, permission) -> appendPermission(result, permission), permissionNames).value();


        PermissionRequester.requestPermissions(activity, permissions.toArray(new String[0]), 0);
    }


    private static boolean isGroupPresent(PermissionGroupInfo groupInfo)
    {
        return groupInfo != null;
    }


    /**
     * Returns null for an unknown group name, which the isGroupPresent test identifies.
     */
    private PermissionGroupInfo findGroupInfo(String groupName)
    {
        try
        {
            return packageManager.getPermissionGroupInfo(groupName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // no such permission group
            return null;
        }
    }


    /**
     * An unknown permission yields an empty string instead of an exception, so the chain keeps
     * going.
     */
    private String findGroupName(String permissionName)
    {
        try
        {
            return packageManager.getPermissionInfo(permissionName, 0).group;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }


    @Override
    public boolean isEmpty()
    {
        return false;
    }


    @Override
    public int getCount()
    {
        return 1;
    }


    @Override
    public Object getItem(int position)
    {
        return null;
    }


    @Override
    public long getItemId(int position)
    {
        return 0L;
    }


    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }


    /**
     * Inflates the row only when no convertView is given; the text receives the group labels
     * joined by StringAppender, and the button is wired to requestPermissions on every bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(activity).inflate(LayoutRes.permission_item, parent, false);
        }

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(activity.getString(StringRes.missing_permissions,
                // for each group info get the associated group label
                new Reducer<CharSequence, StringBuilder>(new StringBuilder(20),
                        StringAppender.INSTANCE,
                        new Transform<PermissionGroupInfo, CharSequence>(groupInfo -> loadGroupLabel(groupInfo),
                                groupInfos)).value()));

        convertView.findViewById(IdRes.grant_permissions).

                setOnClickListener(v -> requestPermissions(v));

        return convertView;
    }


    @Override
    public int getViewTypeCount()
    {
        return 1;
    }


    /**
     * The single row always has id 0, so ids cannot change.
     */
    @Override
    public boolean hasStableIds()
    {
        return true;
    }


    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        // we never change
    }


    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        // we never change
    }


    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }


    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }


    @Override
    public boolean isSelectable(int i)
    {
        return false;
    }


    @Override
    public void reset()
    {
    }
}
