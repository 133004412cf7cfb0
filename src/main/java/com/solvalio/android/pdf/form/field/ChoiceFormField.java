package com.solvalio.android.pdf.form.field;

import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.io.OutputWriter;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.notes.javascript.Event;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ChoiceFormField extends BaseFormField implements ChoiceField{
	public final static String OPT_KEY = "Opt"; //$NON-NLS-1$
	/**
	 * Masks within the field-flags word, matching the PDF choice-field flag bits counted from one:
	 * 1 << 17 is 131072, bit 18 (Combo).
	 */
	public static final int COMBO_FLAG = 1 << 17;
	public static final int EDIT_FLAG = 1 << 18;
	public static final int SORT_FLAG = 1 << 19;
	public static final int MULTI_SELECT_FLAG = 1 << 21;
	public static final int DO_NOT_SPELL_CHECK_FLAG = 1 << 22;
	public static final int COMMIT_ON_SEL_CHANGE_FLAG = 1 << 26;

	public static final String FIELD_TYPE = "Ch"; //$NON-NLS-1$

	/**
	 * displayOptions and exportOptions are index-aligned: entry i of one pairs with entry i of the
	 * other, and the display/export lookups rely on that shared index.
	 */
	protected Vector displayOptions;
	protected Vector exportOptions;
	/**
	 * Volatile because storeValues can replace it on the executor thread while the UI thread reads
	 * it.
	 */
	protected volatile Vector values;
  protected int tabOrder;
	/** One background thread at a time, taking the changes in the order they were made. */
	private static final ExecutorService VALUE_THREAD = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	protected ChoiceFormField(FormDocument form, BaseFormField parent, PdfDictionary fieldDict, AppearanceResources resources, RenderContext rc, int layoutFlags, int fieldFlags,
    Destinations destinations, boolean resolveKids, Stack<BaseFormField> fieldStack) throws PDFException {
		super(form, parent, fieldDict, resources, rc, layoutFlags, fieldFlags, destinations, resolveKids, fieldStack);
	}

	@Override
	public String getFieldType() {
		return FIELD_TYPE;
	}

	@Override
	public boolean isCombo() {
		if ((getFieldFlags() & COMBO_FLAG) != 0) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isEditable() {
		if ((getFieldFlags() & EDIT_FLAG) != 0) {
			return true;
		}

		return false;
	}

	public void setCombo(boolean combo) {
		if (combo) {
			setFieldFlags(getFieldFlags() | COMBO_FLAG);
		} else {
			setFieldFlags(getFieldFlags() & ~COMBO_FLAG);
		}
	}
	
	@Override
	public boolean isMultiSelect() {
		if ((getFieldFlags() & MULTI_SELECT_FLAG) != 0) {
			return true;
		}

		return false;
	}

	public void setMultiSelect(boolean multiSelect) {
		if (multiSelect) {
			setFieldFlags(getFieldFlags() | MULTI_SELECT_FLAG);
		} else {
			setFieldFlags(getFieldFlags() & ~MULTI_SELECT_FLAG);
		}
	}

	@Override
	public boolean isSpellCheck() {
		// The stored flag means spell checking is off, so a clear bit reports true and
		// setSpellCheck(true) clears the bit.
		if ((getFieldFlags() & DO_NOT_SPELL_CHECK_FLAG) == 0) {
			return true;
		}

		return false;
	}

	public void setSpellCheck(boolean spellCheck) {
		if (spellCheck) {
			setFieldFlags(getFieldFlags() & ~DO_NOT_SPELL_CHECK_FLAG);
		} else {
			setFieldFlags(getFieldFlags() | DO_NOT_SPELL_CHECK_FLAG);
		}
	}

	public boolean isCommitOnSelChange() {
		if ((getFieldFlags() & COMMIT_ON_SEL_CHANGE_FLAG) != 0) {
			return true;
		}

		return false;
	}

	public void setCommitOnSelChange(boolean commitOnSelChange) {
		if (commitOnSelChange) {
			setFieldFlags(getFieldFlags() | COMMIT_ON_SEL_CHANGE_FLAG);
		} else {
			setFieldFlags(getFieldFlags() & ~COMMIT_ON_SEL_CHANGE_FLAG);
		}
	}

	public boolean isSort() {
		if ((getFieldFlags() & SORT_FLAG) != 0) {
			return true;
		}

		return false;
	}

	@Override
	public String getDefaultValue() {
		try {
			// getStringValue may throw PDFException; it is logged and treated as no default.
			PdfObject obj = dict.get("DV"); //$NON-NLS-1$
			if (obj == null) {
				return null;
			}

			return obj.getStringValue();
		} catch (PDFException e) {
			DebugFlags.logError(e);
			return null;
		}
	}

	@Override
	public Vector getDisplayOptions() {
		return displayOptions;
	}

	@Override
	public Vector getExportOptions() {
		return exportOptions;
	}

	public int getTabOrder() {
		return tabOrder;
	}

	@Override
	public Vector getValues() {
		// A fresh empty Vector replaces null, so callers never see null, but adding to it does not
		// change the field.
		if (values == null) {
			return new Vector();
		} else {
			return values;
		}
	}

	@Override
	public void reset() throws PDFException {
		super.reset();
		// With no DV entry this becomes setValue(null), which stores an empty selection and
		// removes V and I.
		setValue(getDefaultValue());
	}

	@Override
	public void setDefaultValue(String defValue) {
		if (defValue != null) {
			dict.put("DV", new PdfString(defValue)); //$NON-NLS-1$
		} else {
			dict.remove("DV"); //$NON-NLS-1$
		}
	}

	/**
	 * Set the export values and the display values for this field
	 * @param exportValues an array (java.util.Vector) of strings that
	 * contain what values are to be exported for each value in the
	 * <code>displayValues</code> parameter.
	 * @param displayValues an array (java.util.Vector) of strings that
	 * contain the values displayed to the user for choices.
	 */
	@Override
	public void setOptions(Vector exportValues, Vector displayValues) {
		// With exactly one list null, that side reuses the other Vector object, so both option
		// fields then reference the same Vector.
		if (exportValues == null && displayValues == null) {
			exportValues = new Vector();
			displayValues = new Vector();
		}
		else if (displayValues == null) {
			displayValues = exportValues;
		} else if (exportValues == null) {
			exportValues = displayValues;
		}

		displayOptions = displayValues;
		exportOptions = exportValues;

		// save this stuff internally
		if (dict != null) {
			PdfArray opt = new PdfArray();
			if (exportValues != null) {

				// Opt pairs stop at the shorter list: 3 export values and 2 display values give 2
				// [export, display] pairs, while the in-memory fields keep all 3.
				int size = Math.min(exportValues.size(), displayValues.size());
				for (int i = 0; i < size; i++) {
					PdfArray option = new PdfArray();
					option.add(new PdfString(PdfUtil.asString(exportValues.get(i))));
					option.add(new PdfString(PdfUtil.asString(displayValues.get(i))));

					opt.add(option);
				}
			}
			dict.put(ChoiceFormField.OPT_KEY, opt);
		}
	}

	public void setTabOrder(int tabOrder) {
		this.tabOrder = tabOrder;
		if (dict != null) {
			dict.put("Tl", new PdfInteger(tabOrder)); //$NON-NLS-1$
		}
	}

	@Override
  public void setValue(String value) throws PDFException{
		// Runs the scripted path with recalculation; widgets still refresh through storeValues
		// when the value actually changes.
		this.applyValue(value, true, false, null);
	}
	
	/**
	 * 
	 * @param applyScript only applicable to async calls
	 */
  public void applyValue(String value, final boolean applyScript, boolean refreshWidgets, Integer[] pageNumsToRefresh) throws PDFException {
		// Fast path when the only current value equals the new one. A null value never matches
		// here, so null always proceeds to clear. markFirst runs on this exit, the permission exit
		// and the storing paths alike.
		if (values != null && values.size() == 1 && values.get(0).equals(value)) {
      markFirst(pageNumsToRefresh);
			
			if (refreshWidgets)
				refreshWidgets();
			
			return;
		}
		
		PDFPermissions permissions = getForm().getDocument().getPermissions();
		// Filling is refused only when permissions exist, the owner password has not been entered
		// and form filling is disallowed.
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
      markFirst(pageNumsToRefresh);
			throw new PDFPermissionException("No permission to fill form fields"); //$NON-NLS-1$
		}

		// Local vector shadowing the field; a null value yields an empty vector, which clears the
		// selection.
		Vector values = new Vector();
		if (value != null) {
			values.add(value);
		}
    applyValues(values, applyScript, refreshWidgets, pageNumsToRefresh);
	}

	@Override
  public void setValues(Vector<String> values) throws PDFException {
    applyValues(values, true, false, null);
	}

	/**
	 * 
	 * @param applyScript only applicable to async calls
	 */
	public void applyValues(Vector<String> values, final boolean applyScript, boolean refreshWidgets, Integer[] pageNumsToRefresh) throws PDFException {
		// Comparison is positional, so ["a","b"] against ["b","a"] counts as a change.
		if (this.values != null && this.values.size() == values.size()) {
			boolean same = true;
			for (int i = 0; i < this.values.size(); i++) {
				if (!this.values.get(i).equals(values.get(i))) {
					same = false;
					break;
				}
			}

			if (same) {
        markFirst(pageNumsToRefresh);
				if (refreshWidgets)
					refreshWidgets();
				
				return;
			}
		}
		
		PDFPermissions permissions = getForm().getDocument().getPermissions();
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
      markFirst(pageNumsToRefresh);
			throw new PDFPermissionException("No permission to fill form fields"); //$NON-NLS-1$
		}
		
		// With a script handler, the values are stored on a background thread, one change after
		// another in the order made, and this method returns before they are set. Without one,
		// they are stored before it returns.
		if (getScriptHandler() != null) {
      applyValuesAsync(values, applyScript, pageNumsToRefresh);
		} else {
      storeValues(values, pageNumsToRefresh);
		}
	}
	
	private void applyValuesAsync(final Vector<String> values, final boolean applyScript, final Integer[] pageNumsToRefresh) {
		// The pool starts no thread until work arrives, lets it end after one idle second, and
		// with an unbounded queue never runs more than one, so queued changes are applied one at a
		// time in submission order.
		VALUE_THREAD.execute(new Runnable() {
			
			@Override
			public void run() {
				
				// For editable combos the first value is converted to its display text, then
				// passed through the keystroke and then the validate event, each able to replace
				// it. Example: export ["A"], display ["Apple"], value "A" becomes "Apple" and is
				// written back into the caller's vector at index 0.
				if (isCombo() && isEditable()) {
					if (values == null || values.size() <= 0) {
					} else {
						String changeVal = getDisplayValue(values.get(0));
						
						Event kspe = runKeystroke(changeVal);
						
						if (kspe != null) {
							changeVal = kspe.jsGet_value().toString();
						}
						
						Event vpe = runValidate(changeVal);
						
						if (vpe != null) {
							changeVal = vpe.jsGet_value().toString();
						}

						values.set(0, changeVal);
						
						// Either event returning a false rc rejects the change, and nothing is
						// stored.
						boolean eventsRC = (kspe != null && !kspe.jsGet_rc().booleanValue()) || (vpe != null && !vpe.jsGet_rc().booleanValue());
						
						// if event failed, don't set the value
						if (eventsRC) {
              markFirst(pageNumsToRefresh);
							return;
						}
					}
				}
				
        storeValues(values, pageNumsToRefresh);
				
				// Recalculation is posted to the UI thread only after storing and only when
				// scripts were requested.
				if (getScriptHandler() != null && applyScript) {
					com.solvalio.notes.javascript.host.ScriptHost.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getForm().getDocument().calculateNow(ChoiceFormField.this);
						}
					});
				}
			}
		});
	}	
	
  private void storeValues(Vector<String> values, Integer[] pageNumsToRefresh) {
		// The given vector itself is kept, so later changes to the caller's vector show up in this
		// field.
		this.values = values;
    markFirst(pageNumsToRefresh);

		if (dict != null) {
			if (values == null || values.size() == 0) {
				dict.remove("V"); //$NON-NLS-1$
				dict.remove("I");
			} else {
				if (isMultiSelect()) {
					PdfArray val = new PdfArray();
					for (int i = 0; i < values.size(); i++) {
						val.add(new PdfString(PdfUtil.toPdfText(values.get(i))));
					}
					dict.put("V", val); //$NON-NLS-1$
					dict.put("I", buildIndexArray(values, dict));
				} else {
					dict.put("V", new PdfString(values.get(0))); //$NON-NLS-1$
					dict.remove("I");
				}
			}
		}

		// The XFA data is mirrored from the new state before widgets refresh; a refresh failure is
		// printed and not passed to the caller.
		applyXfa(xfaDataNode);
		try {
			refreshWidgets();
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void applyXfaNodes(AnnotationStyle dataNode, AnnotationStyle xfaNode) throws PDFException {
		// A data node without children supplies one value from its text; with children, each
		// child's text is one selection. Both go through the normal setters, so permission and
		// script handling apply.
		if (dataNode != null) {
			Vector kids = dataNode.getChildren();
			if (kids == null || kids.size() <= 0) {
				setValue(dataNode.getText());
			} else {
				Vector selected = new Vector();
				for (int iKid = 0; iKid < kids.size(); iKid++) {
					selected.add(((AnnotationStyle) kids.get(iKid)).getText());
				}
				setValues(selected);
			}
		}
	}

	@Override
	protected void updateAppearance() throws PDFException {
		// When the field is empty, the first child of the XFA Value node is applied as its value.
		if (xfaNode != null && PdfUtil.isEmpty(getValue())) {
			AnnotationStyle vNode = xfaNode.findChild("Value"); //$NON-NLS-1$
			if (vNode != null && vNode.getChildCount() > 0) {
				setValue(((AnnotationStyle) vNode.getChildren().get(0)).getText());
			}
		}
	}

	@Override
	protected void applyXfa(AnnotationStyle dataNode) {
		if (dataNode != null) {
			// Children are removed from last to first so each removal does not shift entries still
			// to be visited; one "value" child is then added per selection.
			if (isMultiSelect()) {
				dataNode.setText(null);

				Vector cKids = dataNode.getChildren();
				if (cKids != null) {
					for (int i = cKids.size() - 1; i >= 0; i--) {
						dataNode.removeChild((AnnotationStyle)cKids.get(i));
					}
				}

				if (values != null) {
					for (int i = 0; i < values.size(); i++) {
						AnnotationStyle valueNode = new AnnotationStyle("value"); //$NON-NLS-1$
						valueNode.setText(values.get(i).toString());
						dataNode.addChild(valueNode);
					}
				}
			} else {
				if (values != null && values.size() > 0) {
					xfaDataNode.setText(values.get(0).toString());
				} else {
					xfaDataNode.setText(null);
				}
			}

			// Fields with a global binding make the XFA root refresh every binding after the
			// change.
			if (this.hasGlobalBind()) {
				form.getXfaRoot().updateBindings();
			}
		}
	}

	@Override
  public String getDisplayValue(String exportValue) {
		// Returns the input unchanged when it is not an export option, whereas getExportValue
		// returns null for an unknown display value. Example: export ["a"], display ["Alpha"]: "a"
		// gives "Alpha", "z" gives "z".
		if (exportOptions != null) {
			int index = exportOptions.indexOf(exportValue);

			if (displayOptions != null && 0 <= index && index < displayOptions.size()) {
				return (String) displayOptions.get(index);
			}
		}

		return exportValue;
	}

	@Override
  public String getExportValue(String displayValue) {
		if (displayOptions != null) {
			int index = displayOptions.indexOf(displayValue);

			if (exportOptions != null && 0 <= index && index < exportOptions.size()) {
				return (String) exportOptions.get(index);
			}
		}

		return null;
	}
	
	@Override
  public String getValue() {
		// Only the first selection is returned; null when nothing is selected.
		Vector values = getValues();
		if (values != null && values.size() > 0) {
			return (String) values.get(0);
		}
		
		return null;
	}

	public String getDisplayOption(int opt) {
		if (displayOptions != null && opt < displayOptions.size()) {
			return (String)displayOptions.get(opt);
		} else {
			return null;
		}
	}
	
	public int[] getIndices(Vector vValues) {
		// One slot per input value, holding its export-option index or -1 when absent. Example:
		// export ["a","b","c"], values ["c","x"] give [2, -1].
		int i[] = new int[vValues == null ? 0 : vValues.size()];

		if (exportOptions != null && vValues != null && vValues.size() > 0) {
			for(int x = 0; x < vValues.size(); x++) {
				i[x] = exportOptions.indexOf(vValues.get(x));
			}
		}
		
		return i;
	}
	
	private PdfArray buildIndexArray(Vector vValues, PdfCompositeObject holder) {
		PdfArray vReturn = new PdfArray();

		int[] i;
		
		if ((i = getIndices(vValues)) != null) {
			for (int x = 0; x < i.length; x++) {
				vReturn.add(new PdfInteger(i[x]));
			}
		}
		
		return vReturn;
	}

	/**
	 * Out-of-range indices are dropped: [2, -1, 5] with three options yields only the third
	 * option. Without export options the result is null rather than empty.
	 */
	public java.util.Vector getValuesForIndices(int[] iIndices) {
		if (exportOptions != null) {
			Vector vValues = new Vector();

			for (int i = 0; i < iIndices.length; i++) {
				if (iIndices[i] > -1 && iIndices[i] < exportOptions.size()) {
					vValues.add(exportOptions.get(iIndices[i]));
				}
			}

			return vValues;
		} 

		return null;
	}
	
	protected int indexOfExportValue(String strValue) {
		if (exportOptions != null && strValue != null) {
			return exportOptions.indexOf(strValue);
		} else {
			return -1;
		}
	}

	@Override
	protected void fillNode(AnnotationStyle node) {
		// Each selection becomes its own "value" child node.
		Vector values = getValues();

		if (values != null) {
				for(int i = 0; i < values.size(); i++) {
					AnnotationStyle vn = new AnnotationStyle("value"); //$NON-NLS-1$
					vn.setText(PdfUtil.asString(values.get(i)));
					node.addChild(vn);
				}
		}
	}

	@Override
	protected void updateXfa(AnnotationStyle parent, boolean isGlobalBind) {
		// Selections are joined with commas into one text node: ["a","b"] becomes "a,b", and no
		// selection gives empty text.
		AnnotationStyle fieldNode = new AnnotationStyle(getSafeName());
		Vector values = getValues();
		if (values != null) {
			StringBuffer valueString = new StringBuffer();
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					valueString.append(","); //$NON-NLS-1$
				}
				valueString.append(PdfUtil.asString(values.get(i)));
			}
			fieldNode.setText(valueString.toString());
		}
		parent.addChild(fieldNode);
	}

	@Override
	protected void mergeDict(PdfDictionary d) throws PDFException {
		super.mergeDict(d);
		if (dict != null) {
			dict.put("I", buildIndexArray(getValues(), dict));
		}
	}

	@Override
	protected void bindXfa(AnnotationStyle node) throws PDFException {
		// Text of each "value" child becomes one selection, applied through setValues.
		Vector nodeVector = node.findChildren("value"); //$NON-NLS-1$
		if (nodeVector != null) {
			Vector values = new Vector();
				for(int i = 0; i < nodeVector.size(); i++) {
					AnnotationStyle valueNode = (AnnotationStyle)nodeVector.get(i);
					if (valueNode != null) {
						values.add(PdfUtil.asString(valueNode.getText()));
					}
				}
			setValues(values);
		}
	}

	@Override
	protected void writeBody(OutputWriter writer) throws IOException {
		Vector vValues = getValues();

		// One value is written as a literal, several as an array, and none leaves V out.
		if (vValues != null && vValues.size() > 0) {
			if(vValues.size() == 1) {
				writer.write("/V " + ValueField.literal(vValues.get(0).toString()) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				writer.write("/V\n"); //$NON-NLS-1$
				ArrayWriter.write(vValues, writer);
			}
		}
	}

	@Override
	protected void loadSpecific(BaseFormField parent, PdfDictionary dict) throws PDFException {
		PdfArray opts = (PdfArray)dict.get(ChoiceFormField.OPT_KEY);
		// load the exported values
		if (opts != null) {

			Vector vDisplay = new Vector();
			Vector vExport = new Vector();

			for (int i = 0; i < opts.size(); i++) {
				PdfObject currOpt = opts.get(i);

				String opt = null;
				String export = null;
				// An Opt entry is either an [export, display] pair or a plain string used as both.
				if (currOpt instanceof PdfArray) {
					opt = ((PdfArray) currOpt).get(1).getStringValue();
					export = ((PdfArray) currOpt).get(0).getStringValue();
					vExport.add(export);
				} else {
					opt = currOpt.getStringValue();

					export = opt;
					vExport.add(export);
				}

				vDisplay.add(opt);
			}

			displayOptions = vDisplay;
			exportOptions = vExport;
		} else if (getParent() != null && getParent() instanceof ChoiceFormField) {
			ChoiceFormField cff = (ChoiceFormField)getParent();
			displayOptions = cff.getDisplayOptions();
			exportOptions = cff.getExportOptions();
		} else {
			if (displayOptions == null) {
				displayOptions = new Vector();
			}
			if (exportOptions == null) {
				exportOptions = new Vector();
			}
		}
		
		// Tl gives the tab order.
		tabOrder = PdfUtil.toInt(dict.get("Tl")); //$NON-NLS-1$

		// now load V
		try {
			PdfObject v = dict.get("V"); //$NON-NLS-1$
			if (v != null) {
				Vector values = new Vector();
				// An array V yields one value per element, a single V one value, and a missing V
				// falls back to DV. Values set here bypass permission checks and scripts, and a
				// PDFException leaves the existing values in place.
				if (v instanceof PdfArray) {
					PdfArray children = (PdfArray) v;
					for (int i = 0; i < children.size(); i++) {
						values.add(children.get(i).getStringValue());
					}
				} else {
					values.add(v.getStringValue());
				}
				this.values = values;
			} else {
			// it could be that a DV field was supplied.
			PdfObject dv = dict.get("DV"); //$NON-NLS-1$
			if (dv != null) {
				Vector values = new Vector();
				values.add(dv.getStringValue());
				this.values = values;
			}
			}
		} catch (PDFException e) {
		}
	}

  @Override
	protected void appendTo(StringBuffer sb, boolean includeNulls) throws UnsupportedEncodingException {
		Vector values = getValues();
		// Each selection becomes its own name=value pair joined by "&", URL-encoded as UTF-8:
		// field "f" with ["a b","c"] gives "f=a+b&f=c".
		if (values != null && values.size() > 0) {
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					sb.append("&"); //$NON-NLS-1$
				}

				sb.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(values.get(i).toString(), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	@Override
	protected boolean isValueSet() {
		return getValues().size() > 0;
	}

	@Override
	public boolean isEmpty() {
		return !isValueSet();
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		// Applies without scripts and with a widget refresh; non-null objects are converted with
		// toString.
		applyValue(value == null ? null : value.toString(), false, true, null);
	}

	@Override
	public void refresh() throws PDFException {
		// Clears the selection; when it is already empty, applyValues returns early since both
		// sizes are zero.
		setValue(null);
	}
}
