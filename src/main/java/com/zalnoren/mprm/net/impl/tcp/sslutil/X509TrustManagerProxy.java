/*
 * Presents every X509TrustManager registered as an OSGi service for one domain as a single trust
 * manager. A ServiceTracker opened in the constructor supplies the current services on each call
 * through getDelegates. A chain is trusted as soon as one delegate accepts it, and a
 * CertificateException is thrown when all of them reject it. With no delegates at all, the
 * property prm.ssltcp.trustIfNoTrustManagers decides: true lets the chain pass, otherwise it is
 * refused. getAcceptedIssuers merges the issuers of every delegate.
 */
package com.zalnoren.mprm.net.impl.tcp.sslutil;

import com.zalnoren.mprm.net.impl.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

public class X509TrustManagerProxy implements X509TrustManager {
    /**
     * Unlike in the key manager proxy, this empty array is an instance field, one per proxy.
     */
    private Object[] NO_DELEGATES = new X509TrustManager[0];

    private static final String DOMAIN_PROP = "foundation.certmanexp.domain";

    private final String domain;

    private final ServiceTracker delegates;

    private final Log log;

    static Class x509TrustManagerClass;

    public X509TrustManagerProxy(String domain, Log log, BundleContext bc) {
        super();

        if (log.isDebugOn())
            log.debug("X509TrustManagerProxy.<init>: " + domain);
        this.domain = domain;
        this.log = log;

        try {
            // Built like the key manager filter but with value CV, e.g. (mPRM TLS Client=CV) or
            // foundation.certmanexp.domain=mPRM TLS Client.
            delegates = new ServiceTracker(bc, bc.createFilter("(&(objectClass="
                    + (x509TrustManagerClass == null
                    ?x509TrustManagerClass=classForName("javax.net.ssl.X509TrustManager")
                    :x509TrustManagerClass).getName() + ")"
                    + "(|"
                    + "(" + domain + "=CV)"
                    + "(" + DOMAIN_PROP + "=" + domain + ")))"
                    ),null
                    );
            delegates.open();
        } catch (InvalidSyntaxException se) {
            throw new RuntimeException("unexpected", se);
        }
    }

    /**
     * Object
     */

    public String toString() {
        return "X509TrustManagerProxy[ " + domain + " ]";
    }

    /**
     * X509TrustManager
     */

    public synchronized void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        // Read on every call, so a change to the property applies from the next check on.
        boolean trusted = Boolean.getBoolean("prm.ssltcp.trustIfNoTrustManagers");

        if (log.isDebugOn()) {
            log.debug("checkClientTrusted ... trustIfNoTrustManagers: "
                    + trusted);
            for (int i = 0; i < chain.length; i++)
                log.debug("  -> [" + i + "]: " + chain[i]);
        }

        final Object[] dels = getDelegates();
        // Any rejection clears the flag, so the property only matters when the delegate array is
        // empty; two rejecting delegates lead to an exception even with the property set to true.
        for (int i = 0; i < dels.length; i++) {
            try {
                ((X509TrustManager) dels[i]).checkClientTrusted(chain, authType);
                if (log.isDebugOn())
                    log.debug("  -> found trused by : " + dels[i]);
                return;
            } catch (CertificateException ce) {
                // try the next delegate
                trusted = false;
            }
        }

        if (!trusted) {
            log.debug("  -> not trused");
            // The exception carries no message and none of the delegates' causes.
            throw new CertificateException();
        }

        log.debug("  -> trusted because of 'trustIfNoTrustManagers' and no trust managers!");
    }

    public synchronized void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        if (log.isDebugOn()) {
            log.debug("checkServerTrusted (authType: " + authType + ") ...");
            for (int i = 0; i < chain.length; i++)
                log.debug("  -> [" + i + "]: " + chain[i]);
        }

        // Same rule as in checkClientTrusted: the property only counts when no delegate is
        // tracked.
        boolean trusted = Boolean.getBoolean("prm.ssltcp.trustIfNoTrustManagers");
        final Object[] dels = getDelegates();

        for (int i = 0; i < dels.length; i++) {
            try {
                ((X509TrustManager) dels[i]).checkServerTrusted(chain, authType);
                if (log.isDebugOn())
                    log.debug("  -> found trused by : " + dels[i]);
                return;
            } catch (CertificateException ce) {
                // try the next delegate
                trusted = false;
            }
        }
        if (!trusted) {
            log.debug("  -> not trused");
            throw new CertificateException();
        }
        log.debug("  -> trusted because of 'trustIfNoTrustManagers' and no trust managers!");
    }

    public synchronized X509Certificate[] getAcceptedIssuers() {
        log.debug("getAcceptedIssuers ...");

        final List res = new ArrayList();
        final Object[] dels = getDelegates();
        // Issuers are concatenated with duplicates kept; with no delegates the result is an empty
        // array.
        for (int i = 0; i < dels.length; i++)
            res.addAll(Arrays.asList(((X509TrustManager) dels[i]).getAcceptedIssuers()));

        if (log.isDebugOn()) {
            log.debug("  -> accepted issuers: " + res.size());
            for (int i = 0; i < res.size(); i++)
                log.debug("  -> [" + i + "]: " + res.get(i));
        }

        return (X509Certificate[]) res.toArray(new X509Certificate[res.size()]);
    }

    private Object[] getDelegates() {
        log.debug("getDelegats ...");
        Object[] dels = delegates.getServices();
        if (dels == null) {
            dels = NO_DELEGATES;
        }

        if (log.isDebugOn()) {
            log.debug("  -> delegates: " + dels.length);
            for (int i = 0; i < dels.length; i++)
                log.debug("     [" + i + "]: " + dels[i]);
        }
        return dels;
    }

    /**
     * Same lookup as in the key manager proxy, caching into x509TrustManagerClass from the
     * constructor.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
