package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.actions.ActionUtil;
import com.solvalio.android.pdf.annotations.appearance.AnnotationAppearance;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.DefaultAppearance;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.fields.ButtonField;
import com.solvalio.android.pdf.form.field.ListBoxField;
import com.solvalio.android.pdf.form.field.ComboField;
import com.solvalio.android.pdf.form.fields.ListField;
import com.solvalio.android.pdf.form.fields.MultiLineField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.fields.TextFormField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.fonts.Font;
import com.solvalio.android.pdfViewer.render.AppearanceDrawable;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.LayerManager;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.Field;
import com.solvalio.notes.javascript.handler.JSHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

abstract public class WidgetAnnotation extends BaseAnnotation implements Widget, RawRectAnnotation {
	
	protected static final double FONT_SIZE_RATIO = 0.62;
	
	/**
	 * Shared by every widget. MULTIPLY tints the content already drawn instead of covering it.
	 */
	public static final Paint highlightPaint = new Paint();
	public static final Paint readOnlyBorderPaint;
	static{
		highlightPaint.setColor(Color.rgb(205, 213, 255));
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		readOnlyBorderPaint = new Paint();
		readOnlyBorderPaint.setColor(Color.rgb(255, 0, 0));
		readOnlyBorderPaint.setStyle(Paint.Style.STROKE);
		readOnlyBorderPaint.setStrokeWidth(2);
	}
	protected final int defaultAlignFlag = 0;
	protected final int defaultQuadding = 0;
	protected final int defaultFieldFlags = 0;
	
	/**
	 * US symbols keep '.' as the decimal separator whatever the device locale. At least one
	 * decimal digit is always written, so 12 prints as "12.0" and 12.4 as "12.4".
	 */
	public static final DecimalFormat numberFormat = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US));

	// Highlighting mode of the widget
	private int highlightMode = 0;
	private int horzTextAlignOverride = -1;
	
	protected AppearanceResources resourceContext;
	
	protected int rotation = 0;
	
	// The border color
	private int borderColor;
	
	// The background color
	private int background;
	
	// The caption for this annotation
	private String caption;
	
	
	// The Font used to render the annotation
	private Font font;
	
	// The default annotation appearance to be used by the widget
	private String defaultAppearance;
	
	// Widget specific default appearance settings, if any
	private DefaultAppearance fieldAppearance;
	
	private int layoutFlags;
	
	private int fieldFlags;

	protected BaseFormField field;
	protected AnnotationAppearance cachedAppearance;
	protected String appearanceState;
	
	public WidgetAnnotation(float pageHeight, BaseFormField field) {
		super(pageHeight);
		setField(field);
	}
	
	public int getRotation() {
		return rotation;
	}
	
	public void setRotation(int rot) {
		rotation = rot;
	}
	
	/**
	 *	Do the document permissions allow the user to fill in this field.
	 *	@return true if the field can be edited
	 */
	@Override
	public boolean canEdit(){
		// An entered owner password overrides the fill-form permission. With no document the
		// widget counts as editable.
		PDFDocument doc = ((BaseFormField)getField()).getForm().getDocument();
		if( doc != null){
			PDFPermissions perm = doc.getPermissions();
			if( perm.ownerPasswordEntered()){
				return true;
			}
			if(!perm.isFillFormFieldsAllowed()){
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public String getAppearanceState() {
		return appearanceState;
	}

	@Override
	public int getBackground() {
		return background;
	}
	
	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public int getBorderColor() {
		return borderColor;
	}
	
	@Override
	public int getHighlightMode() {
		return highlightMode;
	}
	
	@Override
	public FormField getField() {
		return field;
	}

	@Override
	public String getSubtype() {
		return "Widget";
	}

	@Override
	public void setHighlightMode(int mode) {
		highlightMode = mode;
	}
	
	@Override
	public void setAppearanceState(String s){
		this.appearanceState = s;
		// Without a dictionary only the in-memory state changes.
		if (dict != null) {
			dict.put("AS", new PdfName(s));
		}
	}
	
	@Override
	public void setBackground(int c) {
		background = c;
	}

	@Override
	public void setBorderColor(int c) {
		borderColor = c;
	}

	@Override
	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void refreshAppearance() throws PDFException {
		try {
			invalidate();
			buildAppearanceStream(null, null);
		} catch (PDFException e) {}
	}
	
	/**
	 * The widget is editable when the read only field flag (bit 1) is not set.
	 */
	@Override
	public boolean isEditable() {
		return ((field.getFieldFlags() & 1) == 0);
	}
	
	/**
	 * Checks the field flag bit 2 of the parent field.
	 */
	public boolean isReadOnly() {
		return ((field.getFieldFlags() & 2) != 0);
	}
	
	/**
	 * @return the fieldFlags
	 */
	public int getFieldFlags() {
		return fieldFlags;
	}

	/**
	 * @param fieldFlags the fieldFlags to set
	 */
	public void setFieldFlags(int fieldFlags) {
		this.fieldFlags = fieldFlags;
	}
	
	@Override
	protected PdfDictionary getNormalAppearance() throws PDFException {
		return getNormalAppearanceStream();
	}

	/**
	 * Gets the normal appearance stream for the widget annotation by looking up
	 * the dictionary using the appearance state if the N entry is a dictionary.
	 * 
	 * @return the normal appearance stream
	 * @throws PDFException
	 */
	public PdfStream getNormalAppearanceStream() throws PDFException {
		PdfObject obj;
		if (dict != null) {
			PdfDictionary ap = (PdfDictionary) dict.get("AP");
			if (ap != null) {
				obj = ap.get("N");
				if (obj instanceof PdfStream)
					return (PdfStream) obj;
				else if (obj instanceof PdfDictionary) {
					// An N dictionary is keyed by appearance state. A missing state or entry gives
					// null.
					obj = ((PdfDictionary)obj).get(getAppearanceState());
					if (obj instanceof PdfStream)
						return (PdfStream)obj;
				}
			}
		}
		return null;
	}

	public int getLayoutFlags() {
		return layoutFlags;
	}

	public void setLayoutFlags(int layoutFlags) {
		this.layoutFlags = layoutFlags;
	}

	@Override
	public void setField(FormField field) {
		this.field = (BaseFormField) field;
	}
	
	/**
	 * Sets if the annotation is intended to be hidden
	 * @param hidden the hidden state of the annotation to set
	 */
	@Override
	public void setHidden(boolean hidden) {
		super.setHidden(hidden);

		if (dict != null) {
			// F is rewritten from the combined flags so the dictionary matches the in-memory
			// state.
			dict.put("F", new PdfInteger(getFlags()));
		}
		
		// Only hiding fires a change event; setPrintable does not.
		fireFieldChanged();
	}
	
	/**
	 * Sets if the annotation is intended to show during print
	 * @param printable true if the annotation is intended to be visible when the PDF is printed
	 */
	@Override
	public void setPrintable(boolean printable) {
		super.setPrintable(printable);

		if (dict != null) {
			dict.put("F", new PdfInteger(getFlags()));
		}
	}

	
	@Override
	public void drawAppearance(Canvas canvas, boolean forExport){
		if(getDrawingPicture() != null){
			canvas.drawPicture(getDrawingPicture());
		}
		
		// The tint is drawn over the recorded appearance. Read-only widgets also get a red 2px
		// outline.
		if (PDFRenderHints.isHighlightFields() && shouldHighlight()) {
			canvas.drawRect(0, 0, rectangle.width(), rectangle.height(), highlightPaint);
			if( isReadOnly()){
				canvas.drawRect(0, 0, rectangle.width(), rectangle.height(), readOnlyBorderPaint);
			}
		}
	}
	
	protected boolean shouldHighlight(){
		return isEditable();
	}

	/**
	 * Hook for subclasses, does nothing here.
	 */
	public void resetHook() {
		
	}
	
	public Font getFont(){
		return font;
	}
	

	/**
	 * Initializes the font to be used for rendering the text in the widget and the
	 * default appearance string.
	 * 
	 * @param dictionary the widget dictionary
	 * @param resources the appearance resources		
	 * @param context the render context		 	
	 * @throws PDFException
	 */
	private void initAppearance(PdfDictionary dictionary, AppearanceResources resources, RenderContext context) throws PDFException {
				// Use the widget's own DA when present
				PdfString sDA = (PdfString) dictionary.get("DA");

				// A DA on the widget takes precedence over the field's default appearance, through
				// getDefaultAppearanceField.
				if (sDA != null) {
					fieldAppearance = new DefaultAppearance(dictionary, resources, context, null);
				}
				
				// Get the font from the default appearance settings
				font = getDefaultAppearanceField().getFont();
				
				// A stored font size of 0 means auto size. The size becomes 0.62 of the text-box
				// height, capped at 12 for multi-line text and at 42 otherwise. For example, a
				// height of 20 gives 12.4 on a single line and 12 when multi-line, and a height of
				// 100 gives 62, which is capped to 42.
				if (font.getSize() == 0) {
					float adjHeight;
					
					// Adjust the height for rotated annotations
					if (getRotation() % 90 == 0 && getRotation() % 180 != 0) {
						adjHeight = (float) (getRectangle().width() * FONT_SIZE_RATIO);
					} else {
						adjHeight = (float) (getRectangle().height() * FONT_SIZE_RATIO);
					}

					float fontSize;
					
					if (field instanceof MultiLineField && ((MultiLineField) field).isMultiLine()) {
						fontSize = Math.min(12, adjHeight);
					} else {
						fontSize = Math.min(42, adjHeight);
					}
					
					// Both the font and the DA string must carry the derived size, so that drawing
					// and saved output agree.
					font = font.deriveFont(fontSize);
					updateDefaultAppearance(fontSize);
				} else {
					// An explicit size keeps the DA string as it is.
					defaultAppearance = getDefaultAppearanceField().getAppearanceString();
				}
	}

	/**
	 * Updated the default appearance string as well as the font instance itself with the new font size.
	 * 
	 * @param fontSize the new font size
	 */
	private void updateDefaultAppearance(float fontSize) {
		DefaultAppearance af = getDefaultAppearanceField();
		String sDefaultAPStr = af.getAppearanceString();
		if(sDefaultAPStr == null){
			// With no DA string only the font name, size and Tf are produced, for example "/Helv
			// 12.4 Tf".
			defaultAppearance = "/" + af.getFontName() + " " + numberFormat.format(fontSize) + " Tf";
		} else {
			int idxFontName = sDefaultAPStr.indexOf(getDefaultAppearanceField().getFontName());
			int idxTf = sDefaultAPStr.indexOf(" Tf");
			// The font name was not found, so a new name and size are prefixed to the original
			// tail starting at " Tf". This expects " Tf" to be present, because substring(-1)
			// throws.
			if(idxFontName == -1){
				defaultAppearance = "/" + af.getFontName() + " " + numberFormat.format(fontSize);
				defaultAppearance = defaultAppearance + sDefaultAPStr.substring(idxTf);
			} else {
				// Keeps everything before the font name and everything from " Tf" on, and swaps
				// only the size in between. For example, "/Helv 0 Tf 0 g" at 12.4 becomes "/Helv
				// 12.4 Tf 0 g".
				defaultAppearance = sDefaultAPStr.substring(0, idxFontName);
				defaultAppearance += getDefaultAppearanceField().getFontName() + " " + numberFormat.format(fontSize);
				defaultAppearance += sDefaultAPStr.substring(idxTf);
			}
		}
		
		font = font.deriveFont(fontSize);
	}
	
	/**
	 * Returns either the specified horizontal text alignment specified in the widget annotation or
	 * returns the value from the parent field.
	 */
	@Override
	public int getHorzTextAlign() {
		// -1 means the widget has no override, so the parent field's alignment applies.
		if (horzTextAlignOverride == -1) {
			return field.getHorzTextAlign();
		}
		else {
			return horzTextAlignOverride;
		}
	}
	
	/**
	 * Sets the font resource to be used to render the annotation appearance
	 * 
	 * @param font the font to set
	 */
	public void setFont(Font font) {
		this.font = font;
	}
	
	public Font getFontResource(){
		return font;
	}
	
	public String getDefaultAppearance() {
		return defaultAppearance;
	}
	
	public void setDefaultAppearance(String defaultAppearance) {
		this.defaultAppearance = defaultAppearance;
	}

	/**
	 * Flips the widget annotation's rectangle vertically against the specified page height.
	 * 
	 * @param pageHeight the newly requested page coordinate
	 */
	public void setVerticalPosition(float pageHeight) {
		// Mirrors the rectangle top within the page. For example, with page height 792, top 100
		// and height 20, top becomes 672 and bottom 692.
		float height = rectangle.height();
		rectangle.top = pageHeight - (rectangle.top + height);
		rectangle.bottom = rectangle.top + height;
		this.pageHeight = pageHeight;
	}
	
	/**
	 * Creates and returns a new widget from the given <code>dictionary</code>.  This 
	 * must be the widget's annotation dictionary.
	 * 
	 * @param field the BaseFormField associated with the widget
	 * @param dictionary the widget annotation dictionary
	 * @param rc the current rendering context
	 * @param dest the Named Destinations catalog
	 * @param resources the appearance resources
	 * @param layoutFlags the layout flags
	 * @param fieldFlags the field flags
	 * @return a new newly created widget or null if the field has no type
	 * @throws PDFException if the widget type is not supported
	 */
	public static WidgetAnnotation create(BaseFormField field, PdfDictionary dictionary, RenderContext rc,
			Destinations dest, AppearanceResources resources, int layoutFlags, int fieldFlags) throws PDFException {
		String subType = field.getFieldType();

		WidgetAnnotation widget = null;
		// The first matching instanceof wins, so reordering these checks can change which widget a
		// field gets. A field with no type returns null without the dictionary being read.
		if (subType != null) {
			if(field instanceof ButtonField){
				widget = new ButtonWidget(0, field);
			} else if(field instanceof ListField){
				widget = new ListBoxWidget(0, field);
			} else if(field instanceof TextFormField){
				TextFormField text = (TextFormField) field;
				if(text.isComb()){
					widget = new TextFieldWidget(0,field);
				}
				else
					widget = new TextFieldWidget(0,field);
			} else if(field instanceof MultiLineField){
				widget = new TextFieldWidget(0, field);
			} else if(field instanceof ComboField){
				widget = new ComboWidget(0,field);
			} else if(field instanceof ListBoxField){
				widget = new ListBoxWidget(0,field);
			} else if(field instanceof SignatureField){
				widget = new SignatureWidget(0,field);
			} else {
				throw new PDFException("Unsupported widget type: " + subType);
			}
		}
		
		if (widget == null) {
			return null;
		}
		
		// Set before loadFromDict so that code run during loading which reads dict sees this
		// dictionary.
		widget.dict = dictionary;
		widget.loadFromDict(dictionary, rc, resources, dest, 0);
		// Layout and field flags are set only after loadFromDict, so only readFromDictionary can
		// see them.
		widget.setLayoutFlags(layoutFlags);
		widget.setFieldFlags(fieldFlags);
		widget.readFromDictionary(dictionary, rc, resources, dest, 0);
		
		PdfDictionary ap = (PdfDictionary) dictionary.get("AP");
		if (ap != null) {
			widget.generateAppearance(AnnotationBuilder.createAppearance(ap, rc, resources,
					widget.getRectangle()));
		}
		
		return widget;
	}

	@Override
	void loadFromDict(PdfDictionary dictionary, RenderContext rc, AppearanceResources resources, Destinations dest, float pageHeight) throws PDFException {
		super.loadFromDict(dictionary, rc, resources, dest, pageHeight);
		this.resourceContext = resources;

		int h = 0;
		// Highlighting mode
		PdfName nH = (PdfName) dictionary.get("H");
		if (nH != null) {
			if (nH.matches("I"))
				h = 0;
			else if (nH.matches("O"))
				h = 2;
			else if (nH.matches("P"))
				h = 3;
			else if (nH.matches("T"))
				h = 4;
		}
		highlightMode = h;

		// Set the annotation's alignment override if present, otherwise will default to -1
		horzTextAlignOverride = BaseFormField.parseTextAlign(dictionary);
		
		// Load the MK Dictionary
		PdfDictionary mk = (PdfDictionary) dictionary.lookup("MK");
		if (mk != null) {
			
			try {
				borderColor = AnnotationBuilder.toColor((PdfArray) mk.lookup("BC"));
				// If the border color is specified, but no width is specified we are to default to a 1px wide border.
				if (getBorderWidth() == -1 || getBorderWidth() == 0) {
					setBorderWidth(1.0f);
				}
			} catch (InvalidColorException e) {}
			
			try {
				background = AnnotationBuilder.toColor((PdfArray) mk.lookup("BG"));
			} catch (InvalidColorException e) {}
			
			if(mk.lookup("CA") != null){
				PdfString s = (PdfString)mk.lookup("CA");
				caption = s.getString();
			}
			
			if(mk.lookup("R") != null){
				PdfInteger i = (PdfInteger) mk.lookup("R");
				rotation = i.intValue();
			}
		}
		
		// Init the appearance characteristics
		initAppearance(dictionary, resources, rc);

		// Built last, so that the alignment, rotation and font above are in place.
		if(field.getForm().needsAppearances()){
			buildAppearance( (PDFDocument) null, true);
		}
	}
	
	/**
	 * A null fontDict is a no-op. When the appearance has no Resources, a copy is stored so that
	 * later edits to the appearance do not alter fontDict; otherwise fontDict is merged into the
	 * existing resources.
	 */
	protected void mergeResources(PdfStream appearance, PdfDictionary fontDict) throws PDFException{
		if(fontDict == null)
			return;
		
		PdfDictionary apFontResources = (PdfDictionary) appearance.get("Resources");
		if(apFontResources == null){
			appearance.put("Resources", fontDict.copy());
		} else {
			PdfDictionary.merge(apFontResources, fontDict);
		}
	}

	@Override
	public String getDefaultSubject() {
		return "";
	}


	@Override
	public void generateAppearance(AnnotationAppearance app){
		// A Hashtable content holds one drawable per appearance state. If the current state has no
		// entry, drawingPicture keeps its earlier value. A null state or other content goes to the
		// superclass.
		if(app != null  && app.getContent() instanceof Hashtable && getAppearanceState() != null){
		    AppearanceDrawable wad = ((Hashtable<String, AppearanceDrawable>)app.getContent()).get(getAppearanceState());
		    if(wad != null){
		    	drawingPicture = new Picture();
		    	// The recording size is the rectangle truncated to whole units.
		    	Canvas c = drawingPicture.beginRecording((int)getRectangle().width(), (int)getRectangle().height());
		    	
		        try {
					wad.draw(c, getRectangle());
				} catch (PDFException e) {
					Log.d("Exception on appearance stream generation", Log.getStackTraceString(e));
				}
		        drawingPicture.endRecording();
		    }
		} else {
			super.generateAppearance(app);
		}
	}
	
	
	@Override
	public Picture getDrawingPicture(){
		// Generated lazily. If generation leaves it null, every call tries again.
		if(drawingPicture == null){
			AnnotationAppearance ap = createAppearanceCache();
			generateAppearance(ap);
		}
		return drawingPicture;
	}
	

	protected AnnotationAppearance createAppearanceCache() {
		// Built once and reused. If AP is missing or building throws, it stays null and is tried
		// again on the next call.
		if(cachedAppearance == null && dict != null){
			try {
				PdfDictionary ap = (PdfDictionary) dict.get("AP");
				if (ap != null) {
					cachedAppearance = AnnotationBuilder.createAppearance(ap, new RenderContext(), resourceContext, getRectangle());
				}
				
			} catch (PDFException e) {} 
		}
		
		return cachedAppearance;
	}

	@Override
	public PdfDictionary buildAppearance(PDFDocument doc, boolean directDraw) {
		try {
			// Builds only for direct drawing of visible widgets, and always returns null.
			if(directDraw && !isHidden()){
				buildAppearanceStream(null, null);
			}
		} catch (PDFException e1) {
			DebugFlags.logError(e1);
		}
		
		return null;
	}

	@Override
	public boolean containsPoint(float x, float y) {
		// Widgets that are not editable never report a hit, so taps pass through them.
		if(!isEditable()){
			return false;
		}
		
		return super.containsPoint(x, y);
	}

	/**
	 * Runs the JavaScript format events for the current field value.   
	 * @param inputStr Input String to be run through format scripts.
	 * @return The formatted value of the field after applying all of the format scripts.
	 */
	protected String runFormatScripts(String inputStr) {
		PDFDocument doc = ((BaseFormField)getField()).getForm().getDocument();
		JSHandler handler = doc.getJSHandler();
		String val = inputStr;		
		if(handler != null && getField().getTriggerActions() != null && getField().getTriggerActions().getFormatActions() != null && getField().getTriggerActions().getFormatActions().size() > 0){
			Field f = handler.toJSField(getField());
			
			Vector<Object> formatActions = getField().getTriggerActions().getFormatActions();
			// Scripts are chained: each one formats the value returned by the one before.
			for(int i=0; i<formatActions.size(); i++){
				if(formatActions.get(i) instanceof JSAction){
					Event evt = handler.runFormat((JSAction)formatActions.get(i), f, 0,
							getField().getFullFieldName(), Boolean.FALSE, val);
					val = PdfUtil.asString(evt.jsGet_value());
				}
			}
		}
		
		return val;
	}
	
	protected void fireFieldChanged(){
		PDFDocument doc = ((BaseFormField)getField())
				.getForm().getDocument();
		// Widgets not on a page fire no event.
		if(getPage() == null)
			return;
		
		DocumentEvent de = new DocumentEvent(doc, 17, getPage().getPageIndex(), this);
		((BaseFormField)getField()).getForm().getDocument().fireDocumentEvent(de);
	}
	
	/**
	 * Runs the JavaScript blur events for this field
	 */
	
	public void runBlurScripts() {
		final JSHandler handler = getJsHandler();
		
		if(handler != null && getTriggerActions() != null && getTriggerActions().getBlurActions() != null){
			// Blur scripts run on a new thread, so this method returns before they finish. The
			// action list is read again when the thread runs.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Vector<Object> blurActions = getTriggerActions().getBlurActions();
					for(int i=0; i<blurActions.size(); i++){
						if(blurActions.get(i) instanceof JSAction){
							handler.runBlur((JSAction)blurActions.get(i), handler.toJSFieldForWidget(WidgetAnnotation.this), Boolean.FALSE,
									Boolean.FALSE, getField().getFullFieldName());
						}
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Run javascript when field gets focus
	 */
	public void runFocusScripts() {
		final JSHandler handler = getJsHandler();

		if(handler != null && getTriggerActions() != null && getTriggerActions().getFocusActions() != null){
			Vector<Object> focusActions = getTriggerActions().getFocusActions();
			for(int i=0; i<focusActions.size(); i++){
				if(focusActions.get(i) instanceof JSAction){
					handler.runFocus((JSAction)focusActions.get(i), handler.toJSFieldForWidget(this), Boolean.FALSE,
							Boolean.FALSE, getField().getFullFieldName());
				}
			}
		}
	}

	public void runMouseEnteredScripts(Boolean buttonDwn, Boolean shiftDwn) {
		final JSHandler handler = getJsHandler();

		if(handler != null && getTriggerActions() != null && getTriggerActions().getMouseEnteredActions() != null){
			Vector<Object> mouseEnteredActions = getTriggerActions().getMouseEnteredActions();
			for(int i=0; i<mouseEnteredActions.size(); i++){
				if(mouseEnteredActions.get(i) instanceof JSAction){
					handler.runMouseEnter((JSAction)mouseEnteredActions.get(i), handler.toJSFieldForWidget(this), buttonDwn,
							shiftDwn, getField().getFullFieldName());
				}
			}
		}
	}

	public void runMouseDownScripts(Boolean buttonDwn,  Boolean shiftDwn) {
		final JSHandler handler = getJsHandler();

		if(handler != null && getTriggerActions() != null && getTriggerActions().getMouseDownActions() != null){
			Vector<Object> mouseDownActions = getTriggerActions().getMouseDownActions();
			for(int i=0; i<mouseDownActions.size(); i++){
				if(mouseDownActions.get(i) instanceof JSAction){
					handler.runMouseDown((JSAction)mouseDownActions.get(i), handler.toJSFieldForWidget(this), buttonDwn,
							shiftDwn, getField().getFullFieldName());
				}
			}
		}
	}

	public void runMouseUpScripts(Boolean buttonDwn, Boolean shiftDwn) {
		final JSHandler handler = getJsHandler();

		if(handler != null ){
			Vector<Object> mouseUpActions = new Vector<Object>();
			
			List pageActions = null;
			
			try {
				pageActions = getActions(getPage());
			} catch(PDFException e){
				if(DebugFlags.isEnabled())
					e.printStackTrace();
			}
			
			// When page actions are returned they replace the widget's own mouse-up actions rather
			// than adding to them.
			if(pageActions != null){
				mouseUpActions.addAll(pageActions);
			} else if(getTriggerActions() != null && getTriggerActions().getMouseUpActions() != null){
				mouseUpActions.addAll(getTriggerActions().getMouseUpActions());
			}
			
			for(int i=0; i<mouseUpActions.size(); i++){
				if(mouseUpActions.get(i) instanceof JSAction){
					handler.runMouseUp((JSAction)mouseUpActions.get(i), handler.toJSFieldForWidget(this), buttonDwn,
							shiftDwn, getField().getFullFieldName());
				}
			}
		}
	}

	public void runMouseExitedScripts(Boolean buttonDwn, Boolean shiftDwn) {
		final JSHandler handler = getJsHandler();

		if(handler != null && getTriggerActions() != null && getTriggerActions().getMouseExitedActions() != null){
			Vector<Object> mouseExitedActions = getTriggerActions().getMouseExitedActions();
			for(int i=0; i<mouseExitedActions.size(); i++){
				if(mouseExitedActions.get(i) instanceof JSAction){
					handler.runMouseExit((JSAction)mouseExitedActions.get(i), handler.toJSFieldForWidget(this), buttonDwn,
							shiftDwn, getField().getFullFieldName());
				}
			}
		}
	}

	/**
	 * Runs the JavaScript keystroke events for the current field.
	 * @param input Input to process through key stroke methods.
	 * @param charCode passed on to the keystroke event
	 * @param position selection start and end passed to the keystroke event
	 * @return The value after applying all of the keystroke scripts, or an empty string if a script rejects it.
	 */
	public String processKeystroke(String input, String charCode, int position) {
		return processKeystrokeValue(input, "", charCode, position);
	}
	
	public String processKeystrokeValue(String input, String scrVal, String charCode, int position) {
		Event evt =null;
		String val = input;
		final JSHandler handler = getJsHandler();	
		
		if(handler != null && getField().getTriggerActions() != null && getField().getTriggerActions().getKeystrokeActions() != null){
			Vector<Object> keystrokeActions = getField().getTriggerActions().getKeystrokeActions();
			for(int i=0; i<keystrokeActions.size(); i++){
				if(keystrokeActions.get(i) instanceof JSAction){
					evt = handler.runKeystroke((JSAction)keystrokeActions.get(i), handler.toJSField(getField()), 0, 
							val, scrVal, Boolean.FALSE, Boolean.FALSE, 
							Boolean.FALSE, position, position, getField().getFullFieldName(), charCode, Boolean.FALSE);
					
					// Any script setting rc to false rejects the input: "" is returned at once and
					// later scripts do not run. Otherwise each script's change becomes the input
					// of the next.
					if(!evt.jsGet_rc())
						return "";
					val = evt.jsGet_change();
				}
			}
		}
		return val;
	}

	protected JSHandler getJsHandler() {
		PDFDocument doc = ((BaseFormField)getField()).getForm().getDocument();
		return doc.getJSHandler();
	}

	 /* Updates the default appearance string for the new fill color
	  */
	public void setFillColor(int fillColor) {
		// Each channel is scaled to 0..1, so 255 gives 1.0 and 128 gives 0.5019607843137255.
		String colorStr = (Color.red(fillColor) / 255.0) + " " +
			(Color.green(fillColor) / 255.0) + " " +
			 (Color.blue(fillColor) / 255.0) + " " + "rg";
		
		String dAppearance = defaultAppearance;
		DefaultAppearance appearance = getDefaultAppearanceField();
		String oldAppearance = defaultAppearance;
		// The widget's DA string, with any size fitted to the box, takes the colour; without one
		// it is left unchanged. An empty colour string, or one an earlier fill colour replaced,
		// gets the new colour appended; otherwise every occurrence of the old colour string is
		// replaced.
		if (oldAppearance != null) {
			if (PdfUtil.isEmpty(appearance.getColorString()) || !oldAppearance.contains(appearance.getColorString())) {
				dAppearance = oldAppearance + " " + colorStr;
			} else {
				dAppearance = oldAppearance.replace(appearance.getColorString(), colorStr);
			}
		}
		defaultAppearance = dAppearance;
	}
	
	@Override
	protected void loadActionList(PdfDictionary annotDict, Vector actions,
			Destinations dest, LayerManager layerManager) throws PDFException {
		
		// Mark the document as containing JavaScript when the loaded actions include any
		boolean b = ActionUtil.loadActions(annotDict, actions,
				dest,layerManager);
		if(b)
			((BaseFormField) getField()).getForm().getDocument().setContainsJavaScript(true);
	}

	@Override
	protected AnnotationStyle createNode() throws PDFException {
		return null;
	}
	
	/**
	 * A widget-level appearance wins over the field's default appearance.
	 */
	public DefaultAppearance getDefaultAppearanceField() {
		if (fieldAppearance != null) {
			return fieldAppearance;
		}
		return field.getDefaultAppearance();
	}
}
