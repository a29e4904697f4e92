package com.zalretra.xyzutils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Creates direct nio buffers in native byte order for passing to OpenGL.
 * Every buffer returned is positioned at 0.
 */
public class BufferUtil {

	public static IntBuffer createDirectIntBuffer(int[] srcArray) {
		IntBuffer buf = createDirectIntBuffer(srcArray.length);
		buf.put(srcArray);
		buf.position(0);
		return buf;
	}

	public static ShortBuffer createDirectShortBuffer(short[] srcArray) {
		ShortBuffer buf = createDirectShortBuffer(srcArray.length);
		buf.put(srcArray);
		buf.position(0);
		return buf;
	}

	public static ByteBuffer createDirectByteBuffer(byte[] srcArray) {
		ByteBuffer buf = createDirectByteBuffer(srcArray.length);
		buf.put(srcArray);
		buf.position(0);
		return buf;
	}

	/**
	 * @param size the capacity in ints.
	 */
	public static IntBuffer createDirectIntBuffer(int size) {
		return createDirectByteBuffer(size * 4).asIntBuffer();
	}

	/**
	 * @param size the capacity in shorts.
	 */
	public static ShortBuffer createDirectShortBuffer(int size) {
		return createDirectByteBuffer(size * 2).asShortBuffer();
	}

	public static ByteBuffer createDirectByteBuffer(int size) {
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	/**
	 * @return a byte buffer holding the ints of srcArray.
	 */
	public static ByteBuffer createDirectIntByteBuffer(int[] srcArray) {
		ByteBuffer buf = createDirectByteBuffer(srcArray.length * 4);
		buf.asIntBuffer().put(srcArray);
		return buf;
	}

	/**
	 * @return a byte buffer holding the shorts of srcArray.
	 */
	public static ByteBuffer createDirectShortByteBuffer(short[] srcArray) {
		ByteBuffer buf = createDirectByteBuffer(srcArray.length * 2);
		buf.asShortBuffer().put(srcArray);
		return buf;
	}

	/**
	 * @return a new buffer holding each value of srcArray multiplied (plain int product) by multiplier.
	 */
	public static IntBuffer multiplyDirectIntBuffer(int multiplier, int[] srcArray) {
		IntBuffer buf = createDirectIntBuffer(srcArray.length);
		for (int i = 0; i < srcArray.length; i++) {
			buf.put(srcArray[i] * multiplier);
		}
		buf.position(0);
		return buf;
	}

	/**
	 * Puts srcArray into dstBuf repeatCount times, from dstBuf's current position.
	 */
	public static void repeatToBuf(int repeatCount, int[] srcArray, IntBuffer dstBuf) {
		for (int i = 0; i < repeatCount; i++) {
			dstBuf.put(srcArray);
		}
	}
}
