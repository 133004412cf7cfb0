/*
 * Sets up the crypto provider that the signature verifiers use, and tests whether a signer's
 * certificate chain ends in a root that the platform trusts.
 */
package com.solvalio.android.pdf.signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Registers the BouncyCastle provider that signing and verifying use, and checks certificate chains
 * against the system's trusted roots.
 */
public class CryptoSupport {
	/**
	 * The provider name that the verifiers pass to the BouncyCastle builders and converters.
	 */
	public static final String PROVIDER = BouncyCastleProvider.PROVIDER_NAME;

	/**
	 * A platform provider under the same name (Android ships a reduced "BC") is replaced by the full one.
	 */
	public static synchronized void init() {
		// Synchronized so two callers cannot both remove and add; once the full provider is
		// registered, later calls do nothing.
		if (!(Security.getProvider(PROVIDER) instanceof BouncyCastleProvider)) {
			Security.removeProvider(PROVIDER);
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * True when the chain, signer first, leads to a root that the system trusts.
	 */
	public static boolean isTrusted(X509Certificate[] chain) {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store gives the platform's default trusted roots; only the first trust
			// manager's issuers become anchors.
			tmf.init((KeyStore) null);
			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			for (X509Certificate root : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers())
				anchors.add(new TrustAnchor(root, null));
			PKIXParameters params = new PKIXParameters(anchors);
			// No CRL or OCSP lookup is made, so the result rests only on the signatures, the
			// validity dates and the anchors.
			params.setRevocationEnabled(false);
			CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), params); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
