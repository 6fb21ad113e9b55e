/*
 * A wizard step factory whose only state is a string resource id for the message; it ignores the
 * wizard value. Congratulations, CongratulationsBox and CongratulationsMicroFragment each carry
 * that single int, and the two Parcelables write it with one writeInt, so the step can be saved
 * and rebuilt. CongratulationsFragment has no fields: it gets the id back through a
 * FragmentEnvironment lookup on itself, shows it in the layout's message view, and its close
 * button finishes the hosting activity.
 */
package com.taltevel.smoothsetup.wizard;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taltevel.auerswald.R;

import org.dmfs.android.microfragments.FragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentHost;
import org.dmfs.android.microwizard.box.Box;

import app.ui.microfragment.MicroFragmentFactory;

/**
 * The last wizard step: it shows the given message and closes the wizard at the push of a button.
 */
public final class Congratulations implements MicroFragmentFactory<Parcelable>
{
    /**
     * A resource id, not text; it is only resolved to a string when the fragment sets it on the
     * TextView.
     */
    private final int mMessage;


    public Congratulations(int message)
    {
        mMessage = message;
    }


    @Override
    public MicroFragment<?> createFragment(Context context, Parcelable value)
    {
        // The value argument is ignored, so this step looks the same whatever the earlier steps
        // collected.
        return new CongratulationsMicroFragment(mMessage);
    }


    @Override
    public Box<MicroFragmentFactory<Parcelable>> boxed()
    {
        // The message id alone is enough for the box to rebuild an equal factory in value.
        return new CongratulationsBox(mMessage);
    }


    public final static class CongratulationsBox implements Box<MicroFragmentFactory<Parcelable>>
    {
        private final int mMessage;


        CongratulationsBox(int message)
        {
            mMessage = message;
        }


        @Override
        public MicroFragmentFactory<Parcelable> value()
        {
            return new Congratulations(mMessage);
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // One int is written, and createFromParcel reads one int back; the two must stay
            // symmetric.
            dest.writeInt(mMessage);
        }


        public final static Creator<CongratulationsBox> CREATOR = new Creator<CongratulationsBox>()
        {
            @Override
            public CongratulationsBox createFromParcel(Parcel source)
            {
                return new CongratulationsBox(source.readInt());
            }


            @Override
            public CongratulationsBox[] newArray(int size)
            {
                return new CongratulationsBox[size];
            }
        };
    }


    /**
     * The step that shows the message; its parameter is the string resource of the message.
     */
    public final static class CongratulationsMicroFragment implements MicroFragment<Integer>
    {
        private final int mMessage;


        CongratulationsMicroFragment(int message)
        {
            mMessage = message;
        }


        @Override
        public Fragment B(Context context, MicroFragmentHost host)
        {
            // A plain new fragment with no arguments; it gets the message through its environment,
            // not from this object.
            return new CongratulationsFragment();
        }


        @Override
        public String S(Context context)
        {
            // The title is a fixed resource and does not depend on the message.
            return context.getString(R.string.smoothsetup_wizard_title_congratulations);
        }


        @Override
        public boolean W()
        {
            // This step answers false here, and the same holds for every instance.
            return false;
        }


        @Override
        public Integer b0()
        {
            // This is the id that CongratulationsFragment reads back for its text.
            return mMessage;
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Same single-int format as the box; createFromParcel below reads it back with
            // readInt.
            dest.writeInt(mMessage);
        }


        public final static Creator<CongratulationsMicroFragment> CREATOR = new Creator<CongratulationsMicroFragment>()
        {
            @Override
            public CongratulationsMicroFragment createFromParcel(Parcel source)
            {
                return new CongratulationsMicroFragment(source.readInt());
            }


            @Override
            public CongratulationsMicroFragment[] newArray(int size)
            {
                return new CongratulationsMicroFragment[size];
            }
        };
    }


    public static final class CongratulationsFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.smoothsetup_fragment_congratulations, container, false);
            ((TextView) view.findViewById(R.id.smoothsetup_message)).setText(new FragmentEnvironment<Integer>(this).D().b0());
            // Finishing the activity ends the whole wizard, not just this step.
            view.findViewById(R.id.smoothsetup_button_close).setOnClickListener(v -> getActivity().finish());
            return view;
        }
    }
}
