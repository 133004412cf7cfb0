/*
 * Parses PDF object syntax from a ContentReader into PdfObject values. readToken turns raw
 * characters into single tokens: numbers, strings, names, keywords and delimiters. parseToken
 * builds composite values on top of those tokens. Two integers followed by R become a reference,
 * << opens a dictionary that becomes a stream when the keyword stream follows it, and [ opens an
 * array. One lookahead queue is passed through each recursive parse, so tokens read ahead while
 * testing for a reference are handed back before the reader is touched again.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndOfContent;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfStreamSource;
import com.solvalio.android.pdf.objects.PdfString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

public class ObjectParser {

	/**
	 * Attempt to read an indirect object
	 *
	 * @param source Source of tokens to parse.
	 * @param root   Source for indirect object references.
	 * @return The object, or null if no object header was found.
	 * @throws PDFException Thrown if the object cannot be parsed.
	 */
	public static PdfObject parseIndirect(ContentReader source, ObjectSource root) throws PDFException {
		// Expect the header "num gen obj" before the object itself

		PdfObject t1, t2;

		// Header tokens are read straight from the reader with no lookahead queue, so when null is
		// returned the tokens already read stay consumed.
		t1 = readToken(source);
		if (t1 instanceof PdfInteger) {
			t2 = readToken(source);
			if (t2 instanceof PdfInteger) {
				PdfObject t3 = readToken(source);

				// Only the third token is tested here; the two integers' values are not compared
				// with anything (checkObjectHeader does that).
				if (t3.matches("obj")) {
					// A fresh queue is used, so any tokens still queued after the body is parsed
					// are dropped when the call returns.
					return parseToken(source, new LinkedList<PdfObject>(), root);
				}
			}
		}

		return null;
	}

	/**
	 * Read the next object from the source.
	 *
	 * @param source Source of token to parse
	 * @param root   Source for indirect object references.
	 * @return Next object in content.
	 * @throws PDFException Thrown if the object cannot be parsed.
	 */
	public static PdfObject parseObject(ContentReader source, ObjectSource root) throws PDFException {
		return parseToken(source, new LinkedList<PdfObject>(), root);
	}

	/**
	 * Returns one complete object. For "5 0 R" it returns PdfReference(root, 5, 0); for "5 0 obj"
	 * it returns PdfInteger 5 and leaves 0 and obj queued for the next call.
	 */
	private static PdfObject parseToken(ContentReader source, LinkedList<PdfObject> lookahead, ObjectSource root) throws PDFException {
		PdfObject t1 = nextToken(source, lookahead);
		if (t1 instanceof PdfInteger) {
			// This could be the start of an indirect reference, or not
			PdfObject t2 = nextToken(source, lookahead);

			if (t2 instanceof PdfInteger) {
				PdfObject t3 = nextToken(source, lookahead);

				if (t3.matches("R")) {
					// Found it, create a reference.
					return new PdfReference(root, ((PdfInteger) t1).getValue(), ((PdfInteger) t2).getValue());
				} else {
					// Did not find it, push the t2 and t3 onto the lookahead queue.
					lookahead.add(t2);
					// t2 is queued before t3, so they come back in their original order.
					lookahead.add(t3);
					// For "1 2 3 R" the integer 1 is returned, and the next call takes 2 and 3
					// from the queue and then reads R, producing reference 2 3 R.
					return t1;
				}
			} else {
				// Did not find it, push t2 onto the lookahead queue.
				lookahead.add(t2);
				return t1;
			}
		}

		if (t1.matches("<<")) {
			t1 = readDictionary(source, lookahead, root);
			PdfObject next = nextToken(source, lookahead);
			if (next.matches("stream")) {
				// The stream data position is the reader position just after the stream keyword,
				// paired with the length that root supplies.
				PdfStreamSource stmSource = new PdfStreamSource(root.getLength(), source.getPosition());
				t1 = new PdfStream((PdfDictionary) t1, stmSource);
			} else {
				// Any token other than stream is pushed back so the caller sees it next.
				lookahead.add(next);
			}
		} else if (t1.matches("[")) {
			t1 = readArray(source, lookahead, root);
		}

		// Other tokens, including closing delimiters and end of content, come back unchanged;
		// readArray and readDictionary rely on this to find their ends.
		return t1;
	}

	/**
	 * Queued tokens are served first in FIFO order, and a null queue means the reader is read
	 * directly.
	 */
	private static PdfObject nextToken(ContentReader s, LinkedList<PdfObject> lookahead) throws PDFException {
		if (lookahead == null || lookahead.size() <= 0) {
			return readToken(s);
		} else {
			return lookahead.removeFirst();
		}
	}

	/**
	 * Read token from content. A token is defined in the PDF spec as keywords, numbers, strings, etc.
	 * <p>
	 * This method will return a subclass of PdfObject for each type of token.
	 *
	 * @param source Source of token to parse.
	 * @return Token parsed from content.
	 * @throws PDFException Thrown if token cannot be parsed.
	 */
	public static PdfObject readToken(ContentReader source) throws PDFException {
		try {
			// skipWhitespace signals two distinct end conditions, -1 and -2, and each is carried
			// into the PdfEndOfContent flag.
			int ch = CharTypes.skipWhitespace(source);

			if (ch == -1) {
				// End of file
				return new PdfEndOfContent(false);
			} else if (ch == -2) {
				return new PdfEndOfContent(true);
			}

			// A leading '-' or '.' starts a number. For "-.5", readNumber sets negate, finds no
			// digits, consumes the '.', and readReal returns -0.5.
			if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') {
				return readNumber(ch, source);
			} else if (ch == '(') {
				return readLiteralString(ch, source);
			} else if (ch == '/') {
				return readName(source);
			} else if (ch == '[') {
				return new PdfKeyword("[");
			} else if (ch == ']') {
				return new PdfKeyword("]");
			} else if (ch == '<') {
				// After '<' the next character decides: a second '<' opens a dictionary; otherwise
				// that character is already the first hex digit and is handed to readHexString.
				ch = source.read();
				if (ch == '<') {
					return new PdfKeyword("<<");
				} else {
					return readHexString(ch, source);
				}
			} else if (ch == '>') {
				ch = source.read();
				if (ch == '>') {
					return new PdfKeyword(">>");
				} else {
					throw new PDFException("Illegal character '>'");
				}
			} else if (ch == ')') {
				// ch is an int, so the message shows the numeric character code, not the
				// character.
				throw new PDFException("Illegal character '" + ch + "'");
			} else {
				// Every other start character begins a keyword, including true, false and null.
				return readKeyword(ch, source);
			}
		} catch (IOException ie) {
			// The IOException is printed and replaced, so its cause does not travel with the
			// PDFException.
			ie.printStackTrace();
			throw new PDFException("Error reading file.");
		}
	}

	/**
	 * Digits build an int. "-7" yields PdfInteger -7, and "12.5" accumulates 12, consumes the '.',
	 * and yields PdfNumber 12.5 from readReal.
	 */
	private static PdfObject readNumber(int chstart, ContentReader source) throws IOException {
		boolean negate = false;
		int count = 0;
		int ch = chstart;
		if (ch == '-') {
			negate = true;
		} else if (ch == '.') {
			return readReal(source, count, negate);
		} else {
			count = ch - '0';
		}

		while (true) {
			// peek is used so that the character ending the number stays in the reader for the
			// next token.
			ch = source.peek();
			if (PdfUtil.isDigit(ch)) {
				source.read();
				count = (count * 10) + (ch - '0');
			} else {
				break;
			}
		}

		if (ch == '.') {
			source.read();
			return readReal(source, count, negate);
		} else {
			if (negate) {
				count = -count;
			}

			return new PdfInteger(count);
		}
	}

	/**
	 * Each fraction digit adds digit times a multiplier that shrinks tenfold. After "3." the
	 * digits "25" give 3 + 0.2 + 0.05 = 3.25. A second '.' simply ends the number.
	 */
	private static PdfNumber readReal(ContentReader source, int startcount, boolean negate) throws IOException {
		double count = startcount;
		double multiplier = 0.1d;
		int ch;

		while (true) {
			ch = source.peek();

			if (PdfUtil.isDigit(ch)) {
				source.read();
				count += multiplier * (ch - '0');
				multiplier *= 0.1;
			} else {
				break;
			}
		}

		if (negate) {
			count = -count;
		}

		return new PdfNumber(count);
	}

	/**
	 * The '/' has already been consumed. Regular characters (charTypes value 0) are collected, and
	 * #xx becomes one character, so "/A#20B" gives "A B". A lone hex digit such as "#4" before a
	 * delimiter is kept as "#4".
	 */
	private static PdfName readName(ContentReader source) throws IOException, PDFException {
		StringBuffer sb = new StringBuffer();

		int ch = source.peek();
		while (ch != -1 && CharTypes.charTypes[ch] == 0) {
			source.read();
			if (ch == '#') {
				// we have a # expect 2 hex chars, treat as one character literal
				int msc = source.peek();
				if (PdfUtil.isHexDigit(msc)) {
					// we have a valid digit
					source.read();
					int lsc = source.peek();
					if (PdfUtil.isHexDigit(lsc)) {
						// we have a valid digit
						source.read();
						sb.append((char) ((PdfUtil.hexValue(msc) << 4) + PdfUtil.hexValue(lsc)));
					} else {
						// there is only one hex char for this character
						sb.append('#');
						sb.append((char) msc);
					}
				} else {
					// '#' character says 2 hex digits follow, but it is not so
					sb.append('#');
				}
			} else {
				sb.append((char) ch);
			}

			ch = source.peek();
		}

		return new PdfName(sb.toString());
	}

	/**
	 * bracket starts at 1 for the opening parenthesis that was already read. Balanced inner
	 * parentheses are kept, so "(a(b)c)" yields the bytes a(b)c.
	 */
	private static PdfString readLiteralString(int chstart, ContentReader source) throws IOException, PDFException {
		boolean done = false;
		int ach = -1;
		int bracket = 1;
		ByteArrayOutputStream parsed = new ByteArrayOutputStream();

		do {
			ach = source.read();

			if (ach == -1) {
				throw new PDFException("Unterminated string");
			} else if (ach == ')') {
				if (--bracket == 0) {
					done = true;
				} else {
					parsed.write(ach);
				}
			} else if (ach == '(') {
				bracket++;
				parsed.write(ach);
			} else if (ach == '\\') {
				// Escape character
				ach = source.read();

				if (ach == -1) {
					throw new PDFException("Unterminated string");
				} else if (ach == 'n') {
					ach = 10;
				} else if (ach == 'r') {
					ach = 13;
				} else if (ach == 't') {
					ach = 9;
				} else if (ach == 'b') {
					ach = 8;
				} else if (ach == 'f') {
					ach = 12;
				} else if (ach == 13) {
					ach = -1;
					if (source.peek() == 10) {
						source.read();
					}
				} else if (ach == 10) {
					ach = -1;
				} else if (ach >= '0' && ach <= '7') {
					int value = 0;
					value = (ach - '0');
					int nextch = source.peek();
					if ((nextch >= '0') && (nextch <= '7')) {
						source.read();
						value = (value << 3) + (nextch - '0');

						int secondCh = source.peek();
						if (secondCh >= '0' && secondCh <= '7') {
							source.read();
							value = (value << 3) + (secondCh - '0');
						}
					}

					ach = value;
				} else if (ach == '(') {
					ach = '(';
				} else if (ach == ')') {
					ach = ')';
				} else if (ach == '\\') {
					ach = '\\';
				}

				// Unlisted escapes such as "\q" fall through, and the escaped character itself is
				// written.
				if (ach != -1) {
					parsed.write(ach);
				}
			} else {
				parsed.write(ach);
			}
		} while (!done);

		return new PdfString(parsed.toByteArray());
	}

	/**
	 * chstart is the first character after '<'. Whitespace is skipped and each pair of hex digits
	 * forms one byte. An odd final digit is padded with zero, so "<ABC>" gives the bytes AB and
	 * C0.
	 */
	private static PdfString readHexString(int chstart, ContentReader source) throws IOException, PDFException {
		int ch = chstart;
		int index = 0;
		int result = 0;
		ByteArrayOutputStream parsed = new ByteArrayOutputStream();

		while (ch != '>') {
			if (ch == -1) {
				throw new PDFException("Unterminated hex string");
			}

			// The -1 check above must come first, since ch is used as an array index here.
			if (CharTypes.charTypes[ch] != CharTypes.WHITESPACE) {
				result = result << 4;
				if (PdfUtil.isHexDigit(ch)) {

					result += PdfUtil.hexValue(ch);
					index++;

					if (index == 2) {

						parsed.write(result);
						result = 0;
						index = 0;
					}
				} else {

					throw new PDFException("Illegal character " + ch + " in hex string.");
				}
			}

			ch = source.read();
		}

		if (index == 1) {
			parsed.write(result << 4);
		}

		return new PdfString(parsed.toByteArray(), 1);
	}

	/**
	 * Matching is by prefix, so any run of regular characters that begins with true, false or null
	 * maps to that value.
	 */
	private static PdfObject readKeyword(int chstart, ContentReader source) throws IOException, PDFException {
		StringBuffer sb = new StringBuffer();
		sb.append((char) chstart);

		int ch = source.peek();
		while (ch != -1 && CharTypes.charTypes[ch] == 0) {
			source.read();
			sb.append((char) ch);
			ch = source.peek();
		}

		String keyword = sb.toString();
		if (keyword.startsWith("true")) {
			return new PdfBoolean(true);
		} else if (keyword.startsWith("false")) {
			return new PdfBoolean(false);
		} else if (keyword.startsWith("null")) {
			return new PdfNull();
		} else {
			return new PdfKeyword(keyword);
		}
	}

	/**
	 * Any PdfKeyword ends the array, not only "]". Nested << and [ are consumed inside parseToken,
	 * so they never reach this check.
	 */
	private static PdfArray readArray(ContentReader source, LinkedList lookahead, ObjectSource root) throws PDFException {
		PdfArray arr = new PdfArray();
		PdfObject token = parseToken(source, lookahead, root);

		while (true) {
			if (token instanceof PdfEndOfContent) {
				throw new PDFException("Unexpected end of file reading dictionary.");
			} else if (token instanceof PdfKeyword) {
				// a keyword ends the array
				return arr;
			} else {
				arr.add(token);
			}

			token = parseToken(source, lookahead, root);
		}
	}

	/**
	 * Tokens are collected until a keyword and then paired as key and value. For "/A 1 /B >>" the
	 * result is {A: 1}: the unpaired last token is dropped, and a key that is not a name stops
	 * pairing with what has been built so far.
	 */
	private static PdfDictionary readDictionary(ContentReader source, LinkedList lookahead, ObjectSource root) throws PDFException {
		Vector vals = new Vector();
		PdfObject token = parseToken(source, lookahead, root);

		while (true) {
			if (token instanceof PdfEndOfContent) {
				throw new PDFException("Unexpected end of file reading dictionary.");
			} else if (token instanceof PdfKeyword) {
				PdfDictionary dict = new PdfDictionary();

				if (vals.size() > 0) {
					int ii = 0;
					while (ii + 1 < vals.size()) {
						PdfObject akey = (PdfObject) vals.get(ii++);
						if (!(akey instanceof PdfName)) {
							return dict;
						}
						PdfObject aval = (PdfObject) vals.get(ii++);
						dict.put(akey.toString(), aval);
					}
				}

				// end of dictionary
				return dict;
			} else {
				// Key and value
				vals.add(token);
			}

			token = parseToken(source, lookahead, root);
		}
	}

	/**
	 * Verifies the object number and generation number against ref, reading straight from the
	 * reader because the queue starts empty. The following obj keyword is not consumed here.
	 */
	public static void checkObjectHeader(ContentReader source, PdfReference ref) throws PDFException {
		LinkedList parseQueue = new LinkedList();

		PdfObject token = nextToken(source, parseQueue);
		if (token instanceof PdfInteger) {
			PdfInteger num = (PdfInteger) token;
			if (num.getValue() != ref.getObjectNumber()) {
				throw new PDFException("Object Header: Object Number Mismatch");
			}
		} else {
			throw new PDFException("Object Header: Invalid");
		}

		token = nextToken(source, parseQueue);
		if (token instanceof PdfInteger) {
			PdfInteger gen = (PdfInteger) token;
			if (gen.getValue() != ref.getGenerationNumber()) {
				throw new PDFException("Object Header: Generation Number Mismatch");
			}
		} else {
			throw new PDFException("Object Header: Invalid");
		}
	}

}
