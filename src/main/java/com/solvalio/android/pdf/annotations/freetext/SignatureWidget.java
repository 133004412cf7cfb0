/*
 * Renders a signature form widget on an Android canvas. When the field has a verifier,
 * drawAppearance plays back a recorded drawing picture; otherwise the superclass draws the normal
 * appearance. generateAppearance picks one drawable from the appearance cache, and
 * drawAppearanceStream records it into drawingPicture, then adds a validity mark for verified
 * fields or a "Sign Here" tag for unsigned ones when the render hints allow. getPicture returns a
 * tag picture for unsigned fields, built once on demand, and setPage drops both cached pictures so
 * they are rebuilt for the new page.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.annotations.appearance.AnnotationAppearance;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.io.PdfRectUtil;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.io.TransformResult;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceDrawable;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;

import java.util.Hashtable;

public class SignatureWidget extends WidgetAnnotation implements WidgetSignature {
    public static final String SIGNATURE_SUBTYPE = "Sig";
    /**
     * Shared by every instance and built once in the static block: an arrow-shaped outline
     * spanning x 1 to 33 and y 1 to 10, sized for the 35 by 10 recording made in getPicture.
     */
    private static Path tagPath;
    private static Typeface normalTypeface;
    private static final Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    /**
     * Outline and fill colours of the tag shape; the fill is painted first and the outline over
     * it.
     */
    private static int strokeColor = Color.rgb(181, 78, 69);
    private static int fillColor = Color.rgb(235, 123, 98);
    
    /**
     * Built once from this widget's page and rectangle; setPage clears it.
     */
    private Picture signHerePicture = null;

    static {
        normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        tagPath = new Path();
        tagPath.moveTo(1, 1);
        tagPath.lineTo(29, 1);
        tagPath.lineTo(33, 6);
        tagPath.lineTo(29, 10);
        tagPath.lineTo(1, 10);
        tagPath.close();
    }

    public SignatureWidget(float pageHeight, BaseFormField field) {
        super(pageHeight, field);

        // The widget holds the same dictionary object as its field, so the Rect written in
        // setPageHeight lands in the field's dictionary.
        dict = field.getDict();

    }

    @Override
    public void drawAppearance(Canvas canvas, boolean forExport) {
        // An invisible widget draws nothing, whatever the signature state.
        if (!isInvisible()) {
            if (((com.solvalio.android.pdf.form.field.SignatureWidget) getField()).getVerifier() != null) {
                // If we have a verified signature, draw the custom
                // signature widget instead of appearance streams.
                if (getDrawingPicture() != null) {
                    canvas.drawPicture(getDrawingPicture());
                }
            } else {
                super.drawAppearance(canvas, forExport);
            }
        }
    }

    @Override
    protected void readFromDictionary(PdfDictionary pdfDictionary, RenderContext renderContext, AppearanceResources resources, Destinations destinations, float pageHeight) throws PDFException {}

    @Override
    public void setPageHeight(float height) {
        super.setPageHeight(height);
        // Only an all-zero rectangle at the origin is written back as the Rect entry; for example
        // (0,0,0,0) is written, but a rectangle at the origin with width 10 is not.
        if (rectangle != null && rectangle.left == 0 && rectangle.top == 0 && rectangle.width() == 0 && rectangle.height() == 0) {
            dict.put("Rect", PdfRectUtil.createArray(rectangle, 0));
        }
    }
    
    /**
     * The writer and builder are not used. The picture is rebuilt from a fresh cache first, and
     * the field-changed notice is fired only after that, so whatever reacts to it sees the new
     * drawing.
     */
    @Override
    protected void buildAppearanceStream(ContentStreamWriter writer, ContentStreamBuilder builder) throws PDFException {
        // With the cache cleared, the stored appearance is read again from AP and recorded
        // under the status marks.
        cachedAppearance = null;

        generateAppearance(createAppearanceCache());
        
        fireFieldChanged();
    }
 
    /**
     * Records a new Picture sized to the widget rectangle, truncated to whole units; a 120.7 by
     * 40.2 rectangle records at 120 by 40. A failing appearance stream is only logged, so the
     * overlay mark is still recorded, and endRecording always runs.
     */
    private void drawAppearanceStream(AppearanceDrawable appStream) {
        
        drawingPicture = new Picture();
        
        Canvas g = drawingPicture.beginRecording((int)getRectangle().width(), (int)getRectangle().height());
        
        if (appStream != null) {
        	try {
        		appStream.draw(g, getRectangle());
        	} catch (PDFException pdfEx) {
        		Log.d("Exception on appearance stream generation", Log.getStackTraceString(pdfEx));
        	}
        }
        
        // Verified fields get the validity mark and unsigned fields get the tag, each only if its
        // render hint is on.
        if (((com.solvalio.android.pdf.form.field.SignatureWidget) field).getVerifier() != null) {
            if (PDFRenderHints.isRenderSignatureVerify())
            	drawVerifyMark(g);
        } else {
        	if (PDFRenderHints.isRenderSignatureTag())
				drawSignHere(g, getPage(), getRectangle());
        }
        
        drawingPicture.endRecording();
    }

    @Override
    public void generateAppearance(AnnotationAppearance appearance) {
        // Three cases. If the content is a table and an appearance state is set, the drawable for
        // that state is used, and a state missing from the table gives null. A single drawable is
        // used as it is. Anything else, including a table while the state is null, records only
        // the overlay.
        if (appearance != null && appearance.getContent() instanceof Hashtable && getAppearanceState() != null) {
            Hashtable<String, AppearanceDrawable> appearances = (Hashtable<String, AppearanceDrawable>) appearance.getContent();
            drawAppearanceStream(appearances.get(getAppearanceState()));
        }  else if (appearance != null && appearance.getContent() instanceof AppearanceDrawable) {
            drawAppearanceStream((AppearanceDrawable) appearance.getContent());
        } else {
            drawAppearanceStream(null);
        }
    }
    
	private static void drawSignHere(Canvas g, PDFPage page, RectF annotRect) {
        // save and restore keep the page-rotation transform from leaking into later drawing on the
        // same canvas.
        g.save();

        applyPageRotation(g, page, annotRect);

        //Tag shape
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        g.drawPath(tagPath, p);

        p.setStyle(Paint.Style.STROKE);
        p.setColor(strokeColor);
        g.drawPath(tagPath, p);

        g.drawPath(tagPath, p);

        //Text
        p.setColor(Color.BLACK);
        p.setTypeface(normalTypeface);
        p.setTextSize(6);
        // Size 6 text on baseline y 8 sits inside the tag's 1 to 10 height.
        g.drawText("Sign Here", 2, 8, p);
        g.restore();
	}

    private void applyWidgetRotation(Canvas g) {
        if (rotation%360 != 0) {
        	TransformResult tr = null;
            if ( rotation%180 == 0)
                tr = PdfUtil.transform(-rotation, getRectangle().width(), getRectangle().height());
            else
                tr = PdfUtil.transform(-rotation, getRectangle().height(), getRectangle().width());
                
            g.concat(tr.matrix);
        }
    }
    
    /**
     * Counter-rotates the canvas by the page rotation. For quarter turns the width and height are
     * swapped: a page rotated 90 with a 100 by 40 rectangle calls transform(-90, 40, 100). A null
     * page, or a rotation of 0 or 360, leaves the canvas unchanged.
     */
    private static void applyPageRotation(Canvas g, PDFPage page, RectF annotRect) {
        if (page != null) {
            int pageRotation = page.getPageRotation();
            if (pageRotation % 360 != 0) {
            	TransformResult tr = null;
                if ( pageRotation%180 == 0)
                    tr = PdfUtil.transform(-pageRotation, annotRect.width(), annotRect.height());
                else
                    tr = PdfUtil.transform(-pageRotation, annotRect.height(), annotRect.width());
                
                g.concat(tr.matrix);
            }
        }
    }

    private void drawLargeValidityIcon(Canvas g) {
        g.save();
        applyPageRotation(g, getPage(), getRectangle());
        g.scale(1.5f, 1.5f);
        drawValidityIcon(g);
        g.restore();
    }
    
    private void drawVerifyMark(Canvas g) {
        g.save();
        applyPageRotation(g, getPage(), getRectangle());
        // Scaling by 0.6 shrinks the icon's roughly 22 unit box to about 13 units.
        g.scale(0.6f, 0.6f);
        drawValidityIcon(g);
        g.restore();
    }
    
    /**
     * Draws in a box about 22 units square: a green tick when every check is valid, a red cross
     * when it is not valid, and a question mark otherwise. A null validity draws nothing.
     */
    public void drawValidityIcon(Canvas g) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeWidth(5);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        SignatureValidity validity = ((com.solvalio.android.pdf.form.field.SignatureWidget) getField()).getSignatureValidity();
        
        if (validity != null) {
            if (validity.isAllValid()) {
                p.setColor(Color.rgb(0, 255, 0));
                g.drawLine(2, 13, 8, 18, p);
                g.drawLine(8, 18, 22, 4, p);
            } else if (validity.isNotValid()) {
                p.setColor(Color.rgb(255, 0, 0));
                g.drawLine(2, 2, 20, 20, p);
                g.drawLine(2, 20, 20, 2, p);
            } else {
                drawUnknownIcon(g);
            }
        }
    }
    
    private static void drawUnknownIcon(Canvas g) {
        Paint p = new Paint();
        p.setColor(Color.BLUE);
        p.setTextSize(32);
        p.setTypeface(boldTypeface);
        p.setAntiAlias(true);
        p.setSubpixelText(true);

        Rect bounds = new Rect();
        // The glyph is measured so that its baseline at bounds height plus 2 puts the top of the
        // question mark about 2 units below the origin; the fill pass followed by a stroke pass in
        // the same blue thickens it.
        p.getTextBounds("?", 0, 1, bounds);
        
        p.setStyle(Paint.Style.FILL);
        g.drawText("?", 1, bounds.height() + 2, p);
        
        p.setColor(Color.BLUE);
        p.setStyle(Paint.Style.STROKE);
        g.drawText("?", 1, bounds.height() + 2, p);
    }

    public void refreshPicture() {
        // Unlike buildAppearanceStream, this keeps the cached appearance and fires no
        // field-changed notice; it only re-records drawingPicture.
        generateAppearance(createAppearanceCache());
    }
    
    @Override
    public Picture getPicture() {

        if (((com.solvalio.android.pdf.form.field.SignatureWidget)getField()).getVerifier() == null) {
            // An unsigned field gets its tag picture. A verified one gets its drawing picture,
            // which may be null.
            if (signHerePicture == null) {
            	signHerePicture = new Picture();
                // The tag is recorded at 35 by 10 to match tagPath, and it is kept until setPage
                // clears it.
                drawSignHere(signHerePicture.beginRecording(35, 10), getPage(), getRectangle());
            	signHerePicture.endRecording();
            }
            return signHerePicture;
        }
        
        return getDrawingPicture();
    }
    
    @Override
    public boolean isCustomDrawn() {
        return false;
    }
    
    @Override
    public void setPage(PDFPage page) {
        super.setPage(page);
        // Both pictures depend on the page's rotation, so they are dropped here. Until
        // generateAppearance runs again, a verified field's drawAppearance draws nothing.
        drawingPicture = null;
        signHerePicture = null;
    }

}
