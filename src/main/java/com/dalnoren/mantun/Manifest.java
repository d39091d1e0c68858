package com.dalnoren.mantun;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	/**
	 * Permission name strings declared for this app's package.
	 */
	public static final class permission {
		/**
		 * Allows an application to receive JPush messages.
		 */
		public final static String JPUSH_MESSAGE = "com.dalnoren.mantun.permission.JPUSH_MESSAGE";
	}
}
