/*
 * Shows the providers parsed from an XML resource named in this activity's manifest meta-data, and
 * on a tap launches the setup activity for the chosen provider's first service. The list is read
 * once in onCreate; a lookup or parsing failure is only logged and leaves the list empty. The
 * setup result is relayed to the caller, and this activity closes on success or when just one
 * provider is listed.
 */
package org.dmfs.draterix.lib;

import android.accounts.AccountAuthenticatorActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import provider.Provider;

import org.xmlpull.v1.XmlPullParserException;

import res.R;

import callback.ProviderCallback;

import about.AboutDialog;

import pull.ParserException;
import xmlparser.ProviderCollector;
import xmlparser.ProviderXmlParser;

/**
 * This Activity lists the providers declared in its meta data. It lets the user pick the right one for setting up the account.
 */
public class AccountChooserActivity2 extends AccountAuthenticatorActivity implements AdapterView.OnItemClickListener
{
    /**
     * Adapter over the parsed providers with a single row layout; rows show the provider name and
     * always hide the icon.
     */
    private class ProviderAdapter extends BaseAdapter
    {
        private final static int VIEW_TYPE_COUNT = 1;

        private final List<Provider> providers;

        private LayoutInflater inflater;


        public ProviderAdapter(Context context, List<Provider> providers)
        {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.providers = providers;
        }


        @Override
        public Provider getItem(int position)
        {
            return this.providers.get(position);
        }


        @Override
        public int getCount()
        {
            return this.providers.size();
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }


        /**
         * Always 0, the only type below VIEW_TYPE_COUNT, so every recycled row uses the
         * provider_item layout.
         */
        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            View view;
            Provider provider = getItem(position);
            if (convertView == null)
            {
                view = this.inflater.inflate(R.layout.provider_item, parent, false);
                viewHolder = new ViewHolder((TextView) view.findViewById(android.R.id.text1), (ImageView) view.findViewById(android.R.id.icon));
                view.setTag(viewHolder);
            }
            else
            {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            // Hiding an empty name keeps a recycled row from showing the previous provider's
            // label.
            if (!TextUtils.isEmpty(provider.name))
            {
                viewHolder.label.setText(provider.name);
                viewHolder.label.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.label.setVisibility(View.GONE);
            }

            viewHolder.icon.setVisibility(View.GONE);

            return view;
        }


        @Override
        public int getViewTypeCount()
        {
            return AccountChooserActivity2.ProviderAdapter.VIEW_TYPE_COUNT;
        }

        private final class ViewHolder
        {
            public final TextView label;
            public final ImageView icon;


            public ViewHolder(TextView label, ImageView icon)
            {
                this.label = label;
                this.icon = icon;
            }
        }
    }


    private ProviderAdapter adapter;
    /**
     * Starts empty so the adapter still has a list if parsing in onCreate fails; a successful
     * parse replaces it.
     */
    private List<Provider> providers = new ArrayList<Provider>(10);


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_chooser);

        ListView listView = (ListView) findViewById(android.R.id.list);
        // get contained providers
        try
        {
            // The meta-data key holds the resource id of the providers XML; GET_META_DATA is
            // needed for metaData to be filled in.
            ActivityInfo activifyInfo = getPackageManager().getActivityInfo(getComponentName(),
                PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            XmlResourceParser xmlResParser = getResources().getXml(activifyInfo.metaData.getInt("dmfs.org.PROVIDERS"));
            ProviderXmlParser parser = new ProviderXmlParser(xmlResParser, new ProviderCallback(this, null));
            parser.setScope(Provider.SCOPE);
            // With the provider scope set, parse builds the list through the ProviderCollector,
            // and the returned list replaces the empty default.
            providers = parser.parse(Provider.PROVIDER_LIST_TYPE, null, new ProviderCollector());

        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Each failure is only printed; execution continues with whatever providers holds, so
            // the screen may list nothing.
            e.printStackTrace();
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserException e)
        {
            e.printStackTrace();
        }

        adapter = new ProviderAdapter(this, providers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }


    /**
     * Start the setup activity for the given provider.
     * 
     * @param provider
     */
    private void startSetupAccount(Provider provider)
    {
        // Forwards the extras this activity was started with and uses the URI of the provider's
        // first service as intent data, so each listed provider needs at least one service;
        // setPackage limits resolution to this application.
        Bundle extras = new Bundle(getIntent().getExtras());
        Intent intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse(provider.services.get(0).uri.toASCIIString()));
        intent.setPackage(getPackageName());
        intent.putExtras(extras);
        startActivityForResult(intent, 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // just finish ourselves after setup activity has been closed
        setResult(resultCode, data);
        // With several providers a cancelled setup keeps the list open for another choice.
        if (resultCode == RESULT_OK || adapter.getCount() == 1)
        {
            // setup successfully finished or just one provider installed. So mark ourselves as finished.
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.account_chooser, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.aboutItem)
        {
            // Builds the about dialog from the about.html asset, with the application name as its
            // text.
            AboutDialog dialog = new AboutDialog(this);
            dialog.setDefaults();
            dialog.setContent(AboutDialog.AssetPath.of("about.html"));
            dialog.setText(AboutDialog.AboutText.of(R.string.app_name));
            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter wraps the same list, so position maps directly to the tapped provider.
        startSetupAccount(adapter.getItem(position));

    }

}
