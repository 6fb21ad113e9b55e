/*
 * Gives the delegating API service a factory that builds API keys for each Context. The keys come
 * from a string joined by SecretDecoder, which is then split at two thirds of its length.
 */
package com.taltevel.android.core.services;

import android.content.Context;

import secrets.SecretDecoder;

import apiclients.ApiClientFactory;

import com.taltevel.smoothsetup.services.delegating.DelegatingTalteVelApiService;

import apikeys.KeyPair;
import apikeys.ApiKeys;

public final class TalteVelApiService extends DelegatingTalteVelApiService {

    public TalteVelApiService() {
        super(new ApiClientFactory(TalteVelApiService::createApiClient));
    }

    /**
     * The split point is length / 3 * 2 in integer arithmetic. For a decoded length of 10 that is
     * 6: the first KeyPair argument is characters 6 to 9 and the second is characters 0 to 5.
     */
    private static ApiKeys createApiClient(Context context) {
        final String masked = new SecretDecoder()
                .join("RKu3joe7TqzSlzn9pSmmQN1X+7iqu6eT3vYCUUNXnXKyITXNZDaC6V9gQZeDNxFAwbstgSj2o3paHFgcPUaZT8Lc1zpWA3IvU+5zYpirMtSRtn8LfA35bAnh0tCB0lRj5RPggIjT15cXRw8YoUII701i4ALdPTQa+4DUruqj", "yhswWjn2GiKV3ilM2HOuzsVTCkTAmmMSXscFnho9SJgOijVaD/7w6ptVTxsOxooyZ3T6/P4tca1bw/Juoco41V5Heb5klHihS19NLW5OGFa/D11tfPkLjSBUz7WqSWsS");
        // the decoded string holds both key parts: the last third and the first two thirds
        return new KeyPair(masked.substring(masked.length() / 3 * 2), masked.substring(0, masked.length() / 3 * 2));
    }
}
