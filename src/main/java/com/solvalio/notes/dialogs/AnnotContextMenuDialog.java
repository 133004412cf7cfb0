package com.solvalio.notes.dialogs;

import com.solvalio.android.debug.DebugFlags;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The menu of an annotation: its properties, delete, copy.
 */
public class AnnotContextMenuDialog extends MenuDialog
{
	public AnnotContextMenuDialog(final QPDFNotesView viewer, final AnnotComponent component)
	{
		super(viewer.getContext());
		addItem("properties", new Runnable() //$NON-NLS-1$
		{
			@Override
			public void run()
			{
				AnnotationPropsDialog dialog = viewer.getController().createPropsDialog(component, false);
				if (dialog != null)
				{
					dialog.show();
				}
			}
		});
		addItem("delete", new Runnable() //$NON-NLS-1$
		{
			@Override
			public void run()
			{
				viewer.clearAnnotationSelection();
				try
				{
					component.getPageView().getPage().removeAnnotation(component.getAnnot());
				}
				catch (Exception e)
				{
					DebugFlags.logError(e);
				}
			}
		});
		addItem("copy", new Runnable() //$NON-NLS-1$
		{
			@Override
			public void run()
			{
				viewer.getController().copyAnnotation(component.getAnnot());
			}
		});
	}
}
