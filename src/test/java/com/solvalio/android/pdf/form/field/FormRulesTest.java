/*
 * Checks form rules on small PDFs built with FormsTest.open, each test writing its own document
 * into the temporary folder. The rules covered are lookup by dotted names, naming under a parent
 * without /T, choice-field flag bits, text placement and auto size in combo appearances, colour
 * edits to a default appearance, unit parsing and XFA binding.
 */
package com.solvalio.android.pdf.form.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.annotations.freetext.ComboWidget;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PdfBuilder;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the form jobs rest on: dotted-name lookup, names under nameless parents, choice flags, units, XFA binds. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
	/**
	 * Gives each test a fresh folder for the generated PDFs and saved copies.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsDottedNamesByWholeParts() throws Exception {
		// Objects are numbered from 20 in array order: grp is 20 with kids a (21) and ab (22),
		// each holding a text field c (23 and 24), and 25 is a parent without /T whose kid 26 is
		// x. Only 20 and 25 lack /Parent, so only they become top-level fields.
		PDFDocument doc = FormsTest.open(tmp, "", new String[] { "<</T(grp)/Kids[21 0 R 22 0 R]>>",
				"<</T(a)/Parent 20 0 R/Kids[23 0 R]>>", "<</T(ab)/Parent 20 0 R/Kids[24 0 R]>>",
				"<<" + FormsTest.W + "/Rect[0 0 9 9]/Parent 21 0 R/FT/Tx/T(c)/V(1)>>",
				"<<" + FormsTest.W + "/Rect[0 0 9 9]/Parent 22 0 R/FT/Tx/T(c)/V(2)>>",
				"<</Kids[26 0 R]>>", "<<" + FormsTest.W + "/Rect[0 0 9 9]/Parent 25 0 R/FT/Tx/T(x)>>" });
		BaseFormField grp = FormsTest.field(doc, "grp");
		// AB matches ab whatever the case, and a.c does not stop at the a prefix of ab, so each
		// part must match a whole name; the full name keeps the stored case.
		assertEquals("2", ((TextField) grp.findField("AB.c")).getValue());
		assertEquals("1", ((TextField) grp.findField("a.c")).getValue());
		assertEquals("grp.ab.c", grp.findField("ab.c").getFullFieldName());
		// The nameless parent adds no part to the name, so its kid is keyed as plain x.
		assertTrue(doc.getAcroForm().getFieldMap().containsKey("x"));
	}

	@Test
	public void setsChoiceFlags() throws Exception {
		ComboField color = (ComboField) FormsTest.field(FormsTest.form(tmp), "color");
		// Sets both bits at once, then clears only the combo bit; the edit bit must survive that.
		color.setFieldFlags(ChoiceFormField.COMBO_FLAG | ChoiceFormField.EDIT_FLAG);
		color.setCombo(false);
		assertFalse(color.isCombo());
		assertTrue(color.isEditable());
		color.setSpellCheck(false);
		assertFalse(color.isSpellCheck());
		color.setSpellCheck(true);
		assertTrue(color.isSpellCheck());
	}

	@Test
	public void placesComboTextAsQuaddingSays() throws Exception {
		// Every widget shares this combo dictionary up to /Q; the loop appends quadding 0, 1 or 2
		// and a name, giving left, centred and right text.
		String combo = FormsTest.W + "/Rect[0 0 100 20]/FT/Ch/Ff 131072/Opt[(ab)]/V(ab)/Q ";
		PDFDocument doc = FormsTest.open(tmp, "", new String[] { "<<" + combo + "0/T(l)>>", "<<" + combo + "1/T(c)>>", "<<" + combo + "2/T(r)>>" });
		float[] x = new float[3];
		for (int i = 0; i < 3; i++) {
			ComboField f = (ComboField) FormsTest.field(doc, "lcr".substring(i, i + 1));
			f.refreshWidgets();
			// Captures the x of the first Td that starts a line in the rebuilt appearance, which
			// is where the text begins.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\n([-0-9.]+) [-0-9.]+ Td").matcher(FormsTest.appearance(FormsTest.widget(doc, f.getFieldName(), 0), "Td"));
			assertTrue(m.find());
			x[i] = Float.parseFloat(m.group(1));
		}
		// Left-quadded text starts at the 2-unit padding.
		assertEquals(2, x[0], 1e-3);
		// centred: (100 - width) / 2; right: 100 - width - 2
		assertEquals(2 * x[1], x[2] + 2, 1e-3);
		assertTrue(x[1] > 2 && x[2] > x[1]);
		// auto size on a field turned a three-quarter turn (a negative turned height) gives a size of 4 or more
		doc = FormsTest.open(tmp, "", new String[] { "<<" + combo.replace("12 Tf", "0 Tf") + "0/T(t)/MK<</R 270>>>>" });
		ComboWidget turned = (ComboWidget) FormsTest.widget(doc, "t", 0);
		turned.fitFontSize();
		assertTrue(turned.getFont().getSize() >= 4);
	}

	@Test
	public void aFittedFontSizeStaysInTheWidgetsDa() throws Exception {
		// a list with no DA of its own (the form's is used) opens, with a whole Tf in its DA
		PDFDocument doc = FormsTest.open(tmp, "/DA(/Helv 0 Tf 0 g)", new String[] { "<</Type/Annot/Subtype/Widget/P 10 0 R/F 4/DA(/Helv 0 Tf 0 g)/Rect[0 0 100 20]/FT/Tx/T(a)>>",
				"<</Type/Annot/Subtype/Widget/P 10 0 R/F 4/Rect[0 30 100 50]/FT/Ch/Opt[(ab)]/T(b)>>" });
		assertTrue(FormsTest.widget(doc, "b", 0).getDefaultAppearance().endsWith(" Tf"));
		com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation w = FormsTest.widget(doc, "a", 0);
		String fitted = w.getDefaultAppearance();
		// 0xFFFF0000 is opaque red in ARGB, so the gray fill 0 g becomes 1.0 0.0 0.0 rg while the
		// fitted font part stays as it was.
		w.setFillColor(0xFFFF0000);
		assertEquals(fitted.replace("0 g", "1.0 0.0 0.0 rg"), w.getDefaultAppearance());
		w.setFillColor(0xFF0000FF);
		// A second colour replaces the first rather than adding to it: the string still begins
		// with the fitted text and ends only with blue's 0.0 0.0 1.0 rg.
		assertTrue(w.getDefaultAppearance(), w.getDefaultAppearance().startsWith(fitted.replace("0 g", "")) && w.getDefaultAppearance().endsWith(" 0.0 0.0 1.0 rg"));
	}

	@Test
	public void convertsUnitsToMillimetres() {
		// Centimetres convert by 10 and points by 25.4 / 72, so 72PT is exactly one inch; unit
		// letters match in either case.
		assertEquals(30.0, MeasurementUnits.parseToMm("3CM"), 1e-9);
		assertEquals(25.4, MeasurementUnits.parseToMm("72PT"), 1e-9);
		assertEquals(7.0, MeasurementUnits.parseToMm("7mm"), 1e-9);
		// A number with no unit is read as inches: 2 × 25.4 = 50.8.
		assertEquals(50.8, MeasurementUnits.parseToMm("2"), 1e-9);
	}

	@Test
	public void bindsXfaByRefOrNotAndWritesTheWholeXdpStream() throws Exception {
		String xdp = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template><subform name=\"f\"><field name=\"a\"><bind match=\"dataRef\" ref=\"$record.g[*].x\"/></field>"
				+ "<field name=\"b\"><bind match=\"none\"/></field></subform></template><xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\">"
				+ "<xfa:data><f><g><x>R</x></g><a>A</a><b>B</b></f></xfa:data></xfa:datasets></xdp:xdp>";
		// The XDP stream is the fourth entry, object 23, and the AcroForm values 1 and 2 differ
		// from the data on purpose.
		PDFDocument doc = FormsTest.open(tmp, "/XFA 23 0 R", new String[] { "<</T(f[0])/Kids[21 0 R 22 0 R]>>",
				"<<" + FormsTest.W + "/Rect[0 0 9 9]/Parent 20 0 R/FT/Tx/T(a[0])/V(1)>>",
				"<<" + FormsTest.W + "/Rect[0 20 9 29]/Parent 20 0 R/FT/Tx/T(b[0])/V(2)>>", PdfBuilder.stream("", xdp) });
		// The dataRef bind takes R from the data's g/x, not the stored 1 and not the A under f.
		assertEquals("R", ((TextField) FormsTest.field(doc, "f[0].a[0]")).getValue());
		// With match none, b keeps its AcroForm value instead of the B in the data.
		assertEquals("2", ((TextField) FormsTest.field(doc, "f[0].b[0]")).getValue());
		((TextField) FormsTest.field(doc, "f[0].a[0]")).setValue("S");
		java.io.File copy = tmp.newFile();
		doc.saveCopy(copy.getPath());
		PdfStream saved = (PdfStream) new PDFDocument(copy.getPath(), null).getAcroForm().getDictionary().get("XFA");
		// The saved stream must equal the original text with only R changed to S, so writing keeps
		// the rest of the XDP, including b's data, byte for byte.
		assertEquals(xdp.replace("<x>R</x>", "<x>S</x>"), new String(saved.getData(), StandardCharsets.UTF_8));
	}
}
