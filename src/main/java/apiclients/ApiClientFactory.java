/*
 * Builds a new ApiClient on each apiClient call. It reads the app's own package info and asks the
 * key function for this context's keys. The connection factory, timeout executor, HTTP executor,
 * retry handler and request pipeline are then stacked into one executor, which is paired with a
 * SigningKey over those keys.
 */
package apiclients;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.taltevel.smoothsetup.services.delegating.DelegatingTalteVelApiService;

import java.util.function.Function;

import apiconfig.ApiClient;
import apiconfig.ApiConfig;
import apiconfig.SigningKey;
import apikeys.ApiKeys;
import apikeys.KeyPair;
import connections.ConnectionFactory;
import entities.ExtendedEntityA;
import httpurlconnection.HttpUrlConnectionExecutor;
import pipeline.RequestPipeline;
import retry.RetryHandler;
import retrypolicy.RetryCount;
import timeouts.TimeoutExecutor;

/**
 * Makes the API client for a context with the keys the given function gives for it: requests with timeouts of 5000 ms,
 * tried up to 5 more times, naming the app in their User-Agent.
 */
public final class ApiClientFactory implements DelegatingTalteVelApiService.ApiClientSource
{
    /**
     * Applied once per apiClient call, so the keys can differ by context or change between calls;
     * its key and secret are copied into a KeyPair.
     */
    private final Function<Context, ApiKeys> keys;


    public ApiClientFactory(Function<Context, ApiKeys> keys)
    {
        this.keys = keys;
    }


    @Override
    public ApiConfig apiClient(Context context)
    {
        final PackageInfo app;
        try
        {
            // The package name and versionCode of the calling app feed the pipeline; for example,
            // versionCode 42 is passed as the string "42".
            app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Can't get own package info");
        }
        ApiKeys apiKeys = keys.apply(context);
        // Wrapped from the inside out: connections get timeouts, then HTTP execution, then
        // retries, then the pipeline; the request headers are signed later, per request, inside
        // ApiClient.
        return new ApiClient(new RequestPipeline(new RetryHandler(new HttpUrlConnectionExecutor(
                new TimeoutExecutor(new ConnectionFactory(), 5000, 5000)),
                new RetryCount(5)),
                new ExtendedEntityA(app.packageName, String.valueOf(app.versionCode))),
                new SigningKey(new KeyPair(apiKeys.apiKey(), apiKeys.secret())));
    }
}
