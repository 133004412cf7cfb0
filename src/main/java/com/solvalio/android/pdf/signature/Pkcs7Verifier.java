/*
 * Parses the /Contents value as CMS SignedData, binds it to the signed bytes and checks every
 * signer. It returns the signers' certificates followed by the rest of the embedded ones.
 */
package com.solvalio.android.pdf.signature;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

/**
 * Verifies a PKCS#7 (CMS SignedData) signature: adbe.pkcs7.detached signs the byte ranges
 * themselves; adbe.pkcs7.sha1 signs an encapsulated SHA-1 digest of them.
 */
public class Pkcs7Verifier extends SignatureVerifier {

	public Pkcs7Verifier(byte[] contents, Vector byteRanges) {
		super(contents, byteRanges);
	}

	@Override
	protected X509Certificate[] verify(byte[] data) throws Exception {
		// read as one object: the bytes after it are the placeholder's padding
		ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(contents).readObject());
		CMSSignedData signed = new CMSSignedData(info);
		// No encapsulated content means a detached signature, so the signed bytes are supplied as
		// the content; otherwise the encapsulated content must equal the SHA-1 digest of those
		// bytes.
		if (signed.getSignedContent() == null) {
			signed = new CMSSignedData(new CMSProcessableByteArray(data), info);
		} else if (!Arrays.equals((byte[]) signed.getSignedContent().getContent(), MessageDigest.getInstance("SHA-1").digest(data))) { //$NON-NLS-1$
			return null;
		}
		JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(CryptoSupport.PROVIDER);
		Vector<X509Certificate> chain = new Vector<X509Certificate>();
		for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
			Collection<X509CertificateHolder> matches = signed.getCertificates().getMatches(signer.getSID());
			// Each signer is checked with the first embedded certificate that matches its signer
			// id; a single failing signer rejects the whole signature.
			if (matches.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CryptoSupport.PROVIDER).build(matches.iterator().next())))
				return null;
			chain.add(converter.getCertificate(matches.iterator().next()));
		}
		// A SignedData with no signer verifies nothing, so it counts as no match.
		if (chain.isEmpty())
			return null;
		// the signer first, then the other certificates of the chain
		for (Object holder : signed.getCertificates().getMatches(null)) {
			X509Certificate cert = converter.getCertificate((X509CertificateHolder) holder);
			if (!chain.contains(cert))
				chain.add(cert);
		}
		return chain.toArray(new X509Certificate[chain.size()]);
	}
}
