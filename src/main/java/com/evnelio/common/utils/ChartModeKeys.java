/*
 * String constants for switching charts between merged and split modes: a key, two transitions,
 * two states.
 */
package com.evnelio.common.utils;

public class ChartModeKeys {
	public static String SWITCH_MERGED_CHARTS_MODE_KEY = "Switch_Merged_Charts_Mode";
	public static String MERGED_TO_SPLIT = "Merged-to-Split";
	public static String SPLIT_TO_MERGED = "Split-to-Merged";
	public static String SPLIT = "Split";
	public static String MERGED = "Merged";
}
