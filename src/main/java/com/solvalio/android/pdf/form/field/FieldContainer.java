/*
 * Holds a form field that has no value of its own and passes every read, export and XFA step on to
 * its kid fields, in their order in kids. Value hooks such as loadSpecific, applyValue, refresh
 * and updateAppearance do nothing here. Form-data export joins the kids' output with '&'. PDF
 * output lists each kid under /Kids by its name only. XFA update either nests the kids under a new
 * node named for this field or adds them straight to the parent.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

/**
 * Groups kid fields only. It has no type or value of its own, so getFieldType is null and
 * isValueSet tells whether a kid has a value.
 */
public class FieldContainer extends BaseFormField {
	public static final String TYPE_NAME = "Container";

	protected FieldContainer(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources, RenderContext pageContext, int layoutFlags, int fieldFlags, Destinations destinations, boolean resolveKids, Stack<BaseFormField> fieldStack)
			throws PDFException {
		super(form, parent, dict, resources, pageContext, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	@Override
	public String getFieldType() {
		return null;
	}

	@Override
	protected boolean isValueSet() {
		// True as soon as one kid reports a value; a null or empty kids vector gives false.
		for (int i = 0; kids != null && i < kids.size(); i++)
			if (((BaseFormField) kids.get(i)).isValueSet())
				return true;
		return false;
	}

	@Override
	protected void writeBody(OutputWriter out) throws PDFException, IOException {
		// A null kids vector writes no /Kids key at all; an empty one writes an empty array.
		if (kids != null) {
			out.write("/Kids [\n");
			for (int ctr = 0; ctr < kids.size(); ctr++) {
				BaseFormField kid = (BaseFormField) kids.get(ctr);
				// Each kid becomes an inline dictionary with only what writeFieldName writes, not
				// its full body.
				out.write("<<\n");
				kid.writeFieldName(out);
				out.write(">>\n");
			}
			out.write("]\n");
		}
	}

	@Override
	protected void loadSpecific(BaseFormField parent, PdfDictionary fielddict) {
	}

	@Override
	public boolean isEmpty() {
		// Always false, so a container is never skipped as empty even when no kid has a value.
		return false;
	}

	@Override
	protected void appendTo(StringBuffer target, boolean export) throws UnsupportedEncodingException {
		appendFields(target, kids, export);
	}

	/** Joins with '&' what the fields that can apply write; a field that writes nothing adds no '&'. */
	static void appendFields(StringBuffer target, Vector kids, boolean export) throws UnsupportedEncodingException {
		if (kids != null && kids.size() > 0) {
			boolean isNotEmpty = false;
			for (int ctr = 0; ctr < kids.size(); ctr++) {
				BaseFormField currKid = (BaseFormField) kids.get(ctr);
				// Kid output is joined with '&'. Nothing is written before the first kid that
				// writes something.
				if (currKid.canApply(export)) {
					// mark is taken before the '&' so that a kid that writes nothing can be rolled
					// back together with its separator.
					int mark = target.length();
					if (isNotEmpty) {
						target.append('&');
					}
					int start = target.length();
					currKid.appendTo(target, export);
					// Example: kids write "a=1", nothing, "c=2"; the second kid's '&' is cut by
					// setLength(mark), so the result is "a=1&c=2".
					if (target.length() == start) {
						target.setLength(mark);
					} else {
						isNotEmpty = true;
					}
				}
			}
		}
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
	};

	@Override
	public void refresh() throws PDFException {
	}

	@Override
	protected void fillNode(AnnotationStyle fieldNode) {
		// Each kid builds its own node under fieldNode; the container adds no node of its own.
		if (kids != null) {
			for (int ctr = 0; ctr < kids.size(); ctr++) {
				BaseFormField currField = (BaseFormField) kids.get(ctr);
				currField.createFieldNode(fieldNode);
			}
		}
	}

	@Override
	protected void updateAppearance() throws PDFException {

	}

	@Override
	protected void updateXfa(AnnotationStyle parent, boolean checkTab) {
		AnnotationStyle container = null;
		// With checkTab set, the kids go into a new child named by getSafeName; otherwise they are
		// added straight to parent, so no level is added for this container.
		if (checkTab) {
			container = new AnnotationStyle(getSafeName());
			parent.addChild(container);
		} else {
			container = parent;
		}

		if (kids != null) {
			for (int ctr = 0; ctr < kids.size(); ctr++) {
				BaseFormField currField = (BaseFormField) kids.get(ctr);
				currField.updateXfa(container, checkTab);
			}
		}
	}

	@Override
	protected void bindXfa(AnnotationStyle fieldNode) throws PDFException {
		// Only direct children named "field" are bound; null entries are skipped.
		Vector fieldNodes = fieldNode.getChildren("field");
		if (fieldNodes != null && fieldNodes.size() > 0) {
			for (int ctr = 0; ctr < fieldNodes.size(); ctr++) {
				AnnotationStyle currValueNode = (AnnotationStyle) fieldNodes.get(ctr);
				if (currValueNode == null)
					continue;
				// A node without a name, or whose name findField cannot match, is ignored without
				// error.
				String fieldName = PdfUtil.toText(currValueNode.getAttribute("name"));
				if (fieldName != null) {
					BaseFormField fieldToWriteTo = findField(fieldName);
					if (fieldToWriteTo != null) {
						fieldToWriteTo.writeXfa(currValueNode);
					}
				}
			}
		}
	}

	@Override
	protected void applyXfaNodes(AnnotationStyle fieldNode, AnnotationStyle valueNode) throws PDFException {
	}

	@Override
	protected void applyXfa(AnnotationStyle valueNode) {
	}

	@Override
	public String getFieldTypeDesc() {
		return TYPE_NAME;
	}
}
