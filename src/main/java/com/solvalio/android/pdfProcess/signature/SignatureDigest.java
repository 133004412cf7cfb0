/*
 * Acts as an OutputStream that feeds everything written to it into a BouncyCastle CMS signed-data
 * generator, and returns the finished PKCS#7 data. The constructor builds a signer from the
 * private key, certificate and chain, and opens the generator's content stream over an in-memory
 * buffer. The write methods pass bytes straight to that stream. Callers write all the data first
 * and call getSignature only after the last write, because it closes the content stream.
 */
package com.solvalio.android.pdfProcess.signature;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.signature.CryptoSupport;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Signs the bytes written to it: a PKCS#7 (CMS SignedData) signature with the signer's key and
 * certificate chain, detached unless the content is encapsulated.
 */
public class SignatureDigest extends OutputStream {
	/**
	 * Receives the CMS structure as the generator emits it; it is complete only after content is
	 * closed.
	 */
	private ByteArrayOutputStream signature = new ByteArrayOutputStream();
	private OutputStream content;

	/**
	 * @param provider the JCA provider to sign with, null for BouncyCastle
	 * @param digestAlgorithm e.g. "SHA256"
	 */
	public SignatureDigest(SigningInformation signingInfo, Object provider, String digestAlgorithm, boolean encapsulate) throws GeneralSecurityException {
		CryptoSupport.init();
		// A provider given as an object is used by its toString value.
		String providerName = provider == null ? CryptoSupport.PROVIDER : provider.toString();
		X509Certificate cert = (X509Certificate) signingInfo.getSignerCertificate();
		try {
			CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
			// The signature algorithm is the digest name joined to the key algorithm, e.g.
			// "SHA256" with an RSA key gives SHA256withRSA.
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(providerName).build())
					.build(new JcaContentSignerBuilder(digestAlgorithm + "with" + signingInfo.getPrivateKey().getAlgorithm()).setProvider(providerName).build(signingInfo.getPrivateKey()), cert)); //$NON-NLS-1$
			generator.addCertificates(new JcaCertStore(Arrays.asList(signingInfo.getCertificateChain())));
			// With encapsulate false the signed bytes are left out of the output, which gives a
			// detached signature.
			content = generator.open(signature, encapsulate);
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	@Override
	public void write(int b) throws IOException {
		content.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		content.write(b, off, len);
	}

	/**
	 * Ends the data and gives the DER encoded signature.
	 */
	public byte[] getSignature() throws GeneralSecurityException {
		try {
			// Closing the content stream makes the generator finish the digest and write the
			// signer info into the buffer.
			content.close();
			// Parses the buffered stream and encodes it again in DER, since the streaming
			// generator writes BER.
			return new CMSSignedData(signature.toByteArray()).getEncoded("DER"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}
}
