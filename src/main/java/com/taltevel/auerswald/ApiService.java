/*
 * Gives the delegating API service an ApiClient built for each Context. Keys come from a decoded
 * string split at two thirds of its length. Requests pass through a pipeline with timeouts and
 * retries, are tagged with the app's package name and version code, and are signed with the key
 * pair.
 */
package com.taltevel.auerswald;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import secrets.SecretDecoder;

import com.taltevel.smoothsetup.services.delegating.DelegatingTalteVelApiService;

import apiconfig.ApiClient;
import apiconfig.SigningKey;
import apiconfig.ApiConfig;

import apikeys.KeyPair;

import connections.ConnectionFactory;

import entities.ExtendedEntityA;

import httpurlconnection.HttpUrlConnectionExecutor;

import pipeline.RequestPipeline;

import retry.RetryHandler;

import retrypolicy.RetryCount;

import timeouts.TimeoutExecutor;

public final class ApiService extends DelegatingTalteVelApiService {

    public ApiService() {
        super((Context context) -> createApiClient(context));
    }

    /**
     * The split uses integer arithmetic. For a decoded length of 11, 11 / 3 * 2 is 6, so the first
     * part holds characters 6 to 10 (five characters) and the second holds characters 0 to 5.
     */
    private static ApiConfig createApiClient(Context context) {
        final String masked = new SecretDecoder()
                .join("7XJcdFekPPr8dqIrPVGSTSsupWQZeiPJXlBcxcM8+vGzabc+VNwoRE/FF8OOf8e2FioUXR2neIuKZR/YKkFxfoZ2Jxdd3+xnw8JnaPIiDRcl+4Y0Ytecn4fRrdkI5gSYWssl1F/iKq0fGLcaHLdjH8IQUKSP7Jn1Hzf3cSMlNea25KH23z5HIvNNzcbHTs", "r19YWTaPEnSW93Yg0Hrdgb5ScXuQ1iljXK8/5wtjL4JnmXh5Lsmniox4E0gmo7dWMyK9hs9pM4pLq9kw39IR8jxJashRxiL/Hi1NBXwHUG39MywaRqIc2FhRjIqLBQ9Z");
        // the decoded string holds both key parts: the last third and the first two thirds
        final KeyPair keys = new KeyPair(masked.substring(masked.length()/3*2), masked.substring(0, masked.length()/3*2));
        final PackageInfo app;
        try {
            app = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail. If it does, the error is
            // rethrown unchecked without its cause.
            throw new RuntimeException("Can't get own package info");
        }
        // Layers from the inside out: ConnectionFactory makes connections, TimeoutExecutor applies
        // the two 5000 values, HttpUrlConnectionExecutor runs the requests, RetryHandler retries
        // them under RetryCount(5), and RequestPipeline adds ExtendedEntityA with the package name
        // and version code as a string.
        return new ApiClient(new RequestPipeline(new RetryHandler(new HttpUrlConnectionExecutor(
                new TimeoutExecutor(new ConnectionFactory(), 5000, 5000)),
                new RetryCount(5)),
                new ExtendedEntityA(app.packageName, String.valueOf(app.versionCode))),
                new SigningKey(keys));
    }
}
