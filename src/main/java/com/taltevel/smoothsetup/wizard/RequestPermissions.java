/*
 * A wizard step factory that puts a permission request in front of another step. createFragment
 * checks each permission against the context. If one is missing, it returns a
 * PermissionsMicroFragment that carries the permissions, the wizard value and the next factory.
 * Otherwise it hands straight to the next factory. The permissions are kept as a String array so
 * that the box and the micro fragment can parcel them. The next factory is parcelled through its
 * own boxed(), so every factory chained after this one must be boxable. PermissionsFragment looks
 * the Step up again on each use and, once every result is granted, moves to the next step's
 * fragment.
 */
package com.taltevel.smoothsetup.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.taltevel.auerswald.R;

import org.dmfs.android.microfragments.FragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragment;
import org.dmfs.android.microfragments.MicroFragmentEnvironment;
import org.dmfs.android.microfragments.MicroFragmentHost;
import org.dmfs.android.microfragments.transitions.ForwardResetTransition;
import org.dmfs.android.microfragments.transitions.XFaded;
import org.dmfs.android.microwizard.box.Box;
import org.dmfs.parcel.ParcelableBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.microfragment.MicroFragmentFactory;

/**
 * A wizard step that asks for the given permissions and then goes on with the next step. When all of them are granted
 * already, the step is left out.
 */
public final class RequestPermissions<T extends Parcelable> implements MicroFragmentFactory<T>
{
    /**
     * Iterated again on every createFragment and boxed call through permissions(), so it must
     * allow repeated iteration.
     */
    private final Iterable<String> mPermissions;
    private final MicroFragmentFactory<T> mNext;


    public RequestPermissions(Iterable<String> permissions, MicroFragmentFactory<T> next)
    {
        mPermissions = permissions;
        mNext = next;
    }


    @Override
    public MicroFragment<?> createFragment(Context context, T value)
    {
        // Built once per call, so the check and the asking step use the same list.
        String[] permissions = permissions();
        for (String permission : permissions)
        {
            // Stops at the first permission not granted. For [A granted, B denied], A passes, B
            // fails, and the step asks for both A and B, not just B.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                return new PermissionsMicroFragment<>(permissions, value, mNext);
            }
        }
        // Also reached with an empty permission list: the loop does nothing and the next step is
        // created directly.
        return mNext.createFragment(context, value);
    }


    @Override
    public Box<MicroFragmentFactory<T>> boxed()
    {
        return new RequestPermissionsBox<>(permissions(), mNext);
    }


    private String[] permissions()
    {
        List<String> permissions = new ArrayList<>();
        for (String permission : mPermissions)
        {
            permissions.add(permission);
        }
        // toArray with a zero-length array lets the list allocate a result of the right size.
        return permissions.toArray(new String[0]);
    }


    public final static class RequestPermissionsBox<T extends Parcelable> implements Box<MicroFragmentFactory<T>>
    {
        private final String[] mPermissions;
        private final MicroFragmentFactory<T> mNext;


        RequestPermissionsBox(String[] permissions, MicroFragmentFactory<T> next)
        {
            mPermissions = permissions;
            mNext = next;
        }


        @Override
        public MicroFragmentFactory<T> value()
        {
            // Arrays.asList wraps the box's array without copying, so the rebuilt factory iterates
            // that same array.
            return new RequestPermissions<>(Arrays.asList(mPermissions), mNext);
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeStringArray(mPermissions);
            // The next factory is written as its Box, which is the Parcelable form;
            // createFromParcel reads the array first and then this box, in the same order.
            dest.writeParcelable(mNext.boxed(), flags);
        }


        public final static Creator<RequestPermissionsBox<?>> CREATOR = new Creator<RequestPermissionsBox<?>>()
        {
            @Override
            public RequestPermissionsBox<?> createFromParcel(Parcel source)
            {
                // ParcelableBox reads the boxed next factory and unwraps it with value. It is
                // typed with Parcelable because the parcel does not record T.
                return new RequestPermissionsBox<>(source.createStringArray(), new ParcelableBox<MicroFragmentFactory<Parcelable>>(source).value());
            }


            @Override
            public RequestPermissionsBox<?>[] newArray(int size)
            {
                return new RequestPermissionsBox<?>[size];
            }
        };
    }


    /**
     * The step that asks for the permissions.
     */
    public final static class PermissionsMicroFragment<T extends Parcelable> implements MicroFragment<PermissionsMicroFragment.Step<T>>
    {
        private final String[] mPermissions;
        private final T mValue;
        /**
         * Like the permissions and value, this goes to PermissionsFragment through the Step
         * returned by b0.
         */
        private final MicroFragmentFactory<T> mNext;


        PermissionsMicroFragment(String[] permissions, T value, MicroFragmentFactory<T> next)
        {
            mPermissions = permissions;
            mValue = value;
            mNext = next;
        }


        @Override
        public Fragment B(Context context, MicroFragmentHost host)
        {
            return new PermissionsFragment();
        }


        @Override
        public String S(Context context)
        {
            return context.getString(R.string.smoothsetup_wizard_title_permissions);
        }


        @Override
        public boolean W()
        {
            // This step answers false here for every instance.
            return false;
        }


        @Override
        public Step<T> b0()
        {
            // A new Step view over the three fields on each call; it reads the same fields and
            // copies nothing.
            return new Step<T>()
            {
                @Override
                public String[] permissions()
                {
                    return mPermissions;
                }


                @Override
                public T value()
                {
                    return mValue;
                }


                @Override
                public MicroFragmentFactory<T> next()
                {
                    return mNext;
                }
            };
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeStringArray(mPermissions);
            // The value is written as a Parcelable, so reading it needs a class loader; the
            // Creator uses this class's loader.
            dest.writeParcelable(mValue, flags);
            dest.writeParcelable(mNext.boxed(), flags);
        }


        public final static Creator<PermissionsMicroFragment<?>> CREATOR = new Creator<PermissionsMicroFragment<?>>()
        {
            @Override
            public PermissionsMicroFragment<?> createFromParcel(Parcel source)
            {
                // Reads in write order: the permission array, then the value, then the boxed next
                // factory.
                return new PermissionsMicroFragment<>(source.createStringArray(),
                        source.<Parcelable>readParcelable(PermissionsMicroFragment.class.getClassLoader()),
                        new ParcelableBox<MicroFragmentFactory<Parcelable>>(source).value());
            }


            @Override
            public PermissionsMicroFragment<?>[] newArray(int size)
            {
                return new PermissionsMicroFragment<?>[size];
            }
        };


        /**
         * The permissions to ask for, the value the wizard works with and the step that follows.
         */
        public interface Step<T extends Parcelable>
        {
            String[] permissions();

            T value();

            MicroFragmentFactory<T> next();
        }
    }


    /**
     * Tells what the permissions are needed for and asks for them at the push of a button. Once all are granted, it goes
     * on with the next step.
     */
    public static final class PermissionsFragment extends Fragment
    {
        /**
         * Results carrying any other request code are ignored in onRequestPermissionsResult.
         */
        private final static int REQUEST_PERMISSIONS = 1;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.smoothsetup_fragment_permissions, container, false);
            view.findViewById(R.id.smoothsetup_button_grant).setOnClickListener(
                    v -> requestPermissions(step().permissions(), REQUEST_PERMISSIONS));
            return view;
        }


        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            // An empty result array counts as not granted, and the user stays on this step.
            if (requestCode != REQUEST_PERMISSIONS || grantResults.length == 0)
            {
                return;
            }
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    // A single denial keeps the user here; the button can be pressed again to ask
                    // once more.
                    return;
                }
            }
            next(step());
        }


        /**
         * The type parameter captures the Step's wildcard so that step.value() is accepted by
         * step.next().createFragment.
         */
        private <T extends Parcelable> void next(PermissionsMicroFragment.Step<T> step)
        {
            Activity activity = getActivity();
            MicroFragmentEnvironment<PermissionsMicroFragment.Step<?>> environment = new FragmentEnvironment<>(this);
            // The next step's micro fragment is built with the activity as Context, then wrapped
            // in a ForwardResetTransition faded by XFaded and passed on through the environment.
            environment.e().i0(activity, new XFaded(new ForwardResetTransition<>(step.next().createFragment(activity, step.value()))));
        }


        private PermissionsMicroFragment.Step<?> step()
        {
            // The fragment keeps no fields of its own; every call reads the step again through a
            // new FragmentEnvironment.
            return new FragmentEnvironment<PermissionsMicroFragment.Step<?>>(this).D().b0();
        }
    }
}
