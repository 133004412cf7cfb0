package com.solvalio.android.pdf.content;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.graphics.SoftMask;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdfViewer.render.AppearanceDrawable;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.graphics.GraphicsState;
import com.solvalio.android.pdfViewer.shading.PatternFill;
import com.solvalio.android.pdfViewer.images.DecodedImage;

import java.util.Stack;

/**
 * Renders paths defined in a content stream.
 */
public class PathRenderer extends ContentStreamProcessor {

	/**
	 * Destination for drawing instructions.
	 */
	public RenderTarget target;

	/**
	 * Object defining the current path.
	 */
	private Path currentPath;

	/**
	 * Current point in path.
	 */
	private PointF currentPoint;

	/**
	 * Size limits, not referenced by this class.
	 */
	private static final int BUFFER_LIMIT_SMALL = 50 * 1024;
	private static final int BUFFER_LIMIT_LARGE = 1024 * 1024;

	/**
	 * Operation counter, not updated by this class.
	 */
	private int pendingOps = 0;

	/**
	 * Create new {@link PathRenderer}.
	 *
	 * @param resources Appearance resources.
	 * @param rc        Context used for rendering.
	 * @param target    Destination for drawing instructions.
	 */
	public PathRenderer(AppearanceResources resources, RenderContext rc, RenderTarget target) {
		super(resources, rc);
		this.target = target;
	}

	@Override
	public void process(ContentReader r) throws PDFException {
		super.process(r);

	}

	/**
	 * Renders an object defined in the content stream.
	 *
	 * @param source  The source of objects to parse.
	 * @param inlineMode Flag passed on to the stream processing.
	 * @throws PDFException Thrown if the object cannot be parsed.
	 */
	public void processObject(ContentReader source, boolean inlineMode) throws PDFException {
		super.process(source, inlineMode);
	}

	@Override
	protected void drawImage(DecodedImage img) {
		boolean isVisible = img.isVisible();

		// Marked-content visibility can only hide an image, never show a hidden one.
		if (markedContent != null) {
			isVisible &= markedContent.isVisible();
		}

		if (isVisible) {
			// A stencil mask paints in the fill colour.
			img.setColor(graphicsState.getFillPaint().getColor());
			target.drawImage(img, graphicsState.getFillAlpha());
		}
	}

	@Override
	protected void drawForm(AppearanceDrawable app) throws PDFException {
		boolean isVisible = app.isVisible();

		if (markedContent != null) {
			isVisible &= markedContent.isVisible();
		}

		if (isVisible) {
			// The form draws between a save and a restore so its state changes do not outlast it.
			saveGraphicsState();
			app.draw(this);
			restoreGraphicsState();
		}
	}

	/**
	 * The s, b and b* operators and the fill operators close the path before painting, while S, B
	 * and B* paint it as left open.
	 */
	protected void paintPath(Path p, PdfKeyword cmd) throws PDFException {
		if (cmd.matches("s") || cmd.matches("F") || cmd.matches("f") || cmd.matches("f*") || cmd.matches("b") || cmd.matches("b*")) {
			// s, b, b* and the fill operators close the path first
			p.close();
		}

		// figure out the fill rule to use
		if (cmd.matches("f*") || cmd.matches("b*") || cmd.matches("B*")) {
			p.setFillType(Path.FillType.EVEN_ODD);
		} else if (cmd.matches("F") || cmd.matches("f") || cmd.matches("B") || cmd.matches("b")) {
			p.setFillType(Path.FillType.WINDING);
		}

		if (cmd.matches("S") || cmd.matches("s")) {
			// just stroke the path
			graphicsState.getStrokePaint().apply(p, target, graphicsState.ctm, graphicsState.getStrokeAlpha());
		} else if (cmd.matches("f") || cmd.matches("F") || cmd.matches("f*")) {
			graphicsState.getFillPaint().apply(p, target, graphicsState.ctm, graphicsState.getFillAlpha());
		} else if (cmd.matches("B*") || cmd.matches("b*") || cmd.matches("B") || cmd.matches("b")) {
			// The fill is painted before the stroke so that the stroke lands on top of it.
			graphicsState.getFillPaint().apply(p, target, graphicsState.ctm, graphicsState.getFillAlpha());
			graphicsState.getStrokePaint().apply(p, target, graphicsState.ctm, graphicsState.getStrokeAlpha());
		} else if (cmd.matches("n")) {
			// no drawing, just discard path.
		} else {
			throw new PDFException("Unrecognized path command: " + cmd.getKeyword());
		}
	}

	@Override
	protected void showTextArray(PdfArray p) throws PDFException {
		drawTextArray(p, target.canvas);
	}

	@Override
	protected void showText(char[] txt) {
		drawText(txt, target.canvas);
	}

	@Override
	protected void concatenateMatrix(Matrix trans) {
		// The canvas and the ctm are updated together so later paint calls use the same transform.
		// preConcat applies the new matrix before the existing ctm.
		target.concat(trans);
		graphicsState.ctm.preConcat(trans);
	}

	/**
	 * Used to read the components of a path.
	 */
	@Override
	protected void handlePathOperator(PdfKeyword cmd, Stack op) throws PDFException {
		// create new path if necessary
		if (currentPath == null) {
			// A close with no open path is ignored without starting one, so currentPath stays null
			// and the next paint operator does nothing.
			if (cmd.matches("h")) {
				// nothing to close
				return;
			}

			// A new path always starts at the origin with no pending clip rule, even if the first
			// operator is not a move.
			currentPath = new Path();
			currentPoint = new PointF(0, 0);
			graphicsState.clipRule = null;
		}

		if (cmd.matches("m")) {
			// Operands are popped in reverse because the last operand is on top of the stack, so y
			// comes before x.
			float y = PdfUtil.toFloat(op.pop());
			float x = PdfUtil.toFloat(op.pop());
			currentPath.moveTo(x, y);
			currentPoint.x = x;
			currentPoint.y = y;
		} else if (cmd.matches("l")) {
			float y = PdfUtil.toFloat(op.pop());
			float x = PdfUtil.toFloat(op.pop());
			currentPath.lineTo(x, y);
			currentPoint.x = x;
			currentPoint.y = y;
		} else if (cmd.matches("c")) {
			float y3 = PdfUtil.toFloat(op.pop());
			float x3 = PdfUtil.toFloat(op.pop());
			float y2 = PdfUtil.toFloat(op.pop());
			float x2 = PdfUtil.toFloat(op.pop());
			float y1 = PdfUtil.toFloat(op.pop());
			float x1 = PdfUtil.toFloat(op.pop());

			currentPath.cubicTo(x1, y1, x2, y2, x3, y3);
			currentPoint.x = x3;
			currentPoint.y = y3;
		} else if (cmd.matches("v")) {
			float y3 = PdfUtil.toFloat(op.pop());
			float x3 = PdfUtil.toFloat(op.pop());
			float y2 = PdfUtil.toFloat(op.pop());
			float x2 = PdfUtil.toFloat(op.pop());

			// For v, the current point is the first control point. The current point must
			// therefore be kept up to date by every segment operator.
			currentPath.cubicTo(currentPoint.x, currentPoint.y, x2, y2, x3, y3);
			currentPoint.x = x3;
			currentPoint.y = y3;
		} else if (cmd.matches("y")) {
			float y3 = PdfUtil.toFloat(op.pop());
			float x3 = PdfUtil.toFloat(op.pop());
			float y1 = PdfUtil.toFloat(op.pop());
			float x1 = PdfUtil.toFloat(op.pop());

			// For y, the end point doubles as the second control point.
			currentPath.cubicTo(x1, y1, x3, y3, x3, y3);
			currentPoint.x = x3;
			currentPoint.y = y3;
		} else if (cmd.matches("h")) {
			currentPath.close();
		} else if (cmd.matches("re")) {
			float h = PdfUtil.toFloat(op.pop());
			float w = PdfUtil.toFloat(op.pop());
			float y = PdfUtil.toFloat(op.pop());
			float x = PdfUtil.toFloat(op.pop());

			// For example, "10 20 30 40 re" gives the corners (10,20), (40,20), (40,60) and
			// (10,60). The current point is then left at (10,20).
			currentPath.moveTo(x, y);
			currentPath.lineTo(x + w, y);
			currentPath.lineTo(x + w, y + h);
			currentPath.lineTo(x, y + h);
			currentPath.close();

			currentPoint.x = x;
			currentPoint.y = y;
		} else if (cmd.matches("W")) {
			// W and W* only record the rule here. The clip takes effect when the path is painted.
			graphicsState.clipRule = cmd.getKeyword();
		} else if (cmd.matches("W*")) {
			graphicsState.clipRule = cmd.getKeyword();
		} else {
			throw new PDFException("Unrecognized path command: " + cmd.getKeyword());
		}
	}

	/**
	 * Used to draw a path.
	 */
	@Override
	protected void handlePaintOperator(PdfKeyword cmd, Stack op) throws PDFException {
		if (currentPath == null) {
			// no path to paint
			return;
		}

		// The clip rule is consumed by one paint operator and then cleared, so it never carries
		// over to the next path.
		String clipRule = graphicsState.clipRule;
		graphicsState.clipRule = null;

		// The path is painted before it clips, as PDF paints before the new clip takes effect.
		// For n, the clip below is the only effect. Hidden optional content paints nothing.
		if (!cmd.matches("n") && (markedContent == null || markedContent.isVisible())) {
			paintPath(currentPath, cmd);
		}

		if (clipRule != null) {
			if ("W".equals(clipRule)) {
				currentPath.setFillType(Path.FillType.WINDING);
			} else {
				currentPath.setFillType(Path.FillType.EVEN_ODD);
			}

			target.clipPath(currentPath);
		}

		// Every paint operator ends the path, whether or not anything was drawn.
		currentPath = null;
	}

	@Override
	protected void saveGraphicsState() {
		super.saveGraphicsState();

		// Each save on the target must be matched by restoreGraphicsState so the two state stacks stay in
		// step.
		target.save();
	}

	@Override
	protected void restoreGraphicsState() {
		// A Q without its q restores nothing, neither here nor on the target.
		if (graphicsStateStack.isEmpty()) {
			return;
		}

		// The mask is checked before the restore. The target's mask is cleared only when the
		// restore removed one that was active.
		boolean hadSoftMask = (graphicsState.getSoftMask() != null);

		super.restoreGraphicsState();

		if (hadSoftMask && graphicsState.getSoftMask() == null) {
			target.setSoftMask(null, null);
		}

		target.restore();
	}

	@Override
	protected void beginMarkedContent(String tag) {
		// marked content is not tracked
	}

	@Override
	protected void endMarkedContent() {
		// marked content is not tracked
	}

	@Override
	protected Matrix getCurrentTransform() {
		return target.canvas.getMatrix();
	}

	public GraphicsState getState() {
		return graphicsState;
	}

	public void setState(GraphicsState state) {
		this.graphicsState = state;
	}

	@Override
	protected void endText() {
		// A clip collected during the text object is applied once text ends and is then cleared
		// from the state.
		if (graphicsState.getClipPath() != null) {
			RectF r = new RectF();
			graphicsState.getClipPath().computeBounds(r, false);
			target.clipPath(graphicsState.getClipPath());
			graphicsState.clearClip();
		}
	}

	@Override
	protected void setSoftMask(SoftMask sm) {
		super.setSoftMask(sm);

		target.setSoftMask(sm, graphicsState.ctm);
	}

	@Override
	protected void paintShading(PatternFill fill) {
		// sh paints the whole current clip, which the target already holds.
		if (markedContent == null || markedContent.isVisible()) {
			target.fillPattern(null, fill, graphicsState.ctm, graphicsState.getFillAlpha());
		}
	}

}
