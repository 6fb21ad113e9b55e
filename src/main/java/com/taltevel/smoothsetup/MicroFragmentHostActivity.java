/*
 * Hosts a chain of micro fragments in one container view and shows the current step's title above
 * it. The static launch puts the first step into the intent, and a fresh onCreate reads it back
 * and passes a reset transition to i0. Every change of step goes through i0, which runs the
 * transition on the platform fragment manager, forces the transaction to finish, then refreshes
 * the title from whatever fragment now sits in the container.
 */
package com.taltevel.smoothsetup;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.taltevel.auerswald.R;

import org.dmfs.android.microfragments.FragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentHost;
import org.dmfs.android.microfragments.transitions.ForwardResetTransition;
import org.dmfs.android.microfragments.transitions.FragmentTransition;

/**
 * Shows a flow of {@link MicroFragment}s, starting with the one it was launched with, and the title of the current one.
 */
public final class MicroFragmentHostActivity extends FragmentActivity implements MicroFragmentHost
{
    /**
     * The key under which launch stores the first step and onCreate reads it back, so both must
     * use this same key.
     */
    private final static String EXTRA_MICRO_FRAGMENT = "com.taltevel.smoothsetup.MICRO_FRAGMENT";

    private TextView mTitle;


    /**
     * Starts the host with the given first step.
     */
    public static void launch(Context context, MicroFragment<?> microFragment)
    {
        context.startActivity(new Intent(context, MicroFragmentHostActivity.class).putExtra(EXTRA_MICRO_FRAGMENT, microFragment));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smoothsetup_activity_host);
        mTitle = findViewById(R.id.smoothsetup_title);
        // Only a fresh start installs the first step; after recreation the fragment manager
        // restores the container's fragment itself, so only the title needs filling again.
        if (savedInstanceState == null)
        {
            MicroFragment<?> first = getIntent().getParcelableExtra(EXTRA_MICRO_FRAGMENT);
            i0(this, new ForwardResetTransition<>(first));
        }
        else
        {
            showTitle();
        }
    }


    @Override
    public void i0(Context context, FragmentTransition transition)
    {
        FragmentManager fragmentManager = getFragmentManager();
        transition.prepare(context, fragmentManager, this);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transition.updateTransaction(context, transaction, fragmentManager, this, R.id.smoothsetup_container);
        transaction.commit();
        // commit is asynchronous, so without this the lookup in showTitle would still find the
        // previous fragment and show its title.
        fragmentManager.executePendingTransactions();
        showTitle();
    }


    private void showTitle()
    {
        Fragment current = getFragmentManager().findFragmentById(R.id.smoothsetup_container);
        // Before any transition has run the container is empty, and the title text is left as it
        // is.
        if (current != null)
        {
            mTitle.setText(new FragmentEnvironment<>((androidx.fragment.app.Fragment) current).D().S(this));
        }
    }
}
