package com.cisco.tklviewer.araloc;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
