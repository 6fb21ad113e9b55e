package app.provider;

/**
 * The scope of the provider configuration types, as the discovery service hands it to its parser: the
 * same scope as {@link ProviderInfo#SCOPE}, in which the handler types are registered.
 */
public final class ProviderInfo2
{
    public static final wf.c_2 SCOPE = ProviderInfo.SCOPE;

    private ProviderInfo2()
    {
    }
}
