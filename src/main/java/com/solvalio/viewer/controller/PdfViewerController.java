/*
 * Drives an Android PDF viewer: it opens, shows, zooms, navigates, saves, signs and edits the
 * annotations of one PDFDocument at a time inside a QPDFViewerView. The constructor builds a touch
 * handler, a layout strategy chosen by view mode, and the tool-selection, toolbar and overlay
 * controllers, then registers them as DocumentListeners. Zoom changes pass through setZoom, which
 * pushes the new factor to every registered listener, while open, close and save broadcast
 * documentOpened and documentSaved. Loading and saving run in AsyncTasks, and the password
 * callback blocks the loading thread on this object's monitor until a dialog on the UI thread
 * supplies an answer. Edits raised by the document come back through documentChanged and are
 * mirrored into page views and overlays.
 */
package com.solvalio.viewer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.common.AnnotationParseException;
import com.solvalio.android.xml.AnnotationStyle;
import com.solvalio.android.common.DocumentPosition;
import com.solvalio.android.common.Strings;
import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.freetext.AnnotationWidget;
import com.solvalio.android.pdf.annotations.freetext.NoteAnnotation;
import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.CalloutTextBox;
import com.solvalio.android.pdf.annotations.freetext.CircleAnnotation;
import com.solvalio.android.pdf.annotations.freetext.FreeTextBox;
import com.solvalio.android.pdf.annotations.freetext.ImageAnnotation;
import com.solvalio.android.pdf.annotations.freetext.InkAnnotation;
import com.solvalio.android.pdf.annotations.freetext.LineAnnotation;
import com.solvalio.android.pdf.annotations.freetext.LinkAnnotation;
import com.solvalio.android.pdf.annotations.freetext.MarkupAnnotation;
import com.solvalio.android.pdf.annotations.freetext.PolygonAnnotation;
import com.solvalio.android.pdf.annotations.freetext.PolylineAnnotation;
import com.solvalio.android.pdf.annotations.freetext.RubberStampAnnotation;
import com.solvalio.android.pdf.annotations.freetext.SignatureWidget;
import com.solvalio.android.pdf.annotations.freetext.SquareAnnotation;
import com.solvalio.android.pdf.annotations.freetext.TextFieldWidget;
import com.solvalio.android.pdf.annotations.freetext.TypewriterAnnotation;
import com.solvalio.android.pdf.annotations.freetext.WidgetAnnotation;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.io.SubmitHandler;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.controller.NotesController;
import com.solvalio.notes.dialogs.AnnotContextMenuDialog;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.PageContextMenuDialog;
import com.solvalio.notes.dialogs.props.AreaPropsDialog;
import com.solvalio.notes.dialogs.props.CirclePropsDialog;
import com.solvalio.notes.dialogs.props.FreeTextPropsDialog;
import com.solvalio.notes.dialogs.props.FreehandPropsDialog;
import com.solvalio.notes.dialogs.props.InkPropsDialog;
import com.solvalio.notes.dialogs.props.LinePropsDialog;
import com.solvalio.notes.dialogs.props.MarkupPropsDialog;
import com.solvalio.notes.dialogs.props.SquarePropsDialog;
import com.solvalio.notes.dialogs.props.TypewriterPropsDialog;
import com.solvalio.notes.views.annotcomps.AnnotComponentStamp;
import com.solvalio.notes.views.annotcomps.CalloutComponent;
import com.solvalio.notes.views.annotcomps.LineComponent;
import com.solvalio.notes.views.annotcomps.MarkupComponent;
import com.solvalio.notes.views.annotcomps.NoteComponent;
import com.solvalio.notes.views.annotcomps.ShapeComponent;
import com.solvalio.notes.views.annotcomps.TypeWriterComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.fields.ImageComponent;
import com.solvalio.notes.views.annotcomps.fields.PolyComponent;
import com.solvalio.notes.views.annotcomps.fields.SignatureWidgetComponent;
import com.solvalio.notes.views.annotcomps.fields.SignedSignatureComponent;
import com.solvalio.notes.views.annotcomps.fields.TextFieldComponent;
import com.solvalio.notes.views.annotcomps.fields.WidgetComponent;
import com.solvalio.viewer.Location;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.listeners.PageChangedListener;
import com.solvalio.viewer.ui.dialogs.FileChooserDialog;
import com.solvalio.viewer.ui.dialogs.SaveAsDialog;
import com.solvalio.viewer.ui.dialogs.SignDialog;
import com.solvalio.viewer.util.PageOverlayManager;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.PageViewOverlay;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.annotcomps.ShowNoteHook;
import com.solvalio.viewer.views.annotcomps.impl.AreaComponent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Central controller that the view, touch handler, layout strategy and dialogs all call back into;
 * it is itself one of the document listeners, a document-change listener, the password provider
 * for loading and the default page navigator.
 */
public class PdfViewerController implements IPassword, DocumentListener, DocumentChangeListener, PageNavigator
{
	/**
	 * Receivers of documentOpened, zoomChanged and documentSaved, called in the order they were
	 * added; the constructor adds the tool-selection controller, the overlay manager and this
	 * controller first.
	 */
	protected Vector<DocumentListener> documentListeners;
	/**
	 * Created lazily; each entry is attached to every document that openDocument or a
	 * save-and-reload installs, because these listeners are registered on the document object
	 * rather than on the controller.
	 */
	protected Vector<DocumentChangeListener> documentChangeListeners;
	/**
	 * Created lazily on the first addPageChangedListener, so it stays null when nobody listens and
	 * notifyPageChanged checks for that.
	 */
	protected Vector<PageChangedListener> pageChangedListeners;

	protected QPDFViewerView viewer;
	protected PdfTouchHandler touchHandler;
	protected ToolbarManager toolbarManager;
	protected PageOverlayManager pageOverlayManager;
	protected ToolSelectionController toolSelectionController;
	/**
	 * Either a paged or a continuous layout, chosen once in createLayout; all page lookup,
	 * scrolling and scale limits go through it.
	 */
	protected ViewLayerBase layoutStrategy;
	/**
	 * Held only so other code can fetch it again through the getter; nothing here reads it.
	 */
	private PageViewOverlay pageViewOverlay;
	// The PDFDocument representing the current file.
	private PDFDocument document = null;
	// The zoom factor.
	private float zoom;
	// The zoom factor to fit the page to the width of the screen.
	private float fitZoom;
	// True if the annotations should be in edit mode, false for read-only mode.
	private boolean editMode;
	/**
	 * Make the draw and edit permission warnings appear at most once per opened document;
	 * documentOpened clears both.
	 */
	private boolean drawingWarned = false;
	private boolean editWarned = false;
	/**
	 * Set through setPageFit; no code shown here reads it.
	 */
	boolean pageFit = true;
	/**
	 * Kept apart from the path of the document's own source, which the save code reads instead.
	 */
	private String documentPath;
	private boolean fullScreen = false;
	/**
	 * Written by the UI thread in onPasswordEntered and read by the loading thread in
	 * getPasswords, both under this object's monitor.
	 */
	private String enteredPassword = ""; //$NON-NLS-1$
	/**
	 * Hook stored for other code to fetch through getNoteHook; nothing here calls it.
	 */
	private ShowNoteHook noteHook;

	/**
	 * The edit mode is fixed for the controller's lifetime and decides whether
	 * createAnnotComponent builds editable or read-only components.
	 */
	public PdfViewerController(QPDFViewerView view, boolean editMode, QPDFViewerView.VIEW_MODE vMode)
	{
		this.viewer = view;
		this.editMode = editMode;
		initViewer(vMode);
	}

	/**
	 * Runs from the constructor, so the overridable create methods it calls run before any
	 * subclass field initialisers have been applied; an override must not rely on its own fields
	 * yet.
	 */
	protected void initViewer(QPDFViewerView.VIEW_MODE vMode)
	{
		// A null mode falls back to vertical continuous scrolling.
		if (vMode == null)
		{
			vMode = QPDFViewerView.VIEW_MODE.VERTICAL_CONTINUOUS;
		}

		// Static library calls made on every construction: missing fonts are substituted and form
		// fields are highlighted when rendered.
		PDFErrorHandling.setUseSubstituteFont(true);
		PDFRenderHints.setHighlightFields(true);

		// The touch handler is made and attached before the layout so the view already reacts to
		// touch once the layout exists.
		createTouchHandler();
		viewer.setOnTouchListener(touchHandler);

		// The vector must exist before the controllers are created and added below; the order of
		// the adds sets the notification order.
		documentListeners = new Vector<DocumentListener>();
		createLayout(vMode);
		createControllers();
		documentListeners.add(toolSelectionController);
		documentListeners.add(pageOverlayManager);
		documentListeners.add(this);
		// The controller listens to its own documents, so documentChanged runs for every document
		// opened afterwards.
		addDocumentChangeListener(this);
	}

	/**
	 * Only HORIZONTAL_SINGLE gets the paged layout; every other view mode, including horizontal
	 * continuous, uses the continuous layout.
	 */
	protected void createLayout(QPDFViewerView.VIEW_MODE vMode)
	{
		if (vMode == QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE)
		{
			layoutStrategy = new PagedViewLayer(this, vMode);
		}
		else
		{
			layoutStrategy = new ContinuousLayout(this, vMode);
		}
	}

	/**
	 * The tool-selection controller is built before the toolbar and overlay managers, and all
	 * three receive this controller as their owner.
	 */
	protected void createControllers()
	{
		toolSelectionController = new ToolSelectionController(this);
		toolbarManager = new ToolbarManager(this);
		pageOverlayManager = new PageOverlayManager(this);
	}

	protected void createTouchHandler()
	{
		touchHandler = new PdfTouchHandler(this);
	}

	public void addDocumentListener(DocumentListener listener)
	{
		documentListeners.add(listener);
	}

	/**
	 * Listeners are never removed here, so adding the same listener twice makes it receive each
	 * page change twice.
	 */
	public void addPageChangedListener(PageChangedListener listener)
	{
		if (pageChangedListeners == null)
		{
			pageChangedListeners = new Vector<PageChangedListener>();
		}

		pageChangedListeners.add(listener);
	}

	public void addDocumentChangeListener(DocumentChangeListener listener)
	{
		if (documentChangeListeners == null)
		{
			documentChangeListeners = new Vector<DocumentChangeListener>();
		}

		documentChangeListeners.add(listener);
	}

	public float getZoom()
	{
		return zoom;
	}

	public RelativeLayout getView()
	{
		return viewer;
	}

	public ToolSelectionController getToolSelectionController()
	{
		return toolSelectionController;
	}

	/**
	 * Delegates to the layout strategy, so the number follows whatever page the current layout
	 * considers visible.
	 */
	public int getCurrentPageNumber()
	{
		return layoutStrategy.getCurrentPageNumber();
	}

	public PdfTouchHandler getTouchHandler()
	{
		return touchHandler;
	}

	public ToolbarManager getToolbarManager()
	{
		return toolbarManager;
	}

	public ScrollLayout getScrollLayout()
	{
		return layoutStrategy.getScrollLayout();
	}

	public Activity getActivity()
	{
		return viewer.getActivity();
	}

	public QPDFViewerView getViewer()
	{
		return viewer;
	}

	/**
	 * Null before a document is opened, after closeDocument, and briefly during a save-and-reload.
	 */
	public PDFDocument getDocument()
	{
		return document;
	}

	public void setDocument(PDFDocument document)
	{
		this.document = document;
	}

	/**
	 * @return the inverse of the zoom.
	 */
	public float getInverseZoom()
	{
		// Used to turn view pixels into unzoomed page units, for example at zoom 2 a tap at x =
		// 300 maps to 150.
		return 1f / zoom;
	}

	/**
	 * Compute the zoom that fits the width of the widest page to the width of the view.
	 */
	public void updateFitZoom()
	{
		// Without a document the previous fitZoom is kept unchanged.
		PDFDocument doc = getDocument();
		if (doc == null)
		{
			return;
		}

		// Starts from page 0 and keeps the widest display width, so one wide page sets the fit for
		// the whole document.
		float width = doc.getPage(0).getDisplayWidth();
		int pg;
		int spaceWidth;
		if (doc.getPageCount() > 1)
		{
			for (pg = 1; pg < doc.getPageCount(); ++pg)
			{
				width = Math.max(width, doc.getPage(pg).getDisplayWidth());
			}
		}

		// With the toolbar on the left, twice its width is taken off the usable width before
		// dividing.
		spaceWidth = viewer.getWidth();
		if (getActivity() != null && viewer.getToolbarLocation() == Location.LEFT)
		{
			spaceWidth -= viewer.getToolbar().getWidth() * 2;
		}

		// Example: widest page 612 units, usable width 1224 px gives fitZoom 2; a view not yet
		// laid out has width 0, so the result is 0 and falls back to 1 below.
		fitZoom = (float) spaceWidth / width;
		if (fitZoom == 0f)
		{
			fitZoom = 1f;
		}
	}

	/**
	 * Same scan as updateFitZoom but over heights, returning view height divided by the tallest
	 * page height; it reads the document without a null check, so it must be called with a
	 * document open.
	 */
	private float computeFitHeightZoom()
	{
		PDFDocument doc = getDocument();
		float height = doc.getPage(0).getDisplayHeight();
		int pg;
		if (doc.getPageCount() > 1)
		{
			for (pg = 1; pg < doc.getPageCount(); ++pg)
			{
				height = Math.max(height, doc.getPage(pg).getDisplayHeight());
			}
		}

		return viewer.getHeight() / height;
	}

	public float getFitZoom()
	{
		return fitZoom;
	}

	/**
	 * Zoom in by 1.5x.
	 *
	 * @param centerPoint
	 *            the zoom center point. If this is <code>null</code> it is treated as the center of the view.
	 */
	public void zoomInAt(PointF centerPoint)
	{
		// Passing through zoomAt, the result is clamped to the layout's maximum scale and the
		// scroll is moved to keep the point in place.
		zoomAt(centerPoint, 1.5f);
	}

	/**
	 * Zoom out by 0.75x.
	 *
	 * @param centerPoint
	 *            the zoom center point. If this is <code>null</code> it is treated as the center of the view.
	 */
	public void zoomOutAt(PointF centerPoint)
	{
		// Passing through zoomAt, the result is clamped to the layout's minimum scale.
		zoomAt(centerPoint, 0.75f);
	}

	/**
	 * Toggle between the fit-width zoom and a zoom of 2.
	 *
	 * @param centerPoint
	 *            the zoom center point. If this is <code>null</code> it is treated as the center of the view.
	 */
	public void zoomToggleAt(PointF centerPoint)
	{
		// At fit zoom the factor 2 / zoom lands on exactly 2 (before clamping); otherwise fitZoom
		// / zoom returns to fit, e.g. zoom 2 with fitZoom 0.8 gives factor 0.4.
		if (zoom == fitZoom)
		{
			zoomAt(centerPoint, 2f / zoom);
		}
		else
		{
			zoomAt(centerPoint, fitZoom / zoom);
		}
	}

	/**
	 * Multiplies the current zoom by the factor, clamps it to the layout's scale limits, rescales
	 * the scroll position so the chosen point stays under the finger or view centre, and always
	 * refreshes the zoom buttons even when nothing changed.
	 */
	private void zoomAt(PointF pt, float factor)
	{
		float newZoom = zoom * factor;
		// Nothing is zoomed without a document or when the factor is exactly 1.
		if (getDocument() != null && factor != 1)
		{
			// A maximum of -1 means no upper limit, so the clamp is skipped.
			if (factor > 1 && getScrollLayout().getMaximumScale() != -1 && newZoom > getScrollLayout().getMaximumScale())
			{
				newZoom = getScrollLayout().getMaximumScale();
			}

			if (factor < 1 && newZoom < getScrollLayout().getMinimumScale())
			{
				newZoom = getScrollLayout().getMinimumScale();
			}

			// If clamping leaves the zoom where it was, no scroll or listener notification
			// happens.
			if (newZoom != zoom)
			{
				// The scroll follows the zoom as clamped.
				factor = newZoom / zoom;
				if (pt == null)
				{
					// Content point at the view centre; example scrollX 100 and width 800 give cx
					// 500, and a factor of 1.2 scrolls to 500 * 1.2 - 400 = 200. Width and height
					// halves use integer division.
					float cx = layoutStrategy.getScrollLayout().getCurrScrollView().getScrollX() + viewer.getWidth() / 2;
					float cy = layoutStrategy.getScrollLayout().getCurrScrollView().getScrollY() + viewer.getHeight() / 2;
					PointF newRenderRegion = new PointF((cx * factor) - (viewer.getWidth() / 2), (cy * factor) - (viewer.getHeight() / 2));
					zoomTo(newZoom, newRenderRegion);
				}
				else
				{
					// The given point is in view coordinates, so the scroll offset is added to
					// turn it into content coordinates before scaling.
					float cx = layoutStrategy.getScrollLayout().getCurrScrollView().getScrollX() + pt.x;
					float cy = layoutStrategy.getScrollLayout().getCurrScrollView().getScrollY() + pt.y;
					PointF newRenderRegion = new PointF((cx * factor) - (viewer.getWidth() / 2), (cy * factor) - (viewer.getHeight() / 2));
					zoomTo(newZoom, newRenderRegion);
				}
			}
		}

		updateZoomButtons();
	}

	/**
	 * Sets the zoom on all listeners first, then scrolls; the point is a scroll position in the
	 * new zoom's content coordinates.
	 */
	public void zoomTo(float zoom, PointF pt)
	{
		setZoom(zoom);
		if (pt != null)
		{
			// Clamping is switched off only for this scroll, letting a target past the current
			// content bounds be reached while the new zoom takes effect, and switched back on
			// right after.
			layoutStrategy.getScrollLayout().getCurrScrollView().setShouldClamp(false);
			layoutStrategy.getScrollLayout().getCurrScrollView().scrollToOnZoom((int) pt.x, (int) pt.y);
			layoutStrategy.getScrollLayout().getCurrScrollView().setShouldClamp(true);
		}
	}

	/**
	 * Every document listener is told, including this controller, whose zoomChanged does nothing.
	 */
	public void setZoom(float zoom)
	{
		this.zoom = zoom;
		for (DocumentListener aDocumentListeners : documentListeners)
		{
			aDocumentListeners.zoomChanged(this.zoom);
		}
	}

	/**
	 * Clear the tool selection and the current drawing tool.
	 */
	public void clearToolSelections()
	{
		// Both the toolbar selection and the touch handler's drawing tool are cleared, so no tool
		// stays half active.
		getToolSelectionController().clearToolSelection();
		getTouchHandler().clearDrawingTool();
	}

	public void setDrawingTool(AnnotDrawingTool drawingTool)
	{
		touchHandler.setDrawingTool(drawingTool);
	}

	public AnnotDrawingTool getDrawingTool()
	{
		return touchHandler.getCurrentDrawingTool();
	}

	/**
	 * The buttons look one step ahead: zoom in is disabled when another 1.5x would pass the
	 * maximum, zoom out when another 0.75x would go under the minimum. Example: zoom 2 with
	 * maximum 2.5 gives 3 > 2.5, so zoom in is disabled.
	 */
	protected void updateZoomButtons()
	{
		// Zoom in button.
		if (getScrollLayout().getMaximumScale() != -1)
		{
			if (zoom * 1.5 > getScrollLayout().getMaximumScale())
			{
				getToolSelectionController().getToolbar().getIbZoomIn().setEnabled(false);
			}
			else
			{
				getToolSelectionController().getToolbar().getIbZoomIn().setEnabled(true);
			}
		}
		else
		{
			getToolSelectionController().getToolbar().getIbZoomIn().setEnabled(true);
		}
		// Zoom out button.
		if (getScrollLayout().getMinimumScale() != -1)
		{
			if (zoom * 0.75 < getScrollLayout().getMinimumScale())
			{
				getToolSelectionController().getToolbar().getIbZoomOut().setEnabled(false);
			}
			else
			{
				getToolSelectionController().getToolbar().getIbZoomOut().setEnabled(true);
			}
		}
		else
		{
			getToolSelectionController().getToolbar().getIbZoomOut().setEnabled(true);
		}
	}

	/**
	 * Shows a dialog for the user to enter the zoom percentage value.
	 */
	public void showZoomDialog()
	{
		// No dialog appears without a document.
		if (getDocument() != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Set an edit text field at the middle of dialog
			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The field starts with the current zoom as a whole percentage, e.g. zoom 1.25 shows
			// 125.
			input.setText(String.valueOf((int) (getZoom() * 100)));
			input.selectAll();
			builder.setView(input);

			builder.setTitle(null);
			builder.setMessage(Strings.get("enterzoompercent") + ": "); //$NON-NLS-1$ //$NON-NLS-2$
			builder.setIcon(null);

			builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Editable editable = input.getText();
					if (editable == null || editable.toString() == null || editable.toString().equals("")) //$NON-NLS-1$
					{
						// invalid input
						return;
					}

					try
					{
						// Non-numeric or overflowing text throws and is swallowed by the catch
						// below, leaving the zoom unchanged.
						int ivalue = Integer.parseInt(editable.toString());
						// Percent to factor, e.g. 150 becomes 1.5; zero or negative values are
						// ignored, others clamped to the layout's scale range.
						float fvalue = ivalue / 100.0f;
						if (fvalue <= 0)
						{
							// don't do anything if zoom is <= 0
							return;
						}
						else if (fvalue < getScrollLayout().getMinimumScale())
						{
							fvalue = getScrollLayout().getMinimumScale();
						}
						else if (getScrollLayout().getMaximumScale() != -1 && fvalue > getScrollLayout().getMaximumScale())
						{
							fvalue = getScrollLayout().getMaximumScale();
						}

						// The scroll target is the content point at the current view centre, taken
						// before the zoom changes.
						zoomTo(fvalue, new PointF(layoutStrategy.getScrollLayout().getCurrScrollView().getScrollX() + viewer.getWidth() / 2, layoutStrategy.getScrollLayout().getCurrScrollView().getScrollY() + viewer.getHeight() / 2));
					}
					catch (Exception e)
					{
						// invalid input
					}
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// do nothing
				}
			});
			AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Shows a dialog for the user to enter the page number to go to.
	 */
	public void promptPageNumber()
	{
		// Uses this controller as the navigator, so the chosen page is reached through goToPage on
		// the scroll layout.
		promptPageNumber(this);
	}// end promptPageNumber

	/**
	 * The navigator parameter lets other components receive the chosen page number; the dialog
	 * itself only parses and clamps it.
	 */
	public void promptPageNumber(final PageNavigator pageNavigator)
	{
		if (getDocument() != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setImeOptions(EditorInfo.IME_ACTION_GO);
			// Starts with the current page number selected, so typing replaces it.
			input.setText(getCurrentPageNumber() + ""); //$NON-NLS-1$
			input.selectAll();
			builder.setView(input);

			builder.setTitle(null);
			builder.setMessage(Strings.get("enterpagenumber") + ": "); //$NON-NLS-1$ //$NON-NLS-2$
			builder.setIcon(null);

			builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Editable editable = input.getText();
					if (editable == null || editable.toString() == null || editable.toString().equals("")) //$NON-NLS-1$
					{
						// a valid number was not entered, so do nothing
						return;
					}

					try
					{
						// Out-of-range numbers are clamped, e.g. 0 becomes 1 and 99 in a 10-page
						// document becomes 10; parse failures are ignored.
						int pageNumber = Integer.parseInt(editable.toString());
						if (pageNumber < 1)
						{
							pageNumber = 1;
						}
						else if (pageNumber > getDocument().getPageCount())
						{
							pageNumber = getDocument().getPageCount();
						}

						pageNavigator.goToPage(pageNumber);
					}
					catch (Exception e)
					{
						// just do nothing, bad number was entered
					}
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// do nothing
				}
			});

			final AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(true);

			// The listener is set after show() so it can dismiss the dialog it belongs to;
			// pressing Go applies the same clamping as OK.
			input.setOnEditorActionListener(new EditText.OnEditorActionListener()
			{

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					Editable editable = input.getText();
					if (actionId == EditorInfo.IME_ACTION_GO && editable != null && editable.toString() != null && !editable.toString().equals("")) //$NON-NLS-1$
					{
						try
						{
							int pageNumber = Math.max(1, Math.min(Integer.parseInt(editable.toString()), getDocument().getPageCount()));
							pageNavigator.goToPage(pageNumber);
							dialog.dismiss();
						}
						catch (Exception e)
						{
							// ignore invalid input
						}
						// The Go action is consumed even when the text fails to parse, so the
						// keyboard does not take its default action.
						return true;
					}
					return false;
				}
			});

			// Posted so the keyboard request runs after the field has been attached to the shown
			// dialog.
			input.post(new Runnable()
			{

				@Override
				public void run()
				{
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(input, 0, null);
				}

			});

		}
	}// end promptPageNumber

	public PageOverlayManager getPageOverlayManager()
	{
		return pageOverlayManager;
	}

	@Override
	public void goToPage(int i)
	{
		getScrollLayout().goToPage(i);
	}

	/**
	 * Loading happens in an AsyncTask; this returns at once and the document appears only when the
	 * task finishes.
	 */
	public void openStream(InputStream is)
	{
		new DocumentLoadTask(this).execute(is);
	}

	/**
	 * Open the specified document.
	 *
	 * @param path
	 *            the path name of the file to open.
	 */
	public void openFile(String path)
	{
		new DocumentLoadTask(this).execute(path);
	}

	/**
	 * Open the specified document.
	 *
	 * @param path
	 *            the path name of the file to open.
	 * @param pageIndex
	 *            The page to use as the initial view.
	 */
	public void openFileAtPage(String path, int pageIndex)
	{
		// The page index is handed to the load task, which decides how it is applied once the
		// document is open.
		new DocumentLoadTask(pageIndex, this).execute(path);
	}

	public void openFileWithPosition(String path, DocumentPosition position)
	{
		new DocumentLoadTask(position, this).execute(path);
	}

	public void showOpenFileDialog()
	{
		Vector<String> extensions = new Vector<String>();
		extensions.add("pdf"); //$NON-NLS-1$

		final FileChooserDialog dialog = new FileChooserDialog(getActivity(), extensions);
		// The selection is read when the dialog is dismissed; a blank selection, as after
		// cancelling, opens nothing.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog2)
			{
				String path = dialog.getSelectedFile();
				if (!ViewUtils.isBlank(path))
				{
					openFile(path);
				}
			}
		});
		dialog.show();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		switchLayout();
	}

	/**
	 * Keeps the reading position across a rotation by scaling the scroll along the scrolling axis
	 * by newZoom / oldZoom; example scrollY 1000, old zoom 1 and new fit zoom 1.5 scroll to 1500.
	 */
	private void switchLayout()
	{
		if (getDocument() != null)
		{
			if (getViewMode() == QPDFViewerView.VIEW_MODE.HORIZONTAL_CONTINUOUS)
			{
				final int scrollX = layoutStrategy.getScrollLayout().getCurrScrollView().getScrollX();
				final float oldZoom = zoom;

				// The work is posted after requesting a layout so that updateFitZoom measures the
				// view with its new size.
				viewer.requestLayout();
				viewer.post(new Runnable()
				{
					@Override
					public void run()
					{
						updateFitZoom();
						// After a configuration change the zoom is always reset to fit width,
						// whatever the user had chosen.
						zoomTo(fitZoom, null);
						layoutStrategy.getScrollLayout().getCurrScrollView().scrollTo((int) (scrollX * zoom / oldZoom), 0);
					}
				});
			}
			else
			{
				final int scrollY = layoutStrategy.getScrollLayout().getCurrScrollView().getScrollY();
				final float oldZoom = zoom;

				viewer.requestLayout();
				viewer.post(new Runnable()
				{
					@Override
					public void run()
					{
						updateFitZoom();
						zoomTo(fitZoom, null);
						layoutStrategy.getScrollLayout().getCurrScrollView().scrollTo(0, (int) (scrollY * zoom / oldZoom));
					}
				});
			}
		}
	}

	/**
	 * Open the PDFDocument.
	 *
	 * @param doc
	 *            the PDFDocument to view
	 * @param initialZoom
	 *            The initial zoom, or -1 or 0 to fit the page width.
	 */
	public void openDocument(PDFDocument doc, float initialZoom)
	{
		// The document is stored before listeners are notified so that they can read it through
		// getDocument.
		setDocument(doc);

		// Change listeners are attached to the document itself, so they must be registered again
		// on any new document.
		if (documentChangeListeners != null)
		{
			for (DocumentChangeListener l : documentChangeListeners)
			{
				doc.addDocumentListener(l);
			}
		}
		updateFitZoom();

		// -1 and 0 both mean fit width; the zoom field is assigned directly, so listeners learn
		// the zoom from documentOpened and not from zoomChanged.
		if (initialZoom == -1 || initialZoom == 0)
		{
			zoom = fitZoom;
		}
		else
		{
			zoom = initialZoom;
		}

		// Every newly opened document starts on page 1, regardless of the page of the previous
		// one.
		layoutStrategy.getScrollLayout().setCurrentPageNumber(1);

		for (DocumentListener aDocumentListeners : documentListeners)
		{
			aDocumentListeners.documentOpened();
		}

		updateZoomButtons();
	}

	public void clearOverlays()
	{
		pageOverlayManager.clearAll();
	}

	public void onPageViewCreated(PDFPageView page)
	{
		pageOverlayManager.addPageView(page);
	}

	public void refreshOverlay()
	{
		pageOverlayManager.redrawAll();
	}

	public void onPageViewDestroyed(PDFPageView page)
	{
		pageOverlayManager.removePageView(page);
	}

	public void updateDirtyRect(Rect rect, PDFPageView source)
	{
		pageOverlayManager.updateRect(rect, source);
	}

	/**
	 * Tears down in order: tool state is warned first, the selection and scroll layout are
	 * cleared, the overlay manager gets the outgoing document, then the document reference is
	 * dropped and the page number set to 0.
	 */
	public void closeDocument()
	{
		notifyBeforeLoad();

		viewer.clearAnnotationSelection();

		getScrollLayout().clearDoc();

		getToolSelectionController().clearDoc();
		pageOverlayManager.setDocument(getDocument());
		setDocument(null);

		layoutStrategy.layer.setCurrentPageNumber(0);
		// Only when the view also acts as a notes controller is its drawing tool cleared.
		if (viewer instanceof NotesController)
		{
			((NotesController) viewer).clearDrawingTool();
		}
	}

	/**
	 * Wakes the thread blocked in getPasswords; both are synchronized on this controller, so the
	 * write is seen by the waiting thread.
	 */
	private synchronized void onPasswordEntered(String newPassword)
	{
		enteredPassword = newPassword;
		notify();
	}

	/**
	 * Called by the loader while opening an encrypted document. It posts a password dialog to the
	 * UI thread and then waits on this object's monitor, so it must run on a worker thread; on the
	 * UI thread the wait would block the very thread that handles the dialog buttons.
	 */
	@Override
	public synchronized String[] getPasswords()
	{
		// Run on UI thread
		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Set an edit text field at the middle of dialog
				final EditText input = new EditText(getActivity());
				input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				input.setTransformationMethod(new PasswordTransformationMethod());
				builder.setView(input);

				builder.setTitle(Strings.get("encrypteddocument")); //$NON-NLS-1$
				builder.setMessage(Strings.get("pleaseenterpassword") + ": "); //$NON-NLS-1$ //$NON-NLS-2$
				builder.setIcon(null);

				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						// Cancelling, the Cancel button and a null text all answer with an empty
						// string, which still wakes the waiting thread.
						onPasswordEntered(""); //$NON-NLS-1$
					}
				});
				builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Editable editable = input.getText();
						if (editable == null || editable.toString() == null)
						{
							// blank password
							onPasswordEntered(""); //$NON-NLS-1$
						}
						else
						{

							onPasswordEntered(editable.toString());
						}
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onPasswordEntered(""); //$NON-NLS-1$
					}
				});
				AlertDialog dialog = builder.show();
				dialog.setCanceledOnTouchOutside(true);
			}
		});

		try
		{
			// wait() releases the monitor, letting onPasswordEntered enter and notify.
			wait();
		}
		catch (InterruptedException e)
		{
			// If interrupted, the error is shown and the previously stored password is returned.
			ViewUtils.showError(getActivity(), e);
		}

		// Only one candidate password is ever offered per call.
		return new String[] { enteredPassword };
	}

	/**
	 * Dispatches a PDF action by its class; types not listed here are silently ignored.
	 */
	public void handleAction(Action action)
	{
		if (action instanceof URLAction)
		{
			try
			{
				String url = ((URLAction) action).getURL();
				// For mailto the seven characters of the prefix are stripped, e.g. mailto:someone
				// gives the recipient someone, and an empty recipient sends nothing.
				if (url.startsWith("mailto:"))
				{
					// send email
					String recipient = url.substring(7, url.length());
					if (!ViewUtils.isBlank(recipient))
					{
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("text/plain");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });
						getActivity().startActivity(Intent.createChooser(emailIntent, "Email"));
					}
				}
				else
				{
					if (!(url.startsWith("http://") || url.startsWith("https://")))
					{
						url = "http://" + url;
					}

			        Intent i = new Intent(Intent.ACTION_VIEW);
			        i.setData(Uri.parse(url));
			        getActivity().startActivity(i);
				}
			}
			catch (Throwable e)
			{
				ViewUtils.showError(getActivity(), e);
			}
		}
		else if (action instanceof GotoPageAction)
		{
			GotoPageAction gotoAction = (GotoPageAction) action;
			// The action holds a zero-based page index while the scroll layout works with
			// one-based numbers.
			int pageId = gotoAction.getPage().getPageIndex() + 1;
			int y = gotoAction.getY();
			int x = gotoAction.getX();
			goToPageWithZoom(pageId, x, y, gotoAction.getZoomMode(), (float) gotoAction.getScale());
		}
		else if (action instanceof GotoPageRemoteAction)
		{
			GotoPageRemoteAction gotoAction = (GotoPageRemoteAction) action;
			File file = null;
			String fileName = gotoAction.getFileName();
			// The file name is resolved relative to the app directory or the current document's
			// folder; an unresolved or missing file only produces an info message.
			file = resolveFile(fileName);
			if (file != null && file.exists())
			{
				int page = gotoAction.getPageNumber();
				openFileAtPage(file.getPath(), page);
			}
			else
			{
				ViewUtils.showInfo(getActivity(), Strings.get("cannotlocate") + ": " + fileName);
			}
		}
		else if (action instanceof LaunchAction)
		{
			File file = null;
			String fileName = ((LaunchAction) action).getFileName();
			file = resolveFile(fileName);
			if (file != null && file.exists())
			{
				openFileAtPage(file.getPath(), 0);
			}

			if (file == null || !file.exists())
			{
				ViewUtils.showInfo(getActivity(), Strings.get("cannotlocate") + ": " + fileName);
			}
		}
		else if (action instanceof ResetForm)
		{
			// Resetting needs a form; a document without one makes this a no-op.
			AcroForm acro = getDocument().getAcroForm();
			if (acro != null)
			{
				try
				{
					acro.resetFields();
					getPageOverlayManager().redrawAll();
				}
				catch (PDFException pde)
				{
					DebugFlags.logError(pde);
					ViewUtils.showInfo(getActivity(), pde.getMessage());
				}
			}
		}
		else if (action instanceof SubmitFormAction)
		{
			try
			{
				SubmitFormAction submitAction = (SubmitFormAction) action;
				// Submission is delegated together with the form, a handler bound to this
				// controller, the library version and the document name; failures are reported as
				// info messages.
				FormSubmitter.submit(submitAction, getDocument().getAcroForm(), new SubmitHandler(this), PDFDocument.getVersion(), getActivity(), getDocument().getName());
			}
			catch (PDFException e)
			{
				ViewUtils.showInfo(getActivity(), e.getMessage());
			}
		}
	}

	/**
	 * Returns null when the name cannot be placed in either folder, including when the current
	 * document has no backing file.
	 */
	private File resolveFile(String filename)
	{

		File file = null;
		// Names starting with '/' are resolved against the app directory.
		if (filename.startsWith("/")) //$NON-NLS-1$
		{
			String path = ViewUtils.getAppDir().getAbsolutePath();
			file = fileInFolder(path, filename);
		}
		// Otherwise resolve relative to the folder of the current document.
		else if (getDocument().getFile() != null)
		{
			file = fileInFolder(getDocument().getFile().getParent(), filename);
		}
		return file;
	}

	/**
	 * Returns the file only if its canonical path stays inside the folder, else null. Example:
	 * folder /docs with name ../x.pdf canonicalises to /x.pdf, which does not start with /docs/,
	 * so null is returned.
	 */
	private static File fileInFolder(String folder, String name)
	{
		File file = new File(folder + "/" + name); //$NON-NLS-1$
		try
		{
			String base = new File(folder + "/").getCanonicalPath(); //$NON-NLS-1$
			// The trailing separator stops a sibling such as /docs2/a from matching the prefix
			// /docs.
			if (!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base))
			{
				return null;
			}
		}
		catch (IOException e)
		{
			return null;
		}
		return file;
	}

	/**
	 * Scroll to the specified page, apply the zoom mode and position it at the specified x and y coordinate.
	 *
	 * @param pageNumber
	 *            The one-based page number, or -1 to do nothing.
	 * @param positionX
	 *            The x coordinate in page coordinates.
	 * @param positionY
	 *            The y coordinate in page coordinates.
	 * @param zoomMode
	 *            The zoom mode of the action.
	 * @param scale
	 *            The zoom used with zoom mode 4.
	 */
	public void goToPageWithZoom(int pageNumber, int positionX, int positionY, int zoomMode, float scale)
	{
		// Zoom modes other than those listed leave the zoom unchanged, and the page and position
		// are applied in every mode.
		if (pageNumber != -1)
		{
			// setZoom
			if (zoomMode == 4 && scale > 0)
			{
				// A scale of 0 or less in mode 4 is ignored and the current zoom kept.
				setZoom(scale);
			}
			else if (zoomMode == 1 || zoomMode == 3)
			{
				float zoomLevel = computeFitHeightZoom();
				setZoom(zoomLevel);
			}
			else if (zoomMode == 2)
			{
				setZoom(fitZoom);
			}
			getScrollLayout().goToPage(pageNumber, positionX, positionY);
		}
	}

	public void setPageFit(boolean pageFit)
	{
		this.pageFit = pageFit;
	}

	public AlertDialog showSaveDialog()
	{
		// Returns null both when there is nothing to save and when the source cannot be saved in
		// place, in which case the Save As flow starts instead.
		if (getDocument() == null)
		{
			return null;
		}

		if (!getDocument().getPDFSource().canSave())
		{
			saveAs();
			return null;
		}

		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		builder = new AlertDialog.Builder(viewer.getContext());
		builder.setMessage(getDocumentName());

		// The dialog cannot be cancelled with the back button but, as set below, can be dismissed
		// by a touch outside.
		builder.setCancelable(false);
		builder.setPositiveButton(Strings.get("save"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// A null path means save in place.
				saveDocument(null);
			}
		});

		builder.setNegativeButton(Strings.get("saveas"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				saveAs();
			}
		});

		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		return alertDialog;
	}

	protected CharSequence getDocumentName()
	{
		return getDocument().getPDFSource().getName();
	}

	public void saveAs()
	{
		// The suggested folder is the parent of the current file when that file exists; otherwise
		// the dialog gets null.
		String name = getDocument().getPDFSource().getName();
		String path = getDocument().getPDFSource().getPath();
		File initialFolder = null;
		if (!PdfUtil.isEmpty(path))
		{
			File f = new File(path);
			if (f != null && f.exists())
			{
				initialFolder = f.getParentFile();
			}
		}
		showSaveAsDialog(initialFolder, name);
	}

	protected void showSaveAsDialog(File initialFolder, String suggestedName)
	{
		new SaveAsDialog(this, initialFolder, suggestedName).show();
	}

	public void saveDocument(String path)
	{
		// Saving to the document's own path becomes an in-place save, so the document is not
		// reloaded from a copy.
		if (PdfUtil.isSamePath(getDocument().getPDFSource().getPath(), path))
		{
			path = null; // Same file: save in place
		}
		new SaveTask().execute(path);
	}

	public void signDocument(SigningInformation si, SignatureField sigField, String path)
	{
		// A signed document must go to a different file; the same path only shows a message and
		// nothing is written.
		if (PdfUtil.isSamePath(getDocument().getPDFSource().getPath(), path))
		{
			ViewUtils.showMessage(getActivity(), Strings.get("CannotSaveSignedDocument"));
		}
		else
		{
			SaveTask st = new SaveTask();
			st.signatureField = sigField;
			st.signingInfo = si;
			st.execute(new String[] { path });
		}
	}

	/**
	 * Saves off the UI thread. onPreExecute records the source path and shows a progress dialog,
	 * doInBackground flattens if asked and writes, and onPostExecute reports the result and
	 * notifies the document listeners with the path recorded before saving.
	 */
	public class SaveTask extends AsyncTask<String, Void, Void>
	{
		private ProgressDialog progressDialog;
		private Throwable error;
		private String savedPath;
		private SignatureField signatureField;
		private SigningInformation signingInfo;
		private String documentPath;
		/**
		 * Public switches, set before execute, that flatten form fields, flatten annotations or
		 * write through a temporary file that replaces the original.
		 */
		public boolean m_FlattenFields = false;
		public boolean m_FlattenAnnots = false;
		public boolean m_FullOverwrite = false;

		@Override
		protected void onPreExecute()
		{
			// Captured on the UI thread before any reload can swap the document.
			documentPath = getDocument().getPDFSource().getPath();
			viewer.clearAnnotationSelection();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(Strings.get("savingdocument")); //$NON-NLS-1$
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				// Fields are flattened before annotations, and both happen before the document is
				// written, so the saved file contains the flattened content.
				if (m_FlattenFields)
				{
					getDocument().flattenFields(false, false);
				}

				if (m_FlattenAnnots)
				{
					for (int x = 0; x < getDocument().getPageCount(); x++)
					{
						getDocument().getPage(x).flattenAnnotations(true);
					}
				}

				if (m_FullOverwrite)
				{
					// In overwrite mode the first parameter is the temporary file name, not the
					// destination.
					saveOverwrite(params[0]);
				}
				else if (params.length > 0 && !PdfUtil.isEmpty(params[0]))
				{
					// Save to the specified path
					saveToPath(params[0]);
				}
				else
				{
					// Save with no path specified (same path)
					getDocument().saveDocument();
				}

				// After flattening, overlays are cleared because the old annotation components no
				// longer match the document.
				if (m_FlattenAnnots || m_FlattenFields)
				{
					pageOverlayManager.clearAll();
				}
			}
			catch (Throwable e)
			{
				// Any failure is kept and reported on the UI thread in onPostExecute.
				error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// If the progress dialog can no longer be dismissed, for example because its window is
			// gone, nothing is reported at all.
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception e)
			{
				return;
			}
			if (error == null)
			{
				// savedPath is set only by saveToPath, so in-place and overwrite saves report the
				// source's name instead.
				if (!PdfUtil.isEmpty(savedPath))
				{
					ViewUtils.showMessage(getActivity(), Strings.get("savedas") + ": " + savedPath);
				}
				else
				{
					ViewUtils.showMessage(getActivity(), Strings.get("savedas") + ": " + getDocument().getPDFSource().getName());
				}

				String path = ""; //$NON-NLS-1$
				if (savedPath == null)
				{
					path = new File(getDocument().getPDFSource().getPath()).getParent();
				}
				else
				{
					path = new File(savedPath).getParent();

				}

				// The media-mounted broadcast is sent only below API level 14.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{ // ICE_CREAM_SANDWICH = 14;
					getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path))); //$NON-NLS-1$
				}

				for (DocumentListener aDocumentListeners : documentListeners)
				{
					aDocumentListeners.documentSaved(documentPath);
				}
			}
			else
			{
				// A FileNotFoundException is shown as a read-only location; other errors go to the
				// generic error display.
				if (error instanceof FileNotFoundException)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("This document's location is read-only. Use \"Save as\" or \"Send\" to save your document."); //$NON-NLS-1$
					builder.setTitle(null);

					builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.show();
				}
				else
				{
					ViewUtils.showError(getActivity(), error);
				}
			}
		}

		/**
		 * Writes the temporary copy, drops the current document, renames the copy over the
		 * original file and reopens from it. A document without a backing file cannot be
		 * overwritten and throws.
		 */
		private void saveOverwrite(String tempName) throws IOException, PDFException
		{
			File orgFile = getDocument().getFile();
			if (orgFile == null)
			{
				throw new PDFException("error saving");
			}

			writeDocument(tempName);
			setDocument(null);
			// Rename temp file back to original
			new File(tempName).renameTo(orgFile);
			reloadDocument(orgFile.getPath());
		}

		/**
		 * Writes a copy to the new path and switches the viewer to that copy, so later in-place
		 * saves go to the new file.
		 */
		private void saveToPath(String newPath) throws IOException, PDFException
		{
			savedPath = newPath;
			writeDocument(newPath);
			reloadDocument(newPath);
		}

		private void writeDocument(String newPath) throws IOException, PDFException
		{
			// Overlays get a chance to push pending edits into the document before it is written.
			pageOverlayManager.beforeSave();

			// Signing applies only when both the signature field and signing information were set,
			// as signDocument does.
			if (signingInfo != null && signatureField != null)
			{
				getDocument().signDocument(signatureField, signingInfo, newPath);
			}
			else
			{
				getDocument().saveCopy(newPath);
			}
		}

		/**
		 * Detaches every page view, opens the written file as a new document with this controller
		 * as password callback, registers the change listeners again and reattaches the page views
		 * to the new pages by index.
		 */
		private void reloadDocument(String newPath) throws PDFException
		{
			setDocument(null);
			// refresh the views with the new document
			for (int i = 0; i < getScrollLayout().getPageCount(); i++)
			{
				getScrollLayout().getPageView(i).setPage(null);
			}
			PDFDocument doc = createDocument(initSource(newPath), PdfViewerController.this, getActivity());
			if (documentChangeListeners != null)
			{
				for (DocumentChangeListener l : documentChangeListeners)
				{
					doc.addDocumentListener(l);
				}
			}

			for (int i = 0; i < getScrollLayout().getPageCount(); i++)
			{
				getScrollLayout().getPageView(i).setPage(doc.getPage(i));
			}
			setDocument(doc);
			if (signatureField != null && signingInfo != null)
			{
				layoutStrategy.getScrollLayout().getCurrScrollView().postInvalidate();
			}
		}

		/**
		 * Overridable so subclasses can open the saved file through another PDFSource.
		 */
		protected PDFSource initSource(String newPath) throws PDFException
		{
			return new FilePDFSource(newPath);
		}
	}

	/**
	 * Create a new empty PDF document and display it.
	 */
	public void newDocument()
	{
		try
		{
			// The old document is closed first; the new one gets a single page of the fixed size
			// given.
			closeDocument();
			PDFDocument doc = createEmptyDocument();
			doc.appendNewPage(612f, 792f);
			// Cleared so the freshly created blank page does not count as an unsaved change.
			doc.setIsDocumentModified(false);
			// -1 opens at fit-width zoom.
			openDocument(doc, -1);
		}
		catch (PDFException e)
		{
			ViewUtils.showError(getActivity(), e);
		}
	}

	/**
	 * Returns null for hidden annotations and for types the chosen factory does not cover. Links
	 * always get a LinkComponent, in edit and read-only mode alike.
	 */
	public AnnotComponent createAnnotComponent(Annotation nextAnnot, View view)
	{
		AnnotComponent ret = null;
		if (!nextAnnot.isHidden())
		{
			if (nextAnnot instanceof LinkAnnotation)
			{
				ret = new LinkComponent((BaseAnnotation) nextAnnot, (PDFPageView) view);
			}
			else
			{
				if (isEditMode())
				{
					ret = createEditableComponent((BaseAnnotation) nextAnnot, (PDFPageView) view);
				}
				else
				{
					ret = createReadOnlyComponent((BaseAnnotation) nextAnnot, (PDFPageView) view);
				}
			}
		}

		// Note components: a note being edited opens once and its editing flag is cleared; any
		// other note opens on a double tap.
		if (ret instanceof NoteComponent || ret instanceof AreaComponent)
		{
			if (((NoteAnnotation) ret.getAnnot()).isEditing())
			{
				((NoteAnnotation) ret.getAnnot()).setEditing(false);
				ret.doubleTap(null);
			}
		}

		return ret;
	}

	/**
	 * Widgets and other annotations go through separate permission checks; a refused permission
	 * shows its warning only once per document and yields null. The first matching branch wins, so
	 * the order of the checks decides the component for an annotation matching several types.
	 */
	private AnnotComponent createEditableComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		if (annot instanceof WidgetAnnotation)
		{
			// Signature widgets whose field has a verifier get their own component
			if (annot instanceof SignatureWidget)
			{
				// A signature that has a verifier is shown as signed before the edit permission is
				// checked, so it appears even when editing is not allowed.
				if (((com.solvalio.android.pdf.form.field.SignatureWidget) ((SignatureWidget) annot).getField()).getVerifier() != null)
				{
					return new SignedSignatureComponent(annot, pageView);
				}
			}

			if (ViewUtils.canEditAnnotations(pageView.getPage().getDocument()))
			{
				if (annot instanceof TextFieldWidget)
				{
					return new TextFieldComponent(annot, pageView);
				}
				else if (annot instanceof AnnotationWidget)
				{
					return new WidgetComponent(annot, pageView);
				}
				else if (annot instanceof ImageAnnotation)
				{
					return new ImageComponent(annot, pageView);
				}
				else if (annot instanceof SignatureWidget)
				{
					return new SignatureWidgetComponent(annot, pageView);
				}
			}
			else if (!editWarned)
			{
				ViewUtils.showEditWarning(viewer.getActivity());
				editWarned = true;
			}
		}
		else
		{
			if (ViewUtils.canDrawAnnotations(pageView.getPage().getDocument()))
			{
				// Locked or read-only annotations get the plain component, which comes before all
				// type checks.
				if (annot.isLocked() || annot.isReadOnly())
				{
					return new AnnotComponent(annot, pageView); // Locked annotations are read-only
				}

				if (annot instanceof LineAnnotation)
				{
					return new LineComponent(annot, pageView);
				}
				else if (annot instanceof TypewriterAnnotation)
				{
					return new TypeWriterComponent(annot, pageView);
				}
				else if (annot instanceof CalloutTextBox)
				{
					return new CalloutComponent(annot, pageView);
				}
				else if (annot instanceof SquareAnnotation || annot instanceof CircleAnnotation || annot instanceof FreeTextBox || annot instanceof InkAnnotation)
				{
					return new ShapeComponent(annot, pageView);
				}
				else if (annot instanceof PolygonAnnotation || annot instanceof PolylineAnnotation)
				{
					return new PolyComponent(annot, pageView);
				}
				else if (annot instanceof RubberStampAnnotation)
				{
					return new AnnotComponentStamp(annot, pageView);
				}
				else if (annot instanceof NoteAnnotation)
				{
					return new NoteComponent(annot, pageView);
				}
				else if (annot instanceof MarkupAnnotation)
				{
					return new MarkupComponent(annot, pageView);
				}
			}
			else if (!drawingWarned)
			{
				ViewUtils.showDrawWarning(viewer.getActivity());
				drawingWarned = true;
			}
		}
		return null;
	}

	private AnnotComponent createReadOnlyComponent(BaseAnnotation nextAnnot, PDFPageView pageView)
	{
		// In read-only mode notes become area components, widgets get no component, and everything
		// else the plain component.
		if (nextAnnot instanceof NoteAnnotation)
		{
			return new AreaComponent(nextAnnot, pageView);
		}
		else if (!(nextAnnot instanceof WidgetAnnotation))
		{
			return new AnnotComponent(nextAnnot, pageView);
		}
		return null;
	}

	/**
	 * The view must be a QPDFNotesView, otherwise the cast throws ClassCastException; the same
	 * holds for the page context menu.
	 */
	public AnnotContextMenuDialog createAnnotContextMenu(AnnotComponent comp)
	{
		AnnotContextMenuDialog anContextDialog = new AnnotContextMenuDialog((QPDFNotesView) viewer, comp);
		anContextDialog.setOwnerActivity(viewer.getActivity());
		return anContextDialog;
	}

	public PageContextMenuDialog createPageContextMenu(PDFPageView page, PointF docPoint)
	{
		PageContextMenuDialog pageContextDialog = new PageContextMenuDialog((QPDFNotesView) viewer, page, docPoint);
		pageContextDialog.setOwnerActivity(viewer.getActivity());
		return pageContextDialog;
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	public void appendPage()
	{
		// Reads the document from the view, not from this controller's field.
		PDFDocument doc = viewer.getDocument();

		if (doc != null)
		{
			try
			{
				// The new page copies the display size of the current last page; its view is
				// loaded, the layout validated and the new page shown by its one-based number,
				// which equals the new page count.
				doc.appendNewPage(doc.getPage(doc.getPageCount() - 1).getDisplayWidth(), doc.getPage(doc.getPageCount() - 1).getDisplayHeight());
				layoutStrategy.getScrollLayout().loadPageView(doc.getPageCount() - 1);
				layoutStrategy.getScrollLayout().validate();
				layoutStrategy.getScrollLayout().goToPage(doc.getPageCount());
			}
			catch (PDFException e)
			{
				ViewUtils.showError(viewer.getActivity(), e);
			}
		}
	}

	/**
	 * Returns null for annotation types without a properties dialog; ink annotations get one of
	 * two dialogs depending on whether they are freehand.
	 */
	public AnnotationPropsDialog createPropsDialog(AnnotComponent component, boolean newAnnot)
	{
		AnnotationPropsDialog retVal = null;

		Annotation annot = component.getAnnot();
		if (annot instanceof SquareAnnotation)
		{
			retVal = new SquarePropsDialog(getActivity(), component, newAnnot);
		}
		else if (annot instanceof CircleAnnotation)
		{
			retVal = new CirclePropsDialog(getActivity(), component, newAnnot);
		}
		else if (annot instanceof LineAnnotation)
		{
			retVal = new LinePropsDialog(getActivity(), component, newAnnot);
		}
		else if (annot instanceof InkAnnotation)
		{
			if (((InkAnnotation) annot).isFreehand())
			{
				retVal = new FreehandPropsDialog(getActivity(), component, newAnnot);
			}
			else
			{
				retVal = new InkPropsDialog(getActivity(), component, newAnnot);
			}
		}
		else if (annot instanceof NoteAnnotation)
		{
			retVal = new AreaPropsDialog(getActivity(), component, newAnnot);
		}
		else if (annot instanceof TypewriterAnnotation)
		{
			retVal = new TypewriterPropsDialog(getActivity(), component, newAnnot);
		}
		else if (annot instanceof FreeTextBox)
		{
			retVal = new FreeTextPropsDialog(getActivity(), component, newAnnot);
		}
		else if (annot instanceof MarkupAnnotation)
		{
			retVal = new MarkupPropsDialog(getActivity(), component, newAnnot);
		}

		return retVal;
	}

	@Override
	public void zoomChanged(float newZoom)
	{

	}

	/**
	 * Clears the once-per-document permission warnings so a newly opened document can show them
	 * again.
	 */
	@Override
	public void documentOpened()
	{
		drawingWarned = false;
		editWarned = false;
	}

	@Override
	public void documentSaved(String path)
	{

	}

	/**
	 * Suggests a name ending in _signed.pdf, e.g. report.pdf becomes report_signed.pdf; names not
	 * ending in .pdf are kept as they are, and an empty name becomes signed.pdf.
	 */
	public void showSignDialog(SignatureField sigField, SigningInformation si)
	{
		String name = getDocument().getPDFSource().getName();
		String path = getDocument().getPDFSource().getPath();
		File initialFolder = null;
		if (!PdfUtil.isEmpty(path))
		{
			File f = new File(path);
			if (f != null && f.exists())
			{
				initialFolder = f.getParentFile();
			}
		}
		if (PdfUtil.isEmpty(name))
		{
			name = "signed.pdf"; //$NON-NLS-1$
		}
		else if (name.endsWith(".pdf")) //$NON-NLS-1$
		{
			name = name.substring(0, name.length() - 4) + "_signed.pdf"; //$NON-NLS-1$
		}
		createSignDialog(sigField, si, initialFolder, name).show();
	}

	protected SignDialog createSignDialog(SignatureField sigField, SigningInformation si, File initialFolder, String suggestedName)
	{
		File file = null;
		// The current file is passed to the dialog only for file-backed sources; for other sources
		// it gets null.
		if (getDocument().getPDFSource() instanceof FilePDFSource)
		{
			file = new File(getDocument().getPDFSource().getPath());
		}
		return new SignDialog(sigField, si, this, initialFolder, suggestedName, file);
	}

	public void scrollToPosition(int x, int y)
	{
		layoutStrategy.getScrollLayout().getCurrScrollView().scrollTo(x, y);
	}

	/**
	 * Disables both touch handling and scrolling together, so the view can be frozen while
	 * something else has control.
	 */
	public void setInteractive(boolean isActive)
	{
		touchHandler.setActive(isActive);
		layoutStrategy.getScrollLayout().getCurrScrollView().setCanScroll(isActive);
	}

	public boolean isActive()
	{
		return touchHandler.isActive();
	}

	protected void notifyBeforeLoad()
	{
		toolSelectionController.beforeDocumentLoad();
	}

	/**
	 * Mirrors document edits into the views by event type: type 10 removes the annotation from its
	 * page view, type 8 adds it, type 4 drops a page view and clears every page's tiles, and type
	 * 17 redraws the area of a widget. Other types are ignored.
	 */
	@Override
	public void documentChanged(DocumentEvent ev)
	{
		if (ev.getEventType() == 10)
		{
			layoutStrategy.layer.getPageView(ev.getPageIndex()).annotDeleted((Annotation) ev.getObject());
		}
		else if (ev.getEventType() == 8)
		{
			layoutStrategy.layer.getPageView(ev.getPageIndex()).annotAdded((BaseAnnotation) ev.getObject());
		}
		else if (ev.getEventType() == 4)
		{
			layoutStrategy.layer.pageViewDeleted(ev.getPageIndex());
			// After a page removal the overlay manager is given the document again and every
			// page's tiles are cleared, since the remaining pages' views no longer match the old
			// tiles.
			pageOverlayManager.setDocument(getDocument());
			for (int pg = 0; pg < layoutStrategy.layer.getPageCount(); pg++)
			{
				layoutStrategy.layer.getPageView(pg).clearTiles();
			}
		}
		else if (ev.getEventType() == 17)
		{
			WidgetAnnotation annot = (WidgetAnnotation) ev.getObject();
			// The widget rectangle is mapped into view coordinates, moved by the page view's
			// position and grown by 5 px on every side; example 100,100,200,150 becomes
			// 95,95,205,155.
			RectF r = new RectF(annot.getRectangle());
			ViewUtils.mapRect(r, annot.getPage(), viewer);
			PDFPageView view = viewer.getPageView(annot.getPage());
			r.offset(view.getLeft(), view.getTop());
			int buff = 5;
			r.set(r.left - buff, r.top - buff, r.right + buff, r.bottom + buff);
			pageOverlayManager.updateRect(ViewUtils.toRect(r), view);
		}
	}

	public void setPageViewOverlay(PageViewOverlay pageViewOverlay)
	{
		this.pageViewOverlay = pageViewOverlay;
	}

	public PageViewOverlay getPageViewOverlay()
	{
		return pageViewOverlay;
	}

	public String getEnableJsLabel()
	{
		return Strings.get("enablejs");
	}

	/**
	 * Overridable factory used on reload; the password callback is used while opening an encrypted
	 * file.
	 */
	protected PDFDocument createDocument(PDFSource source, IPassword passwordCallback, Activity activity) throws PDFException
	{
		return new PDFDocument(source, passwordCallback, activity);
	}

	protected PDFDocument createEmptyDocument() throws PDFException
	{
		return new PDFDocument();
	}

	/**
	 * Opens a document without attaching it to the viewer; the caller must pass it to openDocument
	 * to show it.
	 */
	public PDFDocument openDocumentFromPath (String path, IPassword pwdCb) throws PDFException 
	{
		return new PDFDocument(path, pwdCb);
	}

	/**
	 * The scale limits live in the layout layer; a maximum of -1 is treated by the zoom code as no
	 * limit.
	 */
	public float getMinZoom()
	{
		return layoutStrategy.layer.getMinimumScale();
	}

	public float getMaxZoom()
	{
		return layoutStrategy.layer.getMaximumScale();
	}

	public void setMinZoom(float minZoomFactor)
	{
		layoutStrategy.layer.setMinimumScale(minZoomFactor);
	}

	public void setMaxZoom(float maxZoomFactor)
	{
		layoutStrategy.layer.setMaximumScale(maxZoomFactor);
	}

	public void setDocumentPath(String documentPath)
	{
		this.documentPath = documentPath;
	}

	public String getDocumentPath()
	{
		return documentPath;
	}

	public QPDFViewerView.VIEW_MODE getViewMode()
	{
		return layoutStrategy.getViewMode();
	}

	public boolean isZooming()
	{
		return layoutStrategy.getScrollLayout().getCurrScrollView().isZooming();
	}

	/**
	 * Listeners receive the previous page and the page current at call time, so this must be
	 * called after the layout has moved.
	 */
	public void notifyPageChanged(int oldPage)
	{
		if (pageChangedListeners != null)
		{
			for (PageChangedListener listener : pageChangedListeners)
			{
				listener.pageChanged(oldPage, getCurrentPageNumber());
			}
		}
	}

	public FrameLayout getScrollView()
	{
		return getScrollLayout().getCurrScrollView();
	}

	public void setNoteHook(ShowNoteHook nh)
	{
		noteHook = nh;
	}

	public ShowNoteHook getNoteHook()
	{
		return noteHook;
	}

	/**
	 * The layout is refreshed right away so the new full-screen state takes effect immediately.
	 */
	public void setFullScreen(boolean fullScreen)
	{
		this.fullScreen = fullScreen;

		layoutStrategy.refreshLayout();
	}

	public boolean isFullScreen()
	{
		return fullScreen;
	}

	public void resetOverlays()
	{
		pageOverlayManager.clearAll();
	}

	/**
	 * Re-links the overlays to the current document, then clears every page's tiles and asks each
	 * page view to redraw from another thread if needed.
	 */
	public void refreshTiles()
	{
		pageOverlayManager.setDocument(getDocument());
		for (int pg = 0; pg < layoutStrategy.layer.getPageCount(); pg++)
		{
			layoutStrategy.layer.getPageView(pg).clearTiles();
			layoutStrategy.layer.getPageView(pg).postInvalidate();
		}
	}

	/**
	 * Serialises the annotation and its page index into an AnnotationStyle node and puts its text
	 * on the clipboard; other Annotation types are ignored.
	 */
	public void copyAnnotation(Annotation annot)
	{
		if (annot instanceof BaseAnnotation)
		{
			AnnotationStyle as = new AnnotationStyle("AnnotCopy"); /*$NON-NLS$*/
			try
			{
				// Ink annotations load their extra data first so it is included in the copied
				// node.
				if (annot instanceof InkAnnotation)
					((BaseAnnotation) annot).loadExtra(null);

				((BaseAnnotation) annot).populateNode(as, Integer.valueOf(annot.getPage().getPageIndex()));
			}
			catch (PDFException e)
			{
				// A failure is only printed, and the clip is still set with whatever the style
				// holds.
				e.printStackTrace();
			}

			ClipboardManager clipboard = (ClipboardManager) viewer.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("AnnotCopy", as.toString()));
		}
	}

	/**
	 * Reverses copyAnnotation: the clipboard text is parsed, the first node turned into a
	 * dictionary and then into an annotation, which is moved to the tapped position, added to the
	 * page, given an appearance, selected and redrawn. Any missing or unparsable clip returns
	 * without a change.
	 */
	public void pasteAnnotation(PDFPageView page, PointF pos)
	{
		ClipboardManager clipboard = (ClipboardManager) viewer.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = clipboard.getPrimaryClip();
		if (clipData == null || clipData.getItemCount() < 1 || clipData.getItemAt(0) == null)
			return;

		CharSequence someText = clipData.getItemAt(0).getText();
		// Clips without text cannot hold an annotation
		if (someText == null)
			return;

		if (!PdfUtil.isEmpty(someText))
		{
		}

		AnnotationStyle as = new AnnotationStyle();
		try
		{
			as.parse(someText.toString());
			if (as.getNodes() == null || as.getNodes().size() < 1)
				return;
		}
		catch (AnnotationParseException e1)
		{
			return;
		}

		PdfDictionary annotDict = null;
		try
		{
			annotDict = BaseAnnotation.createDictFromNode(as.getNode(0));
		}
		catch (PDFException e)
		{
			return;
		}

		if (annotDict != null)
		{
			RenderContext rctx = new RenderContext(getDocument().getLayerManager());
			// Page height is the media box height plus its top and is handed to createAnnotation
			// for its coordinate conversion.
			float pageHeight = page.getPage().getMediaBox().height() + page.getPage().getMediaBox().top;
			BaseAnnotation annot = null;
			try
			{
				annot = BaseAnnotation.createAnnotation(annotDict, true, rctx, getDocument().getDestinations(), pageHeight);

				float inverseZoom = getInverseZoom();
				// The tap is in zoomed view pixels, so it is divided by the zoom first; at zoom 2,
				// (300, 400) becomes (150, 200) before conversion to page coordinates.
				PointF dpt = new PointF(inverseZoom * pos.x, inverseZoom * pos.y);
				PointF pagePos = page.getPage().convPoint(dpt.x, dpt.y);
				// Lines, polygons, callouts and ink are moved by the offset of their rectangle's corner so their shape
				// is kept; other annotations are placed at the point with their original width and
				// height.
				if (annot instanceof LineAnnotation || annot instanceof com.solvalio.android.pdf.annotations.Polygon || annot instanceof CalloutTextBox)
					annot.shiftRectangle(pagePos.x - annot.getRectangle().left, pagePos.y - annot.getRectangle().top);
				else if (annot instanceof InkAnnotation)
				{
					annot.shiftRectangle(pagePos.x - annot.getRectangle().left, pagePos.y - annot.getRectangle().top);
					((InkAnnotation) annot).revalidateRectangle();
				}
				else
					annot.setBounds(pagePos.x, pagePos.y, annot.getRectangle().width(), annot.getRectangle().height());
			}
			catch (PDFException e)
			{
				e.printStackTrace();
			}
			if (annot != null)
			{
				// Each paste gets a new unique name so repeated pastes of one clip do not share a
				// name.
				annot.setName(PdfUtil.generateUniqueName(PdfUtil.createId()));

				try
				{
					page.getPage().addAnnotation(annot);
					// The copy carries no appearance (but a stamp's), so the pasted one gets its own.
					annot.buildAppearance(getDocument(), annotDict.get("AP") == null);
					viewer.selectAnnotation(annot, page.getPage().getPageIndex());
					// A null rectangle is passed to the overlay manager for the pasted page.
					updateDirtyRect(null, page);
				}
				catch (PDFException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the same clipboard checks as pasteAnnotation and stops after building the dictionary,
	 * so it returns true exactly when paste would get far enough to create an annotation from it.
	 */
	public boolean canPasteAnnotation()
	{
		ClipboardManager clipboard = (ClipboardManager) viewer.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = clipboard.getPrimaryClip();
		if (clipData == null || clipData.getItemCount() < 1 || clipData.getItemAt(0) == null)
			return false;

		CharSequence someText = clipData.getItemAt(0).getText();
		// Clips without text cannot hold an annotation
		if (someText == null)
			return false;

		if (!PdfUtil.isEmpty(someText))
		{
		}

		AnnotationStyle as = new AnnotationStyle();
		try
		{
			as.parse(someText.toString());
			if (as.getNodes() == null || as.getNodes().size() < 1)
				return false;
		}
		catch (AnnotationParseException e1)
		{
			return false;
		}

		try
		{
			BaseAnnotation.createDictFromNode(as.getNode(0));
			return true;
		}
		catch (PDFException e)
		{
			return false;
		}
	}
}
