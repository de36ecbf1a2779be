package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * The details of an app signing certificate that is not trusted: its subject and issuer. The report's keys
 * are hidden strings and stay blank, so the entries share one key.
 */
class CertificateEvent extends HashMap<String, Object> {
    private static final String[] KEYS = {"", ""};

    CertificateEvent(X509Certificate certificate) {
        put(KEYS[0], certificate.getSubjectX500Principal().getName());
        put(KEYS[1], certificate.getIssuerX500Principal().getName());
    }
}
