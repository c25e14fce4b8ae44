package com.xk72.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Converts text typed into an editor back to the type of the value it replaces. */
public final class TypeConverter {
    private TypeConverter() {
    }

    public static Object convert(String value, Class<?> type) throws ConversionException {
        // Text passes through as typed, untrimmed, and may be null.
        if (type == null || type == String.class || type == Object.class) {
            return value;
        }
        try {
            // Numbers and booleans ignore surrounding spaces. A null value for any other type
            // throws NullPointerException, not ConversionException.
            String s = value.trim();
            if (type == Integer.class || type == int.class) return Integer.valueOf(s);
            if (type == Long.class || type == long.class) return Long.valueOf(s);
            if (type == Double.class || type == double.class) return Double.valueOf(s);
            if (type == Float.class || type == float.class) return Float.valueOf(s);
            if (type == Short.class || type == short.class) return Short.valueOf(s);
            if (type == Byte.class || type == byte.class) return Byte.valueOf(s);
            if (type == BigInteger.class) return new BigInteger(s);
            if (type == BigDecimal.class) return new BigDecimal(s);
            if (type == Character.class || type == char.class) {
                // Uses the untrimmed text, so " a" is refused and a single space is accepted.
                if (value.length() != 1) throw new ConversionException("需要一个字符: " + value);
                return value.charAt(0);
            }
            if (type == Boolean.class || type == boolean.class) {
                // Only "true" or "false" in any case; unlike Boolean.valueOf, anything else is an
                // error.
                if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
                if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
                throw new ConversionException("需要 true 或 false: " + value);
            }
        } catch (NumberFormatException e) {
            // Also catches overflow, such as "300" for Byte, and bad BigInteger or BigDecimal
            // text.
            throw new ConversionException("无法转换为 " + type.getSimpleName() + ": " + value);
        }
        // Reached only for types none of the branches above handle.
        throw new ConversionException("不支持的类型: " + type.getName());
    }
}
