package com.taltevel.smoothsetup.services.delegating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import apiconfig.ApiConfig;

/**
 * A service that hands out a client of the provider's API (action com.taltevel.action.API_SERVICE). The client comes
 * from the factory the subclass supplies. It is bound within the app's own process.
 */
public abstract class DelegatingTalteVelApiService extends Service
{
    /**
     * Makes the API client for a context.
     */
    public interface ApiClientSource
    {
        ApiConfig apiClient(Context context);
    }


    private final ApiClientSource mApiClientSource;


    protected DelegatingTalteVelApiService(ApiClientSource apiClientSource)
    {
        mApiClientSource = apiClientSource;
    }


    @Override
    public final IBinder onBind(Intent intent)
    {
        return new ApiBinder();
    }


    /**
     * The API client the given binder of this service hands out.
     */
    public static ApiConfig apiClient(IBinder binder)
    {
        return ((ApiBinder) binder).apiClient();
    }


    /**
     * The binder of the API service.
     */
    public final class ApiBinder extends Binder
    {
        public ApiConfig apiClient()
        {
            return mApiClientSource.apiClient(getApplicationContext());
        }
    }
}
