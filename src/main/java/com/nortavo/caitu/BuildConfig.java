package com.nortavo.caitu;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
