/*
 * A preference whose widget frame is a separate click target: each time the row view is built, the
 * frame, if it is a ViewGroup, gets a click listener that reports this preference to the
 * registered OnSettingsClickListener.
 */
package org.dmfs.android.preferences;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

public class SettingsPreference extends Preference
{
    /**
     * May be null; frame clicks are then ignored.
     */
    private OnSettingsClickListener listener;


    public SettingsPreference(Context context)
    {
        super(context);
    }


    public void setListener(OnSettingsClickListener listener)
    {
        this.listener = listener;
    }


    /**
     * Runs on every bind, so the listener is attached again even when convertView is recycled.
     */
    @Override
    public View getView(View convertView, ViewGroup parent)
    {
        View view = super.getView(convertView, parent);

        View widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame instanceof ViewGroup)
        {
            widgetFrame.setClickable(true);
            // The frame takes clicks but not focus.
            widgetFrame.setFocusable(false);
            widgetFrame.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null)
                    {
                        listener.onSettingsClick(SettingsPreference.this);
                    }
                }
            });
        }
        return view;
    }


    @Override
    protected View onCreateView(ViewGroup parent)
    {
        return super.onCreateView(parent);
    }

    /**
     * Receives the preference whose widget frame was clicked.
     */
    public interface OnSettingsClickListener
    {
        void onSettingsClick(SettingsPreference preference);
    }
}
