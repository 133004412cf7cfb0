/*
 * Callback returning the passwords the user typed for an encrypted document.
 */
package com.solvalio.android.pdf;

/**
 * Asks the user for the password of an encrypted document. An empty password means the prompt was
 * cancelled.
 */
public interface IPassword {

	String[] getPasswords();
}
