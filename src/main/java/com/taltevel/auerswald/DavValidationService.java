/*
 * Validates DAV account settings by probing servers. Each base URI read from the settings is
 * resolved against a fixed list of paths, and each candidate is requested through an HTTP executor
 * built for that call. A response that passes isOkResponse yields a URI, which leads to a
 * ValidatedAccount that is saved through saveAccount and then returned. The chain is also given an
 * IOException reading "No service found", and failures are unwrapped before they reach the caller.
 */
package com.taltevel.auerswald;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.taltevel.smoothsetup.model.Account;
import com.taltevel.smoothsetup.model.BasicAccount;
import com.taltevel.smoothsetup.services.delegating.DelegatingValidationService;
import com.taltevel.smoothsetup.utils.AccountDetailsBox;
import com.taltevel.smoothsetup.utils.AccountResult;

import fa.i_2;

import fd.f_2;

import g2.e_2;

import ga.p_2;

import gd.h_2;
import gd.j_2;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

import k8.g_2;

import org.dmfs.android.microwizard.box.Box;

import pc.c_2;

import u2.y_2;

import v8.d_2;

import app.dav2.w_2;

/**
 * Generic DAV Account validation service.
 */
public final class DavValidationService extends DelegatingValidationService
{
    public DavValidationService()
    {
        // The superclass receives a factory that turns a Context into a finder bound to that
        // context.
        super(DavValidationService::createFinder);
    }


    private static p2.b_2 createFinder(Context context)
    {
        // Each call of the finder runs discoverService with the captured context and the settings
        // and source it receives.
        return (accountSettings, entityLoader) -> discoverService(context, accountSettings, entityLoader);
    }


    /**
     * Paths probed below each base URI of the account settings.
     */
    private static final Iterable<String> candidatePaths =
        new fc.a_2<>(new String[] { "/.", "/.well-known/caldav", "/.well-known/carddav", "/",
            "/caldav/", "/carddav/", "/dav/", "/davical/",
            "/SOGo/dav/", "/groupdav.php/",
            "/principals/",
            "/remote.php/caldav/", "/owncloud/remote.php/caldav/",
            "/remote.php/carddav/", "/owncloud/remote.php/carddav/" });


    private static AccountResult discoverService(Context context, g2.d_2 accountSettings, final p_2 source) throws Exception
    {
        // A fresh executor, with its own ServiceRegistry, is assembled for every discoverService
        // call, so handlers registered while probing do not carry over to other calls; the source
        // reaches it through wrapSource.
        final ba.c_2 httpExecutor =
            new za.a_2(
                new va.a_2(
                    new ga.j_2(
                        new gb.a_2(
                            new bd.h_2<>(
                                new hb.a_2()
                            )
                        ),
                        new ma.i_2(
                            (eventWriter) -> wrapSource(source, eventWriter)
                        ),
                        new ServiceRegistry()
                    ),
                    new wa.g_2(
                        new wa.d_2()
                    )
                ),
                new c2.c_2(context)
            );

        try
        {
            // The iterator from l() is wrapped once as an Iterable, each element is turned into a
            // root URI with e_2::a, and every root is expanded into candidate URIs. Each candidate
            // is looked up, and a URI that comes back becomes a ValidatedAccount, which is saved
            // before it is returned.
            return (AccountResult) a3.c_2.t(accountSettings::l)
                .r(DavValidationService::toIterable)
                .w(e_2::a)
                .g()
                .p(DavValidationService::resolveCandidates)
                .C(3)
                .g(w3.a_2.b())
                .a((uri) -> lookupService(httpExecutor, uri))
                .e((uri) -> newResult(source, accountSettings, uri))
                .i()
                .A(DavValidationService::unwrapError)
                .j((result) -> saveAccount(context, result))
                .H(a3.c_2.n(new IOException("No service found")))
                .o()
                .c();
        }
        catch (c3.a_2 e)
        {
            // The cause held in e.b() is tested with isRecoverable, and the nested kd.b_2 values
            // choose between that cause and e itself; the chosen one is thrown.
            throw (Exception)
                new kd.b_2<>(
                    new gd.f_2<>(DavValidationService::isRecoverable, e.b()),
                    new kd.b_2<>(new gd.f_2<>(e.b()), e)
                ).value();
        }
        catch (Throwable t)
        {
            // Any other failure is logged at verbose level with its stack trace and rethrown
            // unchanged.
            Log.v("Error", "Woooooops", t);
            throw t;
        }
    }


    private static boolean isRecoverable(Throwable e)
    {
        // True only for i_2 or its subclasses; null gives false.
        return e instanceof i_2;
    }


    private static a3.g_2<URI> discoverUri(t8.d_2 response)
    {
        // Combines the isOkResponse check with resolveBaseUri on the same response; a3.g_2::l and
        // a3.g_2::g supply the two outcomes.
        return (a3.g_2<URI>)
            new kd.b_2<>(
                new h_2(
                    a3.g_2::l,
                    new j_2<>(
                        new fd.d_2<>(
                            DavValidationService::resolveBaseUri,
                            new f_2<>(
                                DavValidationService::isOkResponse,
                                response
                            )
                        )
                    )
                ),
                (cd.a_2<a3.g_2, ?>) a3.g_2::g
            ).value();
    }


    private static lc.a_2 wrapSource(p_2 source, ga.b_2 eventWriter)
    {
        // Every event writer gets a new c_2 around the same source.
        return new c_2<>(source);
    }


    /**
     * Built once and shared by every lookup of every discoverService call.
     */
    private static final ba.a_2<t8.d_2> serviceFactory =
        new w_2(
            new d_2(
                new v8.a_2(
                    new a9.a_2()
                )
            )
        );


    private static ValidatedAccount newResult(final p_2 source, g2.d_2 accountSettings, URI discoverdUri)
    {
        // The account details are produced later from the stored source and settings.
        return new ValidatedAccount(source, accountSettings);
    }


    private static dg.a_2<ValidatedAccount> unwrapError(Throwable e)
    {
        // Only an exception whose class is exactly RuntimeException and that has a cause is
        // unwrapped. A RuntimeException wrapping an IOException yields the IOException, while an
        // IllegalStateException with a cause is passed on as it is.
        return a3.c_2.n((e.getClass().equals(RuntimeException.class) && e.getCause() != null) ? e.getCause() : e);
    }


    private static dg.a_2<URI> lookupService(final ba.c_2 httpExecutor, final URI serviceUri)
    {
        // The request runs inside the completer callback, and its response is then mapped through
        // discoverUri.
        return a3.g_2.<t8.d_2>e(completer -> {
            try
            {
                t8.d_2 response =
                    httpExecutor.a(serviceUri, serviceFactory);

                // The response or error is handed over only while i() reports false, so a
                // completer for which i() is already true is left untouched.
                if (! completer.i())
                {
                    completer.b(response);
                }
            }
            catch (Throwable e)
            {
                if (! completer.i())
                {
                    completer.a(e);
                }
            }
        }).i(DavValidationService::discoverUri).u();
    }


    private static dg.a_2<URI> resolveCandidates(final URI rootUri)
    {
        // Each path starts with a slash, so it replaces the root's path. A root whose path is /x/
        // combined with "/dav/" gives path /dav/ on the same host.
        return a3.c_2.u(candidatePaths).w(rootUri::resolve);
    }


    private static Iterable<e_2> toIterable(final Iterator<e_2> iterator)
    {
        // The Iterable hands out the same iterator every time, so it can be walked only once.
        return () -> iterator;
    }


    private static void saveAccount(Context context, ValidatedAccount accountResult)
    {
        // Only the descriptor of the account is passed on.
        new y_2.b_2(context).a(accountResult.getAccount().getDescriptor());
    }


    private static boolean isOkResponse(g_2 response)
    {
        // Both conditions must hold: q() must be -1 and the value read with m8.a_2.a must be 200.
        return response.q() == -1 && response.o(m8.a_2.a) == 200;
    }


    private static URI resolveBaseUri(g_2 response)
    {
        // The URI from n() is resolved against the URI read with m8.a_2.a, so a relative n()
        // becomes absolute.
        return response.p(m8.a_2.a).resolve(response.n());
    }


    private static final class ValidatedAccount implements AccountResult
    {
        private final p_2 source;
        private final g2.d_2 details;


        public ValidatedAccount(p_2 source, g2.d_2 details)
        {
            this.source = source;
            this.details = details;
        }


        @Override
        public Account getAccount()
        {
            // A new BasicAccount is built on each call, named by the string form of source.a().
            return new BasicAccount(source.a().toString(), details);
        }


        @Override
        public Bundle getExtras()
        {
            return Bundle.EMPTY;
        }


        @Override
        public p_2 getSource()
        {
            return source;
        }


        @Override
        public Box<AccountResult> m()
        {
            // Each call wraps this result in a new AccountDetailsBox.
            return new AccountDetailsBox(this);
        }
    }
}
