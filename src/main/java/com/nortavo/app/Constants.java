/*
 * Holds the ID string passed to MIXView.initWithID during startup.
 */
package com.nortavo.app;

public class Constants {
	public static final String GUOHE_ID = "YOUR_GUOHE_ID";
}
