package com.solvalio.android.pdf.form.field;

import android.util.Log;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.actions.ActionUtil;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.Field;
import com.solvalio.notes.javascript.handler.JSHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public abstract class BaseFormField implements FormField
{

	/**
	 * Builds a name usable as an XML element name. "addr[0]" becomes "addr", "9 lives" becomes
	 * "_9lives", and "###" becomes "InvalidName".
	 */
	protected String getSafeName()
	{
		String sName = this.fieldName;
		if (sName == null)
			return "";

		// Look for the first occurrence of square brackets in the field name
		int sindex = sName.indexOf('[');
		int eindex = sName.indexOf(']');

		// Truncation needs a '[' before the first ']'. In "a]b[c]" nothing is cut, and the
		// brackets are stripped below, giving "abc".
		if (sindex != -1 && eindex != -1 && sindex < eindex)
			// if we located actual square brackets, then truncate the name up to the square bracket
			sName = sName.substring(0, sindex);

		// Remove any disallowed characters
		char[] chars = new char[sName.length()];
		int pos = 0;
		for (int i = 0; i < sName.length(); i++)
		{
			char c = sName.charAt(i);
			if (Character.isDigit(c) || Character.isLetter(c) || c == '_' || c == '-' || c == '.')
			{
				chars[pos] = c;
				pos++;
			}
		}
		sName = new String(chars, 0, pos);

		// Names must start with a letter or underscore.  If this name doesn't
		// start with a letter or underscore, insert an underscore at the beginning.
		if (sName.length() > 0 && !(Character.isLetter(sName.charAt(0))) && sName.charAt(0) != '_')
		{
			sName = "_" + sName;
		}

		// Names must be 1 character or more in length.
		if (sName.length() == 0)
		{
			sName = "InvalidName";
		}
		return sName;
	}

	protected PdfDictionary dict;
	protected FormDocument form;
	/**
     * The field name
     */
	private String fieldName;
	/**
     * The parent field
     */
	private BaseFormField parent;
	/**
     * The child fields
     */
	protected Vector kids;
	/**
     * Field flags
     */
	private int fieldFlags;
	/**
     * The widgets associated with the field
     */
	protected Vector widgets;
	/**
     * The document resources
     */
	protected AppearanceResources resources;
	/**
     * The page render context
     */
	private RenderContext pageContext;
	/**
     * The horizontal text alignment.
     */
	private int horzTextAlign = -1;
	/**
     * The associated XFA nodes
     */
	protected AnnotationStyle xfaNode;
	protected AnnotationStyle xfaDataNode;

	public static final int FLAG_READ_ONLY = 1;
	public static final int FLAG_REQUIRED = 2;
	public static final int FLAG_NO_EXPORT = 4;

	/**
     * Trigger actions for field events
     */
	private TriggerActions triggerActions;
	

	/**
	 * Create a new field
	 */
	protected BaseFormField(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources,
			RenderContext pageContext, int layoutFlags, int fieldFlags, Destinations destinations, boolean resolveKids, Stack<BaseFormField> fieldStack) throws PDFException
	{
		// Only the top-level call resolves kids. Each field pushed onto the local stack is popped
		// once: its kids are created and pushed, then its XFA state or appearance is applied.
		// Because kids are already in the kids vector when applyXfaState runs, a parent is
		// finished only after its direct kids exist.
		if (resolveKids)
		{
			// Track all of the field descendants on a stack instead of
			// resolving them recursively.
			Stack<BaseFormField> fieldList = new Stack<BaseFormField>();
			initField(form, parent, dict, resources, pageContext, layoutFlags, fieldFlags, destinations, resolveKids,
					fieldList);

			while (!fieldList.isEmpty())
			{
				BaseFormField field = fieldList.pop();
				createKids(field, destinations, fieldList);
				field.applyXfaState();
			}
		}
		else
		{
			// Nested calls only initialize and push themselves onto the caller's stack, which the
			// top-level loop drains.
			initField(form, parent, dict, resources, pageContext, layoutFlags, fieldFlags, destinations, resolveKids,
					fieldStack);
		}
	}

	/**
	 * Initialize the field and associated properties
	 * 
	 * @param form
	 * @param parent
	 * @param dict
	 * @param resources
	 * @param pageContext
	 * @param layoutFlags
	 * @param fieldFlags
	 * @param destinations
	 * @param resolveKids
	 * @param fieldStack
	 * @throws PDFException
	 */
	private void initField(FormDocument form, BaseFormField parent, PdfDictionary dict, AppearanceResources resources,
			RenderContext pageContext, int layoutFlags, int fieldFlags, Destinations destinations, boolean resolveKids,
			Stack<BaseFormField> fieldStack) throws PDFException
	{
		// fieldFlags is reset to 0 before loadFromDict, so that a field with no Ff entry takes its
		// parent's flags.
		this.form = form;
		this.parent = parent;
		kids = new Vector();
		widgets = new Vector();
		this.fieldFlags = 0;

		this.pageContext = pageContext;

		loadFromDict(parent, dict, destinations, pageContext);

		// dict must be assigned before resolveXfaNodes, because lookupXfaPair reads the TM entry
		// through getMapFieldName, which uses this.dict.
		this.dict = dict;
		this.resources = resources;

		// Parse the DR resources, if one was provided in the context of the field.
		PdfObject drObj = dict.get("DR");
		// A dictionary DR is layered over the inherited resources. Any other DR value is dropped
		// from the field dictionary and the inherited resources are used unchanged.
		if (drObj != null)
		{
			if (drObj instanceof PdfDictionary)
			{
				AppearanceResources res = new AppearanceResources(null, ((PdfDictionary) drObj));
				this.resources = new AppearanceResources(res, resources.resolveResources(null, false));
			}
			else
				dict.remove("DR");
		}

		resolveXfaNodes(form.getXfaRoot());

		if (PdfUtil.isNameEqual(dict.get("Subtype"), "Widget"))
		{
			addWidget(WidgetAnnotation.create(this, dict, pageContext, destinations, this.resources, layoutFlags,
					fieldFlags));
		}

		// The field is pushed last, so it is popped only after initialization is complete.
		fieldStack.push(this);
	}

	/**
	 * Create the kids of the field
	 * 
	 * @param field
	 * @param dests
	 * @param fieldStack
	 * @throws PDFException
	 */
	private static void createKids(BaseFormField field, Destinations dests, Stack<BaseFormField> fieldStack)
			throws PDFException
	{

		// Kids entries are cast to PdfReference, because the object number and generation are
		// taken from each reference.
		PdfArray kids = (PdfArray) field.getDict().get("Kids");
		if (kids == null)
			return;

		for (int i = 0; i < kids.size(); i++)
		{
			PdfReference ref = (PdfReference) kids.getItem(i);
			PdfDictionary kidDict = (PdfDictionary) kids.getObject(i);

			// A new field isn't created if the kid doesn't have any field dictionary variables
			if (kidDict.get("T") == null && kidDict.get("Kids") == null)
			{
				BaseFormField realField = field.findRealField();

				if (realField != null)
				{
					// The object number and generation go into the layout-flag and field-flag
					// argument positions. findWidget compares getLayoutFlags and getFieldFlags
					// against these two values.
					WidgetAnnotation w = WidgetAnnotation.create(realField, kidDict, field.pageContext, dests,
							field.resources, ref.getObjectNumber(), ref.getGeneration());
					if (w != null)
					{
						realField.addWidget(w);
					}
				}
			}
			else
			{
				BaseFormField kid = null;
				// A kid that fails to build is logged and skipped, so the remaining siblings are
				// still created.
				try
				{
					kid = createField(field.form, field, kidDict, field.resources, field.pageContext,
							ref.getObjectNumber(), ref.getGeneration(), dests, false, fieldStack);
				}
				catch (Exception e)
				{
					Log.e("error creating field", Log.getStackTraceString(e));
				}

				if (kid != null)
				{
					field.kids.add(kid);
				}
				else if (DebugFlags.isEnabled())
				{
					System.out.println("Null Kid Field");
				}
			}
		}
	}

	public void addKid(BaseFormField kid)
	{
		kids.add(kid);
	}

	/**
	 * Locate a field in the hierarchy that is a 'real' field. (in case we hit duplicate fields)
	 * 
	 * @return
	 */
	private BaseFormField findRealField()
	{
		BaseFormField field = this;

		// The walk stops at the first ancestor whose field type differs, so a widget never
		// attaches across a type change.
		while (field != null && field.getFieldType() == this.getFieldType())
		{
			if (field.getFieldName() != null)
				return field;
			field = field.getParent();
		}

		if (DebugFlags.isEnabled())
			System.out.println("Trying to add a widget to an 'empty field' and parent 'real field' could not be found");
		return null;
	}

	protected void addWidget(WidgetAnnotation widget)
	{
		widgets.add(widget);
	}

	static BaseFormField createField(FormDocument form, BaseFormField parent, PdfDictionary d,
			AppearanceResources resources, RenderContext pageContext, int layoutFlags, int fieldFlags,
			Destinations destinations) throws PDFException
	{
		return createField(form, parent, d, resources, pageContext, layoutFlags, fieldFlags, destinations, true, null);
	}

	private static BaseFormField createField(FormDocument form, BaseFormField parent, PdfDictionary d,
			AppearanceResources resources, RenderContext pageContext, int layoutFlags, int fieldFlags,
			Destinations destinations, boolean resolveKids, Stack<BaseFormField> fieldStack) throws PDFException
	{
		PdfName type = (PdfName) d.get("FT");
		int ff = PdfUtil.toInt(d.get("Ff"));

		BaseFormField field;

		if (type == null)
		{
			// A dictionary with no FT and no typed parent becomes a container only if it has Kids;
			// otherwise null is returned and the caller skips it.
			if (parent == null || parent.getFieldType() == null)
			{
				if (d.get("Kids") != null)
				{
					return new FieldContainer(form, parent, d, resources, pageContext, layoutFlags, fieldFlags,
							destinations, resolveKids, fieldStack);
				}
				else
				{
					if (DebugFlags.isEnabled())
						System.out.println("Invalid Acroform field - field type missing");
					return null;
				}
			}

			// Inherit the type and flags from the parent field
			type = new PdfName(parent.getFieldType());

			ff = parent.getFieldFlags();
		}

		if (type.isType("Btn"))
		{
			// The push-button bit is tested before the radio bit, so it wins when both are set. A
			// Btn field with neither bit set is a check box.
			if ((ff & 0x10000) > 0)
				field = new PushButtonField(form, parent, d, resources, pageContext, layoutFlags, fieldFlags,
						destinations, resolveKids, fieldStack);
			else if ((ff & 0x8000) > 0)
				field = new RadioButtonField(form, parent, d, resources, pageContext, layoutFlags, fieldFlags,
						destinations, resolveKids, fieldStack);
			else
				field = new CheckBoxField(form, parent, d, resources, pageContext, layoutFlags, fieldFlags,
						destinations, resolveKids, fieldStack);
		}
		else if (type.isType("Tx"))
		{
			field = new TextField(form, parent, d, resources, pageContext, layoutFlags, fieldFlags, destinations,
					resolveKids, fieldStack);
		}
		else if (type.isType("Ch"))
		{
			// The combo bit 0x20000 selects ComboField; every other Ch field becomes
			// ListBoxField.
			if ((ff & ChoiceFormField.COMBO_FLAG) > 0)
				field = new ComboField(form, parent, d, resources, pageContext, layoutFlags, fieldFlags, destinations,
						resolveKids, fieldStack);
			else
				field = new ListBoxField(form, parent, d, resources, pageContext, layoutFlags, fieldFlags, destinations,
						resolveKids, fieldStack);
		}
		else if (type.isType("Sig"))
		{
			field = new SignatureWidget(form, parent, d, resources, pageContext, layoutFlags, fieldFlags, destinations,
					resolveKids, fieldStack);
		}
		else
			throw new PDFException("Unknown field type: " + type.getName());

		return field;
	}

	/**
	 * Get the parent field
	 * 
	 * @return
	 */
	public BaseFormField getParent()
	{
		return parent;
	}

	@Override
	public Vector getKids()
	{
		return kids;
	}

	protected abstract boolean isValueSet();

	/**
	 * Returns false only when no value is set and includeNulls is false.
	 */
	protected boolean canApply(boolean includeNulls)
	{
		if (!isValueSet() && !includeNulls)
			return false;
		else
			return true;
	}

	@Override
	public String getUserName()
	{
		try
		{
			PdfObject pe = dict.get("TU");
			if (pe == null)
				return null;
			return pe.getStringValue();
		}
		catch (PDFException e)
		{
			DebugFlags.logError(e);
			return null;
		}
	}

	@Override
	public Vector getWidgets()
	{
		return widgets;
	}

	/**
	 * Apply a value to the appearance.
	 * 
	 * @param value
	 * @throws PDFException
	 */
	protected abstract void applyValue(Object value) throws PDFException;

	protected abstract void applyXfa(AnnotationStyle dataStyle);

	protected abstract void updateXfa(AnnotationStyle dataNode, boolean includeNulls);

	protected abstract void applyXfaNodes(AnnotationStyle dataNode, AnnotationStyle xfaNode) throws PDFException;

	/**
	 * Perform any specific field processing.
	 * 
	 * @param parent
	 * @param d
	 * @throws PDFException
	 */
	protected abstract void loadSpecific(BaseFormField parent, PdfDictionary d) throws PDFException;

	public FormDocument getForm()
	{
		return form;
	}

	@Override
	public String getFieldName()
	{
		return fieldName;
	}

	@Override
	public String getFullFieldName()
	{
		// Parent names are joined with dots: a parent "a" and a field "b" give "a.b". Nameless
		// ancestors add nothing.
		if (parent == null || parent.getFullFieldName() == null)
			return getFieldName();
		else if (getFieldName() == null)
			return parent.getFullFieldName();
		else
			return parent.getFullFieldName() + "." + getFieldName();
	}

	/**
	 * Find a field given a name
	 * 
	 * @param name
	 * @return
	 */
	public BaseFormField findField(String name)
	{
		return findFieldIn(name, kids);
	}

	/**
	 * Matching ignores case and returns the first kid whose whole name matches. For a dotted path,
	 * the first kid named as the text before the first dot is searched with the text after it,
	 * and later siblings are not tried.
	 */
	private BaseFormField findFieldIn(String name, Vector kids)
	{
		int dot = name.indexOf('.');
		for (int i = 0; i < kids.size(); i++)
		{
			BaseFormField kid = (BaseFormField) kids.get(i);
			if (name.equalsIgnoreCase(kid.getFieldName()))
			{
				return kid;
			}
			else if (dot != -1 && name.substring(0, dot).equalsIgnoreCase(kid.getFieldName()) && kid.getKids() != null)
			{
				// We could have a situation where the field name has multiple dots in it,
				// so check if this string is a child branch of this one
				return findFieldIn(name.substring(dot + 1), kid.getKids());
			}
		}
		return null;
	}

	/**
	 * Get the field map
	 * 
	 * @return
	 */
	public Hashtable getFieldMap()
	{
		// Kid entries are added after this field's entry, so a duplicate full name maps to the
		// last descendant visited. A nameless field has no entry of its own.
		Hashtable map = new Hashtable();
		if (getFieldName() != null)
		{
			map.put(getFullFieldName(), this);
		}
		for (int i = 0; i < kids.size(); i++)
		{
			map.putAll(((BaseFormField) kids.get(i)).getFieldMap());
		}
		return map;
	}

	@Override
	public String getAltFieldName()
	{
		try
		{
			PdfObject pe = dict.get("TU");
			if (pe == null)
				return null;
			return pe.getStringValue();
		}
		catch (PDFException e)
		{
			DebugFlags.logError(e);
			return null;
		}
	}

	@Override
	public void setAltFieldName(String name)
	{
		dict.put("TU", new PdfString(name));
	}

	@Override
	public void setFieldName(String name)
	{
		// The name is mirrored into the T entry when a dictionary exists.
		this.fieldName = name;
		if (dict != null)
			dict.put("T", new PdfString(name));
	}

	/**
	 * Update appearance
	 * @throws PDFException 
	 */
	protected abstract void updateAppearance() throws PDFException;

	/**
	 * Refresh the widgets associated with this field.
	 * @throws PDFException 
	 */
	protected void refreshWidgets() throws PDFException
	{
		for (int i = 0; i < widgets.size(); i++)
		{
			((WidgetAnnotation) widgets.get(i)).refreshAppearance();
		}
	}

	@Override
	public String getMapFieldName()
	{
		try
		{
			PdfObject pe = dict.get("TM");
			if (pe == null)
				return null;
			return pe.getStringValue();
		}
		catch (PDFException e)
		{
			DebugFlags.logError(e);
			return null;
		}
	}

	@Override
	public boolean isNoExport()
	{
		if ((getFieldFlags() & FLAG_NO_EXPORT) != 0)
			return true;
		else
			return false;
	}

	@Override
	public void setNoExport(boolean noExport)
	{
		if (noExport)
			setFieldFlags(getFieldFlags() | FLAG_NO_EXPORT);
		else
			setFieldFlags(getFieldFlags() & ~FLAG_NO_EXPORT);
	}

	@Override
	public boolean isReadOnly()
	{
		if ((getFieldFlags() & FLAG_READ_ONLY) != 0)
			return true;
		else
			return false;
	}

	@Override
	public void setReadOnly(boolean readOnly)
	{
		if (readOnly)
			setFieldFlags(getFieldFlags() | FLAG_READ_ONLY);
		else
			setFieldFlags(getFieldFlags() & ~FLAG_READ_ONLY);
	}

	@Override
	public boolean isRequired()
	{
		if ((getFieldFlags() & FLAG_REQUIRED) != 0)
			return true;
		else
			return false;
	}

	@Override
	public void setRequired(boolean required)
	{
		if (required)
			setFieldFlags(getFieldFlags() | FLAG_REQUIRED);
		else
			setFieldFlags(getFieldFlags() & ~FLAG_REQUIRED);
	}

	public int getFieldFlags()
	{
		return fieldFlags;
	}

	@Override
	public void setFieldFlags(int fieldFlags)
	{
		// The flags are mirrored into Ff when a dictionary exists.
		this.fieldFlags = fieldFlags;
		if (dict != null)
			dict.put("Ff", new PdfInteger(fieldFlags));
	}

	public abstract String getFieldType();

	@Override
	public void reset() throws PDFException
	{
		for (int i = 0; i < kids.size(); i++)
		{
			((BaseFormField) kids.get(i)).reset();
		}
	}

	/**
	 * Refresh the value.
	 */
	public abstract void refresh() throws PDFException;

	@Override
	public String toString()
	{
		return "[Field FullName=" + getFullFieldName() + " Type=" + getFieldType() + "]";
	}

	/**
	 * Set the widgets printable state
	 * @param printable
	 */
	@Override
	public void setPrintable(boolean printable)
	{
		for (int i = 0; i < widgets.size(); i++)
		{
			((WidgetAnnotation) widgets.get(i)).setPrintable(printable);
		}
	}

	/**
	 * Set the widgets hidden state
	 * @param hidden
	 */
	@Override
	public void setHidden(boolean hidden)
	{
		for (int i = 0; i < widgets.size(); i++)
		{
			((WidgetAnnotation) widgets.get(i)).setHidden(hidden);
		}
	}

	/**
	 * Set map field name
	 * @param mapfield
	 */
	@Override
	public void setMapFieldName(String mapfield)
	{

		dict.put("TM", new PdfString(mapfield));
	}

	/**
	 * Set user name
	 * @param tu
	 */
	@Override
	public void setUserName(String tu)
	{
		dict.put("TU", new PdfString(tu));
	}

	/**
	 * Find a widget by its object number and generation in this field and its kids.
	 * @param objNum
	 * @param generation
	 * @return
	 */
	public static WidgetAnnotation findWidget(BaseFormField field, int objNum, int generation)
	{
		if (field != null)
		{
			Vector widgets = field.getWidgets();
			for (int i = 0; i < widgets.size(); i++)
			{
				WidgetAnnotation wa = (WidgetAnnotation) widgets.get(i);
				if (wa.getLayoutFlags() == objNum && wa.getFieldFlags() == generation)
				{
					return wa;
				}
			}

			Vector kids = field.getKids();
			for (int i = 0; i < kids.size(); i++)
			{
				WidgetAnnotation wa = findWidget((BaseFormField) kids.get(i), objNum, generation);
				if (wa != null)
				{
					return wa;
				}
			}
		}
		return null;
	}

	/**
	 * Load any generic field definitions.
	 * 
	 * @param parent
	 * @param d
	 * @param destinations
	 * @throws PDFException
	 */
	protected void loadFromDict(BaseFormField parent, PdfDictionary d, Destinations destinations, RenderContext context)
			throws PDFException
	{
		PdfString pvalue = (PdfString) d.get("T");
		if (pvalue != null)
			fieldName = pvalue.getStringValue();

		// An explicit Ff always wins. Parent flags are inherited only while the flags are still 0,
		// so a reload through mergeDict keeps flags already loaded.
		if (d.get("Ff") != null)
			fieldFlags = PdfUtil.toInt(d.get("Ff"));
		else if (fieldFlags == 0 && this.parent != null)
			fieldFlags = this.parent.getFieldFlags();

		this.horzTextAlign = parseTextAlign(d);

		// Load any triggered actions
		PdfDictionary additionalActions = (PdfDictionary) d.get("AA");
		if (additionalActions != null)
		{
			TriggerActions actionList = new TriggerActions();
			for (Enumeration e = additionalActions.keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				PdfDictionary actionDict = (PdfDictionary) additionalActions.get(key);
				Vector actions = new Vector();
				// context must not be null here. Every trigger key gets an action vector, even
				// when it is empty, and loading any JavaScript action marks the document as
				// containing JavaScript.
				if (actionDict != null && ActionUtil.loadActions(actionDict, actions, destinations, context.getLayerManager()))
				{
					getForm().getDocument().setContainsJavaScript(true);
				}

				actionList.put(key, actions);
			}
			triggerActions = actionList;
		}

		loadSpecific(parent, d);
	}

	/**
	 * Parse the text alignment of the field.
	 * @param d
	 * @return
	 * @throws PDFException
	 */
	public static int parseTextAlign(PdfDictionary d) throws PDFException
	{
		// Maps Q to the internal alignment: 0 gives 2, 1 gives 0, 2 gives 4. A missing or other
		// value gives -1, which makes getHorzTextAlign fall back to the parent or the form
		// default.
		if (d.get("Q") != null)
		{
			int q = PdfUtil.toInt(d.get("Q"));
			if (q == 0)
			{
				return 2;
			}
			else if (q == 1)
			{
				return 0;
			}
			else if (q == 2)
			{
				return 4;
			}
		}

		return -1;
	}

	/**
	 * Get the default appearance for the field.
	 * @return
	 */
	public DefaultAppearance getDefaultAppearance()
	{
		try
		{
			return new DefaultAppearance(dict, resources, pageContext, form.getFontResources());
		}
		catch (PDFException e)
		{
			return new DefaultAppearance();
		}
	}

	public int getHorzTextAlign()
	{
		// The lookup goes to this field first, then up the parent chain, then to the form default.
		if (horzTextAlign != -1)
		{
			return horzTextAlign;
		}
		else if (parent != null && parent.getHorzTextAlign() != -1)
		{
			return parent.getHorzTextAlign();
		}
		else
		{
			return form.getDefaultHorzTextAlign();
		}
	}

	public void setHorzTextAlign(int horzTextAlign) throws PDFException
	{
		// An unchanged value returns early, skipping both the Q write and the widget refresh.
		if (this.horzTextAlign == horzTextAlign)
		{
			return;
		}

		this.horzTextAlign = horzTextAlign;
		if (dict != null)
		{
			// This is the inverse of parseTextAlign: 0 writes Q 1, 4 writes Q 2, and anything else
			// writes Q 0.
			int pdfJust = 0;

			if (horzTextAlign == 0)
				pdfJust = 0x1;
			else if (horzTextAlign == 4)
				pdfJust = 0x2;

			dict.put("Q", new PdfInteger(pdfJust));
		}

		refreshWidgets();
	}

	/**
	 * Bind the field to XFA data.
	 * @param xfaForm
	 * @throws PDFException 
	 */
	public void bindXfa(XfaForm xfaForm) throws PDFException
	{
		if (xfaForm == null)
			return;

		XfaBinding bind = lookupXfaPair(this, xfaForm);
		if (bind != null)
		{
			xfaNode = bind.getNode();
			xfaDataNode = bind.getDataNode();

			if (xfaDataNode == null)
				updateAppearance();
			else
				applyXfaNodes(xfaDataNode, xfaNode);
		}
	}

	/**
	 * Lookup the XFA nodes associated with this field.
	 * @param xfaForm
	 */
	private void resolveXfaNodes(XfaForm xfaForm)
	{
		if (xfaForm == null)
			return;

		XfaBinding bind = lookupXfaPair(this, xfaForm);
		if (bind != null)
		{
			xfaNode = bind.getNode();
			xfaDataNode = bind.getDataNode();
		}
	}

	/**
	 * Apply XFA nodes if they've been located.
	 * @throws PDFException 
	 */
	private void applyXfaState() throws PDFException
	{
		if (xfaDataNode == null)
			updateAppearance();
		else
			applyXfaNodes(xfaDataNode, xfaNode);
	}

	/**
	 * Locate the XFA pair using field data references.
	 * @param field
	 * @param xfaForm
	 * @return
	 */
	private static XfaBinding lookupXfaPair(BaseFormField field, XfaForm xfaForm)
	{
		// Bindings are tried in order: a binding specific to this field, then one found by its
		// partial name, then one found by its TM map name.
		XfaBinding bind = null;

		if (field.fieldName != null)
			bind = xfaForm.findBindingFor(field);

		if (bind == null && field.fieldName != null)
			bind = xfaForm.findBinding(field.fieldName);

		String mapField = field.getMapFieldName();
		if (bind == null && mapField != null)
			bind = xfaForm.findBinding(mapField);

		return bind;
	}

	public boolean hasTraversal()
	{
		if (xfaNode != null)
		{
			AnnotationStyle trav = xfaNode.getChild("traversal");
			if (trav != null && trav.getChild("traverse") != null)
				return true;
		}

		if (kids != null)
		{
			for (int i = 0; i < kids.size(); i++)
			{
				if (((BaseFormField) kids.get(i)).hasTraversal())
					return true;
			}

			return false;
		}
		else
			return false;
	}

	/**
	 * Locate a specific traversal reference.
	 * @param node
	 * @param operation
	 * @return
	 */
	private static String findTraversalRef(AnnotationStyle node, String operation, boolean defaultRef)
	{
		if (node == null)
			return null;

		AnnotationStyle trav = node.getChild("traversal");
		if (trav == null)
			return null;
		Vector refs = trav.getChildren("traverse");
		for (int i = 0; i < refs.size(); i++)
		{
			AnnotationStyle ref = (AnnotationStyle) refs.get(i);
			String op = ref.getAttribute("operation");
			// An operation match ignores case. A traverse without an operation attribute counts
			// only when defaultRef is true, so "first" always needs an explicit operation.
			if (operation.equalsIgnoreCase(op) || (op == null && defaultRef == true))
			{
				return ref.getAttribute("ref");
			}
		}
		return null;
	}

	public void collectTraversal(Vector flow)
	{
		if (!hasKids())
			return;

		if (xfaNode != null)
		{
			Vector toMap = new Vector();
			toMap.addAll(kids);
			Collections.sort(toMap, new PositionComparator());

			int start = 0;

			// Check for a traversal directive
			if (xfaNode.getChild("traversal") != null)
			{
				String first = findTraversalRef(xfaNode, "first", false);
				if (first != null)
				{
					start = indexOfField(first, toMap);
					if (start == -1)
						start = 0;
				}
			}

			// Kids are taken in position order, starting from the "first" traverse target when one
			// names a remaining kid. Each taken kid is followed by its own descendants. Its "next"
			// reference, or an unlabelled traverse, picks the next sibling. If that sibling has
			// already been taken, this container's own next reference is tried once and then given
			// up. Without a match, the same index is kept; after the removal it points at the
			// following kid, and it wraps to 0 at the end.
			int next = start;
			while (toMap.size() > 0)
			{
				BaseFormField kid = (BaseFormField) toMap.remove(next);
				flow.add(kid);

				kid.collectTraversal(flow);

				if (next == toMap.size())
					next = 0;

				String ref = findTraversalRef(kid.xfaNode, "next", true);
				while (ref != null)
				{
					int r = indexOfField(ref, toMap);
					if (r != -1)
					{
						next = r;
						break;
					}
					else
					{
						XfaBinding parentBind = lookupXfaPair(this, form.getXfaRoot());
						String parentRef = null;
						if (parentBind != null)
						{
							parentRef = findTraversalRef(parentBind.getNode(), "next", true);
						}
						// The parent's reference is tried only once
						if (parentRef != null && parentRef.equals(ref))
						{
							ref = null;
						}
						else
						{
							ref = parentRef;
						}
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < kids.size(); i++)
			{
				BaseFormField bff = ((BaseFormField) kids.get(i));
				flow.add(bff);
				bff.collectTraversal(flow);
			}
		}
	}

	public boolean hasKids()
	{
		if (kids != null && kids.size() > 0)
			return true;
		return false;
	}

	public boolean hasWidgets()
	{
		if (widgets != null && widgets.size() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Locate a field's position in a list of fields.
	 * @param fieldName
	 * @param fields
	 * @return
	 */
	private int indexOfField(String fieldName, Vector fields)
	{
		for (int i = 0; i < fields.size(); i++)
		{
			BaseFormField kid = (BaseFormField) fields.get(i);
			if (kid.getFieldName() != null && fieldName.equalsIgnoreCase(kid.getFieldName()))
				return i;
		}
		return -1;
	}

	public PdfDictionary getDict()
	{
		return dict;
	}

	/**
	 * Record the form associated with this field.
	 * @param form
	 */
	void setForm(FormDocument form)
	{
		this.form = form;
	}

	public void runCalculate(FormField source) throws PDFException
	{
		JSHandler jsh = getScriptHandler();

		// Nothing runs without a script handler or trigger actions. A calculate script that sets
		// rc false leaves the value and widgets untouched.
		if (jsh == null || getTriggerActions() == null)
			return;

		Vector calculateActions = getTriggerActions().getCalculateActions();

		if (calculateActions != null)
		{
			for (int i = 0; i < calculateActions.size(); i++)
			{
				Action action = (Action) calculateActions.get(i);

				if (action instanceof JSAction)
				{
					Field field = null;
					if (source != null)
						field = jsh.toJSField(source);

					Event evt = jsh.evaluateCalculate(((JSAction) action), jsh.toJSField(this), field,
							getFullFieldName());

					if (evt.jsGet_rc())
					{
						// A true rc with no value still refreshes the widgets.
						if (evt.jsGet_value() != null)
							applyValue(evt.jsGet_value());
						else
							refreshWidgets();
					}
				}
			}
		}
	}

	/**
	 * Run the keystroke event
	 * @param value The value to test
	 * @return The Event
	 */
	protected Event runKeystroke(String value)
	{
		// An empty value returns null without running scripts. A null result also means no
		// keystroke script ran.
		if (PdfUtil.isEmpty(value))
			return null;

		String finalVal = value;
		Event evt = null;

		JSHandler jsh = getScriptHandler();

		if (jsh == null || getTriggerActions() == null || getTriggerActions().getKeystrokeActions() == null)
			return evt;

		Vector keystrokeActions = getTriggerActions().getKeystrokeActions();

		// Each JavaScript action receives the value produced by the one before it. The first
		// action that sets rc false stops the chain, and its event is returned.
		for (int i = 0; i < keystrokeActions.size(); i++)
		{
			if (keystrokeActions.get(i) instanceof JSAction)
			{
				Field field = jsh.toJSField(this); // get the field reference
				evt = jsh.runKeystroke(((JSAction) keystrokeActions.get(i)),
						field,
						new Integer(0),
						"",
						"",
						Boolean.FALSE,
						Boolean.FALSE,
						Boolean.FALSE,
						new Integer(0),
						new Integer(finalVal.length()),
						getFullFieldName(),
						finalVal,
						Boolean.TRUE);

				if (!evt.jsGet_rc())
					// get the return code
					return evt; // we are done with validation

				finalVal = evt.jsGet_value().toString();
			}
		}

		return evt;
	}

	/**
	 * Run the validate event
	 * @param value
	 * @return
	 */
	protected Event runValidate(String value)
	{
		// Same chaining as runKeystroke: the value is passed from action to action, and the first
		// false rc stops the chain.
		if (PdfUtil.isEmpty(value))
			return null;

		String finalVal = value;
		Event evt = null;

		JSHandler jsh = getScriptHandler();

		if (jsh == null || getTriggerActions() == null || getTriggerActions().getValidateActions() == null)
			return evt;

		Vector validateActions = getTriggerActions().getValidateActions();

		for (int i = 0; i < validateActions.size(); i++)
		{
			if (validateActions.get(i) instanceof JSAction)
			{
				Field field = jsh.toJSField(this); // get the field reference
				evt = jsh.evaluateValidate(((JSAction) validateActions.get(i)),
						field,
						finalVal,
						finalVal,
						Boolean.FALSE,
						Boolean.FALSE,
						Boolean.FALSE,
						getFullFieldName(),
						finalVal);

				if (!evt.jsGet_rc())
					// get the return code
					return evt; // we are done with validation

				finalVal = evt.jsGet_value().toString();
			}
		}

		return evt;
	}

	protected JSHandler getScriptHandler()
	{
		return getForm().getDocument().getJSHandler();
	}
	
	@Override
	public TriggerActions getTriggerActions()
	{
		return triggerActions;
	}
	
	@Override
	public void setTriggerActions(TriggerActions triggerActions)
	{
		this.triggerActions = triggerActions;
	}

	

	/**
	 * Builds the full name from the Parent chain, recursing once per level. Ancestors without T
	 * add neither a name nor a dot: parent "a", a middle level without T, and leaf "b" give "a.b".
	 * A leaf without T returns the parent's name alone.
	 */
	public static String getDictFieldName(PdfDictionary dict) throws PDFException
	{
		String tVal = null;
		String parentVal = null;

		// Locate any 'T' inheritance for the field. That is, if the field inherits from a parent
		// then we're going to need to gather the root parent and then traverse down the hierarchy
		// to back to the original dictionary.
		if (dict.get("T") != null)
		{
			tVal = ((PdfString) dict.get("T")).getStringValue();
		}
		if (dict.get("Parent") != null)
		{
			parentVal = getDictFieldName((PdfDictionary) dict.get("Parent"));
		}

		StringBuffer sb = new StringBuffer();
		boolean appendPeriod = false;
		if (!PdfUtil.isEmpty(parentVal))
		{
			sb.append(parentVal);
			appendPeriod = true;
		}
		if (tVal != null)
		{
			if (appendPeriod)
			{
				sb.append(".");
			}
			sb.append(tVal);
		}
		return sb.toString();
	}

	public void writeXfa(AnnotationStyle data) throws PDFException
	{
		bindXfa(data);
	}

	/**
	 * Merge a field dictionary into this field and reload the field.
	 * 
	 * @throws PDFException
	 */
	protected void mergeDict(PdfDictionary d2) throws PDFException
	{
		if (d2 != null)
		{
			if (dict != null)
			{
				// Every key except Kids overwrites the existing entry. Kids are matched by T below
				// instead of being replaced.
				for (Enumeration e = d2.keys(); e.hasMoreElements();)
				{
					String name = (String) e.nextElement();
					if (!PdfUtil.isSameKey(name, "Kids"))
					{
						dict.put(name, d2.get(name));
					}
				}
			}

			// Reload the field dictionary
			if (dict != null)
				loadFromDict(getParent(), dict, null, pageContext);
			else
				loadFromDict(getParent(), d2, null, pageContext);

			PdfArray kids = (PdfArray) d2.get("Kids");
			if (kids != null && kids.size() > 0)
			{
				// Each incoming kid is merged into the existing kid with the same T, found through
				// findField. Incoming kids with no match are ignored.
				for (int i = 0; i < kids.size(); i++)
				{
					PdfDictionary kidDict = (PdfDictionary) kids.getObject(i);
					if (kidDict != null)
					{
						PdfString nameStr = (PdfString) kidDict.get("T");
						if (nameStr != null && nameStr.getValue() != null)
						{
							BaseFormField kid = findField(nameStr.getValue());
							if (kid != null)
							{
								kid.mergeDict(kidDict);
							}
						}
					}
				}
			}
			// XFA data and widgets are reapplied only after the whole subtree has been merged.
			applyXfa(xfaDataNode);
			refreshWidgets();
		}
	}

	protected abstract void bindXfa(AnnotationStyle data) throws PDFException;

	protected abstract void writeBody(OutputWriter out) throws PDFException, IOException;

	public void setFieldMapNone(Hashtable map)
	{
		// do nothing
	}

	protected final void writeXml(PrintWriter out) throws PDFException
	{
	}

	protected void writeAttribute(PrintWriter pw, String attrName, String attrValue)
	{
		if (!PdfUtil.isEmpty(attrValue))
		{
			pw.println(" " + attrName + "=\"" + PdfUtil.escapeXml(attrValue, null) + "\"");
		}
	}

	protected boolean hasGlobalBind()
	{
		// xfaNode must be non-null before this is called.
		AnnotationStyle bind = xfaNode.getChild("bind");
		if (bind != null && "global".equalsIgnoreCase(bind.getAttribute("match")))
		{
			return true;
		}

		return false;
	}

	protected abstract void appendTo(StringBuffer buffer, boolean includeNulls) throws UnsupportedEncodingException;

	protected void markFirst(Integer[] first)
	{
		if (first != null)
			first[0] = 1;
	}

	protected void createFieldNode(AnnotationStyle xfaNode)
	{
		AnnotationStyle node = new AnnotationStyle("field");
		xfaNode.addChild(node);
		if (getFieldName() != null)
			node.setAttribute("name", getFieldName());
		fillNode(node);
	}

	protected abstract void fillNode(AnnotationStyle node);

	protected final void writeFieldName(OutputWriter out) throws PDFException, IOException
	{
		// Escape the characters that would end or alter a PDF literal string
		if (getFieldName() != null)
			out.write("/T (" + getFieldName().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")\n");

		writeBody(out);
	}

	private static class PositionComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			// Fields without XFA nodes, or with equal y and x, compare as equal. Collections.sort
			// is stable, so those fields keep their kid order.
			if (o1 instanceof BaseFormField && o2 instanceof BaseFormField)
			{
				AnnotationStyle v1 = ((BaseFormField) o1).xfaNode;
				AnnotationStyle v2 = ((BaseFormField) o2).xfaNode;

				if (v1 != null && v2 != null)
				{
					// Fields are ordered top to bottom by y, then left to right by x, both
					// converted to millimetres.
					double y1 = MeasurementUnits.parseToMm(v1 .getAttribute("y"));
					double y2 = MeasurementUnits.parseToMm(v2 .getAttribute("y"));

					if (y1 < y2)
					{
						return -1;
					}
					else if (y1 > y2)
					{
						return 1;
					}
					else
					{
						double x1 = MeasurementUnits.parseToMm(v1 .getAttribute("x"));
						double x2 = MeasurementUnits.parseToMm(v2 .getAttribute("x"));
						if (x1 < x2)
						{
							return -1;
						}
						else if (x1 > x2)
						{
							return 1;
						}
					}
				}
			}

			return 0;
		}
	}
}
