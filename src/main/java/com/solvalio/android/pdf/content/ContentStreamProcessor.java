/*
 * Interprets a PDF content stream: tokens from the lexer collect on an operand stack until an
 * operator keyword arrives. The operator is then routed, by its membership in fixed sets of
 * operator names, to a handler that pops its own operands. Graphics state, text state, color,
 * extended state, marked-content visibility and inline images are handled here. Path building,
 * painting, text showing, images, forms and shadings go to subclass hooks, which receive either
 * the same stack or the parsed objects. The current GraphicsState is shared by every handler and
 * is saved and restored on a stack by q and Q. Inline image bytes are read straight from the
 * ContentReader between ID and EI, delimited according to the image's first filter.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.android.graphics.PdfDashPathEffect;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.filters.RunLengthInputStream;
import com.solvalio.android.pdf.io.GrowableByteBuffer;
import com.solvalio.android.pdf.io.ContentReader;
import com.solvalio.android.pdf.io.PdfLexer;
import com.solvalio.android.pdf.io.PdfUtil;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndOfContent;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.graphics.SoftMask;
import com.solvalio.android.pdfViewer.color.CalibratedColorSpace;
import com.solvalio.android.pdfViewer.color.CmykColorSpace;
import com.solvalio.android.pdfViewer.color.ColorSpace;
import com.solvalio.android.pdfViewer.color.GrayColorSpace;
import com.solvalio.android.pdfViewer.color.RgbColorSpace;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.function.PdfFunction;
import com.solvalio.android.pdfViewer.graphics.GraphicsState;
import com.solvalio.android.pdfViewer.graphics.ShadingPaint;
import com.solvalio.android.pdfViewer.images.DecodedImage;
import com.solvalio.android.pdfViewer.render.AppearanceDrawable;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.rendering.MarkedContentState;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.shading.TilingPattern;
import com.solvalio.android.pdfViewer.shading.PatternFill;
import com.solvalio.android.pdfViewer.shading.ShadingFactory;
import com.solvalio.android.util.GraphicsUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Subclasses supply the canvas-side work through the abstract hooks. Path and paint operators are
 * handed over with their operands still on the stack, so anything a hook leaves unpopped is seen
 * by later operators. In particular, sc, SC, scn and SCN take every remaining operand as a color
 * component.
 */
public abstract class ContentStreamProcessor {

    /**
     * One lexer serves every process call on this instance. It turns the reader's bytes into
     * PdfObject tokens, keywords included, and signals the end of input with PdfEndOfContent.
     */
    protected PdfLexer lexer = new PdfLexer();

    /**
     * Called for ET. The text matrix and text positions are not reset here; that happens at the
     * next BT.
     */
    protected abstract void endText();

    /**
     * Receives the matrix built from the six cm operands, which have already been popped.
     */
    protected abstract void concatenateMatrix(Matrix tm);

    /**
     * Gets m, l, c, v, y, re, h, W and W* with their operands still on the stack, so the
     * implementation must pop them itself.
     */
    protected abstract void handlePathOperator(PdfKeyword operator, Stack operands) throws PDFException;

    /**
     * Gets S, s, F, f, f*, B, B*, b, b* and n together with the operand stack as it stands.
     */
    protected abstract void handlePaintOperator(PdfKeyword operator, Stack operands) throws PDFException;

    /**
     * Called for every BMC that has a tag and for every BDC, before any optional-content
     * visibility is worked out.
     */
    protected abstract void beginMarkedContent(String nameTag);

    /**
     * Called for every EMC, after the enclosing marked-content state has been restored.
     */
    protected abstract void endMarkedContent();

    protected abstract Matrix getCurrentTransform();

    /**
     * Receives a form XObject that the form factory has already built for Do.
     */
    protected abstract void drawForm(AppearanceDrawable xForm) throws PDFException;

    /**
     * Receives a shading built for sh against the current transformation matrix. It is not called
     * when the factory returns null.
     */
    protected abstract void paintShading(PatternFill patternFill);

    /**
     * Resource dictionaries used for every name lookup: fonts, XObjects, patterns, shadings,
     * ExtGStates and properties.
     */
    public AppearanceResources resources;
    /**
     * Supplies the factories for images, forms, fonts, patterns, color spaces and functions, plus
     * the layer manager used for optional content.
     */
    public RenderContext renderContext;
    /**
     * The state every operator reads and writes. After q it refers to a copy, and Q puts back the
     * instance that was saved.
     */
    protected GraphicsState graphicsState;
    protected Stack<GraphicsState> graphicsStateStack;
    /**
     * Visibility state of the innermost optional-content section, or null outside any section.
     * While it reports invisible, drawText and drawTextArray draw nothing and do not advance the
     * text position.
     */
    protected MarkedContentState markedContent;
    /** The states of the enclosing marked-content sections, restored by EMC. */
    private Stack<MarkedContentState> markedContentStack = new Stack<MarkedContentState>();
    /** Nesting of Type 3 glyph procedures this stream is drawn at, passed on to the fonts it loads. */
    protected int depth;

    /**
     * Operator names routed to handleColorOperator. processOperator checks the sets one after
     * another, but every name sits in exactly one set, so the order of checks does not change the
     * result.
     */
    public static final HashSet colorOperators = new HashSet();
    static {
        colorOperators.add("cs");
        colorOperators.add("CS");
        colorOperators.add("sc");
        colorOperators.add("scn");
        colorOperators.add("SC");
        colorOperators.add("SCN");
        colorOperators.add("g");
        colorOperators.add("G");
        colorOperators.add("rg");
        colorOperators.add("RG");
        colorOperators.add("k");
        colorOperators.add("K");
    }

    /**
     * Path-painting operators, passed on to handlePaintOperator.
     */
    private static final HashSet paintOperators = new HashSet();
    static {
        paintOperators.add("S");
        paintOperators.add("s");
        paintOperators.add("F");
        paintOperators.add("f");
        paintOperators.add("f*");
        paintOperators.add("B*");
        paintOperators.add("b*");
        paintOperators.add("B");
        paintOperators.add("b");
        paintOperators.add("n");
    }

    /**
     * Path construction and clipping operators, passed on to handlePathOperator.
     */
    private static final HashSet pathOperators = new HashSet();
    static {
        pathOperators.add("m");
        pathOperators.add("l");
        pathOperators.add("c");
        pathOperators.add("v");
        pathOperators.add("y");
        pathOperators.add("re");
        pathOperators.add("h");
        pathOperators.add("W");
        pathOperators.add("W*");
    }

    /**
     * Graphics-state operators, handled by handleStateOperator.
     */
    private static final HashSet stateOperators = new HashSet();
    static {
        stateOperators.add("Q");
        stateOperators.add("q");
        stateOperators.add("cm");
        stateOperators.add("w");
        stateOperators.add("J");
        stateOperators.add("j");
        stateOperators.add("M");
        stateOperators.add("d");
        stateOperators.add("ri");
        stateOperators.add("i");
        stateOperators.add("gs");
    }

    /**
     * Operators handled by handleType3Operator: the Type 3 glyph metrics operators d0 and d1, the
     * compatibility brackets BX and EX, and sh.
     */
    private static final HashSet type3Operators = new HashSet();
    static {
        type3Operators.add("d0");
        type3Operators.add("d1");
        type3Operators.add("BX");
        type3Operators.add("EX");
        type3Operators.add("sh");
    }

    /**
     * Text object, text state, positioning and showing operators, handled by handleTextOperator.
     */
    private static final HashSet textOperators = new HashSet();

    static {
        textOperators.add("BT");
        textOperators.add("ET");
        textOperators.add("Td");
        textOperators.add("TD");
        textOperators.add("Tm");
        textOperators.add("T*");
        textOperators.add("Tc");
        textOperators.add("Tw");
        textOperators.add("Tz");
        textOperators.add("TL");
        textOperators.add("Tf");
        textOperators.add("Tr");
        textOperators.add("Ts");
        textOperators.add("Tj");
        textOperators.add("'");
        textOperators.add("\"");
        textOperators.add("TJ");
    }

    /**
     * Do is the only XObject operator.
     */
    private static final HashSet xObjectOperators = new HashSet();

    static {
        xObjectOperators.add("Do");
    }

    /**
     * Marked-content operators. BMC and BDC open sections, EMC closes them, and DP and MP only
     * mark points.
     */
    private static final HashSet markedContentOperators = new HashSet();

    static {
        markedContentOperators.add("BMC");
        markedContentOperators.add("BDC");
        markedContentOperators.add("EMC");
        markedContentOperators.add("DP");
        markedContentOperators.add("MP");
    }

    /**
     * Starts with a fresh GraphicsState and an empty save stack. Marked content starts as null,
     * which counts as visible.
     */
    public ContentStreamProcessor(AppearanceResources resources, RenderContext renderContext) {
        this.resources = resources;
        this.renderContext = renderContext;
        this.graphicsState = new GraphicsState(true);
        graphicsStateStack = new Stack<GraphicsState>();
    }

    /**
     * Receives the characters of the string for Tj, ' and ". drawText offers the canvas work for
     * showing them.
     */
    protected abstract void showText(char chars[]);

    /**
     * Receives the TJ array. drawTextArray handles its strings and spacing numbers against a
     * canvas.
     */
    protected abstract void showTextArray(PdfArray array) throws PDFException;

    /**
     * Set by each process call. While it is true, CA and ca scale the base alphas kept in
     * GraphicsState instead of 255, and a non-dictionary SMask entry leaves the current soft mask
     * alone.
     */
    private boolean inlineMode;

    /**
     * Processes the stream with inline mode off.
     */
    public void process(ContentReader cr) throws PDFException {
        process(cr, false);
    }

    /**
     * Reads tokens until PdfEndOfContent. Non-keyword tokens and the [ and << markers are pushed.
     * A ] or >> folds everything above the nearest marker into one PdfArray or PdfDictionary, so
     * nested structures are built from the inside out. Any other keyword is an operator that pops
     * what it needs; the stack is never cleared between operators here.
     */
    public void process(ContentReader cr, boolean inlineMode) throws PDFException {
        this.inlineMode = inlineMode;
        Stack operands = new Stack();
        PdfObject operand = lexer.nextToken(cr);
        while (!(operand instanceof PdfEndOfContent)) {
            if (operand instanceof PdfKeyword) {
                // The markers stay on the stack until popArray or popDictionary finds them.
                if (operand.isKeyword("[") || operand.isKeyword("<<")) {
                    operands.push(operand);
                } else if (operand.isKeyword("]")) {
                    operands.push(popArray(operands));
                } else if (operand.isKeyword(">>")) {
                    operands.push(popDictionary(operands));
                } else if (operand.isKeyword("BI")) {
                    // BI opens an inline image dictionary with the same marker as <<, so the
                    // key-value pairs that follow collect above it until ID arrives.
                    operands.push(new PdfKeyword("<<"));
                } else if (operand.isKeyword("ID")) {
                    // ID pops the image dictionary and then reads the image bytes straight from
                    // the reader, bypassing the lexer, so the binary data is never tokenized. An
                    // EI the data readers did not consume comes back later as a keyword and is
                    // skipped.
                    PdfStream stream = readInlineImage(operands, cr);
                    drawImage(renderContext.getImageFactory().createInlineImage(stream, resources, renderContext));
                } else if (operand.isKeyword("EI")) {
                    //ignore
                } else {
                    // Every other keyword goes through name-set dispatch. An unknown operator
                    // throws, which stops processing of the whole stream.
                    processOperator((PdfKeyword) operand, operands);
                }
            } else {
                operands.push(operand);
            }

            operand = lexer.nextToken(cr);
        }
    }

    /**
     * Routes an operator by its exact name. A keyword that matches no set but contains a q is
     * taken as several operators written without a separator, and is split at its first q. For
     * example, Qq becomes Q then q. Each part is dispatched again, so a part that is still unknown
     * throws.
     */
    private void processOperator(PdfKeyword operator, Stack operands) throws PDFException {
        String command = operator.getKeyword();
        if (stateOperators.contains(command)) {
            handleStateOperator(operator, operands);
        } else if (pathOperators.contains(command)) {
            handlePathOperator(operator, operands);
        } else if (paintOperators.contains(command)) {
            handlePaintOperator(operator, operands);
        } else if (colorOperators.contains(command)) {
            handleColorOperator(operator, operands);
        } else if (textOperators.contains(command)) {
            handleTextOperator(operator, operands);
        } else if (xObjectOperators.contains(command)) {
            handleXObjectOperator(operator, operands);
        } else if (type3Operators.contains(command)) {
            handleType3Operator(operator, operands);
        } else if (markedContentOperators.contains(command)) {
            handleMarkedContentOperator(operator, operands);
        } else if (operator.isKeyword("%%EOF")) {
            //ignore
        } else if (operator.getKeyword().contains("q")) {
            // Operators run together with "q" are split and processed one by one.
            int split = command.indexOf("q");
            // A leading q would otherwise give an empty first part and the same keyword again,
            // recursing forever. Cutting after the q instead turns qBT into q followed by BT.
            if (split == 0) {
                split = 1;
            }
            processOperator(new PdfKeyword(command.substring(0, split)), operands);
            processOperator(new PdfKeyword(command.substring(split, command.length())), operands);
        } else {
            throw new PDFException("Unrecognized command: " + operator.getKeyword());
        }
    }

    /**
     * Keeps a stack of the enclosing sections' states so that each EMC restores the visibility in
     * force before its BMC or BDC. Both openers push even when they change nothing, which keeps
     * pushes and pops paired.
     */
    private void handleMarkedContentOperator(PdfKeyword operator, Stack operands) throws PDFException {

        if (operator.isKeyword("BMC")) {
            // BMC takes only a tag.
            PdfName tagName = (PdfName) operands.pop();
            markedContentStack.push(markedContent);
            if (tagName != null) {
                beginMarkedContent(tagName.toString());
            }
        } else if (operator.isKeyword("BDC")) {
            // BDC's operands were pushed tag first, so the properties come off the stack first.
            PdfObject properties = (PdfObject) operands.pop();
            PdfObject tagName = (PdfObject) operands.pop();
            markedContentStack.push(markedContent);
            beginMarkedContent(tagName.toString());
            // Content of a hidden section stays hidden whatever the sections inside it say.
            if (tagName.isName("OC") && (markedContent == null || markedContent.isVisible())) {
                // The properties may be an inline dictionary or the name of an entry in the
                // Properties resources. Any other form, or a missing resource, leaves the
                // enclosing state in force.
                PdfDictionary p = null;
                if (properties instanceof PdfDictionary) {
                    p = (PdfDictionary) properties;
                } else if (properties instanceof PdfName) {
                    p = resources.getProperties(((PdfName)properties).getName());
                }
                if (p != null) {
                    // The layer manager decides visibility from the optional-content dictionary.
                    markedContent = new MarkedContentState(p, renderContext.getLayerManager());
                }
            }
        } else if (operator.isKeyword("EMC")) {
            // An EMC without a matching opener falls back to null, which counts as visible.
            markedContent = markedContentStack.isEmpty() ? null : markedContentStack.pop();
            endMarkedContent();
        } else if (operator.isKeyword("DP")) {
            // DP and MP only mark points, so their operands are simply dropped: DP has a tag and
            // properties, MP only a tag.
            operands.pop();
            operands.pop();
        } else if (operator.isKeyword("MP")) {
            operands.pop();
        } else {
            throw new PDFException("Unrecognized marked content command: " + operator.getKeyword());
        }
    }

    /**
     * d0 carries wx and wy, and d1 adds the glyph bounding box llx lly urx ury. Both pass wx, plus
     * the box for d1, to setGlyphWidth and drop wy. Operands come off in reverse order, so for d1
     * the box is popped before the widths.
     */
    private void handleType3Operator(PdfKeyword operator, Stack operands) throws PDFException {
        if (operator.isKeyword("d0")) {
            operands.pop();
            float wx = PdfUtil.toFloat(operands.pop());
            setGlyphWidth(wx, null);
        } else if (operator.isKeyword("d1")) {
            float ury = PdfUtil.toFloat(operands.pop());
            float urx = PdfUtil.toFloat(operands.pop());
            float lly = PdfUtil.toFloat(operands.pop());
            float llx = PdfUtil.toFloat(operands.pop());


            operands.pop();
            float wx = PdfUtil.toFloat(operands.pop());
            RectF rect = new RectF(llx, lly, urx, ury);
            setGlyphWidth(wx, rect);
        } else if (operator.isKeyword("BX")) {
            //ignore
        } else if (operator.isKeyword("EX")) {
            //ignore
        } else if (operator.isKeyword("sh")) {
            // sh paints a named shading directly. A name missing from the Shading resources
            // throws.
            PdfName name = (PdfName) operands.pop();
            PdfDictionary shadingDict = resources.getShading(name.getName());
            if (shadingDict == null) {
                throw new PDFException("Missing Shading dictionary.");
            }
            PatternFill fill = ShadingFactory.createShading(shadingDict, renderContext, resources, graphicsState.ctm);
            // If the factory cannot build the shading, nothing is painted.
            if (fill != null) {
                paintShading(fill);
            }
        } else {
            throw new PDFException("Unrecognized type 3 command: " + operator.toString());
        }
    }


    /**
     * Tf operands are a font name and then a size, popped in reverse. A name missing from the Font
     * resources does not stop processing; a fallback font of the requested size is used instead.
     */
    private void setFont(PdfKeyword operator, Stack operands) throws PDFException {
        float size = PdfUtil.toFloat(operands.pop());
        PdfName name = (PdfName) operands.pop();

        PdfDictionary fontObj = resources.getFont(name.getName());
        if (fontObj == null) {
            graphicsState.font = FontFactory.fallbackFont(size, "Missing Font: " + name);
        }
        else {
            graphicsState.font = renderContext.getFontFactory().loadFont(fontObj, size, renderContext, resources, depth);
        }
    }

    /**
     * Handles q, Q, cm, the line style operators, the dash and gs. The single operands of ri and i
     * are popped and discarded.
     */
    private void handleStateOperator(PdfKeyword operator, Stack operands) throws PDFException {
        if (operator.isKeyword("q")) {
            saveGraphicsState();
        } else if (operator.isKeyword("Q")) {
            restoreGraphicsState();
        } else if (operator.isKeyword("cm")) {
            // The six cm operands a b c d e f come off in reverse, f first. The resulting matrix
            // goes to concatenateMatrix to be combined with the current transform.
            float f = PdfUtil.toFloat(operands.pop());
            float e = PdfUtil.toFloat(operands.pop());
            float d = PdfUtil.toFloat(operands.pop());
            float c = PdfUtil.toFloat(operands.pop());
            float b = PdfUtil.toFloat(operands.pop());
            float a = PdfUtil.toFloat(operands.pop());
            Matrix tm = new Matrix();
            tm.setValues(GraphicsUtil.toMatrixValues(a, b, c, d, e, f));
            concatenateMatrix(tm);
        } else if (operator.isKeyword("w")) {
            float width = PdfUtil.toFloat(operands.pop());
            // The width is set on the stroke paint only, so it affects stroking and not filling.
            graphicsState.getStrokePaint().setStrokeWidth(width);
        } else if (operator.isKeyword("J")) {
            int cap = PdfUtil.toInt(operands.pop());
            setLineCap(cap);
        } else if (operator.isKeyword("j")) {
            int join = PdfUtil.toInt(operands.pop());
            setLineJoin(join);
        } else if (operator.isKeyword("M")) {
            float miter = PdfUtil.toFloat(operands.pop());
            setMiterLimit(miter);
        } else if (operator.isKeyword("d")) {
            float phase = PdfUtil.toFloat(operands.pop());
            // d takes a dash array and then a phase, so the phase is on top of the stack.
            PdfArray dash = (PdfArray) operands.pop();
            setDash(phase, dash);
        } else if (operator.isKeyword("gs")) {
            applyExtendedGraphicsState(operator, operands);
        } else if (operator.isKeyword("ri")) {
            //ignore for now
            operands.pop();
        } else if (operator.isKeyword("i")) {
            //ignore for now
            operands.pop();
        } else {
            throw new PDFException("Unrecognized command: " + operator.getKeyword());
        }
    }

    /**
     * An empty array, as in [] 0 d, restores solid lines by removing the path effect. Otherwise
     * the array values and the phase go into a PdfDashPathEffect.
     */
    private void setDash(float phase, PdfArray dash) throws PDFException {
        if (dash.size() > 0) {
            graphicsState.getStrokePaint().setPathEffect(new PdfDashPathEffect(GraphicsUtil.toFloatArray(dash), phase));
        } else {
            graphicsState.getStrokePaint().setPathEffect(null);
        }
    }

    private void setLineWidth(float lineWidth) {
        graphicsState.getStrokePaint().setStrokeWidth(lineWidth);
    }

    private void setMiterLimit(float miterValue) {
        graphicsState.getStrokePaint().setStrokeMiter(miterValue);
    }

    /**
     * Cap styles 0 and 1 map to butt and round. Every other value, negative ones included, gives
     * square.
     */
    private void setLineCap(int cap) {
        if (cap == 0) {
            graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.BUTT);
        } else if (cap == 1) {
            graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.ROUND);
        } else {
            graphicsState.getStrokePaint().setStrokeCap(Paint.Cap.SQUARE);
        }
    }

    /**
     * Join styles 0 and 1 map to miter and round. Every other value gives bevel.
     */
    private void setLineJoin(int join) {
        if (join == 0) {
            graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.MITER);
        } else if (join == 1) {
            graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.ROUND);
        } else {
            graphicsState.getStrokePaint().setStrokeJoin(Paint.Join.BEVEL);
        }
    }

    /**
     * Draws an inline image whose stream is already on top of the operand stack when EI arrives.
     * By contrast, process itself reads and draws inline images at ID.
     */
    private void handleInlineImageOperator(PdfKeyword operator, Stack operands) throws PDFException {
        if (operator.isKeyword("EI")) {
            PdfStream stream = (PdfStream) operands.pop();
            DecodedImage image = renderContext.getImageFactory().createInlineImage(stream, resources, renderContext);
            drawImage(image);
        } else {
            throw new PDFException("Unrecognized inline image command: " + operator);
        }
    }

    /**
     * Looks the name up in the XObject resources and dispatches on Subtype. Images are decoded and
     * passed to drawImage; forms are built with no extra parameters and passed to drawForm;
     * PostScript XObjects are skipped. Other subtypes throw only while debug flags are on and are
     * ignored otherwise, but a missing resource always throws.
     */
    private void handleXObjectOperator(PdfKeyword operator, Stack<PdfObject> operands) throws PDFException {
        PdfName name = (PdfName) operands.pop();
        PdfDictionary xObj = resources.getXObject(name.getName());
        if (xObj == null) {
            throw new PDFException("Missing Resource: " + name.getName());
        }
        if (xObj.getValue("Subtype").isName("Image")) {
            DecodedImage image = renderContext.getImageFactory().createImage((PdfStream) xObj, resources, renderContext);
            drawImage(image);
        } else if (xObj.getValue("Subtype").isName("Form")) {
            AppearanceDrawable form = renderContext.getFormFactory().createForm((PdfStream) xObj, renderContext, resources, null);
            drawForm(form);
        } else if (xObj.getValue("Subtype").isName("PS")) {
            // ignore
        } else if (DebugFlags.isEnabled()) {
            throw new PDFException("Unsupported XObject type: " + xObj.getValue("Subtype"));
        }
    }

    /**
     * Receives images from Do and from inline images.
     */
    protected abstract void drawImage(DecodedImage image);

    /**
     * Td and TD offsets move the start of the current line, and the text position jumps to the new
     * start. For example, with lineX 10 and lineY 700, 5 -12 Td sets both pairs to 15 and 688.
     */
    private void moveText(double x, double y) {
        graphicsState.lineX += x;
        graphicsState.lineY += y;
        graphicsState.textX = graphicsState.lineX;
        graphicsState.textY = graphicsState.lineY;
    }

    /**
     * Moves the line start down by the leading and places the text position there; with leading
     * 14, lineY goes from 688 to 674. Used by ' and ", and T* does the same steps inline.
     */
    public void nextLine() {
        graphicsState.lineY -= graphicsState.leading;
        graphicsState.textX = graphicsState.lineX;
        graphicsState.textY = graphicsState.lineY;
    }

    /**
     * The line start and text position are offsets applied after textMatrix when drawing. They
     * therefore return to zero whenever the matrix is replaced, by BT or Tm.
     */
    private void resetTextPosition() {
        graphicsState.lineX = 0.0;
        graphicsState.lineY = 0.0;
        graphicsState.textX = 0.0;
        graphicsState.textY = 0.0;
    }

    private void handleTextOperator(PdfKeyword operator, Stack operands) throws PDFException {
        if (operator.isKeyword("BT")) {
            // Each BT starts from the identity text matrix.
            graphicsState.textMatrix = new Matrix();

            resetTextPosition();
        } else if (operator.isKeyword("ET")) {
            endText();
        } else if (operator.isKeyword("Td")) {
            double y = PdfUtil.toDouble(operands.pop());
            double x = PdfUtil.toDouble(operands.pop());

            moveText(x, y);
        } else if (operator.isKeyword("TD")) {
            double y = PdfUtil.toDouble(operands.pop());
            double x = PdfUtil.toDouble(operands.pop());

            // TD also sets the leading to minus its y before moving: 0 -14 TD makes the leading
            // 14.
            graphicsState.leading = -y;

            moveText(x, y);
        } else if (operator.isKeyword("Tc")) {
            graphicsState.charSpacing = PdfUtil.toDouble(operands.pop());
        } else if (operator.isKeyword("Tw")) {
            graphicsState.wordSpacing = PdfUtil.toDouble(operands.pop());
        } else if (operator.isKeyword("Tz")) {
            // Tz is a percentage stored as a factor, so 50 Tz gives 0.5.
            graphicsState.horizontalScaling = PdfUtil.toDouble(operands.pop()) / 100;
        } else if (operator.isKeyword("TL")) {
            graphicsState.leading = PdfUtil.toDouble(operands.pop());
        } else if (operator.isKeyword("Tf")) {
            setFont(operator, operands);
        } else if (operator.isKeyword("Tr")) {
            graphicsState.renderMode = PdfUtil.toInt(operands.pop());
        } else if (operator.isKeyword("Ts")) {
            graphicsState.textRise = PdfUtil.toDouble(operands.pop());
        } else if (operator.isKeyword("Tj")) {
            // Tj with an empty stack shows nothing instead of failing.
            if (!operands.isEmpty()) {
                PdfString string = (PdfString) operands.pop();
                showText(string.getChars());
            }
        } else if (operator.isKeyword("'")) {
            PdfString string = (PdfString) operands.pop();
            nextLine();
            showText(string.getChars());
        } else if (operator.isKeyword("\"")) {
            // The operands of " are word spacing, character spacing and the string, in that order.
            // After the string, the next value off the stack is the character spacing and the one
            // below it is the word spacing. Both are set before moving to the next line.
            PdfString string = (PdfString) operands.pop();
            double aw = PdfUtil.toDouble(operands.pop());
            double ac = PdfUtil.toDouble(operands.pop());

            graphicsState.wordSpacing = ac;
            graphicsState.charSpacing = aw;

            nextLine();

            showText(string.getChars());
        } else if (operator.isKeyword("TJ")) {
            PdfArray array = (PdfArray) operands.pop();
            showTextArray(array);
        } else if (operator.isKeyword("Tm")) {
            float f = PdfUtil.toFloat(operands.pop());
            float e = PdfUtil.toFloat(operands.pop());
            float d = PdfUtil.toFloat(operands.pop());
            float c = PdfUtil.toFloat(operands.pop());
            float b = PdfUtil.toFloat(operands.pop());
            float a = PdfUtil.toFloat(operands.pop());

            // Tm replaces the text matrix rather than multiplying onto it, and resets the offsets
            // tracked beside it.
            graphicsState.textMatrix.setValues(GraphicsUtil.toMatrixValues(a, b, c, d, e, f));

            resetTextPosition();
        } else if (operator.isKeyword("T*")) {
            graphicsState.lineY -= graphicsState.leading;
            graphicsState.textX = graphicsState.lineX;
            graphicsState.textY = graphicsState.lineY;
        } else {
            throw new PDFException("Unrecognized text command: " + operator);
        }
    }

    /**
     * Lowercase operators set the fill color and uppercase ones the stroke color. Each direct
     * color setting keeps the paint's current alpha, so CA and ca survive a color change. It also
     * clears the paint overlay, so a previously set pattern stops applying.
     */
    private void handleColorOperator(PdfKeyword operator, Stack operands) throws PDFException {

        if (operator.isKeyword("rg") || operator.isKeyword("RG")) {
            // Components are clamped to 0..1 and scaled: 0.5 gives 127.5, truncated to 127 when
            // the color is built, and 1.3 becomes 255.
            float b = Math.max(0, Math.min(1, PdfUtil.toFloat(operands.pop()))) * 255;
            float g = Math.max(0, Math.min(1, PdfUtil.toFloat(operands.pop()))) * 255;
            float r = Math.max(0, Math.min(1, PdfUtil.toFloat(operands.pop()))) * 255;
            if (operator.isKeyword("rg")) {
                int color = Color.argb(graphicsState.getFillPaint().getAlpha(), (int) r, (int)g, (int) b);
                graphicsState.fillColorSpace = RgbColorSpace.getInstance();
                graphicsState.getFillPaint().setColor(color);
                graphicsState.setFillPaintOverlay(null);
            } else {
                int color = Color.argb(graphicsState.getStrokePaint().getAlpha(), (int) r, (int) g, (int) b);
                graphicsState.strokeColorSpace = RgbColorSpace.getInstance();
                graphicsState.getStrokePaint().setColor(color);
                graphicsState.setStrokePaintOverlay(null);
            }
        } else if (operator.isKeyword("k") || operator.isKeyword("K")) {
            float k = PdfUtil.toFloat(operands.pop());
            float y = PdfUtil.toFloat(operands.pop());
            float m = PdfUtil.toFloat(operands.pop());
            float c = PdfUtil.toFloat(operands.pop());
            // The CMYK color space does the conversion. The alpha of its result is then replaced
            // by the paint's earlier alpha.
            int color = CmykColorSpace.getInstance().toColor(new float[] {c, m, y, k});
            if (operator.isKeyword("k")) {
                graphicsState.fillColorSpace = CmykColorSpace.getInstance();
                int alpha = graphicsState.getFillPaint().getAlpha();
                graphicsState.getFillPaint().setColor(color);
                graphicsState.getFillPaint().setAlpha(alpha);
                graphicsState.setFillPaintOverlay(null);
            } else {
                graphicsState.strokeColorSpace = CmykColorSpace.getInstance();
                int alpha = graphicsState.getStrokePaint().getAlpha();
                graphicsState.getStrokePaint().setColor(color);
                graphicsState.getStrokePaint().setAlpha(alpha);
                graphicsState.setStrokePaintOverlay(null);
            }
        } else if (operator.isKeyword("g") || operator.isKeyword("G")) {
            // For example, 0.25 gives 63.75, truncated to 63 for all three channels.
            int gray = (int) (Math.max(0, Math.min(1, PdfUtil.toFloat(operands.pop()))) * 255);
            if (operator.isKeyword("g")) {
                int color = Color.argb(graphicsState.getFillPaint().getAlpha(), gray, gray, gray);
                graphicsState.fillColorSpace = GrayColorSpace.getInstance();
                graphicsState.getFillPaint().setColor(color);
                graphicsState.setFillPaintOverlay(null);
            } else {
                int color = Color.argb(graphicsState.getStrokePaint().getAlpha(), gray, gray, gray);
                graphicsState.strokeColorSpace = GrayColorSpace.getInstance();
                graphicsState.getStrokePaint().setColor(color);
                graphicsState.setStrokePaintOverlay(null);
            }
        } else if (operator.isKeyword("sc") || operator.isKeyword("SC") || operator.isKeyword("scn") || operator.isKeyword("SCN")) {
            ColorSpace space;
            // sc and scn use the fill color space; SC and SCN use the stroke color space.
            if (operator.isKeyword("sc") || operator.isKeyword("scn")) {
                space = graphicsState.fillColorSpace;
            } else {
                space = graphicsState.strokeColorSpace;
            }
            PdfName patternName = null;
            // For scn and SCN, a name on top of the stack is a pattern name, and any components
            // lie below it.
            if ((operator.isKeyword("scn") || operator.isKeyword("SCN")) && operands.peek() instanceof PdfName) {
                patternName = (PdfName)operands.pop();
            }
            // Every operand left on the stack becomes a component, bottom first, and the stack is
            // then emptied. So 0.2 0.4 0.6 sc yields {0.2, 0.4, 0.6}, and operands left over by
            // earlier operators would be counted too.
            float[] colors = new float[operands.size()];
            for (int i = 0; i < operands.size(); i++) {
                colors[i] = PdfUtil.toFloat(operands.elementAt(i));
            }
            operands.clear();
            if (patternName != null) {
                PdfDictionary pattern = resources.getPattern(patternName.getName());
                if (pattern != null) {
                    PatternFill patternFill = renderContext.getPatternFactory().createPattern(pattern, renderContext, resources);
                    // Components given together with a pattern color a TilingPattern only when the
                    // current space is a CalibratedColorSpace.
                    if (colors.length > 0 && patternFill instanceof TilingPattern && space instanceof CalibratedColorSpace) {
                        ((TilingPattern) patternFill).setColor(space.toColor(colors));
                    }
                    // A missing pattern resource, or a factory that returns null, leaves the
                    // current paint as it was.
                    if (patternFill != null) {
                        if (operator.isKeyword("sc") || operator.isKeyword("scn")) {
                            graphicsState.setFillPaintOverlay(new ShadingPaint(patternFill));
                        } else {
                            graphicsState.setStrokePaintOverlay(new ShadingPaint(patternFill));
                        }
                    }
                }

            } else {
                // Without a pattern, the selected space converts the components; alpha is kept and
                // any overlay is dropped.
                if (operator.isKeyword("sc") || operator.isKeyword("scn")) {
                    int alpha = graphicsState.getFillPaint().getAlpha();
                    graphicsState.getFillPaint().setColor(space.toColor(colors));
                    graphicsState.getFillPaint().setAlpha(alpha);
                    graphicsState.setFillPaintOverlay(null);
                } else {
                    int alpha = graphicsState.getStrokePaint().getAlpha();
                    graphicsState.getStrokePaint().setColor(space.toColor(colors));
                    graphicsState.getStrokePaint().setAlpha(alpha);
                    graphicsState.setStrokePaintOverlay(null);
                }
            }
        } else if (operator.isKeyword("CS") || operator.isKeyword("cs")) {
            // cs and CS only choose the color space. The paint color stays unchanged until the
            // next color operator.
            PdfObject space = (PdfObject) operands.pop();
            ColorSpace cs = renderContext.getColorSpaceFactory().createColorSpace(space, resources, renderContext);
            if (operator.isKeyword("CS")) {
                graphicsState.strokeColorSpace = cs;
            } else {
                graphicsState.fillColorSpace = cs;
            }
        } else {
            throw new PDFException("Unsupported color operation: " + operator);
        }
    }

    /**
     * Applies the entries of the named ExtGState resource in the dictionary's key order. Only line
     * width, cap, join, miter limit, blend mode, soft mask and the two constant alphas take
     * effect; other keys, known or not, are passed over. A name missing from the resources throws.
     */
    private void applyExtendedGraphicsState(PdfKeyword operator, Stack operands) throws PDFException {
        PdfName name = (PdfName) operands.pop();
        PdfDictionary extendedDict = resources.getExtGState(name.getName());
        if (extendedDict == null) {
            throw new PDFException("Missing Extended Graphic State Dictionary: " + name.getName());
        }
        Enumeration en = extendedDict.keys();
        while (en.hasMoreElements()) {
            String entry = (String) en.nextElement();
            if (PdfUtil.keyEquals("LW", entry)) {
                float width = PdfUtil.toFloat(extendedDict.getEntry(entry));
                setLineWidth(width);
            } else if (PdfUtil.keyEquals("LC", entry)) {
                int cap = PdfUtil.toInt(extendedDict.getEntry(entry));
                setLineCap(cap);
            } else if (PdfUtil.keyEquals("LJ", entry)) {
                int join = PdfUtil.toInt(extendedDict.getEntry(entry));
                setLineJoin(join);
            } else if (PdfUtil.keyEquals("ML", entry)) {
                float miter = PdfUtil.toFloat(extendedDict.getEntry(entry));
                setMiterLimit(miter);
            } else if (PdfUtil.keyEquals("D", entry)) {
                // This entry and the following ones up to "SA" are ignored.
            } else if (PdfUtil.keyEquals("RI", entry)) {
            } else if (PdfUtil.keyEquals("OP", entry)) {
            } else if (PdfUtil.keyEquals("op", entry)) {
            } else if (PdfUtil.keyEquals("OPM", entry)) {
            } else if (PdfUtil.keyEquals("Font", entry)) {
            } else if (PdfUtil.keyEquals("BG", entry)) {
            } else if (PdfUtil.keyEquals("BG2", entry)) {
            } else if (PdfUtil.keyEquals("UCR", entry)) {
            } else if (PdfUtil.keyEquals("UCR2", entry)) {
            } else if (PdfUtil.keyEquals("TR", entry)) {
            } else if (PdfUtil.keyEquals("TR2", entry)) {
            } else if (PdfUtil.keyEquals("HT", entry)) {
            } else if (PdfUtil.keyEquals("HT2", entry)) {
            } else if (PdfUtil.keyEquals("FL", entry)) {
            } else if (PdfUtil.keyEquals("SM", entry)) {
            } else if (PdfUtil.keyEquals("SA", entry)) {
            } else if (PdfUtil.keyEquals("BM", entry)) {
                // Only the Multiply blend mode is applied, and only to the fill paint. Any other
                // blend mode leaves the Xfermode as it was.
                PdfObject blendEntryObj = extendedDict.getEntry(entry);
                if (blendEntryObj instanceof PdfName && ((PdfName)blendEntryObj).getName().equals("Multiply")) {
                    graphicsState.getFillPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                }
            } else if (PdfUtil.keyEquals("SMask", entry)) {
                // A soft-mask dictionary installs a new SoftMask. Any other value, such as the
                // name None, clears the mask, except in inline mode, where the existing mask is
                // kept.
                PdfObject smObj = extendedDict.getEntry(entry);
                if (smObj instanceof PdfDictionary) {
                    PdfDictionary smDict = (PdfDictionary) smObj;
                    SoftMask sm = new SoftMask(smDict, renderContext, resources);
                    setSoftMask(sm);
                } else {
                    if (!inlineMode) {
                        setSoftMask(null);
                    }
                }
            } else if (PdfUtil.keyEquals("CA", entry)) {
                // CA scales the stroke alpha: 0.5 gives 127 normally, or half of baseStrokeAlpha
                // in inline mode.
                float alpha = PdfUtil.toFloat(extendedDict.getEntry(entry));
                if (inlineMode) {
                    graphicsState.getStrokePaint().setAlpha((int)(alpha * graphicsState.baseStrokeAlpha));
                } else {
                    graphicsState.getStrokePaint().setAlpha((int)(alpha * 255));
                }
            } else if (PdfUtil.keyEquals("ca", entry)) {
                // ca does the same for the fill alpha, using baseFillAlpha in inline mode.
                float alpha = PdfUtil.toFloat(extendedDict.getEntry(entry));
                if (inlineMode) {
                    graphicsState.getFillPaint().setAlpha((int)(alpha * graphicsState.baseFillAlpha));
                } else {
                    graphicsState.getFillPaint().setAlpha((int)(alpha * 255));
                }
            } else if (PdfUtil.keyEquals("AIS", entry)) {
            } else if (PdfUtil.keyEquals("TK", entry)) {
            } else if (PdfUtil.keyEquals("Type", entry)) {
            } else if (PdfUtil.keyEquals("Name", entry)) {
            }
        }
    }

    /**
     * Builds a dictionary from the values above the nearest << marker, taking a value and then its
     * key on each round. Pairs come off in reverse and an existing key is never overwritten, so
     * the last occurrence in the source wins: << /A 1 /A 2 >> gives A = 2. A value whose key slot
     * holds the marker, as in << 5 /A 1 >>, is dropped. A key that is neither a name nor the
     * marker throws.
     */
    private PdfDictionary popDictionary(Stack operands) throws PDFException {
        PdfDictionary dict = new PdfDictionary();
        while (operands.size() > 0) {
            PdfObject obj = (PdfObject) operands.pop();
            if (obj.isKeyword("<<")) {
                break;
            }
            PdfObject key = (PdfObject) operands.pop();
            if (key instanceof PdfName) {
                if (dict.getEntry(((PdfName) key).getName()) == null) {
                    dict.put(((PdfName) key).getName(), obj);
                }
            } else if (key.isKeyword("<<")) {
                break;
            } else {
                throw new PDFException("Invalid dictionary entry.");
            }
        }
        return dict;
    }

    /**
     * Pops values down to the nearest [ marker and inserts each one at the front. So [1 2 3] pops
     * 3, 2 and 1 and rebuilds them in source order. With no marker on the stack, it takes every
     * operand.
     */
    private PdfArray popArray(Stack operands) {
        PdfArray array = new PdfArray();
        while (operands.size() > 0) {
            PdfObject value = (PdfObject) operands.pop();
            if (value.isKeyword("[")) {
                break;
            }
            array.insert(value, 0);

        }
        return array;
    }

    /**
     * Does nothing here. d0 and d1 report the glyph width and the optional bounding box through
     * it.
     */
    protected void setGlyphWidth(float wx, RectF boundingBox) {
    }

    /**
     * Pushes the current instance and carries on with graphicsState.copy(), so later changes go to
     * the new object and Q can bring the pushed one back.
     */
    protected void saveGraphicsState() {
        graphicsStateStack.push(graphicsState);
        graphicsState = graphicsState.copy();
    }

    /**
     * A Q with no matching q leaves the current state in place instead of failing.
     */
    protected void restoreGraphicsState() {
        if (graphicsStateStack.size() > 0) {
            graphicsState = graphicsStateStack.pop();
        }
    }

    /**
     * Consumes one end of line (CR, LF or CR LF) and reports whether it did; a CR LF pair counts
     * as a single end of line. Callers use the result to decide whether a single other whitespace
     * byte still needs skipping before the data.
     */
    private boolean skipEndOfLine(ContentReader cr) throws IOException {
        boolean crRead = false;

        int c = cr.peek();
        if (c == '\r') {
            crRead = true;
            cr.read();
            c = cr.peek();
        }

        if (c == '\n') {
            crRead = true;
            cr.read();
        }
        return crRead;
    }

    private byte[] readFlateInlineData(ContentReader cr) throws PDFException {
        try {
            int kcMatched = 0;
            boolean eolRead = skipEndOfLine(cr);
            // If no end of line came first, a single whitespace byte is skipped so it is not taken
            // as data.
            if (cr.peek() != -1 && CharTypes.charTypes[cr.peek()] == CharTypes.WHITESPACE && !eolRead) {
                cr.read();
            }

            GrowableByteBuffer data = new GrowableByteBuffer(512);
            // One Inflater serves all the tests. len starts each tested chunk and advances by that
            // chunk's size, so later tests begin after the bytes already fed in, and decompression
            // continues instead of restarting.
            Inflater inflater = new Inflater();

            int readChar = cr.read();
            int len = 0;
            while (readChar != -1) {
                data.append((byte) readChar);

                if (readChar == "EI".charAt(kcMatched)) {
                    kcMatched++;
                    if (kcMatched == "EI".length()) {
                        //Peek to see if the following character is a space.
                        int nextByte = cr.peek();
                        boolean spaceAfter = nextByte != -1 && CharTypes.charTypes[nextByte] == CharTypes.WHITESPACE && nextByte != 0;
                        if (spaceAfter) {
                            //Likely end
                            int scanLen = data.size() - "EI".length() - 1;
                            byte buf[] = data.getBytes(len, scanLen);
                            boolean skip = isCompleteDeflateStream(buf, inflater);
                            if (skip) {
                                break;
                            } else {
                                //False positive, keep scanning.
                                len += buf.length;
                                kcMatched = 0;
                            }
                        } else if (readChar == "EI".charAt(0)) {
                            //Edge case of consecutive EI that could be start of another EI term.
                            kcMatched = 1;
                        } else {
                            kcMatched = 0;
                        }
                    }
                } else if (readChar == "EI".charAt(0)) {
                    //Edge case of consecutive EI that could be start of another EI term.
                    kcMatched = 1;
                } else {
                    kcMatched = 0;
                }

                readChar = cr.read();
            }
            // The inflater was only used for testing. end releases its native memory.
            inflater.end();

            int dataLength = data.size() - "EI".length();
            if (dataLength <= 0) {
                return new byte[0];
            }

            return data.toByteArray(dataLength);
        } catch (IOException e) {
            throw new PDFException("Error reading file.");
        }
    }

    /**
     * Reads inline data for filters other than Flate and run length, and for empty unfiltered
     * images. After the leading end of line or single whitespace byte, scanUntilKeyword collects
     * bytes through the end keyword. The two bytes of EI are then cut off, and one LF, CR LF or CR
     * just before them is trimmed.
     */
    private byte[] readInlineDataUntil(ContentReader cr, String primary, String alternate, boolean checkForSpace, boolean skipWhitespace, boolean expectTwoLtrs) throws PDFException {
        try {
            boolean eolRead = skipEndOfLine(cr);
            int nextChar = cr.peek();
            if (checkForSpace && nextChar != -1 && CharTypes.charTypes[nextChar] == CharTypes.WHITESPACE && !eolRead) {
                cr.read();
            }
            GrowableByteBuffer data = scanUntilKeyword(cr, primary, alternate, skipWhitespace, expectTwoLtrs);

            int dataLength = data.size() - primary.length();
            if (dataLength <= 0) {
                return new byte[0];
            }

            byte lastByte = data.byteAt(dataLength - 1);
            if (lastByte == 0x0a) {
                //Trim the last end of line (LF or CRLF) before the end keyword.
                if (dataLength > 1 && data.byteAt(dataLength - 2) == 0x0d) {
                    return data.toByteArray(dataLength - 2);
                } else {
                    return data.toByteArray(dataLength - 1);
                }
            } else if (lastByte == 0x0d) {
                return data.toByteArray(dataLength - 1);
            }

            return data.toByteArray(dataLength);
        } catch (IOException e) {
            throw new PDFException("Error reading file.");
        }
    }

    /**
     * Reads and stores bytes until the keyword is matched. With a filter marker, it first looks
     * for that marker (~ or >) and only afterwards for EI; without one, it looks for EI from the
     * start. A matched EI ends the scan only when followed by whitespace other than NUL, or by the
     * end of input; otherwise matching restarts. The whole buffer is returned, keyword included.
     */
    private GrowableByteBuffer scanUntilKeyword(ContentReader cr, String operatorCmd, String filterCmd, boolean skipWhitespace, boolean expectTwoLtrs) throws IOException {
        boolean detectTwoLtrs = false;
        String cmp = filterCmd;
        if (cmp == null) {
            cmp = operatorCmd;
            detectTwoLtrs = true;
        }
        int kcMatched = 0;
        GrowableByteBuffer buf = new GrowableByteBuffer(512);
        int readChar = cr.read();
        while (readChar != -1) {
            // For ASCII filters whitespace is dropped, so neither the stored data nor the matcher
            // sees it.
            if (skipWhitespace && CharTypes.charTypes[readChar] == CharTypes.WHITESPACE) {
                //Skip white space in ASCII-encoded data.
                readChar = cr.read();
                continue;
            }

            buf.append((byte) readChar);
            if (readChar == cmp.charAt(kcMatched)) {
                kcMatched++;
                if (kcMatched == cmp.length()) {
                    // For ASCII85 the marker is ~ followed by >. The > is consumed if present and
                    // is stored either way, so the kept data always ends with ~>.
                    if (expectTwoLtrs) {
                        if (cr.peek() == '>') {
                            cr.read();
                        }

                        //Write the '>' of the two-letter end marker so the caller can trim the correct size.
                        buf.append((byte)'>');
                        expectTwoLtrs = false;
                    }

                    if (detectTwoLtrs) {
                        //We got "EI"----check the next char to see if that indicates end of
                        //inline image or just a coincidence of "EI" sequence in compressed data.
                        boolean isEnd = true;
                        int nextChar = cr.peek();

                        //Whitespace after E I or the end of data indicates end.
                        boolean spaceAfter = nextChar != -1 && CharTypes.charTypes[nextChar] == CharTypes.WHITESPACE && nextChar != 0;

                        // End of input right after EI also ends the scan.
                        if (nextChar == -1 || (isEnd && spaceAfter)) {
                            break;
                        } else {
                            //EI is not the end, start the match again in case of EIEI.
                            if (readChar == cmp.charAt(0)) {
                                kcMatched = 1;
                            } else {
                                kcMatched = 0;
                            }
                        }
                    } else {
                        // The filter's end marker has been found, so from here on the scan looks
                        // for EI.
                        detectTwoLtrs = true;
                        cmp = operatorCmd;
                        kcMatched = 0;
                    }
                }
            } else {
                if (readChar == cmp.charAt(0)) {
                    kcMatched = 1;
                } else {
                    kcMatched = 0;
                }
            }

            readChar = cr.read();
        }
        return buf;
    }

    /**
     * Inflates the given bytes into a scratch buffer, discarding the output, until the inflater
     * needs more input or has finished. A finished stream, or one needing a preset dictionary,
     * counts as complete; a stream that merely ran out of input does not. Malformed data raises
     * DataFormatException, which becomes a PDFException that aborts the content stream.
     */
    private boolean isCompleteDeflateStream(byte buf[], Inflater inflater) throws PDFException {
        inflater.setInput(buf);

        byte inflated[] = new byte[4096];
        try {
            while (true) {
                int inflate = inflater.inflate(inflated, 0, inflated.length);
                if (inflate < 0) {
                    return false;
                }
                if (inflate == 0) {
                    break;
                }
            }
            if (inflater.finished() || inflater.needsDictionary()) {
                return true;
            } else {
                return false;
            }
        } catch (DataFormatException e) {
            throw new PDFException("Data format exception during test inflate", e);
        }
    }

    /**
     * Pops the BI dictionary and adds full-name keys beside the abbreviated ones. The first filter
     * alone then decides how the end of the data is found. Flate data is tested with an inflater,
     * and run-length data is decoded up to its own end. ASCII85 and ASCIIHex data is read to its
     * end marker and then to EI. Other filtered data is read up to EI, and unfiltered data by its
     * computed size.
     */
    private PdfStream readInlineImage(Stack<PdfObject> operands, ContentReader cr) throws PDFException {
        PdfDictionary attributes = popDictionary(operands);
        // Abbreviated keys are copied, not moved, so both spellings remain in the dictionary.
        expandAbbreviation(attributes, "CS", "ColorSpace");
        expandAbbreviation(attributes, "BPC", "BitsPerComponent");
        expandAbbreviation(attributes, "D", "decode");
        expandAbbreviation(attributes, "F", "Filter");
        expandAbbreviation(attributes, "H", "Height");
        expandAbbreviation(attributes, "IM", "ImageMask");
        expandAbbreviation(attributes, "W", "Width");
        expandAbbreviation(attributes, "DP", "DecodeParms");

        byte[] data;
        PdfObject filter = attributes.getEntry("Filter");
        if (filter != null) {
            PdfObject f = filter;
            // For a filter array, only the first filter decides the delimiting. An empty array is
            // kept as it is and falls through to the EI scan.
            if (f instanceof PdfArray && ((PdfArray) f).size() > 0) {
                f = ((PdfArray) f).get(0);
            }
            if (f.isName("FlateDecode") || f.isName("Fl")) {
                data = readFlateInlineData(cr);
            } else if (f.isName("RunLengthDecode") || f.isName("RL")) {
                data = readRunLengthInlineData(cr);
                // Both spellings are removed, since expandAbbreviation leaves F next to Filter.
                attributes.remove("Filter");
                attributes.remove("F");
            } else {
                String stopKw = "EI";
                String altStopKw = null;
                boolean hexASCII = false;
                boolean needsAnotherChar = false;
                boolean checkForSpace = true;
                if (f.isName("ASCII85Decode") || f.isName("A85")) {
                    // ASCII85 data ends with ~>, and needsAnotherChar makes the scan take the > as
                    // well.
                    altStopKw = "~";
                    hexASCII = true;
                    needsAnotherChar = true;
                } else if (f.isName("ASCIIHexDecode") || f.isName("AHx")) {
                    // ASCIIHex data ends at >.
                    altStopKw = ">";
                    hexASCII = true;
                }
                data = readInlineDataUntil(cr, stopKw, altStopKw, checkForSpace, hexASCII, needsAnotherChar);
            }
        } else {
            // Without a filter, the data length follows from the image size.
            data = readUnfilteredInlineData(attributes, cr);
        }

        PdfStream stream = new PdfStream(attributes);
        // The data is kept encoded by the filters the image names, but for run-length data,
        // which is decoded while it is read.
        stream.setRawData(data);
        return stream;
    }

    /**
     * Skips the usual leading end of line or single whitespace byte. Then a RunLengthInputStream
     * reading the same ContentReader is drained, and its decoded bytes are returned.
     */
    private byte[] readRunLengthInlineData(ContentReader cr) throws PDFException {
        try {

            boolean crRead = skipEndOfLine(cr);
            int nextChar = cr.peek();
            if (!crRead && nextChar != -1 && CharTypes.charTypes[nextChar] == CharTypes.WHITESPACE) {
                cr.read();
            }

            RunLengthInputStream is = new RunLengthInputStream(cr, true);
            while (is.read() != -1) {
            } //Pull through the whole data.
            return is.getDecodedBytes();

        } catch (IOException e) {
            throw new PDFException("Error reading inline RL image", e);
        }
    }

    /**
     * Reads rows times bytes-per-row from the reader, where a row is width × components × bits
     * rounded up to whole bytes. With no ColorSpace the RGB space is used, unless ImageMask is
     * true, which means one gray component at one bit. For example, width 10 with 3 components at
     * 8 bits gives (240 + 7) / 8 = 30 bytes a row, so height 4 gives 120 bytes. A 10-wide mask
     * gives (10 + 7) / 8 = 2 bytes a row.
     */
    private byte[] readUnfilteredInlineData(PdfDictionary attributes, ContentReader cr) throws PDFException {

        int width = PdfUtil.toInt(attributes.getValue("Width"));
        int height = PdfUtil.toInt(attributes.getValue("Height"));
        // Only when both dimensions are zero is the data found by scanning for EI.
        if (width == 0 && height == 0) {
            //Possible that the unfiltered, unencoded image is empty, just go search for EI kw instead.
            return readInlineDataUntil(cr, "EI", null, true, false, false);
        }

        int bpc = PdfUtil.toIntOrDefault(attributes.getValue("BitsPerComponent"), 8);
        ColorSpace cs = RgbColorSpace.getInstance();
        PdfObject colorSpaceObj = attributes.getValue("ColorSpace");
        if (colorSpaceObj != null) {
            cs = renderContext.getColorSpaceFactory().createColorSpace(colorSpaceObj, resources, renderContext);
        } else {
            if (PdfUtil.toBooleanOrDefault(attributes.getValue("ImageMask"), false)) {
                cs = GrayColorSpace.getInstance();
                bpc = 1;
            }
        }
        int numComponents = cs.getNumComponents();
        // The size check is done in double, so a product beyond int range is rejected instead of
        // wrapping. A negative size or a non-positive bit depth is rejected as well.
        if (width < 0 || height < 0 || bpc <= 0 || numComponents < 0
                || ((double) width * numComponents * bpc + 7) / 8 * height > Integer.MAX_VALUE) {
            throw new PDFException("Invalid inline image size.");
        }
        long imageRowLength = ((long) width * numComponents * bpc + 7) / 8;

        try {
            boolean crRead = skipEndOfLine(cr);

            int nextChar = cr.peek();
            if (!crRead && nextChar != -1 && CharTypes.charTypes[nextChar] == CharTypes.WHITESPACE) {
                cr.read();
            }

            // After the check, this product cannot exceed int range.
            byte data[] = new byte[(int) (imageRowLength * height)];
            cr.read(data);

            //Scan for the end image operator rather than expecting it right after the data.
            skipToEndImage(cr);

            return data;

        } catch (IOException e) {
            throw new PDFException("Error reading inline image", e);
        }
    }

    private void skipToEndImage(ContentReader cr) throws IOException {
        int kcMatched = 0;
        int readChar = cr.read();
        while (readChar != -1) {
            if (readChar == "EI".charAt(kcMatched)) {
                kcMatched++;
                if (kcMatched == "EI".length()) {
                    return;
                }
            } else if (readChar == "EI".charAt(0)) {
                //Edge case of consecutive EI that could be start of another EI term.
                kcMatched = 1;
            } else {
                kcMatched = 0;
            }
            readChar = cr.read();
        }
    }

    /**
     * Key names of inline image dictionaries, in abbreviated and full form.
     */
    private static final String COLOR_SPACE_KEY = "CS";
    private static final String BITS_PER_COMPONENT_KEY = "BPC";
    private static final String DECODE_ABBREV_KEY = "D";
    private static final String DECODE_KEY = "decode";
    private static final String FILTER_ABBREV_KEY = "F";
    private static final String HEIGHT_KEY = "H";
    private static final String IMAGE_MASK_ABBREV_KEY = "IM";
    private static final String IMAGE_MASK_KEY = "ImageMask";
    private static final String WIDTH_ABBREV_KEY = "W";
    private static final String DECODE_PARMS_ABBREV_KEY = "DP";
    private static final String DECODE_PARMS_KEY = "DecodeParms";

    /**
     * Copies the abbreviated entry under the full key, replacing any value already there. Without
     * the abbreviation, the dictionary is unchanged.
     */
    private void expandAbbreviation(PdfDictionary d, String itemAbbrvKey, String itemKey) throws PDFException {
        if (d.getValue(itemAbbrvKey) != null) {
            d.put(itemKey, d.getValue(itemAbbrvKey));
        }
    }

    /**
     * Draws one string in the current text state and advances the text position by its width. The
     * canvas is transformed by the text matrix, translated to the text position and the rise, and
     * then scaled horizontally; restore undoes all of it at the end.
     */
    protected void drawText(char chars[], Canvas canvas) {
        if (markedContent != null && !markedContent.isVisible()) {
            return;
        }
        canvas.save();

        canvas.concat(graphicsState.textMatrix);

        canvas.translate((float) graphicsState.textX, (float) graphicsState.textY);
        canvas.translate(0, (float) graphicsState.textRise);
        canvas.scale((float) graphicsState.horizontalScaling, 1);

        Matrix clipMatrix = null;
        // For text clipping modes, the same transform is built as a separate matrix, without the
        // canvas's existing transform, and handed to the font alongside the canvas.
        if (graphicsState.isTextClipping()) {
            clipMatrix = new Matrix(graphicsState.textMatrix);
            clipMatrix.preTranslate((float) graphicsState.textX, (float) graphicsState.textY);
            clipMatrix.preTranslate(0, (float) graphicsState.textRise);
            clipMatrix.preScale((float) graphicsState.horizontalScaling, 1);
        }

        double width;
        if (clipMatrix == null) {
            // The font draws the glyphs and returns their advance in the horizontally scaled text
            // space.
            width = graphicsState.font.draw(chars, canvas, graphicsState, null);
        } else {
            width = graphicsState.font.draw(chars, canvas, graphicsState, new Matrix(clipMatrix));
        }
        // Writing mode 1 is vertical, so the position moves down by the advance instead of right.
        if (graphicsState.font.getWritingMode() == 1) {
            advanceText(0, -width);
        } else {
            advanceText(width, 0);
        }

        canvas.restore();
    }

    /**
     * Moves the text position as the canvas moved after glyphs: by dx, scaled by the horizontal
     * scaling that the canvas applies after the text position, and by dy.
     */
    private void advanceText(double dx, double dy) {
        // For example, an advance of 20 at horizontal scaling 0.5 moves textX by 10.
        graphicsState.textX += dx * graphicsState.horizontalScaling;
        graphicsState.textY += dy;
    }

    /**
     * Draws a TJ array with a single canvas setup. After each string is drawn at the current
     * point, the canvas, the clip matrix and the text position all move by its advance, so the
     * next element starts after it. Numbers adjust the position only.
     */
    protected void drawTextArray(PdfArray array, Canvas canvas) throws PDFException {
        if (markedContent != null && !markedContent.isVisible()) {
            return;
        }
        canvas.save();

        canvas.concat(graphicsState.textMatrix);

        canvas.translate((float) graphicsState.textX, (float) graphicsState.textY);
        canvas.translate(0, (float) graphicsState.textRise);
        canvas.scale((float) graphicsState.horizontalScaling, 1);

        Matrix clipMatrix = null;
        if (graphicsState.isTextClipping()) {
            clipMatrix = new Matrix(graphicsState.textMatrix);
            clipMatrix.preTranslate((float) graphicsState.textX, (float) graphicsState.textY);
            clipMatrix.preTranslate(0, (float) graphicsState.textRise);
            clipMatrix.preScale((float)graphicsState.horizontalScaling, 1);
        }

        for (int x = 0; x < array.size(); x++) {
            PdfObject element = array.get(x);
            if (element instanceof PdfString) {
                char chars[] = ((PdfString) element).getChars();
                float width;
                if (clipMatrix == null) {
                    width = graphicsState.font.draw(chars, canvas, graphicsState, null);
                } else {
                    width = graphicsState.font.draw(chars, canvas, graphicsState, new Matrix(clipMatrix));
                }
                if (graphicsState.font.getWritingMode() == 1) {
                    advanceText(0, -width);
                    // The canvas moves together with the text position so the next string in the
                    // array is drawn after this one; the clip matrix follows the same move.
                    canvas.translate(0, -width);
                    if (clipMatrix != null) {
                        clipMatrix.preTranslate(0, -width);
                    }
                } else {
                    advanceText(width, 0);
                    canvas.translate(width, 0);
                    if (clipMatrix != null) {
                        clipMatrix.preTranslate(width, 0);
                    }
                }
            } else {
                // Numbers are in thousandths of a text space unit and are subtracted. So -250 with
                // a font of size 12 gives 3, moving the next string 3 units right before
                // horizontal scaling, and a positive number moves it back.
                float glyphsWidth = -(float) (PdfUtil.toDouble(element) / 1000.0 * graphicsState.font.getSize());
                if (graphicsState.font.getWritingMode() == 1) {
                    advanceText(0, glyphsWidth);
                    canvas.translate(0, glyphsWidth);
                    if (clipMatrix != null) {
                        clipMatrix.preTranslate(0, glyphsWidth);
                    }
                } else {
                    advanceText(glyphsWidth, 0);
                    canvas.translate(glyphsWidth, 0);
                    if (clipMatrix != null) {
                        clipMatrix.preTranslate(glyphsWidth, 0);
                    }
                }
            }
        }

        canvas.restore();
    }

    /**
     * Builds an Android linear gradient for a pattern whose shading has ShadingType 2, using the
     * two Coords end points and 20 colors sampled from the shading function. Other patterns yield
     * null. With no Domain entry, the samples fall at 0, 0.05 and so on up to 0.95, and each
     * output's first three components are scaled to 0..255. No positions are passed, so the colors
     * are spread evenly between the end points, and CLAMP extends the end colors beyond them.
     */
    private Shader createShader(String shaderName) throws PDFException {
        Shader shader = null;
        PdfDictionary pattern = resources.getPattern(shaderName);

        if (pattern != null) {
            PdfDictionary shadingDict = (PdfDictionary) pattern.getValue("Shading");
            if (shadingDict != null && PdfUtil.toInt(shadingDict.getValue("ShadingType")) == 2) {
                PdfArray coords = (PdfArray) shadingDict.getValue("Coords");
                float a0[] = new float[]{PdfUtil.toFloat(coords.get(0)), PdfUtil.toFloat(coords.get(1))};
                float a1[] = new float[]{PdfUtil.toFloat(coords.get(2)), PdfUtil.toFloat(coords.get(3))};

                PdfFunction func = renderContext.getFunctionFactory().create(shadingDict.getValue("Function")).getFunction();
                float t0 = 0;
                float t1 = 1 - t0;
                PdfArray domain = (PdfArray) shadingDict.getValue("Domain");
                if (domain != null) {
                    t0 = PdfUtil.toFloat(domain.get(0));
                    PdfUtil.toFloat(domain.get(1));
                }

                int steps = 20;
                int colors[] = new int[steps];
                for (int x = 0; x < steps; x++) {
                    float key[] = new float[]{(t1 * x) / steps + t0};
                    float v[] = func.evaluate(key, null);
                    colors[x] = Color.rgb((int) (v[0] * 255), (int) (v[1] * 255), (int) (v[2] * 255));
                }
                shader = new LinearGradient(a0[0], a0[1], a1[0], a1[1], colors, null, Shader.TileMode.CLAMP);
            }
        }
        return shader;
    }

    /**
     * Stores the mask in the current graphics state; null removes it.
     */
    protected void setSoftMask(SoftMask sm) {
        graphicsState.setSoftMask(sm);
    }
}
