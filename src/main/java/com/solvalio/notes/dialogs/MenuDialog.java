package com.solvalio.notes.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.common.Strings;

/**
 * A context menu: a list of items, each closing the menu and running its action.
 */
abstract class MenuDialog extends Dialog
{
	private final LinearLayout items;

	MenuDialog(Context context)
	{
		super(context);
		items = new LinearLayout(context);
		items.setOrientation(LinearLayout.VERTICAL);
		setContentView(items);
	}

	protected TextView addItem(String key, final Runnable action)
	{
		TextView tv = new TextView(getContext());
		tv.setText(Strings.get(key));
		tv.setPadding(24, 24, 24, 24);
		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				action.run();
			}
		});
		items.addView(tv);
		return tv;
	}
}
