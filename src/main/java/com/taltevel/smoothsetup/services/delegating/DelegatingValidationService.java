package com.taltevel.smoothsetup.services.delegating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.taltevel.smoothsetup.utils.AccountResult;

/**
 * A service that validates account settings (action com.taltevel.action.VALIDATION_SERVICE): it checks them with the
 * given credentials and gives the validated account. The validator comes from the factory the subclass supplies. It is
 * bound within the app's own process.
 */
public abstract class DelegatingValidationService extends Service
{
    /**
     * Makes the validator for a context.
     */
    public interface ValidatorFactory
    {
        p2.b_2 validator(Context context);
    }


    private final ValidatorFactory mFactory;


    protected DelegatingValidationService(ValidatorFactory factory)
    {
        mFactory = factory;
    }


    @Override
    public final IBinder onBind(Intent intent)
    {
        return new ValidationBinder();
    }


    /**
     * The binder of the validation service.
     */
    public final class ValidationBinder extends Binder
    {
        /**
         * Validates the given settings with the given credentials. Blocks, so it must not be called on the main thread.
         */
        public AccountResult validate(g2.d_2 accountSettings, ga.p_2 credentials) throws Exception
        {
            return mFactory.validator(getApplicationContext()).a(accountSettings, credentials);
        }
    }
}
