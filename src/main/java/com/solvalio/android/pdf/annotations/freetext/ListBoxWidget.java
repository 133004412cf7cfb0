/*
 * Builds the normal appearance of a list box widget from its field. Every display option becomes a
 * text row, and selected ones get a blue bar and white text. The list scrolls so the first
 * selected row is visible. buildAppearanceStream writes that content into AP N, either creating
 * the stream or splicing it over the /Tx to EMC span of an existing one, then clears the cached
 * pictures and fires a field change. readFromDictionary runs it on every read, so the stream
 * follows the field's current values.
 */
package com.solvalio.android.pdf.annotations.freetext;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetList;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.ListBoxField;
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
import com.solvalio.android.pdfProcess.content.ContentStreamBuilder;
import com.solvalio.android.pdfProcess.content.ContentStreamWriter;
import com.solvalio.android.pdfViewer.render.AppearanceResources;
import com.solvalio.android.pdfViewer.render.RenderContext;
import com.solvalio.android.pdfViewer.fonts.Font;
import com.solvalio.android.pdfViewer.fonts.encoding.FontManager;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class ListBoxWidget extends AnnotationWidget implements WidgetList {

    /**
     * Returns the marked content for a box of the given width and height. values are the selected
     * export values, matched against the field's export options with contains.
     */
    private byte[] buildAppearance(Vector values, double width, double height)
    {
        Font font = getFont();
        // Rows are one line height of the widget's font tall, and every vertical position below is
        // a multiple of it.
        double fontHeight = font.getLineHeight();
        ContentStream appearance = new ContentStream();
        appearance.append("/Tx BMC q ");
        // Clip to the box inset by one unit on every side, so highlight bars and text never paint
        // over the widget border.
        appearance.append("\n1 1 "+numberFormat.format(width-2)+" "+numberFormat.format(height-2)+" re W n");

        // These are the indices of the selected values among the options, used for the bars and
        // for the scroll offset.
        int[] arr = getChoiceField().getIndices(values);
        //setup the offset to ensure that the selected fields are rendered

        double offset = 0f;
        if (arr != null && arr.length>=1)
        {
            // Bottom of the first selected row, measured from the top. If it reaches the box
            // height, everything shifts up by offset so that row is visible. Example: fontHeight
            // 12, height 50, first index 4 gives first 61, offset 12, and its bar lands at y 1 to
            // 13.
            double first = (arr[0]+1)*fontHeight+1.0 ;
            if (first-height >= 0)
                offset = first-height+1;
        }

        //draw the selected values
        for (int i=0; i<arr.length; i++)
        {
            // The fill colour is reset for every bar, since nothing else is drawn between the
            // bars.
            appearance.append("\n0.1922 0.4157 0.7725 rg");
            int loc = arr[i]+1;
            // Row n (one-based) spans fontHeight units, its bottom at height - n*fontHeight - 1,
            // raised by the same offset as the text.
            appearance.append("\n1 "+numberFormat.format(height-(loc*fontHeight)-1+offset)+" "+numberFormat.format(width-2)+" "+numberFormat.format(fontHeight)+" re f");
        }


        appearance.append("\nBT");

        appearance.append("\n");
        // The field's default appearance string is used as is. Font name and size come from the
        // field only when it is null.
        String da =getDefaultAppearance();
        if (da != null)
            appearance.append(da);
        else {
            // Name and size are written as one Tf operator; float concatenation gives, for name
            // Helv and size 10, /Helv 10.0 Tf.
            String fontName = field.getDefaultAppearance().getFontName();
            float fontSize = field.getDefaultAppearance().getFontSize();
            appearance.append("/"+fontName+" "+fontSize+" Tf");
        }

        // The start sits one line above the first row, because every row moves down one fontHeight
        // before drawing. The same offset keeps the text on its bars.
        appearance.append("\n1 0 0 1 1 "+numberFormat.format(height+font.getDescent()-2+offset)+" Tm");

        // The export options decide how many rows there are; with none, no text is drawn, though
        // the bars still are.
        Vector exports = getChoiceField().getExportOptions();

        //write out all the values of the widget
        if (exports != null && exports.size() > 0)
        {
            // Every export option gives a row, selected or not, so option i sits on the same row
            // as a bar drawn for index i.
            for (int i=0; i<exports.size(); i++)
            {
                // Display values are looked up by export index, so both lists must share the same
                // order.
                String val = getChoiceField().getDisplayOption(i);
                //if this is a selected value highlight it
                if (values.contains(exports.get(i)))
                {
                    // Selected rows are drawn in white over the blue bar, then the fill goes back
                    // to black.
                    appearance.append("\n1 g");
                    // The move happens even when the display value is null, so later rows stay
                    // aligned with their highlight bars.
                    appearance.append("\n0 "+numberFormat.format((-fontHeight))+" Td");
                    if (val != null)
                    {
                        appearance.append("\n(");
                        // The display value is encoded by the shared FontManager and escaped for a
                        // PDF string literal before Tj draws it.
                        appearance.append(PdfString.escape(FontManager.getInstance().encode(val, false),false,false));
                        appearance.append(") Tj");
                    }
                    appearance.append("\n0 g");
                }
                else
                {
                    appearance.append("\n0 "+numberFormat.format((-fontHeight))+" Td");
                    if (val != null)
                    {
                        appearance.append("\n(");
                        appearance.append(PdfString.escape(FontManager.getInstance().encode(val, false),false,false));
                        appearance.append(") Tj");
                    }
                }
            }
        }


        // Close in reverse order of opening: text object, graphics state, marked content.
        appearance.append("\nET ");
        appearance.append("\nQ EMC");

        return appearance.toBytes();
    }

    public ListBoxWidget(float pageHeight, BaseFormField field) {
        super(pageHeight, field);
    }

    /**
     * The writer and builder are not used, which is why readFromDictionary can pass null for both.
     */
    @Override
    protected void buildAppearanceStream(ContentStreamWriter writer,
            ContentStreamBuilder builder) throws PDFException {
        PdfDictionary map = dict;
        // The form's resources go into the appearance: they are copied into a new stream or merged
        // into an existing one.
        PdfDictionary resources = ((BaseFormField)getField()).getForm().getResources();

        // These are the selected export values; the same vector feeds every buildAppearance call
        // below.
        Vector values = ((ListBoxField)getField()).getValues(); //field values

        // Without a widget dictionary there is no AP to write into.
        if (map != null)
        {
            PdfObject appObj = map.getObject("AP");
            PdfDictionary appearance = null;

            //create the appearance dictionary if it does not already exist
            if (appObj == null)
            {
                appearance = new PdfDictionary();
                map.put("AP", appearance);
            } else
                appearance = (PdfDictionary)appObj;

            PdfObject normalAp =  appearance.getObject("N");
            PdfArray rectData = (PdfArray)map.getObject("Rect");
            TransformResult tr = PdfUtil.transform(getRotation(), getRectangle());
            // The rotated size can come out negative, so the magnitude is used for both the BBox
            // and the layout.
            double annotWidth = Math.abs(tr.size.x);
            double annotHeight = Math.abs(tr.size.y);

            // With no N entry, a fresh stream is built whose BBox is 0 0 width height in the
            // rotated size, so the content and the box agree.
            if (normalAp == null)
            {
                PdfStream ap = new PdfStream();

                PdfArray bbox = new PdfArray();
                bbox.add(new PdfNumber(0.0));
                bbox.add(new PdfNumber(0.0));
                bbox.add(new PdfNumber(annotWidth));
                bbox.add(new PdfNumber(annotHeight));


                ap.put("BBox", bbox);
                if (resources != null)
                    ap.put("Resources", resources.copy());

                ap.setData(buildAppearance(values, annotWidth, annotHeight));
                appearance.putIndirect("N", ap);
            }
            else if (normalAp != null && normalAp instanceof PdfStream)
            {
                // Only a stream N is spliced; an N that is a dictionary, such as one with an entry
                // per state, is left unchanged.
                PdfStream normal = (PdfStream)normalAp;
                byte[] normalData = normal.getData();
                // ISO-8859-1 maps each byte to one char, so string offsets match byte offsets and
                // every byte value survives into the substrings.
                String normalStr = new String(normalData, StandardCharsets.ISO_8859_1);

                //merge the resources together
                mergeResources(normal,resources);

                // Only the span from the first "/Tx" through the last "EMC" is replaced. The
                // output starts and ends with those markers again, so the splice can be repeated
                // on each rebuild.
                int index = normalStr.indexOf("/Tx");
                // lastIndexOf reaches past any nested marked content to the final EMC, so one
                // splice covers all of it.
                int endIndex = normalStr.lastIndexOf("EMC");

                //without a /Tx marked section the whole stream is replaced
                if (index <0)
                {
                    normal.setData(buildAppearance(values, annotWidth, annotHeight));
                } else
                {
                    String startStr = normalStr.substring(0, index);
                    // endIndex+3 starts after the three letters of EMC, and the rest of the stream
                    // is kept.
                    String endStr = normalStr.substring(endIndex+3, normalStr.length());
                    ContentStream newStream = new ContentStream();
                    newStream.append(startStr);
                    newStream.append(buildAppearance(values, annotWidth, annotHeight));
                    newStream.append(endStr);
                    normal.setData(newStream.toBytes());
                }
            }
        }

        // Cached renderings are dropped even when there is no dictionary, so the next draw
        // rebuilds them.
        drawingPicture = null;
        cachedAppearance = null;
        // Listeners are told only after the new stream is in place.
        fireFieldChanged();
    }

    public ListBoxField getChoiceField()
    {
        // The field is cast on each call; any other field type fails with a ClassCastException.
        return (ListBoxField)field;
    }

    @Override
    protected void readFromDictionary(PdfDictionary pdfDictionary, RenderContext renderContext, AppearanceResources resources, Destinations destinations, float pageHeight) throws PDFException {
        // AS is optional; when present it must be a name or the cast fails.
        PdfName appState = (PdfName)pdfDictionary.getObject("AS");
        if (appState != null)
            appearanceState = appState.getName();

        Object appearanceMap = null;
        if (resources != null)
            resources.resolveResources(null, false);

        // The appearance stream is rebuilt on every draw, so it always reflects the current
        // values.
        buildAppearanceStream(null, null);
    }

    @Override
    public boolean isCustomDrawn() {
        return false;
    }
}
