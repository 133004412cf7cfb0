/*
 * Builds and keeps up to date the PDF appearance of a combo-box form widget, then draws it with an
 * optional drop-down arrow. buildAppearanceStream turns the field value into display text. When
 * the document has a JS handler, it passes that text through runFormatScripts on an AsyncTask;
 * otherwise it uses the text directly. updateAppearance writes the result into the annotation's
 * /AP /N stream, either creating the stream or splicing new text into its /Tx ... EMC section, and
 * then drops cached renderings. Before a refresh, a font size of zero in the default appearance
 * triggers fitFontSize.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.ComboField;
import com.solvalio.android.pdf.io.ContentStream;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.io.TransformResult;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNumber;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.TextMeasurer;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.fonts.Font;
import com.solvalio.android.pdfViewer.fonts.encoding.FontManager;
import com.solvalio.viewer.util.ViewUtils;

import java.nio.charset.StandardCharsets;

public class ComboWidget extends AnnotationWidget implements WidgetCombo
{

	public ComboWidget(float pageHeight, BaseFormField field)
	{
		super(pageHeight, field);
	}

	public ComboField getComboField()
	{
		return (ComboField) field;
	}



	/**
	 * Wraps the text in /Tx marked content inside a saved graphics state and clips to the box
	 * inset by one unit on each side. For example, w=100 and h=20 give "1 1 98 18 re W n". The
	 * widget's /DA string is preferred; otherwise a Tf operator is built from the field's
	 * default-appearance font name and size.
	 */
	private byte[] buildAppearance(String value, float w, float h)
	{
		ContentStream content = new ContentStream();

		content.append("/Tx BMC q ");
		content.append("1 1 " + (w - 2) + " " + (h - 2) + " re W n");

		content.append("\nBT\n"); //$NON-NLS-1$
		String da = getDefaultAppearance();
		if (da != null)
			content.append(da);
		else
		{
			String fontName = field.getDefaultAppearance().getFontName();
			float fontSize = field.getDefaultAppearance().getFontSize();
			content.append("/" + fontName + " " + fontSize + " Tf"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Set the value
		if (!PdfUtil.isEmpty(value))
		{
			// Text is only positioned and shown for a non-empty value, so an empty value still
			// yields a valid, blank text object.
			PointF p = computeTextOrigin(value, getFont(), w, h, getHorzTextAlign());
			content.append("\n" + numberFormat.format(p.x) + " " + numberFormat.format(p.y) + " Td"); //$NON-NLS-1$ //$NON-NLS-2$

			content.append("\n("); //$NON-NLS-1$
			content.append(PdfString.escape(FontManager.getInstance().encode(value, false), false, false));
			content.append(") Tj"); //$NON-NLS-1$
		}

		content.append("\nET \nQ EMC"); //$NON-NLS-1$

		return content.toBytes();
	}

	/**
	 * Compute the origin for the text to be rendered. Use the size of the text
	 * and the size of the field rectangle to position the text, vertically
	 * centered in the rectangle.
	 */
	private PointF computeTextOrigin(String text, Font font, float w, float h, int hAlign)
	{
		// Width is measured on the normalized text with the widget font. The x offset defaults to
		// a 2-unit left margin; hAlign 4 right-aligns with the same margin and hAlign 0 centres.
		// With w=100 and textW=40, right gives 58 and centre gives 30.
		float textW = (float) font.measureText(PdfUtil.normalize(text).toCharArray(), new TextMeasurer());
		float x = 2;
		if (hAlign == 4)
		{
			x = w - textW - 2;
		}
		else if (hAlign == 0)
		{
			x = (w - textW) / 2;
		}

		// For example, h=20, ascent 8 and descent -2 give (20-8-2)/2 = 5.
		float y = (h - font.getAscent() + font.getDescent()) / 2; // center
																			// text
																			// on
																			// the
																			// big
																			// box

		return new PointF(x, y);

	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder builder) throws PDFException
	{
		// The display value comes from the field's mapping of the stored value and falls back to
		// the raw value when that mapping is empty.
		String v = ((ComboField) getField()).getValue();

		//Get the value to be used for the appearance
		String displayVal = ((ComboField) getField()).getDisplayValue(v);
		if(ViewUtils.isEmpty(displayVal))
			displayVal = v;

			AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>()
			{

				@Override
				protected String doInBackground(String... params)
				{
					return runFormatScripts(params[0]);
				}

				@Override
				protected void onPostExecute(String result)
				{

					try
					{
						updateAppearance(result);
					}
					catch (PDFException e)
					{
						e.printStackTrace();
					}
				}
			};
			// With a JS handler, the update happens later in onPostExecute. If execute throws, the
			// exception is swallowed and the appearance is left unchanged. A PDFException during
			// the update is only printed.
			if(getComboField().getForm().getDocument().getJSHandler()!=null)
			{
			try
			{
				task.execute(displayVal);
			}
			catch (Exception e)
			{
			
			}} else {
				updateAppearance(displayVal);
			}

	}

	/**
	 * Size comes from the rectangle transformed by the widget rotation, and absolute values are
	 * taken so the sizes are positive. An /AP dictionary is created on the annotation when absent.
	 */
	private void updateAppearance(String v) throws PDFException
	{
		// Update appearance
		PdfDictionary annot = dict;
		PdfDictionary resources = ((BaseFormField) getField()).getForm().getResources();
		PdfObject n = null;

			if (annot != null)
			{
				// Build an appearance from the /DA and set the data
				PdfDictionary ap = (PdfDictionary) annot.get("AP"); //$NON-NLS-1$
				if (ap == null)
				{
					ap = new PdfDictionary();
					annot.put("AP", ap); //$NON-NLS-1$
				}

				n = ap.get("N"); //$NON-NLS-1$

				TransformResult tr = PdfUtil.transform(getRotation(), getRectangle());

				float w = Math.abs(tr.size.x);
				float h = Math.abs(tr.size.y);

				// Create a stream for width/height
				if (n == null)
				{
					// A fresh normal appearance gets a BBox of 0 0 w h and a copy of the form
					// resources, so fonts named in the content can be found.
					PdfStream str = new PdfStream();

					PdfArray box = new PdfArray();
					box.add(new PdfNumber(0.0));
					box.add(new PdfNumber(0.0));
					box.add(new PdfNumber(w));
					box.add(new PdfNumber(h));
					str.put("BBox", box); //$NON-NLS-1$

					if (resources != null)
						str.put("Resources", resources.copy());

					byte[] data = buildAppearance(v, w, h);
					str.setData(data);

					ap.set("N", str); //$NON-NLS-1$
				}
				else if (n != null && n instanceof PdfStream)
				{
					// ISO-8859-1 maps each byte to one char, so the string offsets match byte
					// positions and the untouched parts survive unchanged.
					PdfStream str = (PdfStream) n;
					byte[] data = str.getBytes();
					String content = new String(data, StandardCharsets.ISO_8859_1);

					mergeResources(str, resources);

					// Everything before the first /Tx and after the last EMC (ea + 3 skips the
					// three letters) is kept, and only the text section between them is rebuilt.
					// With no /Tx marker, the whole stream is replaced.
					int ba = content.indexOf("/Tx"); //$NON-NLS-1$
					int ea = content.lastIndexOf("EMC"); //$NON-NLS-1$

					if (ba < 0)
						data = buildAppearance(v, w, h);
					else
					{
						String backText = content.substring(0, ba);
						String endText = content.substring(ea + 3, content.length());

						ContentStream builder = new ContentStream();
						builder.append(backText);
						builder.append(buildAppearance(v, w, h));
						builder.append(endText);

						data = builder.toBytes();
					}

					str.setData(data);
				}
			}

			// Clear the cached rendering
			drawingPicture = null;
			// Clearing the caches forces the next draw to use the new stream; listeners are then
			// told the field changed.
			cachedAppearance = null;
			invalidate();
			fireFieldChanged();
		}

	@Override
	protected void readFromDictionary(PdfDictionary annot, RenderContext environment, AppearanceResources res,
			Destinations dests, 
			float pageHeight) throws PDFException
	{
		// Records the /AS state name, resolves resources when given, and then builds the
		// appearance through the inherited two-argument overload without a document.
		PdfName state = (PdfName) annot.get("AS"); //$NON-NLS-1$
		if (state != null)
			appearanceState = state.getValue();

		PdfObject apState = null; 
		if (res != null)
			res.resolveResources(null, false);

		buildAppearance((PDFDocument) null, false);
	}

	@Override
	public void drawAppearance(Canvas canvas, boolean forExport)
	{
		// The base appearance is drawn first so the arrow lands on top of it.
		super.drawAppearance(canvas, forExport);
		
		//Render drop down widget
		if(PDFRenderHints.isRenderDropdown())
			drawArrow(canvas);
	}

	/**
	 * Draws the drop-down arrow in the upper right corner of the widget.
	 */
	private void drawArrow(Canvas canvas)
	{
		// Negative rotation maps drawing into unrotated widget space. The arrow is a right
		// triangle with legs of h/3 in the corner at x=w, y=h. For w=120 and h=30, its points are
		// (110,30), (120,30) and (120,20).
		TransformResult tr = PdfUtil.transform(-getRotation(), getRectangle());
		
		float w = Math.abs(tr.size.x);
		float h = Math.abs(tr.size.y);

		canvas.concat(tr.matrix);
		
		float arrowH = h / 3;
		float arrowX = w - arrowH;

		Paint graphicsPaint = new Paint();
		graphicsPaint.setMaskFilter(null);
		
		graphicsPaint.setColor(Color.BLACK);
		graphicsPaint.setAntiAlias(true);
		graphicsPaint.setStyle(Style.FILL_AND_STROKE);
		
		Path p = new Path();
		p.moveTo(arrowX, h);
		p.lineTo(w, h);
		p.lineTo(w, h - arrowH);
		p.close();

		canvas.drawPath(p, graphicsPaint);

	}
	
	@Override
	public void refreshAppearance() throws PDFException
	{
		// A DA font size of 0 means auto size, so the font is fitted before the base refresh
		// rebuilds the appearance.
		if (((BaseFormField) getField()).getDefaultAppearance().getFontSize() == 0)
		{
			fitFontSize();
		}

		super.refreshAppearance();
	}

	/**
	 * Fit the font size to fill the visible rectangle.
	 */
	public void fitFontSize()
	{
		// The height-based size is height × FONT_SIZE_RATIO, capped at 42. The width-based size is
		// width / measured text width × font scale, with a floor of 4. The smaller of the two goes
		// through f.fitSize. For example, width 100, text width 50 and scale 12 give 24; with a
		// height-based size of 14, the result is 14. A null value leaves the font unchanged.
		TransformResult tr = PdfUtil.transform(getRotation(), getRectangle());
		double width = Math.abs(tr.size.x);
		float normalFontSize = Math.min(42.0f, (float) (Math.abs(tr.size.y) * FONT_SIZE_RATIO));
		String value = getComboField().getValue();
		if (value == null)
		{
			return;
		}

		Font f = getFont();
		float fontSize = f.fitSize(Math.min(normalFontSize,
				Math.max(4.0f, (float) (width / f.measureText(value.toCharArray(), new TextMeasurer())) * f.getScale())));
		setFont(getFont().deriveFont(fontSize));
	}
	
}
