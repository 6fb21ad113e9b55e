package org.dmfs.android.authorityservices.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import fragments.FieldRetention;

/**
 * An {@link AppCompatActivity} whose fields annotated with {@link annotation.PersistKey} are taken from the intent extras (or the saved state) and
 * kept across restarts.
 */
public abstract class ActionBarActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		FieldRetention.restore(this, savedInstanceState, getIntent().getExtras(), getSharedPreferences("retained_fields", Context.MODE_PRIVATE));
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		FieldRetention.retain(this, outState, null);
	}
}
