package com.zalretra.xyzutils;

/**
 * Provides a number of utility methods for performing basic math on fixed
 * point numbers.
 * 
 * 
 */
public class FPMath {
	/**
	 * The number one in the fixed point system. FPMath uses 16:16 fixed
	 * point values.
	 */
	public static final int ONE = 65536;
	
	/**
	 * The number 0.5 (one half) in the fixed point system.
	 */
	public static final int HALF = FPMath.toFP(.5f);
	
	/**
	 * Converts a float to a fixed point. Does not check for overflow.
	 * @param f The float number to be converted into a fixed point.
	 * @return The number, f in the form of a fixed point.
	 */
	public static int toFP(float f) {
		// Example: 1.5f * 65536 = 98304. The int cast drops any part smaller than 1/65536,
		// rounding toward zero.
		return (int) (f * ((double) ONE));
	}

	/**
	 * Converts an integer into a fixed point. It's a simple bit shift,
	 * no need to muck around with float conversion. This method doesn't
	 * check for overflow or underflow.
	 * @param f The integer number to be converted into a fixed point.
	 * @return The number, f in the form of a fixed point.
	 */
	public static int toFP(int f) {
		// Shifting by 16 multiplies by 65536, so 3 becomes 196608. Only values from -32768 to
		// 32767 fit.
		return f << 16;
	}

	/**
	 * Converts a fixed point to a float.
	 * @param fp The fixed point to convert to floating point value, e.g.
	 * FPMath.toFloat(FPMath.toFP(1.5f)) would produce 1.5f.
	 * @return The fixed point in floating point form.
	 */
	public static float toFloat(int fp) {
		// Dividing in double turns 98304 back into exactly 1.5f.
		return (float) (fp / ((double) ONE));
	}
}
