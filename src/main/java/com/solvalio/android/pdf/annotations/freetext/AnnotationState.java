package com.solvalio.android.pdf.annotations.freetext;

/**
 * The review state of an annotation (State within StateModel, e.g. Accepted in Review).
 */
public class AnnotationState
{
	private String state;
	private String stateModel;

	public AnnotationState(String state, String stateModel)
	{
		this.state = state;
		this.stateModel = stateModel;
	}

	public String getState()
	{
		return state;
	}

	public String getStateModel()
	{
		return stateModel;
	}
}
