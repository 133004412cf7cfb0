/*
 * Turns PDF font dictionaries into renderable Font objects: loadFont checks a per-factory cache,
 * then createFont dispatches on Subtype to the Type3, Type0 (composite) or simple-font path. Each
 * path resolves an encoding, a descriptor and, if present, an embedded font program, then attaches
 * ToUnicode data and glyph widths. Embedded programs are cached separately by stream reference, so
 * several dictionaries sharing one font file parse it once. Any unrecoverable problem goes through
 * fallbackFont, which either substitutes Helvetica or throws, depending on the global
 * error-handling setting.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Typeface;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.io.ObjectCache;
import com.solvalio.android.pdf.io.PdfRectUtil;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.fonts.program.FontException;
import com.solvalio.android.pdfViewer.fonts.program.FontProgram;
import com.solvalio.android.pdfViewer.fonts.encoding.Encoding;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphList;
import com.solvalio.android.pdfViewer.fonts.standard.StandardFontDescriptors;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * <p>Title: FontFactory</p>
 *
 * <p>Description: This class is responsible for creating/loading the various fonts.</p>
 */
public class FontFactory {
	/**
	 * Holds each font twice: once under its PdfReference (the most recently created size) and once
	 * under "reference:size" for an exact-size hit.
	 */
	private ObjectCache fontCache = new ObjectCache();
	/**
	 * Embedded font programs keyed by the font stream's reference, shared across font dictionaries
	 * and sizes.
	 */
	private ObjectCache fontFileCache = new ObjectCache();
	/**
	 * Suffix for generated Type3 names; it advances only when a Type3 dictionary has no name of
	 * its own, so generated names stay unique within this factory.
	 */
	private int type3Count = 1;
	private CidFontLoader cidFontLoader;

	private static final String baseFontKey = "basefont";
	private static final String firstCharKey = "firstchar";
	private static final String lastCharKey = "lastchar";
	private static final String widthsKey = "widths";
	private static final String fontDescriptorKey = "fontdescriptor";
	private static final String missingWidthKey = "missingwidth";

	private static final String type0Value = "type0";
	private static final String type3Value = "type3";
	private static final String cidFontType0Value = "cidfonttype0";
	private static final String cidFontType2Value = "cidfonttype2";
	private static final String cidSystemInfoKey = "CIDSystemInfo";
	private static final String registryKey = "registry";
	private static final String orderingKey = "ordering";
	private static final String adobeValue = "Adobe";
	private static final String identityValue = "Identity";
	
	/**
	 * Maps four-letter abbreviations of the standard 14 font names, plus "Helvetica" itself, to
	 * their full names; read by getStandardName and getStandardFont.
	 */
	private static Hashtable<String, String> standardFontNames = new Hashtable<String, String>();
	static{
		standardFontNames.put("CoBO", "Courier-BoldOblique");
		standardFontNames.put("CoBo", "Courier-Bold");
		standardFontNames.put("CoOb", "Courier-Oblique");
		standardFontNames.put("Cour", "Courier");
		standardFontNames.put("HeBO", "Helvetica-BoldOblique");
		standardFontNames.put("HeBo", "Helvetica-Bold");
		standardFontNames.put("HeOb", "Helvetica-Oblique");
		standardFontNames.put("Helv", "Helvetica");
		standardFontNames.put("Helvetica", "Helvetica");
		standardFontNames.put("Symb", "Symbol");
		standardFontNames.put("TiBI", "Times-BoldItalic");
		standardFontNames.put("TiBo", "Times-Bold");
		standardFontNames.put("TiIt", "Times-Italic");
		standardFontNames.put("TiRo", "Times-Roman");
		standardFontNames.put("ZaDb", "ZapfDingbats");		
	}

	/**
	 * Helvetica at size 10, built once at class load; it is the font handed to CidFontLoader and
	 * the source of the program that loadSubstituteFont returns.
	 */
	private static final Font defaultFont;

	static {
		defaultFont = FontRegistry.getFont("Helvetica", 10f, Encoding.getEncoding("StandardEncoding"), StandardFontDescriptors.getDefault());
	}

	/**
	 * Returns the font for the given font dictionary, cached by its reference and size.
	 * @param fontRef The font dictionary.
	 * @param fontSize The size requested for the font.
	 */
	public Font loadFont(PdfDictionary fontRef, float fontSize, RenderContext renderContext, AppearanceResources appearanceResources, int depth) throws PDFException {
		// Fonts without an indirect reference are never cached, so they are rebuilt on every call.
		PdfReference ref = fontRef.getReference();

		if (ref != null) {
			// For example, a reference printing as "12 0 R" at size 10 gives the key "12 0
			// R:10.0".
			String key = ref.toString() + ":" + fontSize;

			Font font = (Font) fontCache.get(key);

			if (font != null) {
				return font;
			}

			// No exact-size entry, but the font may exist at another size; deriving from it avoids
			// re-parsing the dictionary and any embedded program.
			font = (Font) fontCache.get(ref);

			if (font != null){
				if (font.getSize() != fontSize){
					font = font.deriveFont(fontSize);
					fontCache.put(key, font);
				}
				return font;
			}

		}

		Font font = createFont(fontRef, fontSize, renderContext, appearanceResources, depth);

		if (ref != null) {
			// This overwrites the reference entry, so a later request at a third size derives from
			// this newest font.
			fontCache.put(ref, font);
			fontCache.put(ref.toString() + ":" + fontSize, font);
		}
		return font;
	}

	private Font createFont(PdfDictionary fontRef, float fontSize, RenderContext renderContext, AppearanceResources appearanceResources, int depth) throws PDFException {
		Font font;
		ToUnicodeMap tounicode = loadToUnicode(fontRef);
		
		// Type3 is tested first because it takes its glyphs from the dictionary's own procedures
		// and needs the render context and depth, which no other path uses.
		if (fontRef.get("Subtype").nameEquals(type3Value)) {
			font = loadType3Font(fontRef, fontSize, renderContext, appearanceResources, depth);
			font.setToUnicode(tounicode);
			return font;
		} else if (fontRef.get("Subtype").nameEquals(type0Value)) {
			return loadType0Font(fontRef, fontSize, tounicode);
		} else if (fontRef.get("Subtype").nameEquals(cidFontType0Value)  || 
				fontRef.get("Subtype").nameEquals(cidFontType2Value)) {
			// CIDFontType0 and CIDFontType2 dictionaries are handled only as descendants inside
			// loadType0Font, never on their own.
			return fallbackFont(fontSize, fontRef.get("Subtype") + " fonts not supported.");
		} 
		
		PdfObject baseFontNameRef = fontRef.get(baseFontKey);
			
		if (baseFontNameRef == null) {
			return fallbackFont(fontSize, "Missing base font name.");
		}

		String baseFontName = baseFontNameRef.asString();
		FontProgram loadedFontFile = null;
		Encoding encoding;
		FontDescriptor fd = createFontDescriptor((PdfDictionary)fontRef.get(fontDescriptorKey));
		
		// If the PDF contains an embedded font file, load that up.  Certain fonts won't be embedded (such as the standard 14)
		if (fd == null || (fd.getFontFile() == null && fd.getFontFile2() == null && fd.getFontFile3() == null)) {
						
			encoding = resolveEncoding(baseFontName, fontRef, null, null);
			font = FontRegistry.getFont(baseFontName, fontSize, encoding, fd);
		} else {
			try {
				loadedFontFile = loadEmbeddedFont(fd);
				// The embedded program's built-in encoding serves as the default, and the program
				// is also passed on so Differences glyph names with no Unicode value can be
				// resolved to glyph indexes.
				encoding = resolveEncoding(baseFontName, fontRef, loadedFontFile.getEncoding(), loadedFontFile);
				
				font = new Type1Font(loadedFontFile, fontSize, baseFontName, encoding, fd);
				font.setEmbedded(true);
			} catch (FontException e) {
				// A FontException covers both unsupported FontFile3 subtypes and parse failures;
				// the font then becomes the fallback, which still receives the ToUnicode map and
				// widths below.
				font = fallbackFont(fontSize, e.getMessage());
			}
		}
		
		font.setToUnicode(tounicode);

		applyWidths(font, fontRef, fd);

		return font;
	}

	/**
	 * Any failure here, including one thrown while parsing the CMap, yields null so a bad
	 * ToUnicode entry never prevents the font itself from loading.
	 */
	private ToUnicodeMap loadToUnicode(PdfDictionary fontRef) {
		try {
			PdfObject po = fontRef.get("ToUnicode");
			
			if (po == null)
				return null;
			
			if (po instanceof PdfStream)
				return new ToUnicodeMap((PdfStream) po);
			
			if (!(po instanceof PdfName))
				return null;
			
			// A named ToUnicode, which refers to a predefined CMap, is read from a bundled
			// class-path resource; an unknown name returns null.
			InputStream in = getClass().getResourceAsStream("/org/apache/fontbox/cmap/" + ((PdfName) po).getName());
			
			if (in == null)
				return null;
			
			return new ToUnicodeMap(in);
			
		} catch (Throwable ex){
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * The third argument is the embedded program's own encoding, or null when no program is
	 * loaded; its presence decides whether symbolic base-font names may override a named or
	 * dictionary encoding.
	 */
	private Encoding resolveEncoding(String baseFontName, PdfDictionary fontRef, Encoding defualtEncoding, FontProgram fontProgram) throws PDFException {
		Encoding encoding;
		
		if (fontRef.get("Encoding") == null){
			// With no Encoding entry, the three Wingdings spellings get WindowsSymbol and every
			// other font keeps the program encoding, which may be null.
			if (PdfUtil.nameMatches(baseFontName, "Wingdings") || PdfUtil.nameMatches(baseFontName, "Wingdings2") || PdfUtil.nameMatches(baseFontName, "Wingdings 2")){
				encoding = Encoding.getEncoding("WindowsSymbol");
			} else {
				encoding = defualtEncoding;
			}

		} else {
			PdfObject encodingObj = fontRef.get("Encoding");

			if (encodingObj instanceof PdfName) {
				
				String encodingName = ((PdfName) encodingObj).getName();
				
				// Only for non-embedded fonts does a symbolic base name replace the named
				// encoding; for example, BaseFont Symbol with Encoding WinAnsiEncoding and no
				// program resolves to the Symbol encoding.
				if (defualtEncoding == null){
					if (PdfUtil.nameMatches(baseFontName, "Symbol")){
						encodingName = "Symbol";
					} else if (PdfUtil.nameMatches(baseFontName, "ZapfDingbats") || PdfUtil.nameMatches(baseFontName, "MonotypeSorts")){
						encodingName = "ZapfDingbats";
					} else if (PdfUtil.nameMatches(baseFontName, "Wingdings")){
						encodingName = "Wingdings";
					}
				}

				encoding = Encoding.getEncoding(encodingName);
				
			} else if (encodingObj instanceof PdfDictionary) {
				PdfDictionary encodingDict = (PdfDictionary) encodingObj;
				// The starting encoding is the program's; a BaseEncoding entry replaces it, and
				// without a program the symbolic names, then BaseEncoding, then StandardEncoding
				// are tried in that order.
				encoding = defualtEncoding;

				if (defualtEncoding == null){
					if (PdfUtil.nameMatches(baseFontName, "Symbol")){
						encoding = Encoding.getEncoding("Symbol");
					} else if (PdfUtil.nameMatches(baseFontName, "ZapfDingbats") || PdfUtil.nameMatches(baseFontName, "MonotypeSorts")){
						encoding = Encoding.getEncoding("ZapfDingbats");
					} else if (PdfUtil.nameMatches(baseFontName, "Wingdings")){
						encoding = Encoding.getEncoding("Wingdings");
					} else if (encodingDict.get("BaseEncoding") != null){
						encoding = Encoding.getEncoding(((PdfName) encodingDict.get("BaseEncoding")).getName());
					} else {
						encoding = Encoding.getEncoding("StandardEncoding");
					}
				} else if (encodingDict.get("BaseEncoding") != null){
					encoding = Encoding.getEncoding(((PdfName) encodingDict.get("BaseEncoding")).getName());
				}

				if (encodingDict.get("Differences") != null) {
					PdfArray diffs = (PdfArray) encodingDict.get("Differences");
					// apply the differences to a copy of the encoding
					encoding = (Encoding) encoding.clone();
					applyDifferences(encoding, diffs, fontProgram);	
				}
			} else {
				// Any Encoding entry that is neither a name nor a dictionary results in a null
				// encoding.
				encoding = null;
			}
		}
		
		return encoding;
	}

	/**
	 * Differences is a list in which an integer sets the current code and each following name is
	 * assigned to that code, then the code is incremented; for example, [32 /space /a 65 /B] maps
	 * 32 to space, 33 to a and 65 to B.
	 */
	private void applyDifferences(Encoding encoding, PdfArray diffs, FontProgram fontProgram) throws PDFException {
		if (diffs.size() == 0)
			return;
		
		// The first entry is read as the starting code.
		int code = PdfUtil.toInt(diffs.get(0));

		for (int c = 1; c < diffs.size(); c++) {
			
			PdfObject obj = diffs.get(c);
			
			if (obj instanceof PdfInteger) {
				code = PdfUtil.toInt(obj);
			} else {
				
				String glyphName = ((PdfName) obj).getName();
				// A name known to GlyphList is stored by its Unicode value; otherwise the embedded
				// program's glyph index for that name is used, and 0 when there is no program or
				// the lookup throws.
				Integer unicode = GlyphList.getUnicode(glyphName);
				int glyphIndex = 0;
				if (unicode == null){
					if (fontProgram != null){
						try {
							glyphIndex = fontProgram.getGlyphIndex(glyphName);
						} catch (IOException e) {
						}
					} 
				} else {
					glyphIndex = unicode.intValue();
				}

				encoding.setMapping(code, (char) glyphIndex, glyphName);
				code++;
			}
			
		}
		
		// The suffix is appended whenever the array is non-empty, even if it holds only a starting
		// code.
		encoding.setName(encoding.getName() + "-Delta");
	}

	private void applyWidths(Font font, PdfDictionary fontDictionary, FontDescriptor fd) throws PDFException {
		// FirstChar and LastChar default to 0 when absent.
		int fc = PdfRectUtil.getInt(fontDictionary.get(firstCharKey), 0);
		int lc = PdfRectUtil.getInt(fontDictionary.get(lastCharKey), 0);
		PdfArray widths = (PdfArray) fontDictionary.get(widthsKey);

		// Width entries are copied in order, so w[0] belongs to FirstChar; an absent or empty
		// Widths array is passed on as null.
		float[] w = null;
		
		if (widths != null && widths.size() > 0){
			w = new float[widths.size()];

			for (int c = 0; c < widths.size(); c++){
				w[c] = (float) widths.get(c).doubleValue();
			}
		}

		font.setWidths(fc, lc, w);

		// The descriptor reports -1 for an unset MissingWidth, in which case the font keeps its
		// own default.
		if (fd != null && fd.getMissingWidth() != -1 ) {
			font.setMissingWidth(fd.getMissingWidth());
		}
	}

	/**
	 * If several font files are present, the later checks overwrite the earlier ones, so FontFile3
	 * wins over FontFile2, which wins over FontFile.
	 */
	private FontProgram loadEmbeddedFont(FontDescriptor fd) throws PDFException, FontException {
		PdfStream fontStream = null;

		if (fd.getFontFile() != null)
			fontStream = fd.getFontFile();

		if (fd.getFontFile2() != null)
			fontStream = fd.getFontFile2();
		
		if (fd.getFontFile3() != null) {
			fontStream = fd.getFontFile3();
			
			PdfObject subtype = fontStream.get("Subtype");
			
			// FontFile3 streams must name their format; only Type1, MMType1, Type1C, CIDFontType0C
			// and OpenType (case-insensitive) are accepted.
			if (!(subtype instanceof PdfName))
				throw new FontException("Unable to handle " + subtype + " fonts.");
			
			String st = ((PdfName) subtype).getName();
			
			// Better make sure we have a font stream that we can handle.
			if (!"Type1".equalsIgnoreCase(st) && !"MMType1".equalsIgnoreCase(st) && !"Type1C".equalsIgnoreCase(st) && !"CIDFontType0C".equalsIgnoreCase(st) 
					&& !"OpenType".equalsIgnoreCase(st))
				throw new FontException("Unable to handle " + st + " fonts.");
		}
		
		if (fontStream == null)
			throw new FontException("Missing font file.");

		// Every error while building the program, including runtime errors, is logged and turned
		// into a FontException so callers can fall back instead of failing the page.
		try {
			FontProgram fp = (FontProgram) fontFileCache.get(fontStream.getReference());

			if (fp != null)
				return fp;
			
			fp = new FontProgram(ByteBuffer.wrap(fontStream.getData()));
			fontFileCache.put(fontStream.getReference(), fp);
			return fp;
		} catch (Throwable ex){
			DebugFlags.logError(ex);
			throw new FontException("Error creating embedded font.");
		}
	}

	/**
	 * A Type0 font is built from its DescendantFonts array; each descendant is loaded as a CID
	 * font, given widths, a CID-to-GID map or CID-to-Unicode map and the parent's Encoding CMap,
	 * and the results are wrapped in one Type0Font.
	 */
	private Font loadType0Font(PdfDictionary fontDictionary, float fontSize, ToUnicodeMap tounicode) throws PDFException {
		Font type0Font;
		
		type0Font = null;
		String baseFont = ((PdfName) fontDictionary.get(baseFontKey)).getName();
		// DW is not reset per descendant, so a value set by one descendant carries into later ones
		// that lack DW; 1000 applies until then.
		int defaultWidth = 1000;
		CidWidths cidWidths = null;
		
		PdfArray descendantFonts = (PdfArray) fontDictionary.get("DescendantFonts");
		PdfArray[] dw2 = new PdfArray[descendantFonts.size()];
		PdfArray[] w2 = new PdfArray[descendantFonts.size()];
		Font[] descendantFont = new Font[descendantFonts.size()];
		String[] names = new String[descendantFonts.size()];
		
		for (int c = 0; c < descendantFonts.size(); c++) {
			
			PdfDictionary desc = (PdfDictionary) descendantFonts.get(c);

			// Only the first descendant uses its BaseFont; others get generated names such as
			// "descFont1".
			if (c == 0 && desc.get("BaseFont") != null)
				names[c] = ((PdfName) desc.get("BaseFont")).getName();
			else
				names[c] = "descFont" + c;
			
			if (desc.get("DW") != null)
				defaultWidth = PdfUtil.toInt(desc.get("DW"));
			
			if (desc.get("DW2") != null){
				dw2[c] = (PdfArray) desc.get("DW2");
			}
			
			PdfObject wObject = desc.get("W");
			
			// Each W array is parsed against the current default width, and the parsed table from
			// the last descendant having one is the table applied from then on.
			if (wObject != null && wObject instanceof PdfArray)
				cidWidths = parseCidWidths((PdfArray) wObject, defaultWidth);	
			
			if (desc.get("W2") != null){
				w2[c] = (PdfArray) desc.get("W2");
			}
			
			// A descendant without a FontDescriptor makes the whole Type0 font the fallback font.
			if (desc.get("FontDescriptor") == null)
				return fallbackFont(fontSize, "Missing FontDescriptor in Type0 font.");
			
			PdfDictionary fontDescriptor = (PdfDictionary) desc.get("FontDescriptor");
			FontDescriptor fd = createFontDescriptor(fontDescriptor);
			
			descendantFont[c] = loadCidFont(desc, fd, fontSize, names[c]);
			
			if (fontDescriptor.get(missingWidthKey) != null)
				descendantFont[c].setMissingWidth(PdfUtil.toInt(fontDescriptor.get(missingWidthKey)));
			else
				descendantFont[c].setMissingWidth(defaultWidth);
			
			StringBuffer cidToGid = null;
			
			if (descendantFont[c] instanceof CidFontBase){
								
				PdfName subType = (PdfName) desc.get("Subtype");					

				// A missing subtype is treated as CIDFontType0; if there is no CIDToGIDMap stream,
				// a FontFile3 program without its own Unicode mapping falls back to the ToUnicode
				// map.
				if (subType == null || subType.nameEquals("CIDFontType0")){

					cidToGid = readCidToGidMap(desc);
					
					if (cidToGid == null && fd.getFontFile3() != null &&
							!((CidFontBase) descendantFont[c]).hasUnicodeMapping() && tounicode != null)
						((CidFontBase)descendantFont[c]).setCidToUnicode(tounicode);

				} else if (subType.nameEquals("CIDFontType2")){
					// CIDFontType2 reads the CIDToGIDMap only when a program is embedded; a
					// non-embedded TrueType CID font maps CIDs through ToUnicode instead.
					if (fd.getFontFile() != null || fd.getFontFile2() != null || fd.getFontFile3() != null){						
						cidToGid = readCidToGidMap(desc);
					} else {
						if (tounicode != null)
							((CidFontBase)descendantFont[c]).setCidToUnicode(tounicode);
					}
				}
				
				((CidFontBase)descendantFont[c]).setCidToGidMap(cidToGid);
				
				try {
				// The Encoding entry is either a predefined CMap name or, through the cast below,
				// an embedded CMap stream; a missing entry fails the cast and is handled by the
				// generic catch.
				PdfObject encoding = fontDictionary.get("Encoding");
				
					if (encoding instanceof PdfName){
						String enc = ((PdfName) encoding).getName();
						((CidFontBase)descendantFont[c]).setEncodingName(enc);
					} else {						
						PdfStream encodingStream = (PdfStream) encoding;
						((CidFontBase)descendantFont[c]).loadEncoding(encodingStream.getDataStream());
					}
				} catch (PDFException ex){
					// PDFException is rethrown unchanged so it is not swallowed by the broader
					// catch below.
					throw ex;
				} catch (Exception ex){
					ex.printStackTrace();
					return fallbackFont(fontSize, "Missing FontDescriptor in Type0 font.");
				}
				
				((CidFontBase)descendantFont[c]).setCidWidths(0,255, cidWidths);
				
				// The first two DW2 entries are passed as the vertical default position and
				// displacement.
				if (dw2[c] != null)
					((CidFontBase)descendantFont[c]).setVerticalDefaults(PdfUtil.toInt(dw2[c].get(0)), PdfUtil.toInt(dw2[c].get(1)));
			}
		}
		
		type0Font = new Type0Font(baseFont, fontSize, descendantFont);
		
		if (tounicode != null)
			type0Font.setToUnicode(tounicode);	
		
		return type0Font;
	}

	/**
	 * Chooses the CID font source: an embedded program when one exists, otherwise the
	 * CIDSystemInfo registry and ordering decide between a FontRegistry lookup, CidFontLoader or
	 * the fallback.
	 */
	private Font loadCidFont(PdfDictionary desc, FontDescriptor fd, float fontSize, String name) throws PDFException {
		Font cidFont;

		cidFont = null;
		// without an embedded font file, find the font from its CIDSystemInfo
		if (fd.getFontFile() == null && fd.getFontFile2() == null && fd.getFontFile3() == null) {
			PdfDictionary cidSystemInformation = (PdfDictionary) desc.get(cidSystemInfoKey);
			String registry, ordering;

			if (cidSystemInformation == null)
				return fallbackFont(fontSize, "Unknown CID font.");
			
			registry = ((PdfString) cidSystemInformation.get(registryKey)).getText();
			ordering = ((PdfString) cidSystemInformation.get(orderingKey)).getText();

			// For the Adobe-Identity ordering, wrap the matching font in a CID font.
			if (PdfUtil.nameMatches(registry, adobeValue) && PdfUtil.nameMatches(ordering, identityValue)){
				Encoding encoding = Encoding.getEncoding("identity");
				PdfName pn = (PdfName) desc.get("Subtype");
				boolean type2 = (pn != null && pn.nameEquals("CIDFontType2"));
				
				Font font = FontRegistry.getFont(name, fontSize, encoding, fd);
				
				if (font != null){
					if (font instanceof Type1Font){
						cidFont = new CidFont(((Type1Font)font).getFontProgram(), fontSize, name, fd, encoding);
						((CidFont)cidFont).setType2(type2);
						return cidFont;
					} else if (font instanceof TypefaceFont){
						Typeface tf = ((TypefaceFont)font).getTypeface();
						cidFont = new TypefaceCidFont(tf, font.getSize(), name, encoding, fd);
						((TypefaceCidFont)cidFont).setType2(type2);
						return cidFont;
					} 
				}
				return fallbackFont(fontSize, "Unable to find font: " + name);
				
			} else if (PdfUtil.nameMatches(registry, adobeValue)){
				try {
					cidFont = getCidFontLoader().loadFont(defaultFont, registry, ordering, name, fd, fontSize);
					
					if (cidFont != null)
						return cidFont;
					
					return fallbackFont(fontSize, "Unknown CID font: " + registry + "::" + ordering);
					
				} catch (PDFException e) {
					return fallbackFont(fontSize, e.getMessage());
				} catch (IOException e) {
					return fallbackFont(fontSize, "Error loading font: " + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					return fallbackFont(fontSize, "Error creating font.");
				}
			} else {
				return fallbackFont(fontSize, "Unknown CID font: " + registry + "::" + ordering); 
			}
			
		} else {
			
			try {
				FontProgram fp = loadEmbeddedFont(fd);
				// Embedded CID programs are given no encoding here; mapping comes later from the
				// CID-to-GID or CID-to-Unicode maps and the parent's CMap.
				cidFont = new CidFont(fp, fontSize, name, fd, null);
				cidFont.setEmbedded(true);
			} catch (FontException e) {
				return fallbackFont(fontSize, e.getMessage());
			}
		}

		return cidFont;
	}

	/**
	 * W holds two entry forms: "c [w1 w2 ...]" gives consecutive CIDs from c, and "first last w"
	 * gives one width to a range; for example, [1 [500 600] 10 12 250] sets CID 1 to 500, 2 to 600
	 * and 10 through 12 to 250.
	 */
	private CidWidths parseCidWidths(PdfArray W, int defaultWidth) throws PDFException {
		int idx = 0;

		CidWidths cidWidths = new CidWidths(defaultWidth);

		while (idx < W.size()) {
			
			int start = PdfUtil.toInt(W.get(idx));
			PdfObject next = W.get(idx + 1);
			
			// A start value with nothing after it ends parsing.
			if (next == null)
				break;
			
			if (next != null) {
				if (next instanceof PdfArray) {
					for (int c = 0; c < ((PdfArray) next).size(); c++)
						cidWidths.setWidth(start + c, PdfUtil.toInt(((PdfArray) next).get(c)));
					idx += 2;
				} else {
					int end = PdfUtil.toInt(next);
					
					int width = PdfUtil.toInt(W.get(idx + 2));

					// The loop counter is a long so a range ending at Integer.MAX_VALUE still
					// terminates.
					for (long c = start; c <= end; c++)
						cidWidths.setWidth((int) c, width);
					
					idx += 3;
				}
			}
		}
		
		return cidWidths;
	}

	/**
	 * Returns null unless CIDToGIDMap is a stream, so a name value such as Identity produces no
	 * map.
	 */
	private StringBuffer readCidToGidMap(PdfDictionary desc) throws PDFException {
		StringBuffer cidToGid = null;
		PdfObject cidToGidMapRef = desc.get("CIDToGIDMap");

		if (cidToGidMapRef != null && cidToGidMapRef instanceof PdfStream) {
			
			PdfStream cidToGidMapStream = (PdfStream) cidToGidMapRef;
			cidToGid = new StringBuffer();
			byte[] data = cidToGidMapStream.getData();

			// Each big-endian two-byte pair becomes one char whose position is the CID and value
			// the GID; bytes 00 05 01 02 give CID 0 to GID 5 and CID 1 to GID 258, and a trailing
			// odd byte is ignored.
			for (int c = 0; c + 1 < data.length; c += 2){
				int i = (data[c] & 0xff) << 8 | data[c + 1] & 0xff;
				cidToGid.append((char) i);
			}
		}
		
		return cidToGid;
	}

	private Font loadType3Font(PdfDictionary fontDictionary, float fontSize, RenderContext renderContext, AppearanceResources appearanceResources, int depth) throws PDFException {
		// For example, the first unnamed Type3 font is "Type3-1", and the counter then moves to 2.
		String name = "Type3-" + type3Count;
		
		if (fontDictionary.get("name") != null) {
			name = ((PdfName) fontDictionary.get("name")).getName();
		} else {
			type3Count++;
		}
		
		Encoding encoding = resolveEncoding(name, fontDictionary, null, null);
		Font font = new Type3Font(fontDictionary, name, encoding, fontSize, renderContext, appearanceResources, depth);
		font.setEmbedded(true);
		
		// Type3 fonts have no descriptor here, so no MissingWidth is applied.
		applyWidths(font, fontDictionary, null);
		
		return font;
	}

	public final static Font getDefaultFont() {
		return defaultFont;
	}

	private FontDescriptor createFontDescriptor(PdfDictionary fontDescriptor) throws PDFException {
		FontDescriptor fd = null;

		if (fontDescriptor != null) {
			fd = new FontDescriptor(fontDescriptor);
		}
		return fd;
	}

	/**
	 * Depending on the global setting, either returns Helvetica at the requested size with
	 * StandardEncoding and no descriptor, or throws a PDFException carrying the message.
	 */
	public static Font fallbackFont(double fontSize, String message) throws PDFException {
		if (PDFErrorHandling.isUseSubstituteFont())
			return FontRegistry.getFont("Helvetica", (float) fontSize, Encoding.getEncoding("StandardEncoding"), null);
		else
			throw new PDFException(message);
	}

	/**
	 * Same setting as fallbackFont, but returns the program inside the default font, cast to
	 * Type1Font.
	 */
	static FontProgram loadSubstituteFont(String message) throws PDFException {
		if (PDFErrorHandling.isUseSubstituteFont())
			return ((Type1Font)defaultFont).getFontProgram();
		else
			throw new PDFException(message);
	}

	/**
	 * Created on first use so documents without non-identity Adobe CID fonts never build a loader.
	 */
	private CidFontLoader getCidFontLoader() {
		if (cidFontLoader == null)
			cidFontLoader = new CidFontLoader();
		return cidFontLoader;
	}
	
	/**
	 * Returns the standard font name associated with the given abbreviated font name, or null if
	 * the given name is not one of the known abbreviations.
	 * 
	 * @param encodedName Abbreviated standard font name.
	 * @return Standard font name, or null if not one of those names.
	 * */
	public static String getStandardName(String encodedName) {
		return standardFontNames.get(encodedName);
	}
	
	/**
	 * Returns null for unknown abbreviations; known ones are looked up in FontRegistry by full
	 * name with no encoding or descriptor.
	 */
	public static Font getStandardFont(String encodedName, float fontSize) {
		String typefaceName = standardFontNames.get(encodedName);
		
		if (typefaceName != null)
			return FontRegistry.getFont(typefaceName, fontSize, null, null);
		
		return null;
	}

}
