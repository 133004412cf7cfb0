package com.solvalio.viewer.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Helpers of the viewer (only those the annotation classes call so far).
 */
public class ViewUtils
{
	public static void logError(Throwable t)
	{
		Log.e("viewer", Log.getStackTraceString(t)); //$NON-NLS-1$
	}

	/**
	 * Finds an image file: the path as given, else relative to the folder of source.
	 * @return The path found (null when there is none) and its detail (null)
	 */
	public static String[] resolveImage(String path, File source) throws IOException
	{
		File f = new File(path);
		if (!f.exists() && source != null)
			f = new File(source.getParentFile(), path);
		return new String[] {f.exists() ? f.getCanonicalPath() : null, null};
	}
}
