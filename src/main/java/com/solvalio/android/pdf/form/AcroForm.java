package com.solvalio.android.pdf.form;

import com.solvalio.android.pdf.PDFException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The interactive form of a document (its /AcroForm): the field tree, reset, and the export and
 * import of the field values as FDF or XML.
 */
public interface AcroForm
{
	/** The top-level fields. */
	Vector getFields();

	/** Every field by its full name. */
	Hashtable getFieldMap();

	/** The field with this full name, or null. */
	FormField getField(String fullName);

	/** Puts every field back to its default value. */
	void resetFields() throws PDFException;

	/** Writes the field values as an FDF file. */
	void exportFDF(OutputStream out, String fileName) throws PDFException, IOException;

	/** Sets the field values from an FDF file. */
	void importFDF(InputStream in) throws PDFException, IOException;

	/** Writes the field values as XML. */
	void exportXML(OutputStream out) throws PDFException, IOException;

	/** Sets the field values from XML written by exportXML. */
	void importXML(InputStream in) throws PDFException, IOException;
}
