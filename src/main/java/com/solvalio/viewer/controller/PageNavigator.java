/*
 * Lets callers show a page by its one-based number.
 */
package com.solvalio.viewer.controller;

/**
 * Something that can show a page, given its one-based number.
 */
public interface PageNavigator
{
	void goToPage(int pageNumber);
}
