/*
 * Immutable pair of an XFA template node and the data node it binds to; the data node is null when
 * the bind has match none.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.xml.AnnotationStyle;

/**
 * The pair of XFA nodes that a field is bound to: the template node and its data node.
 */
public class XfaBinding
{
	private final AnnotationStyle node;
	private final AnnotationStyle dataNode;

	public XfaBinding(AnnotationStyle node, AnnotationStyle dataNode)
	{
		this.node = node;
		this.dataNode = dataNode;
	}

	public AnnotationStyle getNode()
	{
		return node;
	}

	public AnnotationStyle getDataNode()
	{
		return dataNode;
	}
}
