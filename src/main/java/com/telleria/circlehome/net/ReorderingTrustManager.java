/*
 * The helper methods rebuild a server chain in leaf-to-root order. findTopCertificate uses
 * findIssuerCertificate to pick the certificate whose issuer is missing from the pool or is
 * itself. reorderChain then walks downward with findChildCertificate and fills the array from its
 * last slot. All links are made by comparing issuer and subject names only; signatures are checked
 * later, when PKIX validates the rebuilt path against the key store.
 */
package com.telleria.circlehome.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.support.Logger;

/**
 * Trust manager that first validates a server chain with the platform's
 * default trust manager. If that fails, the chain is reordered from the
 * top certificate down and validated with PKIX against the given key store
 * (revocation checks disabled). If that also fails, the original error is
 * rethrown.
 */
public class ReorderingTrustManager implements X509TrustManager {
    private static final String TAG = ReorderingTrustManager.class.getCanonicalName();

    private final X509TrustManager defaultTrustManager;
    private final KeyStore trustStore;

    public ReorderingTrustManager(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.trustStore = trustStore;

        // Any failure here surfaces from the constructor as one of the two declared exceptions.
        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        // Init with null gets the default trust store
        factory.init((KeyStore) null);
        TrustManager[] trustManagers = factory.getTrustManagers();
        // The first manager from the default factory is taken and cast, on the expectation that it
        // is an X509TrustManager.
        defaultTrustManager = (X509TrustManager) trustManagers[0];
    }

    /**
     * Returns the first certificate, in pool order, whose issuer name matches no subject in the
     * pool or matches its own subject. For the pool [leaf, root, intermediate], the leaf's issuer
     * is the intermediate, so the leaf is not the top, while the self-issued root is. Returns null
     * for an empty pool, or when every issuer link points to another certificate, as in a
     * two-certificate loop.
     */
    private X509Certificate findTopCertificate(List<X509Certificate> certificatePool) {
        X509Certificate topCert = null;
        for (X509Certificate certificate : certificatePool) {
            X509Certificate issuer = findIssuerCertificate(certificate, certificatePool);
            if (issuer == null || issuer.equals(certificate)) {
                topCert = certificate;
                break;
            }
        }
        return topCert;
    }

    /**
     * Returns the first certificate issued under the parent's subject name. The parent itself is
     * skipped, so a self-issued root is never its own child.
     */
    private X509Certificate findChildCertificate(X509Certificate parentCert, List<X509Certificate> certificatePool) {
        X509Certificate childCert = null;
        for (X509Certificate certificate : certificatePool) {
            Principal subject = parentCert.getSubjectDN();
            Principal tmpIssuer = certificate.getIssuerDN();
            if (tmpIssuer.equals(subject) && !certificate.equals(parentCert)) {
                childCert = certificate;
                break;
            }
        }
        return childCert;
    }

    /**
     * Returns the first certificate whose subject equals the child's issuer name; for a
     * self-issued certificate this can be the certificate itself.
     */
    private X509Certificate findIssuerCertificate(X509Certificate childCert, List<X509Certificate> certificatePool) {
        X509Certificate issuer = null;
        for (X509Certificate parentCertTmp : certificatePool) {
            Principal issuerFromChild = childCert.getIssuerDN();
            Principal parentSubject = parentCertTmp.getSubjectDN();
            if (parentSubject.equals(issuerFromChild)) {
                issuer = parentCertTmp;
                break;
            }
        }
        return issuer;
    }

    /**
     * Places the top certificate in the last slot and fills each child one slot lower. For [leaf,
     * root, intermediate], the root goes to index 2, the intermediate to 1 and the leaf to 0, and
     * then the leaf has no child, which ends the walk. Certificates that are not on the single
     * child path are left out, and if the walk ends early the leading slots stay null.
     */
    private X509Certificate[] reorderChain(X509Certificate[] chain) {
        final X509Certificate[] reordered_chain = new X509Certificate[chain.length];

        List<X509Certificate> options = Arrays.asList(chain);

        int currentIndex = chain.length - 1;
        X509Certificate current = findTopCertificate(options);
        reordered_chain[currentIndex] = current;

        while (true) {
            current = findChildCertificate(current, options);
            if (current == null) {
                break;
            }
            // Also bounds the walk when issuer links form a loop, which would otherwise never
            // reach a null child.
            if (currentIndex <= 0) {
                break;
            }
            reordered_chain[--currentIndex] = current;
        }
        return reordered_chain;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        try {
            Logger.logDebug(TAG, "checkServerTrusted chain.length=" + chain.length);

            for (final X509Certificate cert : chain) {
                Logger.logDebug(TAG, "checkServerTrusted cert getIssuerUniqueID=" + cert.getIssuerUniqueID());
                Logger.logDebug(TAG, "checkServerTrusted cert getIssuerDN=" + cert.getIssuerDN());
                Logger.logDebug(TAG, "checkServerTrusted cert getSubjectUniqueID=" + cert.getSubjectUniqueID());
                Logger.logDebug(TAG, "checkServerTrusted cert getSubjectDN=" + cert.getSubjectDN());
                Logger.logDebug(TAG, "checkServerTrusted cert getSubjectX500Principal=" + cert.getSubjectX500Principal());
            }

            // The chain is first checked in the order received; the reordering fallback runs only
            // when this throws CertificateException.
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            try {
                Logger.logDebug(TAG, "checkServerTrusted Trying reordered chain");

                X509Certificate[] reordered_chain = reorderChain(chain);
                CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
                CertPath cp = CertificateFactory.getInstance("X509").generateCertPath(Arrays.asList(reordered_chain));
                // The key store's trusted certificate entries become the trust anchors; a store
                // with none makes this constructor throw, which the catch below handles.
                PKIXParameters params = new PKIXParameters(trustStore);
                // Revocation is not checked, so validation makes no CRL or OCSP lookups.
                params.setRevocationEnabled(false);

                cpv.validate(cp, params);
            } catch (Exception e2){
                Logger.logDebug(TAG, "checkServerTrusted Failed to verify reordered chain");
                throw e;
            }
            // Returning normally is what accepts the chain.
            Logger.logDebug(TAG, "checkServerTrusted Success with reordered chain");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
