/*
 * Static helpers that read little-endian numbers from a byte array at a given offset, relying on
 * Java's own array index checks.
 */
package com.garralin.ime.three.util;

/**
 * 字节数组转数值, little-endian like .NET's BitConverter.
 */
public class BitConverter {

    public static short toShort(byte[] bytes, int index) {
        // Each byte is masked with 0xff so sign extension does not spill into the result; for
        // example, {0xFE, 0xFF} gives 0xFFFE, which the cast turns into -2.
        return (short) ((bytes[index] & 0xff) | (bytes[index + 1] & 0xff) << 8);
    }

    public static float toFloat(byte[] bytes, int index) {
        return Float.intBitsToFloat((int) toLong(bytes, index, 4));
    }

    public static double toDouble(byte[] bytes, int index) {
        return Double.longBitsToDouble(toLong(bytes, index, 8));
    }

    private static long toLong(byte[] bytes, int index, int length) {
        long value = 0;
        // Walks from the last byte down, so the highest-addressed byte ends up most significant:
        // {1, 0, 0, 0} gives 1.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[index + i] & 0xff);
        }
        return value;
    }
}
