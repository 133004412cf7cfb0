package com.solvalio.viewer.util;
import android.util.Log;
import java.io.File;
import java.io.IOException;

/**
 * Small helpers of the viewer (smallest form: the text helpers the signing code calls).
 */
public class ViewUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The object's text, null for null. */
	public static String asString(Object obj) {
		return obj == null ? null : obj.toString();
	}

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
