/*
 * Builds small one-page forms from PDF object strings and drives the form layer end to end. It
 * covers reading the field tree, setting text, choice and button values, rebuilding appearances,
 * resetting, FDF and XML round trips, JavaScript format, keystroke and calculate actions,
 * flattening, and hybrid XFA forms. The static helpers open, form, field, widget and appearance
 * are also used by the other form tests in this package. Appearance streams are rebuilt
 * asynchronously, so checks on their content go through appearance, which drains the Robolectric
 * main looper until the expected text shows. Changes that must persist are checked by saving a
 * copy and opening it again.
 */
package com.solvalio.android.pdf.form.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.solvalio.android.pdf.annotations.freetext.TextFieldWidget;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PdfBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The form jobs, on forms the test writes: open, fill, choose, check, reset, FDF/XML, JavaScript, flatten. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Widget fragment that each field string starts with: on page 10, with annotation flag 4
	 * (print) and a Helvetica 12 default appearance that some tests edit.
	 */
	static final String W = "/Type/Annot/Subtype/Widget/P 10 0 R/F 4/DA(/Helv 12 Tf 0 g)";
	/**
	 * Format pattern whose %s is the on-state name: that state draws object 40, a filled square,
	 * and Off draws object 41, an empty stream.
	 */
	static final String ONOFF = "/AP<</N<</%s 40 0 R/Off 41 0 R>>>>";

	/** A one-page form of the objects from 20 on: those without /Parent that are not actions or streams are its fields; extra goes into the AcroForm. */
	static PDFDocument open(TemporaryFolder tmp, String extra, String[] fields) throws Exception {
		PdfBuilder b = new PdfBuilder();
		StringBuilder refs = new StringBuilder(), annots = new StringBuilder();
		// Object numbers follow the array index from 20, so references inside the strings must
		// count the same way, and at most 20 entries fit below the fixed objects 40 and 41.
		for (int i = 0; i < fields.length; i++) {
			b.obj(20 + i, fields[i]);
			// Only roots go into /Fields, because kids are reached through their parents, and
			// action dictionaries and streams are not fields.
			if (!fields[i].contains("/Parent") && !fields[i].startsWith("<</S/") && !fields[i].endsWith("endstream"))
				refs.append(20 + i).append(" 0 R ");
			// Every widget, kid or not, is listed in the page's /Annots.
			if (fields[i].contains("/Widget"))
				annots.append(20 + i).append(" 0 R ");
		}
		// Fixed objects: catalog 1, page tree 2, AcroForm 3 with the Helv font 4 in its resources,
		// page 10 at 300 × 400 with empty contents 11, and the appearance forms 40 and 41.
		b.obj(1, "<</Type/Catalog/Pages 2 0 R/AcroForm 3 0 R>>").obj(2, "<</Type/Pages/Kids[10 0 R]/Count 1>>")
				.obj(3, "<</Fields[" + refs + "]/DR<</Font<</Helv 4 0 R>>>>" + extra + ">>")
				.obj(4, "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>")
				.obj(10, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 400]/Contents 11 0 R/Annots[" + annots + "]>>")
				.obj(11, PdfBuilder.stream("", "")).obj(40, PdfBuilder.stream("/Type/XObject/Subtype/Form/BBox[0 0 10 10]", "0 0 10 10 re f"))
				.obj(41, PdfBuilder.stream("/Type/XObject/Subtype/Form/BBox[0 0 10 10]", ""));
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.finish(""));
		}
		return new PDFDocument(f.getPath(), null);
	}

	static PDFDocument form(TemporaryFolder tmp) throws Exception {
		// By object number: 20 name, 21 notes (multiline flag 4096), 22 code (comb flag with
		// MaxLen 5), 23 color (combo with export and display pairs), 24 fruits (multi-select
		// list), 25 agree (check box), 26 size (radio parent of kids 27 and 28, on-states S and
		// L), and 29 addr with kid 30 street.
		return open(tmp, "", new String[] { "<<" + W + "/Rect[10 350 110 370]/FT/Tx/T(name)/V(Bob)/DV(Ann)>>",
				"<<" + W + "/Rect[10 300 110 340]/FT/Tx/T(notes)/Ff 4096>>",
				"<<" + W + "/Rect[10 270 110 290]/FT/Tx/T(code)/Ff 16777216/MaxLen 5>>",
				"<<" + W + "/Rect[10 240 110 260]/FT/Ch/Ff 131072/T(color)/Opt[[(r)(Red)][(g)(Green)][(b)(Blue)]]/V(g)/DV(r)>>",
				"<<" + W + "/Rect[10 180 110 230]/FT/Ch/Ff 2097152/T(fruits)/Opt[(apple)(pear)(plum)]>>",
				"<<" + W + "/Rect[10 160 20 170]/FT/Btn/T(agree)/V/Off/AS/Off" + String.format(ONOFF, "Yes") + ">>",
				"<</FT/Btn/Ff 49152/T(size)/V/S/Kids[27 0 R 28 0 R]>>",
				"<<" + W + "/Rect[10 140 20 150]/Parent 26 0 R/AS/S" + String.format(ONOFF, "S") + ">>",
				"<<" + W + "/Rect[30 140 40 150]/Parent 26 0 R/AS/Off" + String.format(ONOFF, "L") + ">>",
				"<</T(addr)/Kids[30 0 R]>>",
				"<<" + W + "/Rect[10 100 110 120]/Parent 29 0 R/FT/Tx/T(street)/V(Main St)>>" });
	}

	static BaseFormField field(PDFDocument doc, String name) {
		// Looks a field up by its full dotted name; the cast throws if the entry is some other
		// type.
		return (BaseFormField) doc.getAcroForm().getField(name);
	}

	static WidgetAnnotation widget(PDFDocument doc, String name, int i) {
		// i counts the field's widgets in the order getWidgets keeps them.
		return (WidgetAnnotation) field(doc, name).getWidgets().get(i);
	}

	/** The normal appearance's content, once the asynchronous rebuild has run. */
	static String appearance(WidgetAnnotation w, String expected) throws Exception {
		String s = "";
		// Tries up to 200 times, about 10 ms apart, so roughly two seconds; if the text never
		// shows, the last content is returned so that the caller's assertion prints it.
		for (int i = 0; i < 200 && !s.contains(expected); i++) {
			// Runs tasks posted to the main looper, where the rebuild may be queued.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			PdfStream n = w.getNormalAppearanceStream();
			// ISO-8859-1 maps each byte to one char, so content bytes compare unchanged.
			s = n == null ? "" : new String(n.getData(), StandardCharsets.ISO_8859_1);
			Thread.sleep(10);
		}
		return s;
	}

	@Test
	public void opensTheFieldTree() throws Exception {
		PDFDocument doc = form(tmp);
		// Intermediate nodes such as addr are keyed too, beside their kid addr.street.
		assertEquals(new java.util.TreeSet<String>(Arrays.asList("name", "notes", "code", "color", "fruits", "agree", "size", "addr", "addr.street")),
				new java.util.TreeSet<Object>(doc.getAcroForm().getFieldMap().keySet()));
		assertEquals("Text", field(doc, "addr.street").getFieldTypeDesc());
		assertEquals("Main St", ((TextField) field(doc, "addr.street")).getValue());
		assertTrue(((TextField) field(doc, "notes")).isMultiLine());
		assertTrue(((TextField) field(doc, "code")).isComb());
		assertEquals(5, ((TextField) field(doc, "code")).getMaxLength());
		ComboField color = (ComboField) field(doc, "color");
		assertEquals("g", color.getValue());
		assertEquals(Arrays.asList("Red", "Green", "Blue"), color.getDisplayOptions());
		assertEquals(Arrays.asList("r", "g", "b"), color.getExportOptions());
		assertTrue(((ListBoxField) field(doc, "fruits")).isMultiSelect());
		assertEquals("RadioButton", field(doc, "size").getFieldTypeDesc());
		assertEquals(2, field(doc, "size").getWidgets().size());
		assertEquals("CheckBox", field(doc, "agree").getFieldTypeDesc());
		assertTrue(widget(doc, "name", 0) instanceof TextFieldWidget);
		assertTrue(widget(doc, "size", 1).getPage() == doc.getPage(0));
		// The kid's PDF rect [30 140 40 150] on a 400-high page flips to a top of 400 − 150 = 250
		// and a bottom of 400 − 140 = 260.
		assertEquals(new android.graphics.RectF(30, 250, 40, 260), widget(doc, "size", 1).getRectangle());
	}

	@Test
	public void fillsTextFieldsAndKeepsThemOnSave() throws Exception {
		PDFDocument doc = form(tmp);
		((TextField) field(doc, "name")).setValue("Hello (x)");
		((TextField) field(doc, "notes")).setValue("one two three four five six seven eight");
		((TextField) field(doc, "code")).setValue("12345");
		// Parentheses in the value must come out escaped with backslashes inside the Tj string.
		assertTrue(appearance(widget(doc, "name", 0), "Hello \\(x\\)").contains("(Hello \\(x\\)) Tj"));
		String notes = appearance(widget(doc, "notes", 0), " TL");
		// A multiline field sets a leading with TL and moves to each further line with the '
		// operator.
		assertTrue(notes, notes.contains(" TL") && notes.contains("'"));
		TextFieldWidget notesWidget = (TextFieldWidget) widget(doc, "notes", 0);
		// wrapText must break even a 40-character word, so that every line measures at most the
		// 100-unit width.
		for (Object line : notesWidget.wrapText("ab " + "x".repeat(40) + " cd", 100)) // a word wider than the field, between two short ones, is broken too
			assertTrue((String) line, notesWidget.stringWidth((String) line) <= 100);
		String code = appearance(widget(doc, "code", 0), "(5)");
		// A comb field shows each character on its own, so 1 and 5 appear as separate strings.
		assertTrue(code, code.contains("(1)") && code.contains("(5)"));
		File copy = tmp.newFile();
		doc.saveCopy(copy.getPath());
		PDFDocument again = new PDFDocument(copy.getPath(), null);
		assertEquals("Hello (x)", ((TextField) field(again, "name")).getValue());
		// Values survive saveCopy and a fresh open of the copy.
		assertEquals("12345", ((TextField) field(again, "code")).getValue());
	}

	@Test
	public void choosesAndChecks() throws Exception {
		PDFDocument doc = form(tmp);
		ComboField color = (ComboField) field(doc, "color");
		color.setValue("b");
		// V holds the export value b, while the appearance shows its display text Blue.
		assertEquals("b", color.getDict().get("V").stringValue());
		assertTrue(appearance(widget(doc, "color", 0), "(Blue)").contains("(Blue) Tj"));
		ListBoxField fruits = (ListBoxField) field(doc, "fruits");
		fruits.setValues(new Vector<String>(Arrays.asList("apple", "plum")));
		PdfArray i = (PdfArray) fruits.getDict().get("I");
		assertEquals("[0 2]", i.toPdfString().replaceAll("\\s+", " "));
		assertEquals(2, ((PdfArray) fruits.getDict().get("V")).size());
		// the first row's text (Helvetica 12: rows 11.1 apart, ascent 8.6) stays inside the box, 50 high less the inset
		java.util.regex.Matcher tm = java.util.regex.Pattern.compile("1 0 0 1 1 (\\S+) Tm").matcher(appearance(widget(doc, "fruits", 0), "(apple)"));
		assertTrue(tm.find());
		// Takes the Tm y, subtracts one row and adds the ascent, and expects about 49, the 50-high
		// box less a 1-unit inset, within 1.5.
		assertEquals(49, Float.parseFloat(tm.group(1)) - 11.1f + 8.616f, 1.5);
		CheckBoxField agree = (CheckBoxField) field(doc, "agree");
		// Checking uses the on-state Yes from the widget's /AP and sets it in both the widget's AS
		// and the field's V.
		agree.setChecked(widget(doc, "agree", 0), true);
		assertEquals("Yes", widget(doc, "agree", 0).getDict().get("AS").stringValue());
		assertEquals("Yes", agree.getDict().get("V").stringValue());
		((CheckBoxField) field(doc, "size")).setChecked(widget(doc, "size", 1), true);
		assertEquals("Off", widget(doc, "size", 0).getAppearanceState());
		assertEquals("L", widget(doc, "size", 1).getAppearanceState());
	}

	@Test
	public void resetsToDefaults() throws Exception {
		PDFDocument doc = form(tmp);
		((CheckBoxField) field(doc, "agree")).setValue("Yes");
		// Fields go back to their /DV; notes has none and becomes null, and agree has none and
		// returns to Off.
		doc.getAcroForm().resetFields();
		assertEquals("Ann", ((TextField) field(doc, "name")).getValue());
		assertEquals("r", ((ComboField) field(doc, "color")).getValue());
		assertNull(((TextField) field(doc, "notes")).getValue());
		assertEquals("Off", widget(doc, "agree", 0).getAppearanceState());
	}

	@Test
	public void exportsAndImportsFdfAndXml() throws Exception {
		PDFDocument doc = form(tmp);
		((TextField) field(doc, "addr.street")).setValue("A (b) \\ c \u00fc \u65e5");
		((ListBoxField) field(doc, "fruits")).setValues(new Vector<String>(Arrays.asList("pear", "plum")));
		((ComboField) field(doc, "color")).setValue("x (y");
		ByteArrayOutputStream fdf = new ByteArrayOutputStream(), xml = new ByteArrayOutputStream();
		doc.getAcroForm().exportFDF(fdf, null);
		doc.getAcroForm().exportXML(xml);
		for (ByteArrayOutputStream data : new ByteArrayOutputStream[] { fdf, xml }) {
			// Each format is imported into a fresh copy of the form, so a changed value can only
			// match if the export carried it.
			PDFDocument other = form(tmp);
			if (data == fdf)
				other.getAcroForm().importFDF(new ByteArrayInputStream(data.toByteArray()));
			else
				other.getAcroForm().importXML(new ByteArrayInputStream(data.toByteArray()));
			assertEquals("A (b) \\ c \u00fc \u65e5", ((TextField) field(other, "addr.street")).getValue());
			assertEquals(Arrays.asList("pear", "plum"), ((ListBoxField) field(other, "fruits")).getValues());
			assertEquals("x (y", ((ComboField) field(other, "color")).getValue());
			// A field the export did not change keeps its value through the import.
			assertEquals("Bob", ((TextField) field(other, "name")).getValue());
		}
	}

	@Test
	public void runsFormatKeystrokeAndCalculateScripts() throws Exception {
		// /CO lists object 22, field C. Objects 25, 26, 27 and 29 are the scripts for F's format,
		// C's calculation, K's keystroke and E's keystroke; N is a combo, and E is an editable
		// combo, with 393216 being the combo and edit bits together.
		PDFDocument doc = open(tmp, "/CO[22 0 R]", new String[] { "<<" + W + "/Rect[0 0 50 20]/FT/Tx/T(A)/V(3)>>",
				"<<" + W + "/Rect[0 30 50 50]/FT/Tx/T(F)/AA<</F 25 0 R>>>>",
				"<<" + W + "/Rect[0 60 50 80]/FT/Tx/T(C)/AA<</C 26 0 R>>>>",
				"<<" + W + "/Rect[0 90 50 110]/FT/Tx/T(K)/AA<</K 27 0 R>>>>",
				"<<" + W + "/Rect[0 120 50 140]/FT/Ch/Ff 131072/T(N)/Opt[(3)(5)]/V(3)>>",
				"<</S/JavaScript/JS(event.value = event.value.toUpperCase();)>>",
				"<</S/JavaScript/JS(event.value = 2 * event.source.value;)>>",
				"<</S/JavaScript/JS(if \\(/[A-Za-z]/.test\\(event.change\\)\\) event.rc = false;)>>",
				"<<" + W + "/Rect[60 120 110 140]/FT/Ch/Ff 393216/T(E)/Opt[(3)(5)]/V(3)/AA<</K 29 0 R>>>>",
				"<</S/JavaScript/JS(var t = Date.now\\(\\); while \\(Date.now\\(\\) - t < 300\\);)>>" });
		assertTrue(doc.getJSHandler() != null);
		((TextField) field(doc, "F")).setValue("abc");
		// The appearance shows the text as upper-cased by the format action.
		assertTrue(appearance(widget(doc, "F", 0), "(ABC)").contains("(ABC) Tj"));
		// The keystroke script sets rc false for a letter, so processKeystroke gives back an empty
		// string, while a digit passes through.
		assertEquals("", widget(doc, "K", 0).processKeystroke("a", "", 0));
		assertEquals("5", widget(doc, "K", 0).processKeystroke("5", "", 0));
		((TextField) field(doc, "A")).setValue("4");
		// Changing A runs C's calculation with A as event.source: 2 × 4 = 8.
		assertEquals("8", ((TextField) field(doc, "C")).getValue());
		// a choice is stored off the UI thread, then the calculation runs on the activity's
		android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		// Reopens the same file with an Activity, so the calculation runs on that activity's
		// thread.
		doc = new PDFDocument(new com.solvalio.android.pdf.source.FilePDFSource(doc.getPDFSource().getPath()), null, activity);
		((ComboField) field(doc, "N")).setValue("5");
		// Waits up to about two seconds for N = 5 to give 2 × 5 = 10.
		for (int i = 0; i < 200 && !"10".equals(((TextField) field(doc, "C")).getValue()); i++) {
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("10", ((TextField) field(doc, "C")).getValue());
		// two quick choices are stored in the order made, though the first one's keystroke script is slow
		ComboField e = (ComboField) field(doc, "E");
		e.setValue("5");
		// E's keystroke script busy-waits 300 ms, so the first choice is still being handled when
		// the null is made.
		e.setValue(null);
		for (int i = 0; i < 300 && e.getValue() != null; i++)
			Thread.sleep(10);
		// Leaves time for the slow script to finish, so null must still be the value after it has.
		Thread.sleep(500);
		assertNull(e.getValue());
	}

	@Test
	public void calculateScriptsReadOtherFields() throws Exception {
		// /CO lists none (21) then total (22); script 23 asks for a field that does not exist, and
		// 24 reads qty.
		PDFDocument doc = open(tmp, "/CO[21 0 R 22 0 R]", new String[] { "<<" + W + "/Rect[0 0 50 20]/FT/Tx/T(qty)>>",
				"<<" + W + "/Rect[0 30 50 50]/FT/Tx/T(none)/AA<</C 23 0 R>>>>",
				"<<" + W + "/Rect[0 60 50 80]/FT/Tx/T(total)/AA<</C 24 0 R>>>>",
				"<</S/JavaScript/JS(event.value = String(getField('nope'));)>>",
				"<</S/JavaScript/JS(event.value = this.getField('qty').value * 10;)>>" });
		((TextField) field(doc, "qty")).setValue("3");
		// getField on an unknown name gives null, which String turns into the text null.
		assertEquals("null", ((TextField) field(doc, "none")).getValue());
		assertTrue(appearance(widget(doc, "total", 0), "(30)").contains("(30) Tj"));
		File copy = tmp.newFile();
		doc.saveCopy(copy.getPath());
		PDFDocument again = new PDFDocument(copy.getPath(), null);
		// The calculated value is written to V and kept through the save.
		assertEquals("30", field(again, "total").getDict().get("V").stringValue());
		assertTrue(appearance(widget(again, "total", 0), "(30)").contains("(30) Tj"));
	}

	@Test
	public void flattensFieldsIntoThePage() throws Exception {
		PDFDocument doc = form(tmp);
		((TextField) field(doc, "name")).setValue("Zed");
		// Waiting for the new appearance first means flattening draws Zed, not the old value.
		appearance(widget(doc, "name", 0), "(Zed)");
		doc.flattenFields(false, false);
		File copy = tmp.newFile();
		doc.saveCopy(copy.getPath());
		PDFDocument again = new PDFDocument(copy.getPath(), null);
		// Flattening removes the AcroForm and every widget and leaves their appearances as
		// XObjects in the page resources.
		assertNull(again.getCatalog().get("AcroForm"));
		PdfDictionary page = again.getPage(0).getPageDict();
		assertEquals(0, ((PdfArray) page.get("Annots")).size());
		PdfDictionary xo = (PdfDictionary) ((PdfDictionary) page.get("Resources")).get("XObject");
		boolean shown = false;
		// Any XObject in the page resources may hold the field, so all of them are searched.
		for (java.util.Enumeration<String> e = xo.keys(); e.hasMoreElements();)
			shown |= new String(((PdfStream) xo.get(e.nextElement())).getData(), StandardCharsets.ISO_8859_1).contains("(Zed) Tj");
		assertTrue(shown);
		assertFalse(again.getAcroForm() != null && again.getAcroForm().getFields().size() > 0);
	}

	/**
	 * The template puts agree[0] first in page1's traversal and sends name[0] on to color[0];
	 * name[1] has a global bind, so it shares its value with the other field named name.
	 */
	static final String TEMPLATE = "<template xmlns=\"http://www.xfa.org/schema/xfa-template/3.3/\"><subform name=\"form1\"><subform name=\"page1\">"
			+ "<traversal><traverse operation=\"first\" ref=\"agree[0]\"/></traversal>"
			+ "<field name=\"name\" x=\"0mm\" y=\"10mm\"><traversal><traverse ref=\"color[0]\"/></traversal></field>"
			+ "<field name=\"name\" x=\"50mm\" y=\"10mm\"><bind match=\"global\"/></field>"
			+ "<field name=\"color\" x=\"0mm\" y=\"20mm\"/><field name=\"agree\" x=\"0mm\" y=\"30mm\"/></subform></subform></template>";

	/** A hybrid form: the AcroForm's values differ from those of its XFA datasets. */
	static PDFDocument hybrid(TemporaryFolder tmp) throws Exception {
		// The XFA array pairs packet names with streams 26 and 27. The AcroForm holds Acro, g and
		// Off, while the data holds two other names, b and 1, so each check shows which source
		// wins.
		return open(tmp, "/XFA[(template) 26 0 R (datasets) 27 0 R]", new String[] { "<</T(form1[0])/Kids[21 0 R]>>",
				"<</T(page1[0])/Parent 20 0 R/Kids[22 0 R 23 0 R 24 0 R 25 0 R]>>",
				"<<" + W + "/Rect[10 350 110 370]/Parent 21 0 R/FT/Tx/T(name[0])/V(Acro)>>",
				"<<" + W + "/Rect[150 350 250 370]/Parent 21 0 R/FT/Tx/T(name[1])/V(Acro)>>",
				"<<" + W + "/Rect[10 300 110 320]/Parent 21 0 R/FT/Ch/Ff 131072/T(color[0])/Opt[(r)(g)(b)]/V(g)>>",
				"<<" + W + "/Rect[10 250 20 260]/Parent 21 0 R/FT/Btn/T(agree[0])/V/Off/AS/Off" + String.format(ONOFF, "1") + ">>",
				PdfBuilder.stream("", TEMPLATE),
				PdfBuilder.stream("", "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data><form1><page1>"
						+ "<name>Ann</name><name>Other</name><color>b</color><agree>1</agree></page1></form1></xfa:data></xfa:datasets>") });
	}

	static String datasets(PDFDocument doc) throws Exception {
		// Index 3 of the XFA array is the datasets stream, which follows its name at index 2.
		return new String(((PdfStream) ((PdfArray) doc.getAcroForm().getDictionary().get("XFA")).get(3)).getData(), StandardCharsets.UTF_8);
	}

	@Test
	public void keepsFieldsAndXfaDataInStep() throws Exception {
		PDFDocument doc = hybrid(tmp);
		// On open, the data replaces the AcroForm values: name[1] takes the first name datum
		// through its global bind, and agree is checked because 1 is its on-state.
		assertEquals("Ann", ((TextField) field(doc, "form1[0].page1[0].name[0]")).getValue());
		assertEquals("Ann", ((TextField) field(doc, "form1[0].page1[0].name[1]")).getValue());
		assertEquals("b", ((ComboField) field(doc, "form1[0].page1[0].color[0]")).getValue());
		assertTrue(((CheckBoxField) field(doc, "form1[0].page1[0].agree[0]")).isChecked());
		Vector flow = new Vector();
		field(doc, "form1[0].page1[0]").collectTraversal(flow);
		StringBuilder order = new StringBuilder();
		for (Object f : flow)
			order.append(((BaseFormField) f).getFieldName()).append(' ');
		// Traversal starts at agree[0], follows name[0]'s link to color[0], then takes name[1],
		// the one not yet visited.
		assertEquals("agree[0] name[0] color[0] name[1] ", order.toString());

		((TextField) field(doc, "form1[0].page1[0].name[0]")).setValue("Zed");
		// The global bind carries the edit to name[1] at once.
		assertEquals("Zed", ((TextField) field(doc, "form1[0].page1[0].name[1]")).getValue());
		((ComboField) field(doc, "form1[0].page1[0].color[0]")).setValue("r");
		File copy = tmp.newFile();
		doc.saveCopy(copy.getPath());
		PDFDocument again = new PDFDocument(copy.getPath(), null);
		// Only the first name datum changes, the second stays as it was, and the choice is written
		// as r.
		assertTrue(datasets(again), datasets(again).contains("<name>Zed</name><name>Other</name><color>r</color><agree>1</agree>"));
		assertEquals("Zed", ((TextField) field(again, "form1[0].page1[0].name[1]")).getValue());
		assertEquals("r", ((ComboField) field(again, "form1[0].page1[0].color[0]")).getValue());
	}
}
