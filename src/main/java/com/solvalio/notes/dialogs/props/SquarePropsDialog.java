/*
 * Adds a fill colour field to the shared ones. The field starts blank when the shape has no
 * interior colour.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.freetext.BaseAnnotation;
import com.solvalio.android.pdf.annotations.freetext.ShapeAnnotationBase;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of a square: colour, fill colour (blank for none), line width, opacity.
 */
public class SquarePropsDialog extends AnnotationPropsDialog
{
	public SquarePropsDialog(Activity activity, AnnotComponent component, boolean newAnnot)
	{
		super(activity, component, newAnnot);
	}

	private EditText etFill;

	@Override
	protected void addFields(BaseAnnotation annot)
	{
		ShapeAnnotationBase shape = (ShapeAnnotationBase) annot;
		etFill = addField("fillcolor", shape.hasInternalColor() ? colorText(shape.getInternalColor()) : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void apply(BaseAnnotation annot)
	{
		String fill = text(etFill);
		// A blank field means no fill. The fill is parsed before super.apply, so a bad colour
		// leaves the shape untouched. "#00FF00" sets a green fill, while "" turns the fill off and
		// the 0 is not used.
		int fillColor = fill.length() == 0 ? 0 : Color.parseColor(fill);
		super.apply(annot);
		if (fill.length() == 0)
		{
			((ShapeAnnotationBase) annot).setInternalColorEnabled(false);
		}
		else
		{
			((ShapeAnnotationBase) annot).setInternalColor(fillColor);
		}
	}
}
