/*
 * Holds an ink annotation's gestures in order and tracks whether they changed. Every add raises
 * the collection flag. setModified(false) clears that flag together with each gesture's own flag.
 */
package com.solvalio.android.pdf.annotations.freetext;

import com.solvalio.android.pdf.annotations.GestureList;
import com.solvalio.android.pdf.annotations.Vertices;

import java.util.Vector;

/**
 * The gestures of an ink annotation. It counts as modified when it was marked so or any of its
 * gestures was.
 */
public class GestureCollection implements GestureList
{
	private Vector<Vertices> gestures = new Vector<Vertices>();
	private boolean modified;

	public void add(Vertices gesture)
	{
		gestures.add(gesture);
		modified = true;
	}

	@Override
	public Vertices addGesture()
	{
		// New gestures are empty VertexLists, added through add so the collection is marked
		// modified.
		Vertices v = new VertexList();
		add(v);
		return v;
	}

	@Override
	public int getGestureCount()
	{
		return gestures.size();
	}

	@Override
	public Vertices getGesture(int index)
	{
		return gestures.get(index);
	}

	@Override
	public boolean isModified()
	{
		// A gesture's own flag counts even when the collection flag is false.
		for (int i = 0; i < gestures.size(); i++)
		{
			if (gestures.get(i).isModified())
				return true;
		}
		return modified;
	}

	/**
	 * Sets the flag of the collection and of each gesture.
	 */
	@Override
	public void setModified(boolean modified)
	{
		this.modified = modified;
		for (int i = 0; i < gestures.size(); i++)
			gestures.get(i).setModified(modified);
	}
}
