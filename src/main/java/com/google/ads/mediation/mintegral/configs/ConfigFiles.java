/*
 * Holds one public, mutable static version string, shared process-wide.
 */
package com.google.ads.mediation.mintegral.configs;

public class ConfigFiles {
	public static String VERSION_CODE = "2.1.4";
}
