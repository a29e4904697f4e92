package com.zalretra.antigen;

import com.zalretra.xyzutils.FPMath;

/**
 * Static helpers shared by the game code: packed-array handling, angles and
 * allocation-free number formatting.
 */
public final class GameUtil
{
	/**
	 * The number one in 16.16 fixed point.
	 */
	public static final int ONE = FPMath.ONE;
	public static final int ZERO = 0;

	private static final float RAD_TO_DEG = (float)(180.0 / Math.PI);
	private static final float DEG_TO_RAD = (float)(Math.PI / 180.0);

	private GameUtil()
	{
	}

	/**
	 * Counts the used slots of a packed array: the slots before the first null.
	 * @param array the array to scan.
	 * @return the number of used slots, array.length when it is full.
	 */
	public static int getUsedLength(Object[] array)
	{
		int length = 0;
		while (length < array.length && array[length] != null)
		{
			length++;
		}
		return length;
	}

	/**
	 * Adds the element after the used slots of a packed array.
	 * The element is dropped when the array is full.
	 * @param array the array to add to.
	 * @param element the element to add.
	 */
	public static <T> void addToArray(T[] array, T element)
	{
		int used = getUsedLength(array);
		if (used < array.length)
		{
			array[used] = element;
		}
	}

	/**
	 * Removes the element at the given index. The last used element moves into the
	 * removed slot, so order is not kept and the array stays packed.
	 * @param array the packed array.
	 * @param index the index of the element to remove.
	 */
	public static void removeElement(Object[] array, int index)
	{
		int last = getUsedLength(array) - 1;
		array[index] = array[last];
		array[last] = null;
	}

	/**
	 * Arc tangent of y/x in the range -PI..PI, with the same contract as Math.atan2.
	 * (0, 0) gives 0.
	 */
	public static float fastatan2(float y, float x)
	{
		return (float)Math.atan2(y, x);
	}

	public static float toRadians(float degrees)
	{
		return degrees * DEG_TO_RAD;
	}

	public static float toDegrees(float radians)
	{
		return radians * RAD_TO_DEG;
	}

	/**
	 * Number of decimal digits of a non-negative number; 0 has one digit.
	 */
	public static int getSize(int number)
	{
		int size = 1;
		while (number >= 10)
		{
			number /= 10;
			size++;
		}
		return size;
	}

	/**
	 * Writes the digits of a non-negative number into buf[0..size-1], most
	 * significant first, without allocating.
	 * @param number the number to write.
	 * @param size its number of digits, from getSize.
	 * @param buf the destination.
	 */
	public static void getChars(int number, int size, char[] buf)
	{
		for (int i = size - 1; i >= 0; i--)
		{
			buf[i] = (char)('0' + number % 10);
			number /= 10;
		}
	}
}
