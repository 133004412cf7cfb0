/*
 * Contract shared by every annotation type. It covers drawing to a canvas and printing, and the
 * flag bits, read and written all at once through getFlags and setFlags or one at a time through a
 * boolean pair per flag. It also covers colour and alpha, the rectangle, the text entries, the
 * actions and trigger actions, and the owning page.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.TriggerActions;

import java.util.Date;
import java.util.List;

/**
 * An annotation on a PDF page: its rectangle, look, flags and actions.
 */
public interface Annotation
{
	void paint(Canvas screen, boolean forExport);

	void print(Canvas screen);

	String getSubtype();

	void setSubtype(String subtype);

	float getBorderWidth();

	void setBorderWidth(float width);

	char getBorderStyle();

	void setBorderStyle(char borderStyle);

	/**
	 * Both action methods take the page and throw PDFException when the action entries cannot be
	 * read or written.
	 */
	List<Action> getActions(PDFPage page) throws PDFException;

	void setActions(List<Action> actions, PDFPage page) throws PDFException;

	int getFlags();

	void setFlags(int flags);

	boolean isInvisible();

	void setInvisible(boolean invisible);

	boolean isHidden();

	void setHidden(boolean hidden);

	boolean isPrintable();

	void setPrintable(boolean printable);

	boolean isNoZoom();

	void setNoZoom(boolean noZoom);

	boolean isNoRotate();

	void setNoRotate(boolean noRotate);

	boolean isNoView();

	void setNoView(boolean noView);

	boolean isReadOnly();

	void setReadOnly(boolean readOnly);

	boolean isLocked();

	void setLocked(boolean locked);

	int getColor();

	void setColor(int color);

	int getAlpha();

	void setAlpha(int alpha);

	Picture getDrawingPicture();

	/**
	 * Trigger actions are set as one object, separate from the list handled by getActions and
	 * setActions.
	 */
	TriggerActions getTriggerActions();

	void setTriggerActions(TriggerActions actions);

	RectF getRectangle();

	void setRectangle(RectF rect);

	String getContents();

	void setContents(String contents);

	String getName();

	void setName(String name);

	void shiftRectangle(float dx, float dy);

	Date getCreationDate();

	void setCreationDate(Date creationDate);

	String getCreator();

	void setCreator(String creator);

	void setLayer(Layer layer);

	PDFPage getPage();
}
