/*
 * Moves or resizes an annotation in two stages. pressed chooses between move and resize, and
 * dragged only translates or scales the view as a preview. released turns the pixel distance into
 * page units through the inverse zoom and convPoint, hands it to applyDrag, reports
 * QPDFNotesView.annotChanged and clears the preview. Subclasses adjust this through canResize,
 * applyDrag and setText.
 */
package com.solvalio.notes.views.annotcomps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.FreeTextBox;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.util.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * An editable annotation that is moved by dragging it, and resized by dragging its bottom right
 * corner. While the finger moves only the component follows it; on release the annotation's
 * rectangle takes the distance, in page units. A double tap on a text box edits its text.
 */
public class ShapeComponent extends AnnotComponent implements AnnotComponentMovable, AnnotComponentHideable
{
	/** Presses this close to the bottom right corner, in pixels, resize rather than move. */
	static final int HANDLE = 24;

	/**
	 * These hold the press point and the drag distance in page-view pixels; dx and dy stay 0 for a
	 * plain tap, so release then changes nothing.
	 */
	protected float startX, startY, dx, dy;
	protected boolean moving, resizing;

	public ShapeComponent(BaseAnnotation annot, PDFPageView pageView)
	{
		super(annot, pageView);
	}

	/**
	 * Whether a drag of the corner resizes the annotation (false for kinds whose shape is set by
	 * their points rather than their rectangle).
	 */
	protected boolean canResize()
	{
		return true;
	}

	/**
	 * Touch events come in the coordinates of the page view.
	 */
	@Override
	public void pressed(MotionEvent e)
	{
		RectF r = getScreenLocation();
		r.offset(-pageView.getLeft(), -pageView.getTop());
		startX = e.getX();
		startY = e.getY();
		dx = dy = 0;
		moving = true;
		// Example: with the corner at (200, 150), a press at (190, 160) is within 24 pixels on
		// both axes and resizes, while a press at (170, 150) moves.
		resizing = canResize() && Math.abs(startX - r.right) < HANDLE && Math.abs(startY - r.bottom) < HANDLE;
	}

	@Override
	public void dragged(MotionEvent e)
	{
		if (!moving)
		{
			return;
		}
		dx = e.getX() - startX;
		dy = e.getY() - startY;
		if (resizing)
		{
			setPivotX(0);
			setPivotY(0);
			// Math.max(1, ...) keeps the scale positive and the divisor nonzero: a width of 100
			// dragged by -150 scales to 1/100.
			setScaleX(Math.max(1, getWidth() + dx) / Math.max(1, getWidth()));
			setScaleY(Math.max(1, getHeight() + dy) / Math.max(1, getHeight()));
		}
		else
		{
			setTranslationX(dx);
			setTranslationY(dy);
		}
	}

	@Override
	public void released(MotionEvent e)
	{
		if (moving && (dx != 0 || dy != 0))
		{
			float inv = getController().getInverseZoom();
			// the distance as shown, turned with the page into page units
			PointF o = pageView.getPage().convPoint(0, 0), d = pageView.getPage().convPoint(dx * inv, dy * inv);
			// Subtracting the converted origin leaves a distance. applyDrag still reads resizing
			// here, so the flags are cleared only afterwards.
			applyDrag(d.x - o.x, d.y - o.y);
			QPDFNotesView.annotChanged(this);
		}
		moving = resizing = false;
		setTranslationX(0);
		setTranslationY(0);
		setScaleX(1);
		setScaleY(1);
	}

	/**
	 * The selection frame, with the resize handle in its bottom right corner.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (canResize())
		{
			canvas.drawRect(getWidth() - HANDLE / 2, getHeight() - HANDLE / 2, getWidth() - 1, getHeight() - 1, framePaint);
		}
	}

	/**
	 * Gives the annotation the distance dragged, in page units.
	 */
	protected void applyDrag(float pdx, float pdy)
	{
		// Resizing ignores pdx and pdy. The frame is grown by dx and dy in pixels, each corner is
		// converted, and min and max keep the rectangle ordered whichever axis the conversion
		// flips.
		if (resizing)
		{
			// the frame grown as shown, its corners turned back into page units
			RectF r = new RectF(annot.getRectangle());
			ViewUtils.mapRect(r, pageView.getPage(), getController().getViewer());
			float inv = getController().getInverseZoom();
			PointF a = pageView.getPage().convPoint(r.left * inv, r.top * inv);
			// The far corner stays at least one pixel past the near one, which matches the
			// one-pixel lower limit of the preview.
			PointF b = pageView.getPage().convPoint(Math.max(r.left + 1, r.right + dx) * inv, Math.max(r.top + 1, r.bottom + dy) * inv);
			annot.setRectangle(new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)));
		}
		else
		{
			annot.shiftRectangle(pdx, pdy);
		}
	}

	@Override
	public void doubleTap(MotionEvent e)
	{
		// Only a FreeTextBox gets the text editor; every other kind shows its note.
		if (annot instanceof FreeTextBox)
		{
			editText();
		}
		else
		{
			showNote();
		}
	}

	/**
	 * Asks for the text of the annotation; OK sets it.
	 */
	protected void editText()
	{
		final EditText et = new EditText(getContext());
		et.setText(annot.getContents());
		new AlertDialog.Builder(getContext()).setView(et).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The text goes through the overridable setText, so TypeWriterComponent can refit
				// its box before the change is reported.
				setText(et.getText().toString());
				QPDFNotesView.annotChanged(ShapeComponent.this);
			}
		}).show();
	}

	protected void setText(String text)
	{
		annot.setContents(text);
	}
}
