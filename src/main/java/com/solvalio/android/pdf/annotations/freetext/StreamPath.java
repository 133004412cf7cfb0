/*
 * Only moveTo, lineTo, cubicTo and close are forwarded to the writer. Any other Path call, such as
 * addRect or quadTo, changes only this Path and never reaches the stream.
 */
package com.solvalio.android.pdf.annotations.freetext;

import android.graphics.Path;

import com.solvalio.android.pdfProcess.content.ContentStreamWriter;

/**
 * A Path that writes the outline built into it to a content stream instead (top-down
 * coordinates), so that one geometry serves both the screen picture and the appearance stream.
 */
class StreamPath extends Path
{
	private final ContentStreamWriter writer;

	StreamPath(ContentStreamWriter writer)
	{
		this.writer = writer;
	}

	@Override
	public void moveTo(float x, float y)
	{
		writer.moveTo(x, y);
	}

	@Override
	public void lineTo(float x, float y)
	{
		writer.lineTo(x, y);
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		writer.curveTo(x1, y1, x2, y2, x3, y3);
	}

	@Override
	public void close()
	{
		// h is the PDF operator that closes the current subpath.
		writer.writeString("h\n"); //$NON-NLS-1$
	}
}
