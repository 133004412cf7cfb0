/*
 * Holds one XML element as a name, attributes kept in insertion order, one text string and ordered
 * children, and turns it into XML text and back. parse fills the receiver from a DOM tree through
 * the recursive read. toString walks the same structure out through the recursive write, escaping
 * text and attribute values. The getters get, getValue(String), getString and getAttributeOrNull
 * all read the same map, and the setters put and set all go through setAttribute.
 */
package com.solvalio.android.xml;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.solvalio.android.common.AnnotationParseException;

/**
 * A node of an XML tree (XFDF-like) holding a name, attributes, text and child nodes. Annotations
 * are copied to and pasted from this form; toString gives the XML text and parse reads it back.
 * A node without a name stands for its text alone, written as is.
 */
public class AnnotationStyle {
	/**
	 * Null marks a node that is only text; write then emits that text unescaped and writes no tag.
	 */
	private String name;
	private String text;
	/**
	 * write follows insertion order, so attributes come out in the order they were first set or
	 * parsed. Putting an existing key again keeps its place.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final Vector children = new Vector();

	public AnnotationStyle() {
	}

	public AnnotationStyle(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getValue() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setValue(String text) {
		this.text = text;
	}

	public void addChild(AnnotationStyle child) {
		children.add(child);
	}

	public void removeChild(AnnotationStyle child) {
		children.remove(child);
	}

	/** The first child with this name, or null. */
	public AnnotationStyle getChild(String childName) {
		// childName must not be null, since equals is called on it; a child without a name never
		// matches.
		for (int i = 0; i < children.size(); i++) {
			if (childName.equals(getChildAt(i).getName()))
				return getChildAt(i);
		}
		return null;
	}

	public AnnotationStyle findChild(String childName) {
		return getChild(childName);
	}

	/**
	 * This is the live vector, not a copy, so changing it changes this node; getNodes returns the
	 * same vector.
	 */
	public Vector getChildren() {
		return children;
	}

	/** The children with this name, in order. */
	public Vector getChildren(String childName) {
		Vector v = new Vector();
		for (int i = 0; i < children.size(); i++) {
			if (childName.equals(getChildAt(i).getName()))
				v.add(children.get(i));
		}
		return v;
	}

	public Vector findChildren(String childName) {
		return getChildren(childName);
	}

	public Vector getNodes() {
		return children;
	}

	public AnnotationStyle getChildAt(int index) {
		return (AnnotationStyle) children.get(index);
	}

	public AnnotationStyle getNode(int index) {
		return getChildAt(index);
	}

	public int getChildCount() {
		return children.size();
	}

	/** Sets an attribute to the string form of value; null removes it. */
	public void setAttribute(String key, Object value) {
		if (value == null)
			attributes.remove(key);
		else
			attributes.put(key, value.toString());
	}

	public void put(String key, Object value) {
		setAttribute(key, value);
	}

	public void set(String key, Object value) {
		setAttribute(key, value);
	}

	/** The attribute's text, or null when it is not set. */
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String getAttributeOrNull(String key) {
		return getAttribute(key);
	}

	public String get(String key) {
		return getAttribute(key);
	}

	public String getValue(String key) {
		return getAttribute(key);
	}

	public String getString(String key) {
		return getAttribute(key);
	}

	public double getDoubleAttribute(String key) {
		// The attribute must be set, or trim throws NullPointerException. Spaces are dropped, so "
		// 2.5 " gives 2.5, and text that is not a number throws NumberFormatException. getInt and
		// getFloat behave the same way.
		return Double.parseDouble(getAttribute(key).trim());
	}

	public int getInt(String key) {
		return Integer.parseInt(getAttribute(key).trim());
	}

	public float getFloat(String key) {
		return Float.parseFloat(getAttribute(key).trim());
	}

	/**
	 * True when the attribute is trueText, false when falseText, dflt when missing; any other
	 * text throws IllegalArgumentException.
	 */
	public boolean getBoolean(String key, String trueText, String falseText, boolean dflt) {
		String v = getAttribute(key);
		if (v == null)
			return dflt;
		if (v.equalsIgnoreCase(trueText))
			return true;
		if (v.equalsIgnoreCase(falseText))
			return false;
		throw new IllegalArgumentException(key + "=" + v); //$NON-NLS-1$
	}

	/**
	 * Reads XML text into this node: it takes the name, attributes, text and children of the root
	 * element.
	 */
	public void parse(String xml) throws AnnotationParseException {
		Element root;
		try {
			// The text is parsed before this node is cleared, so after a failure the node keeps
			// its old content.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new AnnotationParseException("Cannot parse annotation text", e); //$NON-NLS-1$
		}
		// The reset is needed because read only adds to the map and the vector; without it, old
		// attributes and children would mix with the parsed ones.
		name = null;
		text = null;
		attributes.clear();
		children.clear();
		read(this, root);
	}

	private static void read(AnnotationStyle node, Element e) {
		node.name = e.getTagName();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			node.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		StringBuilder sb = null;
		NodeList list = e.getChildNodes();
		// Child elements become children in document order. Text and CDATA pieces are joined into
		// one string, whitespace between elements included, and comments and processing
		// instructions are dropped. For <a>x<b/>y</a> the node gets text "xy" and one child b.
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof Element) {
				AnnotationStyle child = new AnnotationStyle();
				read(child, (Element) n);
				node.addChild(child);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb = sb == null ? new StringBuilder() : sb;
				sb.append(n.getNodeValue());
			}
		}
		// The text stays null when the element had no text nodes, so <a/> is written back
		// self-closed rather than as <a></a>.
		node.text = sb == null ? null : sb.toString();
	}

	/** The node as XML text. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		if (name == null) {
			if (text != null)
				sb.append(text);
			return;
		}
		sb.append('<').append(name);
		for (Map.Entry<String, String> a : attributes.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"'); //$NON-NLS-1$
		// Only a node with null text and no children is written self-closed; empty text "" gives
		// <a></a>. Text always comes before all children, so a parsed <a>x<b/>y</a> is written as
		// <a>xy<b/></a>.
		if (text == null && children.isEmpty()) {
			sb.append("/>"); //$NON-NLS-1$
			return;
		}
		sb.append('>');
		if (text != null)
			sb.append(escape(text));
		for (int i = 0; i < children.size(); i++)
			getChildAt(i).write(sb);
		sb.append("</").append(name).append('>'); //$NON-NLS-1$
	}

	private static String escape(String s) {
		// The ampersand is replaced first so that the ampersands of the entities added later are
		// not escaped again: "a<b&c" becomes "a&lt;b&amp;c". Names are never escaped.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
