/*
 * Linear interpolation: lerp(2, 6, 0.25) = 3; t outside 0..1 extrapolates.
 */
package com.evnelio.common.utils;

public class MathUtils {
	
	public static float lerp(float a, float b, float t) {
		return a + ((b - a) * t);
	}
	
}
