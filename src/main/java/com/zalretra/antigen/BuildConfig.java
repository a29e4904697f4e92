package com.zalretra.antigen;

final public class BuildConfig {
	public final static boolean DEBUG = false;
}
