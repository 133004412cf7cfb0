/*
 * Reads the /Encrypt dictionary, recovers the document key from a password, and then encrypts or
 * decrypts each object's data with that key. authenticate must succeed before encrypt or decrypt
 * is called, because it is the only path that sets the key. Up to revision 4 the key comes through
 * isUserPassword with MD5 and RC4; from revision 5 it comes through unwrapKey and the SHA-2 hash.
 * Below revision 5 the one key is mixed with the object and generation numbers for each object.
 * Whether RC4 or AES is used is fixed once, in the constructor.
 */
package com.solvalio.android.pdf.security;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

/**
 * The standard security handler of PDF (revisions 2 to 6): a user or owner password gives the
 * document key, from which each object's strings and streams are encrypted with RC4 (40 to 128
 * bits) or AES-128; from revision 5 on the key is unwrapped from /UE or /OE and used for AES-256
 * as it is.
 */
public class StandardSecurityHandler extends SecurityHandler {
	/**
	 * The 32-byte filler that pad appends to short passwords; revision 2 also compares its RC4
	 * encryption with /U.
	 */
	private static final byte[] PADDING = { 0x28, (byte) 0xbf, 0x4e, 0x5e, 0x4e, 0x75, (byte) 0x8a, 0x41, 0x64, 0x00, 0x4e, 0x56, (byte) 0xff,
			(byte) 0xfa, 0x01, 0x08, 0x2e, 0x2e, 0x00, (byte) 0xb6, (byte) 0xd0, 0x68, 0x3e, (byte) 0x80, 0x2f, 0x0c, (byte) 0xa9,
			(byte) 0xfe, 0x64, 0x53, 0x69, 0x7a };

	private final int revision;
	private final int keyLength;
	private final byte[] owner;
	private final byte[] user;
	private final byte[] ue;
	private final byte[] oe;
	private final int permissions;
	private final byte[] id;
	private final boolean encryptMetadata;
	private final boolean aes;
	/**
	 * The document key, set only by a successful password check.
	 */
	private byte[] key;
	/**
	 * True when authenticate matched the owner password and not the user password.
	 */
	private boolean ownerPassword;

	/** encrypt is the document's /Encrypt dictionary, id the first string of its /ID. */
	public StandardSecurityHandler(PdfDictionary encrypt, byte[] id) throws PDFException {
		if (!"Standard".equals(encrypt.getString("Filter"))) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new PDFException("Unsupported security handler: " + encrypt.getString("Filter")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		revision = PdfUtil.toInt(encrypt.get("R")); //$NON-NLS-1$
		if (revision < 2 || revision > 6) {
			throw new PDFException("Unsupported encryption revision " + revision); //$NON-NLS-1$
		}
		// In bytes, not bits: always 5 for revision 2; otherwise /Length divided by 8, so 128
		// gives 16 and a missing /Length gives 5.
		keyLength = revision == 2 ? 5 : PdfUtil.toIntOrDefault(encrypt.get("Length"), 40) / 8; //$NON-NLS-1$
		owner = ((PdfString) encrypt.get("O")).getRawBytes(); //$NON-NLS-1$
		user = ((PdfString) encrypt.get("U")).getRawBytes(); //$NON-NLS-1$
		ue = revision < 5 ? null : ((PdfString) encrypt.get("UE")).getRawBytes(); //$NON-NLS-1$
		oe = revision < 5 ? null : ((PdfString) encrypt.get("OE")).getRawBytes(); //$NON-NLS-1$
		permissions = PdfUtil.toInt(encrypt.get("P")); //$NON-NLS-1$
		this.id = id == null ? new byte[0] : id;
		// Defaults to true, which leaves the extra computeKey bytes out.
		encryptMetadata = PdfUtil.toBooleanOrDefault(encrypt.get("EncryptMetadata"), true); //$NON-NLS-1$
		boolean useAes = false;
		// Only V 4 and up name crypt filters; the filter under /StmF decides for strings and
		// streams alike, and AESV2 or AESV3 selects AES.
		if (PdfUtil.toIntOrDefault(encrypt.get("V"), 0) >= 4) { //$NON-NLS-1$
			PdfObject cf = encrypt.get("CF"); //$NON-NLS-1$
			String stmF = encrypt.getString("StmF"); //$NON-NLS-1$
			if (cf instanceof PdfDictionary && stmF != null && ((PdfDictionary) cf).get(stmF) instanceof PdfDictionary) {
				String cfm = ((PdfDictionary) ((PdfDictionary) cf).get(stmF)).getString("CFM"); //$NON-NLS-1$
				useAes = "AESV2".equals(cfm) || "AESV3".equals(cfm); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		aes = useAes;
	}

	/** Tries the password as the user password, then as the owner password. */
	public boolean authenticate(String password) throws PDFException {
		// Revision 5 and up take the password as UTF-8; earlier revisions take one byte per
		// character.
		byte[] pw = password.getBytes(revision >= 5 ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.StandardCharsets.ISO_8859_1);
		if (revision >= 5) {
			boolean isUser = unwrapKey(pw, user, ue, new byte[0]);
			// Tried only if the user check failed; the owner hash also takes the first 48 bytes of
			// /U, zero-filled if /U is shorter.
			ownerPassword = !isUser && unwrapKey(pw, owner, oe, Arrays.copyOf(user, 48));
			return isUser || ownerPassword;
		}
		if (isUserPassword(pw)) {
			return true;
		}
		// The owner password's key decrypts /O into the user password.
		byte[] ownerKey = rehash(md5(pad(pw)));
		byte[] userPw = owner;
		// Revision 2 makes one RC4 pass with the owner key itself (xor 0); later revisions make 20
		// passes with the key xored by 19 down to 0, which undoes passes made in the order 0 to
		// 19.
		for (int i = revision == 2 ? 0 : 19; i >= 0; i--) {
			userPw = rc4(xor(ownerKey, i), userPw);
		}
		// The recovered bytes are checked as a user password, and that check also sets the key.
		ownerPassword = isUserPassword(userPw);
		return ownerPassword;
	}

	public boolean isOwnerPassword() {
		return ownerPassword;
	}

	public int getPermissions() {
		return permissions;
	}

	private boolean isUserPassword(byte[] pw) throws PDFException {
		byte[] k = computeKey(pw);
		boolean ok;
		if (revision == 2) {
			ok = Arrays.equals(rc4(k, PADDING), user);
		} else {
			// From revision 3 the expected value is MD5 of the padding and /ID followed by 20 RC4
			// passes; it is 16 bytes long, so only the first 16 bytes of /U are compared, and a /U
			// shorter than 16 bytes fails.
			byte[] u = md5(PADDING, id);
			for (int i = 0; i < 20; i++) {
				u = rc4(xor(k, i), u);
			}
			ok = user.length >= 16 && Arrays.equals(u, Arrays.copyOf(user, 16));
		}
		if (ok) {
			// The key is set only on success, so a failed check leaves any earlier key in place.
			key = k;
		}
		return ok;
	}

	/**
	 * Revisions 5 and 6: the password's hash with the validation salt (bytes 32 to 40 of /U or /O)
	 * is the first 32 bytes; its hash with the key salt (40 to 48) unwraps the key.
	 */
	private boolean unwrapKey(byte[] pw, byte[] hashed, byte[] wrapped, byte[] udata) throws PDFException {
		// Bytes 0 to 32 of /U or /O hold the stored hash; on a mismatch the key is left untouched.
		if (!Arrays.equals(hash(pw, Arrays.copyOfRange(hashed, 32, 40), udata), Arrays.copyOf(hashed, 32))) {
			return false;
		}
		// AES-256-CBC with a zero IV and no padding over /UE or /OE; the result is the document
		// key, used directly for every object.
		key = aes(Cipher.DECRYPT_MODE, hash(pw, Arrays.copyOfRange(hashed, 40, 48), udata), new byte[16], wrapped, 0, false);
		return true;
	}

	/**
	 * SHA-256 of password, salt and udata; in revision 6 then rounds of AES-128-CBC over 64 times
	 * (password, hash, udata), each hashed again with SHA-256, 384 or 512 by the sum of the first
	 * 16 bytes mod 3, until 64 rounds are done and the last byte is at most the rounds less 32.
	 */
	private byte[] hash(byte[] pw, byte[] salt, byte[] udata) throws PDFException {
		byte[] k = digest("SHA-256", pw, salt, udata); //$NON-NLS-1$
		byte[] e = null;
		// Revision 5 skips the loop and returns plain SHA-256. At round 0 the round < 64 test
		// short-circuits, so the null e is never read. For example, if after 64 rounds the last
		// byte of e is 20, that is not above 32, so the loop stops.
		for (int round = 0; revision == 6 && (round < 64 || (e[e.length - 1] & 0xff) > round - 32); round++) {
			ByteArrayOutputStream k1 = new ByteArrayOutputStream();
			for (int i = 0; i < 64; i++) {
				for (byte[] part : new byte[][] { pw, k, udata }) {
					k1.write(part, 0, part.length);
				}
			}
			// The key is the first 16 bytes of k and the IV the next 16; the input is a multiple
			// of 16 bytes because k1 repeats its parts 64 times, so no padding is needed.
			e = aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 32), k1.toByteArray(), 0, false);
			int sum = 0;
			for (int i = 0; i < 16; i++) {
				sum += e[i] & 0xff;
			}
			// The sum mod 3 picks the digest: 0 gives SHA-256, 1 SHA-384, 2 SHA-512.
			k = digest(new String[] { "SHA-256", "SHA-384", "SHA-512" }[sum % 3], e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// SHA-384 and SHA-512 results are cut to 32 bytes.
		return Arrays.copyOf(k, 32);
	}

	private byte[] computeKey(byte[] pw) throws PDFException {
		// Permissions as four little-endian bytes; e.g. -4 gives FC FF FF FF.
		byte[] p = { (byte) permissions, (byte) (permissions >> 8), (byte) (permissions >> 16), (byte) (permissions >> 24) };
		// From revision 4 on, unencrypted metadata adds four FF bytes to the digest.
		byte[] meta = revision >= 4 && !encryptMetadata ? new byte[] { -1, -1, -1, -1 } : new byte[0];
		return rehash(md5(pad(pw), owner, p, id, meta));
	}

	/**
	 * The key from a first digest: from revision 3 on, the first key-length bytes are hashed 50
	 * times more (for the owner key too, as readers do, so that 40-bit keys work).
	 */
	private byte[] rehash(byte[] digest) throws PDFException {
		for (int i = 0; revision >= 3 && i < 50; i++) {
			// Each pass hashes only the first keyLength bytes of the previous digest.
			digest = md5(Arrays.copyOf(digest, keyLength));
		}
		return Arrays.copyOf(digest, keyLength);
	}

	private static byte[] pad(byte[] pw) {
		// A longer password is cut to 32 bytes, and a shorter one is followed by the start of
		// PADDING; e.g. 3 password bytes are followed by 29 PADDING bytes.
		byte[] out = Arrays.copyOf(pw, 32);
		System.arraycopy(PADDING, 0, out, Math.min(pw.length, 32), 32 - Math.min(pw.length, 32));
		return out;
	}

	private static byte[] xor(byte[] k, int value) {
		byte[] out = k.clone();
		for (int i = 0; i < out.length; i++) {
			// Each key byte is xored with the low byte of value, which is 0 to 19 here.
			out[i] ^= value;
		}
		return out;
	}

	private static byte[] md5(byte[]... parts) throws PDFException {
		return digest("MD5", parts); //$NON-NLS-1$
	}

	private static byte[] digest(String algorithm, byte[]... parts) throws PDFException {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			for (byte[] part : parts) {
				md.update(part);
			}
			return md.digest();
		} catch (GeneralSecurityException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}

	/**
	 * Runs the key schedule, then xors the keystream into data; the same call both encrypts and
	 * decrypts.
	 */
	private static byte[] rc4(byte[] k, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	/** The key of one object: the document key with the object and generation numbers (up to revision 4). */
	private byte[] objectKey(int objNum, int generation) throws PDFException {
		if (revision >= 5) {
			return key;
		}
		// The low three bytes of the object number and two of the generation, little-endian;
		// object 258 with generation 0 gives 02 01 00 00 00.
		byte[] n = { (byte) objNum, (byte) (objNum >> 8), (byte) (objNum >> 16), (byte) generation, (byte) (generation >> 8) };
		// With AES, a fixed four bytes follow.
		byte[] digest = md5(key, n, aes ? new byte[] { 0x73, 0x41, 0x6c, 0x54 } : new byte[0]);
		// The key length plus 5, capped at 16: a 5-byte key gives 10 bytes, a 16-byte key gives
		// 16.
		return Arrays.copyOf(digest, Math.min(key.length + 5, 16));
	}

	@Override
	public byte[] encrypt(byte[] data, int objNum, int generation) throws PDFException {
		if (!aes) {
			return rc4(objectKey(objNum, generation), data);
		}
		byte[] iv = new byte[16];
		// A fresh random IV for each call, written in front of the ciphertext: 5 data bytes become
		// 16 padded bytes, 32 bytes in all.
		new SecureRandom().nextBytes(iv);
		byte[] enc = aes(Cipher.ENCRYPT_MODE, objectKey(objNum, generation), iv, data, 0, true);
		byte[] out = Arrays.copyOf(iv, 16 + enc.length);
		System.arraycopy(enc, 0, out, 16, enc.length);
		return out;
	}

	@Override
	public byte[] decrypt(byte[] data, int objNum, int generation) throws PDFException {
		if (!aes) {
			return rc4(objectKey(objNum, generation), data);
		}
		// Anything shorter than an IV plus one block returns empty.
		if (data.length < 32) {
			return new byte[0];
		}
		return aes(Cipher.DECRYPT_MODE, objectKey(objNum, generation), Arrays.copyOf(data, 16), data, 16, true);
	}

	private static byte[] aes(int mode, byte[] k, byte[] iv, byte[] data, int offset, boolean padded) throws PDFException {
		try {
			Cipher cipher = Cipher.getInstance(padded ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding"); //$NON-NLS-1$ //$NON-NLS-2$
			cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv)); //$NON-NLS-1$
			// Processes data from offset onward, so decrypt can skip the leading IV.
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (GeneralSecurityException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}
}
