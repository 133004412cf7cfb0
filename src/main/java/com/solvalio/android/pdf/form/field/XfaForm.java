/*
 * Resolves form fields to XFA template and data nodes and keeps the datasets packet in step with
 * field values. The constructor reads the packets. findBinding then walks a field's dotted name
 * through the template, while dataFor follows the same steps through the data by each node's bind
 * rule. Data nodes reached by global binds are remembered with their text, so updateBindings can
 * push a changed text to every field bound to them. writeData splices the edited datasets back
 * into the stream they came from.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.common.AnnotationParseException;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.xml.AnnotationStyle;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The XFA side of a form, which fields look their XFA bindings up in: the template packet, whose
 * subforms and fields a field's name path walks, and the datasets packet, whose xfa:data holds the
 * values. A document without XFA has none (FormDocument.getXfaRoot is null).
 */
public class XfaForm
{
	private FormDocument form;
	private AnnotationStyle template;
	private AnnotationStyle data;
	/** The data nodes that global binds reach, each with its text when its fields last took it. */
	private final Hashtable globals = new Hashtable();
	/** The stream that holds the datasets packet, its text, the packet, and the packet as last written. */
	private PdfStream dataStream;
	private String streamText;
	private AnnotationStyle datasets;
	private String written;

	/**
	 * Empty form with no template or datasets, so findBinding returns null and writeData does
	 * nothing.
	 */
	XfaForm()
	{
	}

	/** Reads the template and datasets packets of /XFA: one stream (the whole XDP) or an array of packet names and streams. */
	XfaForm(FormDocument form, PdfObject xfa) throws PDFException
	{
		this.form = form;
		if (xfa instanceof PdfStream)
			read((PdfStream) xfa);
		// The array form alternates packet name and stream: index i-1 names the stream at i.
		// Example: [(preamble) s0 (template) s1 (datasets) s2] reads s1 and s2 and skips s0.
		for (int i = 1; xfa instanceof PdfArray && i < ((PdfArray) xfa).size(); i += 2)
		{
			String name = ((PdfArray) xfa).get(i - 1).getStringValue();
			if ("template".equals(name) || "datasets".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$
				read((PdfStream) ((PdfArray) xfa).get(i));
		}
	}

	/** A packet that cannot be parsed is left out. */
	private void read(PdfStream stream) throws PDFException
	{
		// Parsed as UTF-8; the text is kept because writeData later splices new datasets into it.
		String text = new String(stream.getData(), StandardCharsets.UTF_8);
		AnnotationStyle root = new AnnotationStyle();
		try
		{
			root.parse(text);
		}
		catch (AnnotationParseException e)
		{
			DebugFlags.logError(e);
			return;
		}
		// The stream may be the packet itself or a whole XDP that holds it as a child; a later
		// read overwrites only the parts it finds.
		AnnotationStyle t = "template".equals(root.getName()) ? root : root.getChild("template"); //$NON-NLS-1$ //$NON-NLS-2$
		AnnotationStyle d = "xfa:datasets".equals(root.getName()) ? root : root.getChild("xfa:datasets"); //$NON-NLS-1$ //$NON-NLS-2$
		if (t != null)
			template = t;
		if (d != null)
		{
			datasets = d;
			data = d.getChild("xfa:data"); //$NON-NLS-1$
			dataStream = stream;
			streamText = text;
			// Snapshot of the datasets as parsed, which writeData compares against to decide
			// whether anything changed.
			written = d.toString();
		}
	}

	public XfaBinding findBindingFor(BaseFormField field)
	{
		return findBinding(field.getFullFieldName());
	}

	/**
	 * The template node that the dotted name path ("form1[0].page1[0].name[0]": names with an
	 * index among the same-named siblings, 0 when left out) leads to from the template, or else
	 * from the first node under it that it leads from; with its data node.
	 */
	public XfaBinding findBinding(String name)
	{
		// No template packet means no field has a binding.
		return template == null ? null : search(template, data, name.split("\\.")); //$NON-NLS-1$
	}

	private XfaBinding search(AnnotationStyle node, AnnotationStyle dataNode, String[] path)
	{
		// The path may start at any depth: it is tried from this node first, then from each child
		// depth first, with the child's data node worked out on the way down.
		XfaBinding bind = walk(node, dataNode, path, 0);
		for (int i = 0; bind == null && i < node.getChildCount(); i++)
			bind = search(node.getChildAt(i), dataFor(node, i, dataNode), path);
		return bind;
	}

	private XfaBinding walk(AnnotationStyle node, AnnotationStyle dataNode, String[] path, int step)
	{
		if (step == path.length)
			return new XfaBinding(node, dataNode);
		String name = path[step].split("\\[")[0]; //$NON-NLS-1$
		// index counts down over children whose name attribute matches, so the index-th match is
		// taken. Example: step name[1] with children a, name, b, name enters the fourth child.
		for (int i = 0, index = index(path[step]); i < node.getChildCount(); i++)
		{
			if (name.equals(node.getChildAt(i).getAttribute("name")) && index-- == 0) //$NON-NLS-1$
				return walk(node.getChildAt(i), dataFor(node, i, dataNode), path, step + 1);
		}
		return null;
	}

	/** The index that a name path step gives in brackets ("name[1]" gives 1), 0 when left out or not a number ("[*]"). */
	private static int index(String step)
	{
		int open = step.indexOf('[');
		String n = open < 0 ? "" : step.substring(open + 1, step.indexOf(']')); //$NON-NLS-1$
		return n.matches("\\d+") ? Integer.parseInt(n) : 0; //$NON-NLS-1$
	}

	/**
	 * The data node of the parent's i-th child, the parent's being dataNode, as the child's bind
	 * says: match "none" has none, "dataRef" the node of its ref ($record, $data or $ for dataNode,
	 * then names), "global" the first data node of the child's name anywhere, else the child of
	 * dataNode of that name and of the child's index among its same-named siblings. A child
	 * without a name binds no data of its own: its children take dataNode.
	 */
	private AnnotationStyle dataFor(AnnotationStyle parent, int i, AnnotationStyle dataNode)
	{
		AnnotationStyle node = parent.getChildAt(i);
		String name = node.getAttribute("name"); //$NON-NLS-1$
		AnnotationStyle bind = node.getChild("bind"); //$NON-NLS-1$
		String match = bind == null ? null : bind.getAttribute("match"); //$NON-NLS-1$
		if ("none".equals(match)) //$NON-NLS-1$
			return null;
		if ("dataRef".equals(match)) //$NON-NLS-1$
		{
			String[] ref = bind.getAttribute("ref").split("\\."); //$NON-NLS-1$ //$NON-NLS-2$
			// Example: ref $record.x[1] starts at the first child of xfa:data and takes its second
			// child named x; a first segment other than $record or $data starts from dataNode.
			AnnotationStyle d = "$record".equals(ref[0]) ? walkData(data, null, 0) : "$data".equals(ref[0]) ? data : dataNode; //$NON-NLS-1$ //$NON-NLS-2$
			for (int j = 1; j < ref.length; j++)
				d = walkData(d, ref[j].split("\\[")[0], index(ref[j])); //$NON-NLS-1$
			return d;
		}
		if ("global".equals(match)) //$NON-NLS-1$
		{
			AnnotationStyle d = find(data, name);
			// The text at bind time is stored so updateBindings can tell later whether it changed.
			if (d != null)
				globals.put(d, String.valueOf(d.getText()));
			return d;
		}
		if (name == null)
			return dataNode;
		int index = 0;
		// Counts earlier siblings with the same name. Example: children a, b, a with i = 2 give
		// index 1, the second data child named a.
		for (int j = 0; j < i; j++)
		{
			if (name.equals(parent.getChildAt(j).getAttribute("name"))) //$NON-NLS-1$
				index++;
		}
		return walkData(dataNode, name, index);
	}

	/** The index-th child of the data node with this name (any name when null), or null. */
	private static AnnotationStyle walkData(AnnotationStyle node, String name, int index)
	{
		// A null node, from a data path that led nowhere, gives an empty list and so null.
		Vector same = node == null ? new Vector() : name == null ? node.getChildren() : node.getChildren(name);
		return index < same.size() ? (AnnotationStyle) same.get(index) : null;
	}

	/** The first node named name at or under node, depth first. */
	private static AnnotationStyle find(AnnotationStyle node, String name)
	{
		// Matches the element name, not the name attribute, and includes node itself.
		if (node == null || node.getName().equals(name))
			return node;
		AnnotationStyle found = null;
		for (int i = 0; found == null && i < node.getChildCount(); i++)
			found = find(node.getChildAt(i), name);
		return found;
	}

	/**
	 * Brings up to date every field bound to a data node that a global bind reaches and whose
	 * text changed since its fields last took it.
	 */
	public void updateBindings()
	{
		Vector changed = new Vector();
		for (Enumeration e = globals.keys(); e.hasMoreElements();)
		{
			AnnotationStyle node = (AnnotationStyle) e.nextElement();
			// put stores the new text and returns the old one; String.valueOf makes a null text
			// compare as the string "null". Storing before the fields are updated means the
			// updateBindings that their applyValue starts again finds no change, which ends the
			// chain.
			if (!String.valueOf(node.getText()).equals(globals.put(node, String.valueOf(node.getText()))))
				changed.add(node);
		}
		Vector fields = new Vector(form.getFieldMap().values());
		// Skipped entirely when no node changed; a field whose update throws is logged and the
		// rest still run.
		for (int i = 0; !changed.isEmpty() && i < fields.size(); i++)
		{
			BaseFormField f = (BaseFormField) fields.get(i);
			try
			{
				// contains compares with equals, so a field is updated when its data node is one
				// that changed.
				if (changed.contains(f.xfaDataNode))
					f.applyXfaNodes(f.xfaDataNode, f.xfaNode);
			}
			catch (PDFException e)
			{
				DebugFlags.logError(e);
			}
		}
	}

	/** Writes the datasets packet back into its stream when its data changed since read or last written. */
	public void writeData() throws PDFException
	{
		String now = datasets == null ? null : datasets.toString();
		// No datasets packet, or one that serializes the same as last written, leaves the stream
		// untouched.
		if (now == null || now.equals(written))
			return;
		int start = streamText.indexOf("<xfa:datasets"); //$NON-NLS-1$
		// Keeps the stream text before <xfa:datasets and after </xfa:datasets>, whose 15
		// characters the offset skips, and puts the new serialization between them.
		streamText = streamText.substring(0, start) + now + streamText.substring(streamText.indexOf("</xfa:datasets>", start) + 15); //$NON-NLS-1$
		// Recorded so a second call without edits writes nothing.
		written = now;
		dataStream.setData(streamText.getBytes(StandardCharsets.UTF_8));
	}
}
