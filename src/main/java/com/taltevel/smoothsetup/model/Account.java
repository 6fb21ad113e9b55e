package com.taltevel.smoothsetup.model;

/**
 * An account the setup creates: its account type and its descriptor.
 */
public interface Account
{
    String getAccountType();

    g2.d_2 getDescriptor();
}
