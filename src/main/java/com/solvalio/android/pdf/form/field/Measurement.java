package com.solvalio.android.pdf.form.field;

/**
 * The XFA side of a form, which fields look their XFA bindings up in. A document without XFA has
 * none (FormDocument.getXfaRoot is null); this base finds no binding.
 */
public class Measurement
{
	public XfaBinding findBindingFor(BaseFormField field)
	{
		return null;
	}

	public XfaBinding findBinding(String name)
	{
		return null;
	}

	/** Brings fields bound globally up to date after a bound value changed. */
	public void updateBindings()
	{
	}
}
