/*
 * Checks that a TLS peer's certificate names the host being connected to, as a JSSE
 * HostnameVerifier. verify takes the first peer certificate and asks getCertificateDNS for the
 * name to compare. getCertificateDNS itself calls check to prefer a subject alternative DNS name
 * that already matches. Any exception along the way is logged and becomes false, so a failure
 * never reaches the caller.
 */
package com.zalnoren.mprm.net.impl.tcp.sslutil;

import com.zalnoren.mprm.net.impl.Log;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class HostnameVerifierImpl implements HostnameVerifier {
    private final Log log;

    /**
     * The log must not be null, since verify uses it before entering its try block.
     */
    public HostnameVerifierImpl(Log log) {
        super();
        this.log = log;
    }

    /**
     * InterfaceImplementation
     */

    public boolean verify(String hostname, SSLSession session) {
        if (log.isDebugOn())
            log.debug("Verifies hostname " + hostname + "...");
        try {
            // Index 0 is the peer's own certificate; the rest of the chain is only logged.
            Certificate[] peerCerts = session.getPeerCertificates();
            if (peerCerts == null || peerCerts.length == 0) {
                log.debug("  -> No peer certificates!");
                throw new SSLPeerUnverifiedException("No peer certificates!");
            }
            if (log.isDebugOn()) {
                log.debug("  -> Certficates: " + peerCerts.length);
                for (int i = 0; i < peerCerts.length; i++)
                    log.debug("  -> [" + i + "]: " + peerCerts[i]);
            }

            if (!(peerCerts[0] instanceof X509Certificate)) {
                log.debug("  -> Can't parse peer name!");
                throw new SSLPeerUnverifiedException("Can't parse peer name!");
            }

            final String certificateDNS = getCertificateDNS(hostname,
                    (X509Certificate) peerCerts[0]);
            if (log.isDebugOn())
                log.debug("  -> Verifies hostname " + hostname
                        + " vs certificate's dns " + certificateDNS);

            return check(hostname, certificateDNS);

        } catch (Exception e) {
            log.error(e.toString(), e);
        }
        return false;
    }

    private static String getCertificateDNS(String hostname,
            X509Certificate peerCert) throws CertificateParsingException {
        // Each entry is a two-element list of tag and value; the whole collection is null when the
        // certificate has no alternative names.
        Collection alternativeNames = peerCert.getSubjectAlternativeNames();
        if (alternativeNames != null) {
            String dns = null;
            for (Iterator i = alternativeNames.iterator(); i.hasNext();) {
                List gn = (List) i.next();
                // 2 = dNSName; the one that matches the hostname, else the last one
                if (((Integer) gn.get(0)).intValue() == 2) {
                    dns = (String) gn.get(1);
                    if (check(hostname, dns))
                        return dns;
                }
            }
            // When no dNSName matched, the last one seen is returned and check in verify then
            // fails for it; only certificates with no type-2 entry fall through to the CN.
            if (dns != null)
                return dns;
        }

        // fall back to the CN of the subject
        Pattern pattern = Pattern.compile(".*CN=([^,]+)(?:,.*)?",
                Pattern.CASE_INSENSITIVE);
        // The greedy ".*" makes the last CN= win, case-insensitively; e.g.
        // "CN=host.example.com,O=Org" yields "host.example.com".
        Matcher matcher = pattern.matcher(peerCert.getSubjectX500Principal()
                .getName());
        // If the subject has no CN, matches is false and group throws IllegalStateException, which
        // verify turns into false.
        matcher.matches();
        return matcher.group(1).trim();
    }

    // the certificate name is turned into a regex: dots literal, '*' as wildcard within one label
    private static boolean check(String hostname, String certificateDNS) {
        // Example: "*.example.com" becomes "[^.]*\.example\.com", which matches "a.example.com"
        // but not "a.b.example.com"; Pattern.matches needs the whole hostname to match,
        // case-sensitively.
        return Pattern.matches(certificateDNS.replaceAll("\\.", "\\\\.")
                .replaceAll("\\*", "[^.]*"), hostname);
    }
}
