/*
 * Presents every X509KeyManager registered as an OSGi service for one domain as a single key
 * manager. The constructor opens a ServiceTracker whose filter selects those services. Each call
 * takes a fresh snapshot through getDelegates, so services added or removed later are seen on the
 * next call. Choose and lookup methods return the first non-null answer in the tracker's order,
 * while the alias-listing methods concatenate all answers. When the issuer list is empty, each
 * delegate is asked again with null, and every X509KeyManager method is synchronized on the proxy.
 */
package com.zalnoren.mprm.net.impl.tcp.sslutil;

import com.zalnoren.mprm.net.impl.Log;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509KeyManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

public class X509KeyManagerProxy implements X509KeyManager {
    private static final String DOMAIN_PROP = "foundation.certmanexp.domain";
    /**
     * A shared empty array used when the tracker holds no services, so callers can loop without a
     * null check.
     */
    private final static Object[] NO_DELEGATES = new X509KeyManager[0];

    private final String domain;
    /**
     * Opened in the constructor and not closed anywhere in this class.
     */
    private final ServiceTracker delegates;
    private final Log log;

    public X509KeyManagerProxy(String domain, Log log, BundleContext bc) {
        super();
        if (log.isDebugOn())
            log.debug("X509KeyManagerProxy.<init>: " + domain);
        this.domain = domain;
        this.log = log;

        try {
        	// Example: for domain "mPRM TLS Server" the filter reads
        	// (&(objectClass=javax.net.ssl.X509KeyManager)(|(mPRM TLS
        	// Server=KPH)(foundation.certmanexp.domain=mPRM TLS Server))). A service thus matches
        	// either through a property named after the domain with value KPH, or through the
        	// domain property.
        	delegates = new ServiceTracker(bc, bc.createFilter("(&(objectClass="
                    + (x509KeyManagerClass == null
            		?x509KeyManagerClass=classForName("javax.net.ssl.X509KeyManager")
            		:x509KeyManagerClass).getName() + ")"
                    + "(|"
                    + "(" + domain + "=KPH)"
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
        return "X509KeyManagerProxy[ " + domain + " ]";
    }

    /**
     * X509KeyManager
     */
    public synchronized String chooseClientAlias(String[] keyType,
            Principal[] principals, Socket socket) {
        if (log.isDebugOn())
            log.debug("chooseClientAlias (keyType: "
                    + (keyType == null ? null : Arrays.asList(keyType))
                    + ", principals: "
                    + (principals == null ? null : Arrays.asList(principals))
                    + ", socket: " + socket + " ...");

        // Delegates are asked in the order getServices returns them, and the first non-null alias
        // ends the search.
        final Object[] dels = getDelegates();
        for (int i = 0; i < dels.length; i++) {
            String res = ((X509KeyManager) dels[i]).chooseClientAlias(keyType,
                    principals, socket);
            if (res == null && principals != null && principals.length == 0)
                // an empty issuer list is retried as "no restriction"
                res = ((X509KeyManager) dels[i]).chooseClientAlias(keyType,
                        null, socket);

            if (res != null) {
                if (log.isDebugOn())
                    log.debug("  -> " + res);
                return res;
            }
        }

        log.debug("  -> no alias found!");
        return null;
    }

    public synchronized String[] getClientAliases(String keyType,
            Principal[] principals) {
        if (log.isDebugOn())
            log.debug("chooseClientAliases (keyType: " + keyType
                    + ", principals: "
                    + (principals == null ? null : Arrays.asList(principals))
                    + " ...");

        // Aliases from all delegates are kept in delegate order, duplicates included, and an empty
        // array rather than null is returned when none are found.
        final List res = new ArrayList();
        final Object[] dels = getDelegates();
        for (int i = 0; i < dels.length; i++) {
            String[] aliases = ((X509KeyManager) dels[i]).getClientAliases(
                    keyType, principals);
            if (aliases == null && principals != null && principals.length == 0)
                // an empty issuer list is retried as "no restriction"
                aliases = ((X509KeyManager) dels[i]).getClientAliases(keyType,
                        null);

            if (aliases != null)
                res.addAll(Arrays.asList(aliases));
        }

        if (log.isDebugOn())
            log.debug("  -> aliases: " + res);
        return (String[]) res.toArray(new String[res.size()]);
    }

    public synchronized String chooseServerAlias(String keyType,
            Principal[] principals, Socket socket) {
        if (log.isDebugOn())
            log.debug("chooseServerAlias (keyType: "
                    + keyType
                    + ", principals: "
                    + (principals == null ? null : Arrays.asList(principals))
                    + ", socket: " + socket + " ...");

        log.debug("chooseServerAlias ...");
        // Same first-answer-wins rule as chooseClientAlias, including the retry with null issuers
        // for an empty list.
        final Object[] dels = getDelegates();
        for (int i = 0; i < dels.length; i++) {
            String res = ((X509KeyManager) dels[i]).chooseServerAlias(keyType,
                    principals, socket);
            if (res == null && principals != null && principals.length == 0)
                res = ((X509KeyManager) dels[i]).chooseServerAlias(keyType,
                        null, socket);

            if (res != null) {
                if (log.isDebugOn())
                    log.debug("  -> " + res);
                return res;
            }
        }

        log.debug("  -> no alias found!");
        return null;
    }

    public synchronized String[] getServerAliases(String keyType,
            Principal[] principals) {
        if (log.isDebugOn())
            log.debug("getServerAliases (keyType: " + keyType + ", principals: "
                    + (principals == null ? null : Arrays.asList(principals))
                    + " ...");

        final List res = new ArrayList();
        // Aliases are merged across delegates exactly as in getClientAliases.
        final Object[] dels = getDelegates();
        for (int i = 0; i < dels.length; i++) {
            String[] aliases = ((X509KeyManager) dels[i]).getServerAliases(
                    keyType, principals);
            if (aliases == null && principals != null && principals.length == 0)
                aliases = ((X509KeyManager) dels[i]).getServerAliases(keyType,
                        null);

            if (aliases != null)
                res.addAll(Arrays.asList(aliases));
        }

        if (log.isDebugOn())
            log.debug("  -> aliases: " + res);
        return (String[]) res.toArray(new String[res.size()]);
    }

    public synchronized X509Certificate[] getCertificateChain(String alias) {
        if (log.isDebugOn())
            log.debug("getCertificateChain: alias: " + alias + " ...");

        // The alias is looked up delegate by delegate, so when two delegates know the same alias,
        // the first one's chain is returned.
        final Object[] dels = getDelegates();
        for (int i = 0; i < dels.length; i++) {
            X509Certificate[] res = ((X509KeyManager) dels[i])
                    .getCertificateChain(alias);
            if (res != null) {
                if (log.isDebugOn()) {
                    log.debug("  -> certificates: ");
                    for (int j = 0; j < res.length; j++)
                        log.debug("     [" + j + "]: " + res[j]);
                }
                return res;
            }
        }
        log.debug("  -> no certificate chain found!");
        return null;
    }

    public synchronized PrivateKey getPrivateKey(String alias) {
        if (log.isDebugOn())
            log.debug("getPrivateKey: alias: " + alias + " ...");

        // Resolved the same way as getCertificateChain; only the key's class is logged, never the
        // key itself.
        final Object[] dels = getDelegates();
        for (int i = 0; i < dels.length; i++) {
            final PrivateKey res = ((X509KeyManager) dels[i])
                    .getPrivateKey(alias);
            if (res != null) {
                if (log.isDebugOn())
                    log.debug("  -> privateKey: " + res.getClass());
                return res;
            }
        }
        log.debug("  -> private key not found!");
        return null;
    }

    private Object[] getDelegates() {
        log.debug("getDelegats ...");
        // getServices gives null rather than an empty array when nothing is tracked, hence the
        // substitution below.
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
     * Filled on first construction through classForName; the check-then-store is not synchronized,
     * so concurrent constructions may each do the lookup.
     */
    static Class x509KeyManagerClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as NoClassDefFoundError, an Error, so callers do not
            // have to declare it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
