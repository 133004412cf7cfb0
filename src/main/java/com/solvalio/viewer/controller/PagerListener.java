/*
 * Keeps the scroll layout's current page in step with the page the pager shows.
 */
package com.solvalio.viewer.controller;

import android.support.v4.view.ViewPager;

/**
 * Makes the page the pager shows the current page of the paged layout.
 */
public class PagerListener extends ViewPager.SimpleOnPageChangeListener
{
	private final PagedViewLayer layout;

	public PagerListener(PagedViewLayer layout)
	{
		this.layout = layout;
	}

	@Override
	public void onPageSelected(int position)
	{
		// Pager positions are zero-based and page numbers are one-based, so position 0 selects
		// page 1.
		layout.getScrollLayout().setCurrentPageNumber(position + 1);
	}
}
