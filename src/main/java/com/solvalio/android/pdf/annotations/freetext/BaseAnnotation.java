/*
 * Keeps a PDF annotation dictionary and the in-memory state it describes in step. Most setters
 * update a field and write the matching dictionary entry, while loadFromDict reads the same
 * entries back into fields without rewriting them. createAnnotation picks a concrete subclass from
 * the dictionary's Subtype, then loads the common entries, an attached popup and the subclass's
 * own entries, and decides whether the stored appearance counts as current. Screen drawing uses a
 * cached Picture that invalidate drops while marking the appearance dirty; buildAppearance and
 * drawAppearanceForm rebuild the PDF appearance stream while it is dirty. fillNode and
 * createDictFromNode convert between the dictionary and an AnnotationStyle tree for export and
 * import.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.actions.ActionUtil;
import com.solvalio.android.pdf.annotations.appearance.AnnotationAppearance;
import com.solvalio.android.pdf.io.LayerObject;
import com.solvalio.android.pdf.io.PdfRectUtil;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfDictionaryRef;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.render.AppearanceDrawable;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.LayerManager;
import com.solvalio.android.pdfViewer.rendering.MarkedContentState;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Geometry is held in coordinates measured from the page top, and pageHeight converts it to and
 * from the PDF Rect array. The class also registers itself as listener of its optional content
 * layer.
 */
public abstract class BaseAnnotation implements Annotation, LayerListener
{
	/**
	 * Border width used when the border is disabled
	 */
	public static final float ZERO_BORDER_WIDTH = 0;

	/**
	 * Changed only in place by the setters, never replaced once created, so a caller holding the
	 * object from getRectangle sees later moves. Every write of the Rect entry converts it with
	 * pageHeight.
	 */
	protected RectF rectangle = new RectF();
	
	/**
	 * Paint holding the border width
	 */
	private Paint borderPaint = GraphicsUtil.createPaint(0.0F);
	
	/**
	 * The border style
	 */
	protected char borderStyle = 'S';

	/**
	 * Annotation flags
	 */
	private int flags = 0;
	
	/**
	 * The annotation color
	 */
	private int color = 0xff000000;

	/**
	 * Starts true and becomes false only when a loaded C entry cannot be parsed or
	 * setColorSet(false) is called; fillNode writes the color attribute only while it is true.
	 */
	private boolean colorSet = true;
	
	/**
	 * The name of the annotation
	 */
	private String name;
	
	/**
	 * The user that created the annotation
	 */
	private String creator;
	
	/**
	 * The creation date of the annotation
	 */
	private Date creationDate;
	
	/**
	 * The subject of the annotation
	 */
	private String subject;
	
	/**
	 * Replies to this annotation, grouped by key
	 */
	private HashMap replies;
	
	/**
	 * True if the annotation is in reply to another annotation, false otherwise
	 */
	private boolean inReply;

	/**
	 * The pop-up associated with this annotation
	 */
	private Popup popup = null;
	
	/**
	 * The parent page of this annotation
	 */
	private PDFPage page;

	/**
	 * The picture used to draw the annotation
	 */
	protected Picture drawingPicture;

	/**
	 * Height of current page
	 */
	protected float pageHeight;
	
	/**
	 * Optional content state that controls the visibility
	 */
	protected MarkedContentState layerState;
	
	/**
	 * The annotation state
	 */
	protected AnnotationState state;

	/**
	 * The dictionary for the annotation
	 */
	protected PdfDictionary dict;
	
	/**
	 * Description
	 */
	protected String description;
	
	/**
	 * True if the appearance stream has to be rebuilt
	 */
	protected boolean dirty = true;
	
	/**
	 * Actions associated with trigger events
	 */
	protected TriggerActions triggerActions;

	/**
	 * Text given to a line at creation, and measured length / area of measuring shapes
	 */
	protected String initialContents;
	protected float measuredLength;
	protected float measuredValue;

	/**
	 * Builds a fresh dictionary with Type Annot and the subclass Subtype, the print flag, a
	 * generated unique NM, the default creator, the default subject and the current time.
	 * getSubtype and getDefaultSubject are called here, before the subclass constructor body runs,
	 * so their overrides must not depend on subclass fields.
	 */
	public BaseAnnotation(float pageHeight)
	{
		this.pageHeight = pageHeight;
		
		dict = new PdfDictionary();
		dict.put("Type", new PdfName("Annot")); //$NON-NLS-1$
		if (dict != null)
		{
			dict.put("Subtype", new PdfName(getSubtype())); //$NON-NLS-1$
		}

		// Value 4 is the PDF Print bit alone, so a new annotation is printable and has none of the
		// hiding bits set.
		setFlags(4);

		setName(PdfUtil.generateUniqueName(PdfUtil.createId()));
		setCreator(PDFRenderHints.getDefautlCreator());

		setSubject(getDefaultSubject());

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		// The creation date is kept at whole seconds; setCreationDate truncates the same way.
		setCreationDate(cal.getTime());
	}

	public abstract String getDefaultSubject();

	protected abstract AnnotationStyle createNode() throws PDFException;

	/**
	 * Copies only creator, border width and color; setColor keeps the target's own alpha, so
	 * opacity is not carried over.
	 */
	protected void copyTo(BaseAnnotation otherAnnotation)
	{
		otherAnnotation.setCreator(getCreator());
		otherAnnotation.setBorderWidth(getBorderWidth());
		otherAnnotation.setColor(getColor());
	}

	/**
	 * Draws the annotation's appearance. Called by paint and print when
	 * the annotation is visible.
	 * @param screen Canvas to draw on.
	 * @param forExport Export is active.
	 */
	public void drawAppearance(Canvas screen, boolean forExport)
	{
		// Draws nothing while the cached picture is null. That is the state after invalidate,
		// until generateAppearance or setPicture supplies a new picture.
		if (getDrawingPicture() != null)
			screen.drawPicture(getDrawingPicture());
	}

	@Override
	public final void paint(Canvas screen, boolean forExport)
	{
		// On screen the annotation is visible only when neither Hidden (2) nor NoView (0x20) is
		// set and, when a layer is attached, that layer is visible. The Invisible bit is not
		// tested here.
		boolean b = !isHidden() && !isNoView();
		if(b && layerState != null)
		{
			b &= layerState.isVisible(); 
		}
		
		if(b)
		{
			drawAppearance(screen, forExport);
		}
	}
	
	@Override
	public final void print(Canvas screen)
	{
		// Printing needs the Print bit (4) and no Hidden bit, whatever NoView says. The drawing
		// call is told that no export is active.
		boolean b = !isHidden() && isPrintable();
		if(b && layerState != null)
		{
			b &= layerState.isVisible(); 
		}
		
		if(b)
		{
			drawAppearance(screen, false);
		}
	}

	@Override
	public abstract String getSubtype();

	/**
	 * Has no effect; the subtype is given by {@link #getSubtype()}.
	 * @param subtype The subtype string for the annotation.
	 */
	@Override
	public void setSubtype(String subtype)
	{
	}

	/**
	 * @return The border's width when the annotation is being drawn, -1 if there is no border paint
	 */
	@Override
	public float getBorderWidth()
	{
		// Returns -1 only while borderPaint is null. drawBorder draws no border for any width that
		// is not above zero.
		return borderPaint == null ? -1 : borderPaint.getStrokeWidth();
	}

	@Override
	public void setBorderWidth(float width)
	{
		// Creates the paint if there is none, mirrors the width into BS/W and drops the cached
		// picture so the border is redrawn.
		if(borderPaint == null)
		{
			borderPaint = GraphicsUtil.createPaint(width);
		}

		else
		{
			borderPaint.setStrokeWidth(width);
		}

		setBorderStyleEntry("W", new PdfNumber(width)); //$NON-NLS-1$
		invalidate();
	}

	@Override
	public char getBorderStyle()
	{
		return borderStyle;
	}

	/**
	 * This will set the border style. Options are 'S' for solid and 'D' for
	 * dashed.
	 * @param borderStyle The new border style.
	 */
	@Override
	public void setBorderStyle(char borderStyle)
	{
		// Writes BS/S as a one-letter name. For 'D' it also writes BS/D, taken from an existing
		// BS/D array or else from the default 3,3 pattern in getDashArray.
		this.borderStyle = borderStyle;
		invalidate();
		setBorderStyleEntry("S", new PdfName(String.valueOf(borderStyle))); //$NON-NLS-1$
		if(borderStyle == 'D')
		{
			PdfArray dashArray = new PdfArray();
			float[] dashes = getDashArray();
			for(int i = 0; i < dashes.length; i++)
			{
				dashArray.add(new PdfNumber(dashes[i]));
			}
			setBorderStyleEntry("D", dashArray); //$NON-NLS-1$
		}
	}

	@Override
	public List<Action> getActions(PDFPage page) throws PDFException
	{
		// Returns null rather than an empty list when there is no A entry. The document's
		// destinations and layer manager are passed to ActionUtil for loading the chain.
		Destinations dests = page.getDocument().getDestinations();
		LayerManager layerMgr = page.getDocument().getLayerManager();

		ArrayList<Action> actions = null;
		
		PdfDictionary a = (PdfDictionary)dict.get("A");
		if(a != null)
		{
			Vector<Action> actionList = new Vector<Action>();
			ActionUtil.loadActions(a, actionList, dests, layerMgr);
			actions = new ArrayList<Action>(actionList);
		}

		return actions;
	}
	
	@Override
	public void setActions(List<Action> actions, PDFPage page) throws PDFException
	{
		// The first action goes into A and each later one into the Next entry of the one before
		// it. For a1, a2, a3 the result is A = a1, a1.Next = a2, a2.Next = a3. An empty list
		// leaves an existing A untouched; only null removes it.
		if(actions != null)
		{
			PdfDictionary nextAction = null;
			for(int i = 0; i < actions.size(); ++i)
			{
				Action act = actions.get(i);
				PdfDictionary actionDict = ActionUtil.createActionDict(act, page.getPageDict());
				
				if(nextAction == null)
				{
					dict.set("A", actionDict);
				}
				else
				{
					nextAction.set("Next", actionDict);
				}
				nextAction = actionDict;
			}
		}
		else
		{
			if(dict.lookup("A") != null)
			{
				dict.remove("A");
			}
		}
	}

	public void loadExtra(PdfDictionary dict) throws PDFException
	{		
	}

	/**
	 * Set the annotation's flags. Flags indicate whether an annotation is hidden, 
	 * displayed, printable, etc.
	 * @param flags The annotation flags
	 */
	@Override
	public void setFlags(int flags)
	{
		// Every bit setter below ends here, so the F entry always matches the field.
		this.flags = flags;
		
		if (dict != null)
		{
			dict.put("F", new PdfInteger(getFlags()));
		}
	}
	
	/**
	 * @return The annotation's flags
	 */
	@Override
	public int getFlags()
	{
		return this.flags;
	}

	@Override
	public boolean isInvisible()
	{
		// Bit 1 is the PDF Invisible flag. The getters below test 2 Hidden, 4 Print, 8 NoZoom,
		// 0x10 NoRotate, 0x20 NoView, 0x40 ReadOnly and 0x80 Locked in the same way.
		if((this.flags & 1) != 0) 
			return true;
		return false;
	}

	@Override
	public void setInvisible(boolean invisible)
	{
		// Only this bit changes before the whole value goes to setFlags, so the other bits are
		// kept; for example flags 4 with invisible true becomes 5. This bit setter is the only one
		// that also drops the cached picture.
		if(invisible)
			this.flags |= 1;
		else
			this.flags &= ~1;
		setFlags(flags);
		invalidate();
	}

	@Override
	public boolean isHidden()
	{
		if((this.flags & 2) != 0) 
			return true;
		return false;
	}
	

	/**
	 * Hook run by createFromDict after loadFromDict and after the popup is attached, so a subclass
	 * reads its own entries with the common state already in place. The base version reads
	 * nothing.
	 */
	protected void readFromDictionary(PdfDictionary dictionary,RenderContext renderContext, AppearanceResources resources, Destinations dests, float pageHeight) throws PDFException
	{
	}

		
	@Override
	public void setHidden(boolean hidden)
	{
		if(hidden)
			this.flags |= 2;
		else
			this.flags &= ~2;
		setFlags(flags);
	}

	@Override
	public boolean isPrintable()
	{
		if((this.flags & 4) != 0) 
			return true;
		return false;
	}

	@Override
	public void setPrintable(boolean printable)
	{
		if(printable)
			this.flags |= 4;
		else
			this.flags &= ~4;
		setFlags(flags);
	}

	@Override
	public boolean isNoZoom()
	{
		if((this.flags & 8) != 0) 
			return true;
		return false;
	}

	@Override
	public void setNoZoom(boolean noZoom)
	{
		if(noZoom)
			this.flags |= 8;
		else
			this.flags &= ~8;
		setFlags(flags);
	}

	@Override
	public boolean isNoRotate()
	{
		if((this.flags & 0x10) != 0) 
			return true;
		return false;
	}

	@Override
	public void setNoRotate(boolean noRotate)
	{
		if(noRotate)
			this.flags |= 0x10;
		else
			this.flags &= ~0x10;
		setFlags(flags);
	}

	@Override
	public boolean isNoView()
	{
		if((this.flags & 0x20) != 0) 
			return true;
		return false;
	}

	@Override
	public void setNoView(boolean noView)
	{
		if(noView)
			this.flags |= 0x20;
		else
			this.flags &= ~0x20;
		setFlags(flags);
	}

	@Override
	public boolean isReadOnly()
	{
		if((this.flags & 0x40) != 0) 
			return true;
		return false;
	}

	@Override
	public void setReadOnly(boolean readOnly)
	{
		if(readOnly)
			this.flags |= 0x40;
		else
			this.flags &= ~0x40;
		setFlags(flags);
	}

	@Override
	public boolean isLocked()
	{
		if((this.flags & 0x80) != 0) 
			return true;
		return false;
	}

	@Override
	public void setLocked(boolean locked)
	{
		if(locked)
			this.flags |= 0x80;
		else
			this.flags &= ~0x80;
		setFlags(flags);
	}

	@Override
	public int getColor()
	{
		return color;
	}
	
	@Override
	public void setColor(int color)
	{
		colorSet = true;
		// Only red, green and blue come from the argument, and alpha stays that of the current
		// color: setColor(0x80FF0000) on an opaque annotation gives 0xFFFF0000. The C entry is
		// built from the argument.
		this.color = Color.argb(Color.alpha(getColor()), Color.red(color), Color.green(color), Color.blue(color));
		if(dict != null)
		{
			dict.put("C", AnnotationBuilder.toColorArray(color));
		}
		invalidate();
	}
	
	/**
	 * Indicates whether the color has been explicitly set or not on this object.  
	 * @return true if the color has been set explicitly
	 */
	public boolean isColorSet()
	{
		return colorSet;
	}
	
	/**
	 * Set the flag isColorSet which indicates if the color has been explicitly set
	 * @param set Used to explicitly set the flag to true or false
	 */
	public void setColorSet(boolean set)
	{
		// Clearing removes the C entry but leaves the color field unchanged, so getColor still
		// returns the old value.
		this.colorSet = set;
		if(!colorSet)
		{
			dict.remove("C");
		}
		invalidate();
	}

	/**
	 * Set the annotation's opacity for supported annotation types.
	 * @param alpha Opacity (between 0 and 255)
	 */
	@Override
	public void setAlpha(int alpha)
	{
		// CA is written as alpha divided by 255, so 128 gives about 0.502 and 255 gives 1.0. No
		// range check is made.
		this.color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		
		if (dict != null)
		{
			dict.put("CA", new PdfNumber((float)alpha/255f));
		}
		invalidate();
	}
	
	/**
	 * @return The annotation's opacity for supported annotation types.
	 */
	@Override
	public int getAlpha()
	{
		return Color.alpha(color);
	}

	
	protected void generateAppearance(AnnotationAppearance ap)
	{
		// Only an appearance whose content is an AppearanceDrawable produces a picture; in any
		// other case the cached picture stays as it was.
		if(ap!=null && ap.getContent() instanceof AppearanceDrawable)
		{
			AppearanceDrawable iAppearance = (AppearanceDrawable)ap.getContent();
			
			Picture picture = new Picture();
			// The recording size is the rectangle's width and height truncated to whole units, so
			// 100.7 by 40.2 records 100 by 40.
			Canvas canvas = picture.beginRecording ((int)getRectangle().width(), (int)getRectangle().height());
			
			try{
				iAppearance.draw(canvas, getRectangle());
			}
			catch (PDFException pe)
			{
				// A drawing failure is logged and recording still ends, so whatever was drawn
				// before the failure becomes the cached picture.
				Log.e("Exception on appearance stream generation", Log.getStackTraceString(pe)); //$NON-NLS-1$
			}
			
			picture.endRecording();
			
			setPicture(picture);		
		}
	}
	
	/**
	 * Set the picture for this annotation
	 * @param picture Drawing picture
	 */
	public void setPicture(Picture picture)
	{
		this.drawingPicture = picture;
	}
	
	protected void invalidate()
	{
		// The screen picture and the PDF appearance go stale together. paint draws nothing until a
		// new picture is set, and buildAppearance or drawAppearanceForm rebuild the stream because
		// dirty is set.
		drawingPicture = null;
		dirty = true;
	}
	
	
	/**
	 * @return The Picture of the drawn annotation
	 */
	@Override
	public Picture getDrawingPicture()
	{
		return drawingPicture;
	}
	
	protected void buildAppearanceStream(ContentStreamWriter writer,
			ContentStreamBuilder contentStream) throws PDFException
	{
		// The default appearance is just the border in the annotation color; subclasses override
		// this to draw their own content.
		drawBorder(writer, getColor());
	}

	
	protected PdfDictionary getNormalAppearance() throws PDFException
	{		
		PdfDictionary annotDict = getDict();
		
		PdfDictionary ap;
		PdfDictionary normalAppearance;

		// Gives null when there is no dictionary, no AP entry or no N entry inside AP.
		if (annotDict != null && (ap = (PdfDictionary) annotDict.resolve("AP")) != null)
			normalAppearance = (PdfDictionary) ap.resolve("N");
		else
			normalAppearance = null;
		
		return normalAppearance;	
	}
	
	protected Paint getBorderPaint()
	{
		return borderPaint;
	}
	
	public PdfDictionary buildAppearance(PDFDocument document, boolean force)
	{
		PdfDictionary ap = null;
		
		// Without force, an annotation that is not dirty returns null and keeps its existing AP.
		if(dirty || force)
		{
			ContentStreamBuilder contentStream;
			try
			{
				// The form's bounding box runs from 0,0 to the rectangle's width and height.
				contentStream = new ContentStreamBuilder(document, null, new RectF(0, 0, getRectangle().width(), getRectangle().height()));
				ContentStreamWriter writer = contentStream.getWriter();
				
				buildAppearanceStream(writer, contentStream);
				
				ap = new PdfDictionary();
				// The whole AP entry is replaced by a dictionary holding only N, so any other
				// stored appearance states are dropped. dirty is cleared only on success; after an
				// exception it stays set and null is returned.
				getDict().put("AP", ap);
				ap.set("N", writer);
				
				dirty = false;
			}
			catch (PDFException e)
			{
				Log.e("error", Log.getStackTraceString(e));
			}
		}
		
		return ap;
	}
	
	/**
	 * Get picture
	 * @return The drawing picture of this annotation
	 */
	public Picture getPicture()
	{
		return getDrawingPicture();
	}
	
	@Override
	public TriggerActions getTriggerActions()
	{
		return triggerActions;
	}
	
	/**
	 * Set the annotation's trigger actions
	 * @param actions Actions
	 */
	@Override
	public void setTriggerActions(TriggerActions actions)
	{
		this.triggerActions = actions;
	}
	
	@Override
	public RectF getRectangle()
	{
		return rectangle;
	}
	
	@Override
	public void setRectangle(RectF rect)
	{
		if(rectangle == null)
			rectangle = new RectF();
		
		// An equal rectangle returns at once and the Rect entry is not rewritten.
		if(rectangle.equals(rect))
			return;
		
		// A pure move keeps the picture, because the picture does not depend on position; a change
		// of size drops it and marks the appearance dirty. Rect is rewritten in both cases.
		if((rectangle.width() == rect.width()) && (rectangle.height() == rect.height()))
		{
			rectangle.set(rect);
		}
		else
		{
			rectangle.set(rect);
			invalidate();
		}
		
		if(dict != null)
			dict.put("Rect", PdfRectUtil.createArray(rectangle, pageHeight));
	}

	public void setBounds(final float x, final float y, final float width, final float height)
	{
		if (rectangle == null)
		{
			rectangle = new RectF ();
		}

		// Follows the same rules as setRectangle, given position and size; setBounds(10, 20, 100,
		// 50) gives left 10, top 20, right 110, bottom 70.
		if ((x == rectangle.left) && (y == rectangle.top) && (width == rectangle.width()) && (height == rectangle.height()))
		{
			return;
		}

		if ((rectangle.width() == width) && (rectangle.height() == height))
		{
			rectangle.set (x, y, x+width, y+height);
		}

		else
		{
			rectangle.set (x, y, x+width, y+height);
			invalidate ();
		}

		if (dict != null)
		{
			dict.put("Rect", PdfRectUtil.createArray (rectangle, pageHeight));
		}
	}

	@Override
	public String getContents()
	{
		// Null when there is no dictionary or no Contents entry.
		PdfObject contents = dict == null ? null : dict.lookup("Contents");
		return contents == null ? null : contents.stringValue();
	}

	@Override
	public void setContents(String contents)
	{
		dict.put("Contents", contents == null ? null : new PdfString(contents));
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public void setName(String name)
	{
		this.name = name;
		if(dict != null)
			dict.put("NM", new PdfString(name));
	}

	@Override
	public void shiftRectangle(float dx, float dy)
	{
		// Width and height are read before the set, so the size is kept; a rectangle 10,20,110,70
		// shifted by 5,-5 becomes 15,15,115,65.
		float left = rectangle.left;
		float top = rectangle.top;
		float x = left + dx;
		float y = top + dy;
		// The picture is kept, as it does not depend on the position.
		rectangle.set(x, y, x + rectangle.width(), y + rectangle.height());
		if(dict != null)
			dict.put("Rect", PdfRectUtil.createArray(rectangle, pageHeight));
	}
	
	@Override
	public Date getCreationDate()
	{
		return creationDate;
	}

	@Override
	public String getCreator()
	{
		return creator;
	}
	
	public String getSubject()
	{
		return subject;
	}

	@Override
	public void setCreationDate(Date creationDate)
	{
		// A null date removes M instead of writing an empty value.
		if (creationDate == null)
		{
			this.creationDate = null;
			if (dict != null)
				dict.remove("M");
		}
		else
		{			
			// The field holds a new Date truncated to whole seconds, not the caller's object, so
			// later changes by the caller do not reach it.
			Calendar cal = Calendar.getInstance();
			cal.setTime(creationDate);
			cal.set(Calendar.MILLISECOND, 0);
			this.creationDate = cal.getTime();
			
			if (dict != null)
				dict.put("M", PdfRectUtil.toPdfDate(this.creationDate));
		}
	}

	@Override
	public void setCreator(String creator)
	{
		// A null creator removes T, and a null subject below removes Subj.
		this.creator = creator;
		if(dict != null)
		{
			if(creator != null)
				dict.put("T", new PdfString(creator));
			else
				dict.remove("T");
		}
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
		if(dict != null)
		{
			if(subject != null)
				dict.put("Subj", new PdfString(subject));
			else
				dict.remove("Subj");
		}
	}

	/**
	 * Reads the common entries straight into fields, bypassing the setters, so the dictionary is
	 * not rewritten and nothing is invalidated. Missing entries give flags 0, no creation date and
	 * no creator. Name and subject keep the values the constructor set when NM or Subj is missing.
	 */
	void loadFromDict(PdfDictionary dictionary,RenderContext renderContext,AppearanceResources resources, Destinations dests,
			 float pageHeight) throws PDFException
	{
		if(rectangle == null)
			rectangle = new RectF();
		
		if(dictionary.get("NM") != null)
		{
			PdfString result = (PdfString) dictionary.get("NM");
			name = result.getText();
		}		
		
		if(dictionary.get("Border") != null)
		{
			PdfObject border = dictionary.get("Border");
			
			if(border instanceof PdfArray)
			{
				PdfArray borderArray = (PdfArray) border;
				
				// Border array layouts: an empty array gives zero width; one or two entries take
				// element 0 as the width; three take element 2; four take element 2 plus dashes
				// from element 3, falling back to zero width if the dashes cannot be read. Longer
				// arrays leave the current paint.
				if(borderArray.size() == 0)
				{
					borderPaint = GraphicsUtil.createPaint(ZERO_BORDER_WIDTH);
				}
				else if (borderArray.size() <= 2)
				{
					borderPaint = GraphicsUtil.createPaint(PdfUtil.toInt(borderArray.get(0)));
				}
				else if(borderArray.size() == 3)
				{
					borderPaint = GraphicsUtil.createPaint(PdfUtil.toInt(borderArray.get(2)));
				}
				else if(borderArray.size() == 4)
				{
					int bWidth = PdfUtil.toInt(borderArray.get(2));
					
					try
					{
						float[] dashes = GraphicsUtil.toFloatArray((PdfArray) borderArray.get(3));
						borderPaint = GraphicsUtil.createPaint(bWidth, dashes);
					}
					catch(Exception e)
					{
						borderPaint = GraphicsUtil.createPaint(ZERO_BORDER_WIDTH);
					}
				}
			}
		}
		
		// A BS dictionary is read after Border, so its paint wins when both are present.
		PdfDictionary bs = (PdfDictionary) dictionary.get("BS");
		if(bs != null)
			borderPaint = AnnotationBuilder.createBorderPaint(bs);
		
		if(bs != null && bs.get("S") != null)
		{
			// Only the first character of the S name is kept, so a style named U becomes 'U'.
			borderStyle = bs.get("S").stringValue().charAt(0);
		}
		
		// The rectangle of these annotations is read without converting it by the page height
		if (this instanceof RawRectAnnotation)
		{
			RectF rect = PdfRectUtil.createRect((PdfArray)dictionary.resolve("Rect"));
			rectangle.set(rect);
		} else {
			RectF rect = PdfRectUtil.createRect((PdfArray)dictionary.resolve("Rect"), pageHeight);
			rectangle.set(rect);
		}
		
		PdfDictionary a = (PdfDictionary) dictionary.get("A");
		if(a != null)
		{
			// Actions are loaded through the overridable loadActionList, so subclasses can change
			// how they are read.
			loadActionList(a, new Vector<Action>(), dests, renderContext.getLayerManager());
		}
		
		PdfDictionary aa = (PdfDictionary) dictionary.get("AA");
		if(aa != null)
		{
			TriggerActions loadedTriggerActions = new TriggerActions();
			
			Enumeration<?> keys = aa.keys();
			while(keys.hasMoreElements())
			{
				// Each AA key maps to the action list loaded from its dictionary; a key whose
				// value resolves to null still gets an empty list. triggerActions is replaced only
				// when AA exists.
				String key = (String) keys.nextElement();
				PdfDictionary actionDict = (PdfDictionary) aa.resolve(key); 
				Vector<Action> actions = new Vector<Action>();
				if(actionDict != null)
				{
					loadActionList(actionDict, actions, dests, renderContext.getLayerManager());
				}
				loadedTriggerActions.put(key, actions);
			}
			triggerActions = loadedTriggerActions;
		}
		
		try
		{
			// An unparsable C gives opaque black and clears colorSet, so fillNode later leaves the
			// color out.
			color = AnnotationBuilder.parseColorArray((PdfArray) dictionary.get("C"));
		}
		catch(InvalidColorException icx)
		{
			color = 0xff000000;
			colorSet = false;
		}
		
		PdfObject cA;
		if((cA = dictionary.get("CA")) != null && cA instanceof PdfNumber)
		{
			// Must follow the C step, which replaces the whole color. CA is scaled to 0 to 255
			// with truncation, so 0.5 gives 127; a CA that is not a number is ignored, and the
			// alpha from C stays.
			color = Color.argb((int)(0xff * PdfUtil.toFloat(cA)), Color.red(color), Color.green(color), Color.blue(color));
		}
		
		if(dictionary.resolve("F") != null)
			flags = PdfUtil.toInt(dictionary.resolve("F"));
		else
			flags = 0;
		
		creationDate = null;
		if(dictionary.resolve("M") != null)
		{
			creationDate = PdfRectUtil.parseDate(((PdfString) dictionary.resolve("M")).stringValue()); 
		}
		
		creator = null;
		if(dictionary.resolve("T") != null)
		{
			creator = (((PdfString) dictionary.resolve("T")).stringValue());
		}
		
		PdfDictionary pdfOCMD = (PdfDictionary) dictionary.get("OC");
		if (pdfOCMD != null){
			// Registers this annotation as listener of the optional content state; setLayer
			// removes that listener again before it attaches another.
			layerState = new MarkedContentState(pdfOCMD, renderContext.getLayerManager());
			layerState.addListener(this);
		}
		
		PdfDictionary pdfAppearance = (PdfDictionary) dictionary.resolve("AP");
		if(pdfAppearance != null)
		{
			// The stored appearance becomes the cached picture, sized from the rectangle read
			// above, so Rect must be loaded before this step.
			generateAppearance(AnnotationBuilder.createAppearance(pdfAppearance, renderContext, resources, getRectangle()));
		}
		
		if(dictionary.resolve("IRT") != null)
		{
			// Only the presence of IRT is checked; getInReplyTo resolves the parent when needed.
			inReply = true;
		}
		
		if(dictionary.resolve("Subj") != null)
		{
			subject = ((PdfString)dictionary.resolve("Subj")).stringValue();
		}
	}
	
	protected void loadActionList(PdfDictionary a, Vector<Action> actions, Destinations dests, LayerManager layerMgr) throws PDFException
	{		
		ActionUtil.loadActions(a, actions, dests, layerMgr);
	}

	private static BaseAnnotation createFromDict (PdfDictionary dict, RenderContext renderContext, Destinations dests, float pageHeight, boolean loadingForReply) throws PDFException
	{
		BaseAnnotation annot = null;
		// The Subtype name selects the class; a subtype with no branch, or no subtype at all, goes
		// to createFallback.
		PdfName subType = (PdfName)dict.get("Subtype");

		if (subType == null)
		{
			annot = createFallback(dict, pageHeight, subType);
		}

		else if (subType.equalsName("Link"))
		{
			annot = new LinkAnnotation(pageHeight);
		}

		else if(subType.equalsName("Text"))
		{
			annot = new NoteAnnotation(pageHeight);
		}

		else if(subType.equalsName("FreeText"))
		{
			annot = FreeTextBox.create (pageHeight, dict);
		}

		else if(subType.equalsName("Sound"))
		{
			// Sound annotations are not loaded
		}

		else if(subType.equalsName("Line"))
		{
			// A line without an L array yields null. Its points are flipped to page-top
			// coordinates, so pageHeight 792 and L [10 700 200 650] give (10,92) and (200,142).
			String content = null;
			if(dict.resolve("Contents") != null)
			{
				content = ((PdfString)dict.resolve("Contents")).getText();
			}
			PdfArray linePoints = (PdfArray) dict.resolve("L");
			if(linePoints == null)
			{
				return null;
			}
			float pt1X = PdfUtil.toFloat(linePoints.get(0));
			float pt1Y = pageHeight - PdfUtil.toFloat(linePoints.get(1));
			float pt2X = PdfUtil.toFloat(linePoints.get(2));
			float pt2Y = pageHeight - PdfUtil.toFloat(linePoints.get(3));

			PdfObject itObj;
			String it = null;
			if((itObj = dict.resolve("IT")) != null && itObj instanceof PdfName)
			{
				it = ((PdfName)itObj).toString();
			}

			annot = new LineAnnotation(content, pt1X, pt1Y, pt2X, pt2Y, it, pageHeight);
		}

		else if(subType.equalsName("Square"))
		{
			annot =  new SquareAnnotation(pageHeight);
		}

		else if(subType.equalsName("Circle"))
		{
			annot = new CircleAnnotation(pageHeight);
		}

		else if(subType.equalsName("Ink"))
		{
			annot = new InkAnnotation(pageHeight);
		}

		else if(subType.equalsName("Polygon"))
		{
			PdfObject itObj;
			String it = null;
			if((itObj = dict.resolve("IT")) != null && itObj instanceof PdfName)
			{
				it = ((PdfName)itObj).toString();
			}

			// A Polygon with intent PolygonCloud gets its own class; any other intent, or none,
			// goes to PolygonAnnotation with that intent.
			if(it != null && it.equals("PolygonCloud"))
			{
				annot = new PolygonCloudAnnotation(pageHeight);
			}
			else
			{
				annot = new PolygonAnnotation(pageHeight, it);
			}
		}

		else if(subType.equalsName("PolyLine"))
		{
			PdfObject itObj;
			String it = null;
			if((itObj = dict.resolve("IT")) != null && itObj instanceof PdfName)
			{
				it = ((PdfName)itObj).toString();
			}

			annot = new PolylineAnnotation(pageHeight, it);
		}

		else if(subType.equalsName("Highlight") || subType.equalsName("Underline") || subType.equalsName("StrikeOut") || subType.equalsName("Squiggly"))
		{
			PdfObject itObj;
			String it = null;
			if((itObj = dict.resolve("IT")) != null && itObj instanceof PdfName)
			{
				it = ((PdfName)itObj).toString();
			}

			// The four text markup subtypes share one class that receives the intent.
			annot = new MarkupAnnotation(pageHeight, it);
		}

		else if(subType.equalsName("FileAttachment"))
		{
			annot = new FileAttachmentAnnotation(pageHeight);
		}

		else if(subType.equalsName("Stamp"))
		{
			annot = new RubberStampAnnotation (pageHeight);
		}

		else if(subType.equalsName("Caret"))
		{
			PdfObject itObj;
			String it = null;
			if((itObj = dict.resolve("IT")) != null && itObj instanceof PdfName)
			{
				it = ((PdfName)itObj).toString();
			}

			annot = new CaretAnnotation(pageHeight, it, 10);
		}

		else if(subType.equalsName("Popup"))
		{
			// Popups are only created when they are loaded for their parent annotation
			if (!loadingForReply)
				return null;
			annot = new Popup (pageHeight);
		}

		else if(subType.equalsName("Widget"))
		{
			// Widget dictionaries, which belong to form fields, yield no annotation here.
			return null;
		}

		else
		{
			annot = createFallback(dict, pageHeight, subType);
		}

		if (annot == null)
			return null;

		// The loaded dictionary replaces the one the constructor built, so later setters edit the
		// document's own dictionary in place.
		annot.dict = dict;

		annot.loadFromDict(dict, renderContext, null, dests, pageHeight);

		PdfDictionary popup;
		if((popup = (PdfDictionary)dict.resolve("Popup")) != null)
		{
			// The popup is loaded recursively with loadingForReply true, which is the only way the
			// Popup branch builds one.
			annot.setPopup((Popup)createFromDict(popup, renderContext, dests, pageHeight, true));
		}

		// The raw Rect object is captured before readFromDictionary so that the identity test
		// below can tell whether the subclass wrote a new Rect.
		PdfObject rect = dict.getRaw("Rect");
		annot.readFromDictionary (dict, renderContext, null, dests, pageHeight);

		// The appearance just read from the file counts as current, so buildAppearance does
		// nothing until a setter invalidates or force is passed; one is built anew when reading
		// rewrote the rectangle (a line's, from its points).
		annot.dirty = dict.getRaw("Rect") != rect;

		return annot;
	}

	/**
	 * Set an annotation to be the popup for this annotation
	 * @param p The popup
	 */
	public void setPopup(Popup p)
	{
		popup = p;
	}

	/**
	 * @return The pop-up associated with this annotation
	 */
	public Popup getPopup()
	{
		return popup;
	}

	/**
	 * Creates a stamp annotation for an unsupported type if it has an appearance dictionary
	 * @param dict Annotation dictionary
	 * @param pageHeight Page height
	 * @param subType Annotation subtype, may be null
	 * @return The annotation, or null if there is no appearance
	 * @throws PDFException
	 */
	private static BaseAnnotation createFallback(PdfDictionary dict, float pageHeight, PdfName subType) throws PDFException {
		RubberStampAnnotation annot = null;
		
		// Only a dictionary with an AP entry is kept, as a stamp that shows that stored
		// appearance; without AP the result is null and the caller skips it.
		if( dict.resolve("AP") != null)
			annot = new RubberStampAnnotation(pageHeight);
		
		if(DebugFlags.isEnabled())
		{
			String s = null;
			if(subType != null) {
				s = subType.getName();
			}
			System.out.println("Unsupported annotation type: " + s); //$NON-NLS-1$
		}
		return annot;
	}

	public static BaseAnnotation createAnnotation(PdfDictionary dict, boolean handleSoundAnnotation, RenderContext renderContext, Destinations dests, float pageHeight) throws PDFException
	{
		// Passes loadingForReply false, so a Popup dictionary met on its own gives null; popups
		// are reached only through their parent's Popup entry.
		return createFromDict (dict, renderContext, dests, pageHeight, false);
	}

	/**
	 * Return true if an annotation is a reply to another.
	 * @return true if this annotation is a reply
	 */
	public boolean isInReply()
	{
		return inReply;
	}

	/**
	 * Add a reply to this annotation under the given key
	 * @param name Key of the reply list
	 * @param reply The reply
	 */
	public void addReply(String name, BaseAnnotation reply)
	{
		// The map from key to Vector is created lazily. A reply already in that key's list by
		// equals is not added again, so each list holds distinct replies in insertion order and is
		// never empty.
		if(replies == null)
		{
			replies = new HashMap<String, Vector<BaseAnnotation>>();
		}

		if(!replies.containsKey(name))
		{
			replies.put(name, new Vector<BaseAnnotation>());
		}

		if(!((Vector<BaseAnnotation>)replies.get(name)).contains(reply))
			((Vector<BaseAnnotation>)replies.get(name)).add(reply);
	}

	/**
	 * @return This annotation's replies
	 */
	public TreeMap getReplies()
	{
		if (replies != null)
		{
			// Returns a key-sorted copy of the map, but the Vectors inside are the same objects,
			// so changes to them reach this annotation. Null when there are no replies.
			return new TreeMap(replies);
		}
		else
			return null;
	}

	public Vector getReplyList(String type)
	{
		if(replies != null && replies.containsKey(type))
		{
			// Returns the live list, not a copy.
			return (Vector<BaseAnnotation>)replies.get(type);
		}
		else
		{
			return null;
		}
	}

	public BaseAnnotation getLastReply(String s)
	{
		if (replies != null && replies.containsKey(s))
		{
			Vector<BaseAnnotation> annots = (Vector<BaseAnnotation>) replies.get(s);
			// Gives the most recent reply for the key, or this annotation itself when there is
			// none, so callers can always append after the result.
			return(annots.get(annots.size() - 1));
		}
		else
			return this;
	}

	/**
	 * Set this annotation as a reply to another annotation
	 * @param irt The annotation replied to
	 * @throws PDFException
	 */
	public void setInReplyTo(BaseAnnotation irt) throws PDFException
	{
		setReplyTo(irt, true);
	}

	public void setReplyTo(BaseAnnotation irt, boolean replyTo) throws PDFException
	{
		// inReply is set even when there is no dictionary. IRT points to the parent's dictionary,
		// and RT is R for a reply or Group for a grouped annotation; irt must not be null.
		inReply = true;

		if(dict != null)
		{
			dict.set("IRT", irt.getDict());
			if(replyTo)
				dict.put("RT", new PdfName("R"));
			else
				dict.put("RT", new PdfName("Group"));
		}
	}

	/**
	 * Set page height.
	 * If it changed, the annotation rectangle is written again
	 * @param newHeight New page height
	 */
	public void setPageHeight(float newHeight)
	{
		if(newHeight != pageHeight)
		{
			// The rectangle field stays as it is and only Rect is derived again with the new
			// height.
			pageHeight = newHeight;
			dict.put("Rect", PdfRectUtil.createArray(rectangle, pageHeight));
		}
	}
	
	/**
	 * @return The current dictionary for this annotation
	 */
	public PdfDictionary getDict()
	{
		return dict;
	}
	
	/**
	 * @return The current dictionary for the annotation's parent
	 */
	public PdfDictionary getInReplyTo()
	{
		// Null when there is no dictionary, no IRT, an IRT that is not a dictionary, or a failed
		// resolve.
		PdfDictionary irt = null;
		try
		{
			if(dict != null)
			{
				PdfObject obj = dict.resolve("IRT");

				if(obj instanceof PdfDictionary)
				{
					irt = (PdfDictionary) obj;
				}
			}
		}
		catch (PDFException e)
		{
			if(DebugFlags.isEnabled())
				e.printStackTrace();
		}
		return irt;
	}
	
	/**
	 * @return The page's height
	 */
	public float getPageHeight()
	{
		return pageHeight;
	}
	
	public String getIntent()
	{
		// Returns the empty string when there is no dictionary, no IT or an IT that is not a name,
		// so callers need no null check.
		String intent = ""; //$NON-NLS-1$
		
		if(dict != null)
		{
			try
			{
				PdfObject IT = dict.resolve("IT");

				if(IT != null && IT instanceof PdfName)
				{
					intent = ((PdfName)IT).toString();
				}
			}
			catch (Exception e)
			{
				if(DebugFlags.isEnabled())
					e.printStackTrace();
			}
		}

		
		
		return intent;
	}
	
	/**
	 * Set the annotation state
	 * @param s The state
	 */
	public void setState(AnnotationState s)
	{
		state = s;
	}
	
	/**
	 * @return The state of this annotation
	 */
	public AnnotationState getState()
	{
		return state;
	}
	
	@Override
	public void setLayer(Layer layer)
	{
		// The old listener and OC are removed before the new layer is attached, so at most one
		// layer is tracked. The layer must be a LayerObject, whose dictionary becomes OC.
		if(layerState != null)
		{
			layerState.removeListener(this);
			dict.remove("OC");
		}
		
		if(layer != null)
		{
			layerState = new MarkedContentState(layer);
			layerState.addListener(this);
			dict.put("OC", ((LayerObject)layer).getDict());
		}
		else
		{
			layerState = null;
		}
	}
	
	public boolean containsPoint(float x, float y)
	{
		// RectF.contains counts the left and top edges as inside and the right and bottom edges as
		// outside.
		return getRectangle().contains(x, y);
	}

	@Override
	public void stateChanged(Layer mcs, boolean visible)
	{
	}

	public Path getPath()
	{
		return null;
	}
	
	/**
	 * Draw the annotation's normal appearance as a form XObject into a content stream.
	 * @param document Document
	 * @param resources Resources dictionary
	 * @param appearanceResources Appearance resources
	 * @param writer Writer
	 * @throws PDFException
	 */
	public void drawAppearanceForm(PDFDocument document, PdfDictionary resources, AppearanceResources appearanceResources, ContentStreamWriter writer) throws PDFException
	{
		PdfDictionary normal = getNormalAppearance();

		/*
		 * Build a new appearance stream if need be. This will happen if no appearance was found, or the dirty flag indicates it
		 * needs to be recreated. Once created, reassign to normal.
		 */
		if(dirty || normal == null)
		{
			// force is passed so the stream is built even when dirty is false but N is missing.
			buildAppearance(document, true);
			normal = getNormalAppearance();
			
		}

		// Still null only when building failed.
		if(normal == null)
		{
			return;
		}
		
		RectF bbox = PdfRectUtil.createRect((PdfArray) normal.resolve("BBox"));
		float bbWidth = bbox.width();
		float bbHeight = bbox.height();
		
		// Nothing to draw for an empty bounding box
		if(bbWidth == 0f || bbHeight == 0f)
		{
			return;
		}

		Matrix bboxToPageScale = new Matrix();
		
		// The optional form Matrix holds six numbers, a b c d e f, turned into Android matrix
		// values.
		if(normal.resolve("Matrix") != null)
		{
			PdfArray matrix = (PdfArray) normal.resolve("Matrix");

			float mat1 = PdfUtil.toFloat(matrix.get(0)); float mat2 = PdfUtil.toFloat(matrix.get(1));
			float mat3 = PdfUtil.toFloat(matrix.get(2)); float mat4 = PdfUtil.toFloat(matrix.get(3));
			float mat5 = PdfUtil.toFloat(matrix.get(4)); float mat6 = PdfUtil.toFloat(matrix.get(5));

			float[] matrixValues = GraphicsUtil.toMatrixValues(mat1,mat2,mat3,mat4,mat5,mat6);

			bboxToPageScale.setValues(matrixValues);
		}

		// Map the bbox through the form matrix
		RectF mappedBBox = new RectF(bbox);
		
		// mappedBBox is the bounding box as the form's own matrix places it.
		bboxToPageScale.mapRect(mappedBBox);
								
		// Build the matrix that maps bbox coordinates to the annotation rectangle
		Matrix bboxOffsetToPageOffset = new Matrix(bboxToPageScale);								
		
		// Rect is read raw here, in PDF coordinates, not from the flipped rectangle field, because
		// the form is painted in page space.
		RectF rect = PdfRectUtil.createRect((PdfArray) getDict().resolve("Rect"));
		// The scales make the mapped box fill Rect: a mapped width of 100 and a Rect width of 200
		// give scaleX 2.
		float scaleX = rect.width() / mappedBBox.width();
        float scaleY = rect.height() / mappedBBox.height();

        // Compute desired translation:
        float dx = rect.left / scaleX - mappedBBox.left;
        // Worked example: a bbox of 0,0,100,50 with no form matrix and a Rect 200 wide and 100
        // high gives scaleX = 2 and scaleY = 2, with dx = rect.left / 2 and dy = rect.top / 2.
        float dy = rect.top / scaleY - mappedBBox.top;
        
        //Translate
        bboxOffsetToPageOffset.postTranslate(dx,dy);
		//Scale
        bboxOffsetToPageOffset.postScale(scaleX, scaleY);
        
        // The translation is applied before the scale, so it is given in bbox units: dx = 5 with
        // scaleX = 2 moves the form by 10.
        PdfArray array = new PdfArray();
        // The combined matrix replaces the Matrix entry of the appearance dictionary itself, so
        // any later reader of N sees this mapping.
        GraphicsUtil.writeMatrixArray(array, bboxOffsetToPageOffset);
        normal.put("Matrix", array);

		// Make sure the appearance stream has a subtype, if it doesn't, put one in
		if(PdfUtil.isNull(normal.resolve("Subtype")))
			normal.put("Subtype", new PdfName("Form"));

		// Do paints the form under the name appearanceResources assigns to it in the resources
		// dictionary.
		writer.writeOperatorLine("Do", appearanceResources.getName(resources, normal.resolve()));
	}

	/**
	 * @return The page that the annotation is on
	 */
	@Override
	public PDFPage getPage()
	{
		return page;
	}
	
	public void setPage(PDFPage page)
	{
		this.page = page;
	}

	/**
	 * @return Always false for this class
	 */
	public boolean isGrouped ()
	{
		return false;
	}

	/**
	 * Set a border style value in the dictionary
	 * @param key Entry key
	 * @param value Entry value
	 */
	protected void setBorderStyleEntry(String key, PdfObject value)
	{
		if (dict != null)
		{
			PdfDictionary bs = null;
			try
			{
				bs = (PdfDictionary)dict.resolve("BS");
			}
			catch (PDFException e1)
			{
				e1.printStackTrace ();
			}
			
			if (bs == null)
			{
				bs = new PdfDictionary ();
				dict.put("BS", bs);
			}

			bs.put (key, value);
		}
	}

	protected void drawBorder(ContentStreamWriter writer, int penColor)
	{
		// No border is drawn for a width at or below zero or for a pen color of 0.
		if(getBorderWidth() > 0 && penColor != 0)
		{
			PDFPaint pnColor = new PDFPaint();
			pnColor.setStrokeWidth(getBorderWidth());
			pnColor.setStrokeColor(penColor);
			pnColor.setStyle(PDFPaint.Style.STROKE);

			if(getBorderStyle() == 'D')
			{
				pnColor.setDashStyle(getDashArray (), 0);
			}
			// Insetting by half the stroke keeps the stroke inside the bounds: bounds 0,0,100,50
			// with width 2 draw a rectangle at 1,1 sized 98 by 48.
			float x = getBounds().left + getBorderWidth()/2;
			float w = getBounds().width() - getBorderWidth();
			float y = getBounds().top + getBorderWidth()/2;
			float h = getBounds().height() - getBorderWidth();
			
			// Style 'U' draws one line across the bottom at top + h + width/2, which equals bottom
			// - width/2; the same bounds give a line at y 49.
			if(getBorderStyle() == 'U')
			{
				writer.drawLine(pnColor, getBounds().left, getBounds().top + h + getBorderWidth()/2, 
						getBounds().left + getBounds().width(), getBounds().top + h + getBorderWidth()/2);
			}
			else
			{
				writer.drawRect(pnColor, x, y, w, h);
			}
		}

	}
	
	protected RectF getBounds()
	{
		// Subclasses may override this to draw the border in another box.
		return rectangle; 
	}

	protected float[] getDashArray ()
	{
		float[] dashes;

		// Look in the border style dictionary's dash array
		if (dict != null)
		{
			try
			{
				PdfDictionary dictBS = (PdfDictionary)dict.resolve("BS");
				if (dictBS != null)
				{
					PdfArray dashArray = (PdfArray)dictBS.resolve("D");
					if (dashArray != null)
					{
						//Build the dash list, repeating the last entry if there is an odd number of entries 
						if(dashArray.size() % 2 == 0)
						{
							dashes = new float[dashArray.size()];
						}
						else
						{
							dashes = new float[dashArray.size() + 1];
						}
			
						for(int i = 0; i < dashArray.size(); i++)
						{
							PdfNumber value = (PdfNumber)dashArray.get(i);
							dashes[i] = (float)value.numberValue();
						}
			
						if(dashArray.size() % 2 == 1)
						{
							dashes[dashes.length - 1] = dashes[dashes.length - 2];
						}

						return dashes;
					}
				}
			}
			catch (PDFException e)
			{
				e.printStackTrace ();
			}
		}

		// Default dash pattern
		dashes = new float[2];
		dashes[0] = 3;
		dashes[1] = 3;

		return(dashes);
	}

	public void populateNode (AnnotationStyle parent, Integer pageNumber) throws PDFException
	{
		// Export entry point; the annotation is always written as a head node.
		fillNode (parent, pageNumber, true);
	}

	private void fillNode (AnnotationStyle parent, Integer pageNumber, boolean isHeadNode) throws PDFException
	{
		if (this instanceof Popup && !isHeadNode)
		{
			// A pop-up is only written as a head node
			return;
		}

		AnnotationStyle node = null;
		if (dict != null)
		{
			// A subclass whose createNode returns null adds nothing. Otherwise the node is
			// attached to the parent before its attributes are filled.
			if ((node = createNode ()) != null)
			{
				parent.addChild (node);

				PdfObject pdfRotate = dict.resolve("Rotate");
				if(pdfRotate != null)
				{
					node.setAttribute("rotation", new Double(PdfUtil.toDouble(dict.resolve("Rotate"))));
				}
				
				PdfObject pdfOpacity = dict.resolve("CA");
				if(pdfOpacity != null)
				{
					node.setAttribute("opacity", new Double (PdfUtil.toDouble(dict.resolve("CA"))));
				}

				if(getPopup() != null)
				{
					// The popup is written as a child of this annotation's node.
					getPopup().populateNode(node, pageNumber);
				}
								
				PdfObject pdfRC = dict.resolve("RC");
				if (pdfRC != null)
				{
					String rcStr = null;
					
					// RC may be a string or a stream, whose bytes are decoded with the platform
					// default charset; any other type gives null text. A contents attribute is
					// written only when there is no RC.
					if (pdfRC instanceof PdfString)
						rcStr = ((PdfString)pdfRC).getText();
					else if (pdfRC instanceof PdfStream)
						rcStr = new String(((PdfStream)pdfRC).getBytes());
			
					AnnotationStyle bodyNode = new AnnotationStyle();
					bodyNode.setText(rcStr);
					AnnotationStyle contentsRichtextNode = new AnnotationStyle("contents-richtext"); //$NON-NLS-1$
					contentsRichtextNode.addChild(bodyNode);
					node.addChild(contentsRichtextNode);
				}
				else if (dict.resolve("Contents") != null)
				{
					AnnotationBuilder.addAttribute (node, "contents", dict.resolve("Contents").stringValue ()); //$NON-NLS-1$
				}

				PdfString string;
				if ((string = (PdfString)dict.resolve("DS")) != null)
				{
					AnnotationBuilder.addAttribute (node, "defaultstyle", string.getText ()); //$NON-NLS-1$
				}
				if ((string = (PdfString)dict.resolve("DA")) != null)
				{
					AnnotationBuilder.addAttribute (node, "defaultappearance", string.getText ()); //$NON-NLS-1$
				}
				
				// pageNumber must not be null, because its string form is the page attribute.
				node.setAttribute("page", pageNumber.toString ()); //$NON-NLS-1$
				if ((string = (PdfString)dict.resolve("T")) != null)
				{
					node.setAttribute ("title", string.getText ()); //$NON-NLS-1$
				}
				node.setAttribute ("flags", AnnotationBuilder.flagsString (this)); //$NON-NLS-1$
				if ((string = (PdfString)dict.resolve("M")) != null)
				{
					node.setAttribute ("date", string.getText ()); //$NON-NLS-1$
				}
				if (isColorSet())
				{
					AnnotationBuilder.addColorAttribute (node, "color", getColor ()); //$NON-NLS-1$
				}
				PdfArray array;
				if (dict.get ("Border") != null)
				{
					// Border element 2 gives the width, so Border needs at least three entries. A
					// BS dictionary below overwrites it, with 1.0 when BS has no W.
					array = (PdfArray)dict.get ("Border");
					node.setAttribute ("width", AnnotationBuilder.NUMBER_FORMAT.format (PdfUtil.toFloat (array.get (2 )))); //$NON-NLS-1$
				}
				
				PdfDictionary bs = (PdfDictionary) dict.resolve("BS");
				if(bs != null)
				{
					double width = 1.0;
					PdfObject num = bs.resolve("W");
					if(num != null)
						width = num.numberValue();

					node.setAttribute("width", AnnotationBuilder.NUMBER_FORMAT.format(width));
					
					// The style is set only if createNode has not already set one.
					if (node.getAttribute ("style") == null) //$NON-NLS-1$
					{
						node.setAttribute("style", AnnotationBuilder.getBorderStyleName(bs));
					}
					
					if ((array = (PdfArray)bs.resolve("D")) != null)
					{
						String para = ""; //$NON-NLS-1$
						// Dash values are joined by commas in each element's string form, so [3 2]
						// gives "3,2".
						for(int i = 0; i <array.size(); i++)
						{
							if(i == array.size()-1)
							{
								para += array.get(i);
							}
							else
							{
								para += array.get(i);
								para += ","; //$NON-NLS-1$
							}
						}
						node.setAttribute("dashes", para); //$NON-NLS-1$
					}
				}

				
				if (dict.resolve("Name") != null)
				{
					node.setAttribute ("icon", dict.resolve("Name").stringValue ()); //$NON-NLS-1$
				}

				// NM from the dictionary wins; the in-memory name is used only without it.
				if (dict.resolve("NM") != null)
					node.setAttribute("name", dict.resolve("NM").stringValue());
				else if (this.name != null)
					node.setAttribute("name", this.name);
				
				if(dict.resolve("IT") != null)
				{
					node.setAttribute("IT", dict.resolve("IT").stringValue());
				}
				
				
				if(dict.resolve("Subj") != null)
				{
					node.setAttribute("subject", ((PdfString)dict.resolve("Subj")).getText());
				}
				
				// This second write overwrites the IT attribute with the name itself, and IT must
				// be a name here.
				if(dict.resolve("IT") != null)
				{
					node.setAttribute("IT", ((PdfName)dict.resolve("IT")).getName());
				}

				// rect is taken from the raw Rect numbers in PDF coordinates as x1,y1,x2,y2, so
				// Rect must hold four numbers.
				array = (PdfArray)dict.resolve("Rect");

				String x = AnnotationBuilder.NUMBER_FORMAT.format(array.get(0).numberValue());
				String y = AnnotationBuilder.NUMBER_FORMAT.format(array.get(1).numberValue());
				String x2 = AnnotationBuilder.NUMBER_FORMAT.format(array.get(2).numberValue());
				String y2 = AnnotationBuilder.NUMBER_FORMAT.format(array.get(3).numberValue());

				node.setAttribute("rect", (x + "," + y + "," + x2 + "," + y2)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	/**
	 * Inverse of fillNode: a subtype-specific helper fills its own entries first, then the common
	 * ones follow. A node name with no branch gives null.
	 */
	public static PdfDictionary createDictFromNode (AnnotationStyle node) throws PDFException
	{
		PdfDictionary dict = new PdfDictionary ();
		dict.put("Type", new PdfName ("Annot")); //$NON-NLS-1$

		String name = node.getName();

		if (PdfUtil.equalsName (name, "text")) //$NON-NLS-1$
		{
			NoteAnnotation.populateTextDictionary(node,dict);
		}
		else if (PdfUtil.equalsName (name, "freetext")) //$NON-NLS-1$
		{
			FreeTextBox.fillDictionary (node, dict);
		}
		else if (PdfUtil.equalsName (name, "fileattachment")) //$NON-NLS-1$
		{
			FileAttachmentAnnotation.populateFileAttachmentDictionary (node, dict);
		}
		else if (PdfUtil.equalsName (name, "line")) //$NON-NLS-1$
		{
			LineAnnotation.applyProperties (node, dict);
		}
		else if (PdfUtil.equalsName (name, "square")) //$NON-NLS-1$
		{
			SquareAnnotation.populateSquareDictionary (node, dict);
		}
		else if (PdfUtil.equalsName (name, "circle")) //$NON-NLS-1$
		{
			CircleAnnotation.readCircleNode (node, dict);
		}
		else if (PdfUtil.equalsName (name, "ink")) //$NON-NLS-1$
		{
			InkAnnotation.populateDictionary (node, dict);
		}
		else if (PdfUtil.equalsName (name, "stamp")) //$NON-NLS-1$
		{
			RubberStampAnnotation.fillDict (node, dict);
		}
		else if (PdfUtil.equalsName (name, "highlight") || //$NON-NLS-1$
				PdfUtil.equalsName (name, "underline") || //$NON-NLS-1$
				PdfUtil.equalsName (name, "squiggly") || //$NON-NLS-1$
				PdfUtil.equalsName (name, "strikeout")) //$NON-NLS-1$
		{
			MarkupAnnotation.populateMarkupDictionary (node, dict);
		}
		else if (PdfUtil.equalsName (name, "polygon")) //$NON-NLS-1$
		{
			PolygonAnnotation.readPolygonNode (node, dict);
		}
		else if (PdfUtil.equalsName (name, "polyline")) //$NON-NLS-1$
		{
			PolylineAnnotation.populatePolyLineDictionary (node, dict);
		}
		else if (PdfUtil.equalsName (name, "popup")) //$NON-NLS-1$
		{
			Popup.populatePopupDictionary (node, dict);
		}
		else if (PdfUtil.equalsName (name, "caret")) //$NON-NLS-1$
		{
			CaretAnnotation.populateCaretDictionary (node, dict);
		}
		else
		{
			if (DebugFlags.isEnabled())
				System.out.println ("Type of annotations not handled " + name); //$NON-NLS-1$
			return(null);
		}

		AnnotationStyle style;
		// defaultstyle, contents and defaultappearance are read from child nodes; the other values
		// come from attributes.
		if ((style = node.getChild ("defaultstyle")) != null) //$NON-NLS-1$
			dict.put("DS", new PdfString(style.getText ()));
		if ((style = node.getChild ("contents")) != null) //$NON-NLS-1$
			dict.put("Contents", new PdfString(style.getText ()));
		if ((style = node.getChild ("defaultappearance")) != null) //$NON-NLS-1$
			dict.put("DA", new PdfString(style.getText ()));
		if (node.getAttribute ("title") != null) //$NON-NLS-1$
			dict.put("T", new PdfString(node.getAttribute ("title"))); //$NON-NLS-1$
		if (node.getAttribute ("flags") != null) //$NON-NLS-1$
			dict.put("F", AnnotationBuilder.parseFlags (node.getAttribute ("flags"))); //$NON-NLS-1$
		if (node.getAttribute ("date") != null) //$NON-NLS-1$
			dict.put("M", new PdfString(node.getAttribute ("date"))); //$NON-NLS-1$
		if (node.getAttribute ("color") != null) //$NON-NLS-1$
			dict.put("C", AnnotationBuilder.parseColor (node.getAttribute ("color"))); //$NON-NLS-1$

		// BS is built from style, width and dashes together and is left out when the builder
		// returns null.
		PdfDictionary borderStyleDict = AnnotationBuilder.createBorderStyle(node.getAttributeOrNull("style"), node.getAttributeOrNull("width"), node.getAttributeOrNull("dashes"));
		if (borderStyleDict != null)
			dict.put("BS", borderStyleDict);
		if (node.getAttribute ("icon") != null) //$NON-NLS-1$
			dict.put("Name", new PdfName(node.getAttribute ("icon"))); //$NON-NLS-1$
		if (node.getAttribute ("name") != null)
			dict.put("NM", new PdfString(node.getAttribute("name")));
		if (node.getAttribute ("icon") != null)
			dict.put("Name", new PdfName(node.getAttribute("icon")));
		if(node.getAttributeOrNull("opacity") != null)
		{
			dict.put("CA", new PdfNumber(node.getDoubleAttribute("opacity")));
		}
		// intent is written first and IT after it, so IT wins when a node has both.
		if (node.getAttribute("intent") != null)
		{
			String intent = node.getAttribute("intent"); //$NON-NLS-1$
			dict.put("IT", new PdfName(intent));
		}
		
		
		if(node.getAttribute("IT") != null)
		{
			String intent = node.getAttribute("IT"); //$NON-NLS-1$
			dict.put("IT", new PdfName(intent));
		}
		
		// RC gets the concatenated child markup and Contents gets the plain body text, replacing
		// any contents child written above.
		if(node.getChild("contents-richtext") != null)
		{
			String bodyContents = ""; //$NON-NLS-1$
			String richText = ""; //$NON-NLS-1$
			AnnotationStyle contentsRichtextNode = node.getChild("contents-richtext"); //$NON-NLS-1$
			richText = getRichText(contentsRichtextNode);
			bodyContents = getBodyText(contentsRichtextNode);
			
			dict.put("RC", new PdfString(richText));
			dict.put("Contents", new PdfString(bodyContents)); // put contents in regardless
		}
		
		if (node.getAttribute("subject") != null) //$NON-NLS-1$
		{
			String subject = node.getAttribute("subject"); //$NON-NLS-1$
			dict.put("Subj", new PdfString(subject));
		}
		
		// The rect attribute is always read, so every imported node must carry one.
		dict.put("Rect", AnnotationBuilder.parseRect(node.getAttribute ("rect"))); //$NON-NLS-1$
		
		if(node.getChild("popup") != null)
		{
			// The popup node is converted recursively and stored through a PdfDictionaryRef.
			PdfDictionary pdfDict = createDictFromNode(node.getChild("popup")); //$NON-NLS-1$
			dict.put("Popup", new PdfDictionaryRef(pdfDict)); 
		}
		
		if(node.getAttribute("state") != null) //$NON-NLS-1$
		{
			String state = node.getAttribute("state"); //$NON-NLS-1$
			dict.put("State", new PdfString(state));
		}
		
		if(node.getAttribute("statemodel") != null) //$NON-NLS-1$
		{
			String stateModel = node.getAttribute("statemodel"); //$NON-NLS-1$
			dict.put("StateModel", new PdfString(stateModel));
		}
		
		if(node.getAttribute("rotation") != null) //$NON-NLS-1$
		{
			double rotation = node.getDoubleAttribute("rotation"); //$NON-NLS-1$
			dict.put("Rotate", new PdfNumber(rotation));
		}

		return dict;
	}
	
	/**
	 * Joins the text of the body's paragraphs with no separators. A paragraph with children adds
	 * each child's text; one without children adds its own text unless null. Two paragraphs Hello
	 * and world give Helloworld, and a missing body gives the empty string.
	 */
	private static String getBodyText(AnnotationStyle contentsRichtextNode) {
		String bodyContents = ""; //$NON-NLS-1$
		AnnotationStyle bodyNode = contentsRichtextNode.getChild("body"); //$NON-NLS-1$
		if(bodyNode != null)
		{
			for(int i = 0; i < bodyNode.getChildren().size(); i++)
			{
				AnnotationStyle paraNode = bodyNode.getChildAt(i);
				if(paraNode != null)
				{
					if(paraNode.getChildren().size() != 0)
					{
						for(int j = 0; j < paraNode.getChildren().size(); j++)
						{
							bodyContents  += paraNode.getChildAt(j).getText();
						}
					}
					else
					{
						if (!PdfUtil.isNull(paraNode.getText()))
							bodyContents += paraNode.getText();
					}
				}
			}
		}
		return bodyContents;
	}

	/**
	 * Joins the string form of each direct child, so the markup is whatever
	 * AnnotationStyle.toString produces; a null node gives the empty string.
	 */
	private static String getRichText(AnnotationStyle contentsRichtextNode) {
		String richText = ""; //$NON-NLS-1$
		if(contentsRichtextNode != null)
		{			
			for(int i = 0; i < contentsRichtextNode.getChildCount(); i++)
			{
				richText += contentsRichtextNode.getChildAt(i).toString();
			}
			
		}
		return richText;
	}
}
