/*
 * Parses the certificates at construction and later checks an RSA SHA-1 signature over the signed
 * bytes with the first certificate's public key. On success it returns the whole parsed chain.
 */
package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Verifies an adbe.x509.rsa_sha1 signature: /Contents is a DER octet string holding the RSA
 * signature (SHA-1) of the byte ranges, /Cert the signer's certificate or an array of the chain,
 * signer first.
 */
public class X509RsaSha1Verifier extends SignatureVerifier {
	private X509Certificate[] chain;

	public X509RsaSha1Verifier(PdfObject cert, byte[] contents, Vector byteRanges) throws Exception {
		super(contents, byteRanges);
		PdfArray certs = cert instanceof PdfArray ? (PdfArray) cert : null;
		// A single string gives a chain of one; an array gives one certificate per element in
		// array order. Any element that is not a string or not a certificate makes the constructor
		// throw.
		chain = new X509Certificate[certs == null ? 1 : certs.size()];
		CertificateFactory factory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
		for (int i = 0; i < chain.length; i++) {
			PdfString encoded = (PdfString) (certs == null ? cert : certs.get(i));
			chain[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded.getRawBytes()));
		}
	}

	@Override
	protected X509Certificate[] verify(byte[] data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA"); //$NON-NLS-1$
		signature.initVerify(chain[0].getPublicKey());
		signature.update(data);
		// Only one DER object is read, so any bytes after the octet string are ignored.
		byte[] value = ASN1OctetString.getInstance(new ASN1InputStream(contents).readObject()).getOctets();
		return signature.verify(value) ? chain : null;
	}
}
