/*
 * Checks Pkcs7Verifier on a short byte file with a marked signature hole. A self-signed RSA key
 * signs the bytes around the hole through SignatureDigest, and the verifier, given the same byte
 * ranges and a file, reports validity. The cases are a file extended after the signed revision,
 * ranges that stop before the end of a revision, a signature over a SHA-1 digest of the ranges,
 * and a changed byte.
 */
package com.solvalio.android.pdf.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdfProcess.signature.SignatureDigest;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Verifiers over a small "file": a signature hole between two signed ranges.
 */
public class SignatureVerifierTest {
	static final byte[] FILE = "%PDF-1.7 signed part one <HOLE> signed part two %%EOF".getBytes();

	/** A key pair and a self-signed certificate for CN=name, made with BouncyCastle. */
	public static SigningInformation newSigner(String name) throws Exception {
		CryptoSupport.init();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair keys = gen.generateKeyPair();
		X500Name subject = new X500Name("CN=" + name + ", O=Test, C=DE");
		Date now = new Date();
		// Subject and issuer are the same name, the serial is 1, and the certificate is valid from
		// a minute ago to an hour ahead.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
				new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000), subject, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		return new SigningInformation(keys.getPrivate(), new Certificate[] { cert });
	}

	static Vector<ByteRange> ranges(byte[] file) {
		// hole is 25 here, so for the 53-byte file the ranges are (0, 25) and (31, 22), which
		// skips the six bytes of the marker.
		int hole = new String(file).indexOf("<HOLE>");
		Vector<ByteRange> ranges = new Vector<ByteRange>();
		ranges.add(new ByteRange(0, hole));
		ranges.add(new ByteRange(hole + 6, file.length - hole - 6));
		return ranges;
	}

	static SignatureValidity check(SignatureVerifier verifier, byte[] file) {
		verifier.setContent(new PDFContent(file));
		return verifier.getValidity();
	}

	static byte[] cms(SigningInformation si, byte[] content, boolean encapsulate) throws Exception {
		SignatureDigest digest = new SignatureDigest(si, null, "SHA256", encapsulate);
		digest.write(content);
		byte[] cms = digest.getSignature();
		return Arrays.copyOf(cms, cms.length + 20); // the placeholder's trailing zeros
	}

	@Test
	public void pkcs7DetachedOverAnEarlierRevisionOrPartOfTheFile() throws Exception {
		SigningInformation si = newSigner("Alice");
		// A detached signature over FILE's two ranges, read as one byte sequence.
		byte[] contents = cms(si, ByteRange.read(new PDFContent(FILE), ranges(FILE)), false);
		// an update appended after the signed revision: the signature covers a whole revision
		assertTrue(check(new Pkcs7Verifier(contents, ranges(FILE)), (new String(FILE) + "\nupdate %%EOF").getBytes()).isAllValid());
		// ranges that stop inside a revision: the signature still matches, the file is not all valid
		byte[] part = new String(FILE).replace(" %%EOF", "").getBytes();
		SignatureValidity appended = check(new Pkcs7Verifier(cms(si, ByteRange.read(new PDFContent(part), ranges(part)), false), ranges(part)), FILE);
		assertFalse(appended.isAllValid());
		// Not all valid, yet the bytes it covers still match, so it is not invalid either.
		assertFalse(appended.isNotValid());
		assertFalse(appended.isTrustedChain()); // self-signed
	}

	@Test
	public void pkcs7Sha1SignsTheDigestOfTheRanges() throws Exception {
		SigningInformation si = newSigner("Carol");
		// Here the signed content is the SHA-1 digest of the ranges, not the ranges themselves.
		byte[] contents = cms(si, MessageDigest.getInstance("SHA-1").digest(ByteRange.read(new PDFContent(FILE), ranges(FILE))), true);
		assertTrue(check(new Pkcs7Verifier(contents, ranges(FILE)), FILE).isAllValid());
		byte[] changed = FILE.clone();
		// The first byte lies in range (0, 25), so the digest no longer matches.
		changed[0]++;
		assertTrue(check(new Pkcs7Verifier(contents, ranges(FILE)), changed).isNotValid());
	}
}
