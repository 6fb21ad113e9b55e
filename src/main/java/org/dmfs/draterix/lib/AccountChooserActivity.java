/*
 * Lets the user pick an account provider from parallel resource arrays, then launches that
 * provider's setup activity and relays its result. The adapter keeps the enabled providers,
 * narrows them to the featured ones while there are fewer existing accounts than featured
 * providers, orders them by a weighted random shuffle and then stably by sort key. onCreate builds
 * the adapter before calling super.onCreate, because its size decides between showing the themed
 * list and launching setup for the single provider at once.
 */
package org.dmfs.draterix.lib;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import about.AboutDialog;

import res.R;

/**
 * This Activity will be shown when multiple providers are available. It lets the user pick the right one for setting up the account. If just one
 * provider is available this activity will start the account setup directly.
 */
public class AccountChooserActivity extends AccountAuthenticatorActivity implements AdapterView.OnItemClickListener
{

    /**
     * One enabled provider row taken from the resource arrays; cumulativeWeight is scratch state
     * that weightedShuffle overwrites on every round and has no meaning outside it.
     */
    private final class ProviderInfo2
    {
        public final String title;
        public final String setupUrl;
        public final int iconResId;
        public final int viewType;
        public final int sortKey;
        public final String signUpLink;
        public final int weight;
        public int cumulativeWeight = 0;


        public ProviderInfo2(String title, String setupUrl, int iconResId, String signUpLink, int viewType, int sortKey, int weight)
        {
            this.title = title;
            this.setupUrl = setupUrl;
            this.iconResId = iconResId;
            this.signUpLink = signUpLink;
            this.viewType = viewType;
            this.sortKey = sortKey;
            this.weight = weight;
        }
    }

    private class ProviderAdapter extends BaseAdapter
    {
        private final List<ProviderInfo2> providers;
        private final List<ProviderInfo2> featuredProviders = new ArrayList<ProviderInfo2>();
        private LayoutInflater inflater;


        public ProviderAdapter(Context context, Account[] accounts)
        {
            // load resources
            Resources res = context.getResources();
            // All these arrays are read by the same index i, and enabled.length drives the loop,
            // so every other array must have at least that many entries.
            String[] titles = res.getStringArray(R.array.provider_titles);
            int[] enabled = res.getIntArray(R.array.provider_enabled);
            String[] setupUrls = res.getStringArray(R.array.provider_setup_urls);
            int[] featured = res.getIntArray(R.array.provider_featured);
            TypedArray iconIds = res.obtainTypedArray(R.array.provider_icons);
            String[] signUpLinks = res.getStringArray(R.array.provider_sign_up_links);
            int[] sortWeights = res.getIntArray(R.array.provider_sort_weights);
            int[] viewTypes = res.getIntArray(R.array.provider_view_types);

            // initialize internal data structures
            List<ProviderInfo2> providers = new ArrayList<ProviderInfo2>(enabled.length);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int weight;
            // sort the given providers into matching lists
            for (int i = 0; i < enabled.length; ++i)
            {
                // Each sort weight packs two values: the thousands part is the sort key, and the
                // last three digits times 1000 are the shuffle weight. For 2005 the key is 2 and
                // the weight 5000; for 3000 the key is 3 and the zero remainder is raised to
                // weight 1, so such a provider can still be drawn, only rarely.
                if (enabled[i] > 0)
                {
                    // compute the weight for weighted shuffle
                    weight = 1000 * (sortWeights[i] % 1000);
                    // each element should have a weight
                    weight = (weight == 0 ? 1 : weight);

                    // construct provider info
                    ProviderInfo2 info = new ProviderInfo2(titles[i], setupUrls[i], iconIds.getResourceId(i, -1), signUpLinks[i], viewTypes[i],
                        sortWeights[i] / 1000, weight);

                    providers.add(info);

                    // The featured list holds the same info objects, and ProviderInfo2 keeps
                    // Object identity equality, so retainAll below matches them by reference.
                    if (featured[i] > 0)
                    {
                        featuredProviders.add(info);
                    }
                }
            }

            // Released once all icon ids are read; a missing icon was mapped to -1, which getView
            // later hides.
            iconIds.recycle();

            // as long as there are fewer accounts than featured providers, only use the featured providers
            if (accounts.length < featuredProviders.size())
            {
                // With no accounts and two featured providers, only those two are offered; once
                // the account count reaches the featured count, or when none are featured, every
                // enabled provider stays.
                providers.retainAll(featuredProviders);
            }

            // The shuffle empties the local list, so only the returned list is kept.
            this.providers = weightedShuffle(providers);

            // finally sort by sort key (highest sort key on top)
            Collections.sort(this.providers, new Comparator<ProviderInfo2>()
            {

                // Collections.sort is stable, so providers with equal sort keys keep their
                // shuffled order and only different keys reorder them, highest first.
                @Override
                public int compare(ProviderInfo2 lhs, ProviderInfo2 rhs)
                {
                    return (rhs.sortKey - lhs.sortKey);
                }
            });
        }


        /**
         * Draws providers one at a time with probability proportional to weight, removing each
         * from the given list, which is empty on return. Each round writes running totals into
         * cumulativeWeight and picks the first provider whose total exceeds a roll in [0,
         * totalWeight): with weights 1000 and 3000 the totals are 1000 and 4000, a roll of 2500
         * selects the second, so it wins three times out of four.
         */
        private List<ProviderInfo2> weightedShuffle(List<ProviderInfo2> providers)
        {
            List<ProviderInfo2> shuffledList = new ArrayList<ProviderInfo2>(providers.size());
            while (providers.size() > 0)
            {
                int totalWeight = 0;

                // compute current sum of all weights
                for (ProviderInfo2 prov : providers)
                {
                    totalWeight += prov.weight;
                    prov.cumulativeWeight = totalWeight;
                }

                int roll = (int) (totalWeight * Math.random());

                // find the element matching the roll and put it into the shuffled list
                for (ProviderInfo2 prov : providers)
                {
                    if (prov.cumulativeWeight > roll)
                    {
                        shuffledList.add(prov);
                        // The break right after the removal keeps the for-each iterator from
                        // advancing over the changed list.
                        providers.remove(prov);
                        break;
                    }
                }
            }

            return shuffledList;
        }


        @Override
        public ProviderInfo2 getItem(int position)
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


        @Override
        public int getItemViewType(int position)
        {
            // The value must be 0 or 1 to stay below getViewTypeCount, so recycled rows only come
            // back to rows of the same layout.
            return getItem(position).viewType;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            View view;
            ProviderInfo2 provider = getItem(position);
            if (convertView == null)
            {
                // viewType 1 selects the secondary layout and any other value the standard one;
                // recycling by view type keeps a reused convertView on the matching layout.
                if (provider.viewType != 1)
                {
                    view = this.inflater.inflate(R.layout.provider_item, parent, false);
                }
                else
                {
                    view = this.inflater.inflate(R.layout.provider_item_secondary, parent, false);
                }

                viewHolder = new ViewHolder((TextView) view.findViewById(android.R.id.text1), (ImageView) view.findViewById(android.R.id.icon));
                view.setTag(viewHolder);
            }
            else
            {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            // Empty titles and missing icons hide their views, so a recycled row does not keep the
            // previous provider's content.
            if (!TextUtils.isEmpty(provider.title))
            {
                viewHolder.label.setText(provider.title);
                viewHolder.label.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.label.setVisibility(View.GONE);
            }

            if (provider.iconResId >= 0)
            {
                viewHolder.icon.setImageResource(provider.iconResId);
                viewHolder.icon.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.icon.setVisibility(View.GONE);
            }

            return view;
        }


        @Override
        public int getViewTypeCount()
        {
            return 2;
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

    /**
     * Built in onCreate and read by startSetupAccount and onActivityResult to tell whether just
     * one provider is offered.
     */
    private ProviderAdapter adapter;


    /**
     * The adapter is built before super.onCreate because its size decides whether the application
     * theme must be set, and setTheme has to run before the views are created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // perform sort and filter actions
        final Account[] accounts = AccountManager.get(this).getAccountsByType(getString(R.string.account_type));
        adapter = new ProviderAdapter(this, accounts);

        if (adapter.getCount() > 1)
        {
            // switch to the application theme
            setTheme(getApplicationInfo().theme);

            super.onCreate(savedInstanceState);

            setContentView(R.layout.account_chooser);

            ListView listView = (ListView) findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

        }
        else
        {
            super.onCreate(savedInstanceState);
            // Setup is launched only on a fresh start, so recreating the activity does not launch
            // it a second time.
            if (savedInstanceState == null)
            {
                // just one provider available. Skip this step and continue with the first available provider.
                startSetupAccount(adapter.getItem(0));
            }
        }
    }


    /**
     * Start the setup activity for the given provider.
     * 
     * @param provider
     */
    private void startSetupAccount(ProviderInfo2 provider)
    {
        // Copies the extras this activity was started with onto the setup intent, adds the
        // provider's icon and sign-up link, and uses the setup URL as intent data; setPackage
        // limits resolution to this application's own activities.
        try
        {
            Bundle extras = new Bundle(getIntent().getExtras());
            Intent intent = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", Uri.parse(provider.setupUrl));
            intent.setPackage(getPackageName());
            intent.putExtras(extras);
            intent.putExtra("provider_icon", provider.iconResId);
            intent.putExtra("sign_up_link", provider.signUpLink);
            startActivityForResult(intent, 0);
        }
        catch (Exception e)
        {
            // with several providers the user stays on this screen, with one there is nothing to show
            if (adapter.getCount() == 1)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // just finish ourselves after setup activity has been closed
        setResult(resultCode, data);
        // With several providers a cancelled setup leaves the list open for another choice, and
        // the result set above is what the caller gets if the user then backs out.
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
        startSetupAccount(adapter.getItem(position));

    }

}
