/*
 * Provider service built from a chain of three parts: a resource provider for the app's account
 * type, a provider factory gated by an SDK check, and a provider hook.
 */
package com.taltevel.auerswald;

import android.content.Context;
import android.os.Build;

import com.taltevel.smoothsetup.services.delegating.DelegatingProviderService;
import com.taltevel.smoothsetup.utils.ProviderFactory;

import providers.ProviderChain;
import providers.ProviderFilter;
import providers.ProviderHook;
import providers.EntityListener;
import providers.ResourceProvider;

public final class AuerswaldProviderService extends DelegatingProviderService {

    public AuerswaldProviderService() {
        super(new ProviderChain(new ResourceProvider(R.string.account_type), new ProviderFactory(AuerswaldProviderService::isSdkSupported, new ProviderFilter(), new EntityListener()), new ProviderHook()));
    }

    /**
     * True on API level 23 (Build.VERSION_CODES.M) and later. The context argument is not
     * consulted.
     */
    private static boolean isSdkSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
