/*
 * Converts loosely typed values, such as boxed numbers, characters, booleans and numeric strings,
 * to a requested numeric type. Each toX helper maps a value to one primitive, using a character's
 * code, 1 or 0 for a boolean, and 0 for null, unparseable text or any other type. convert first
 * tries a plain cast, then maps primitive classes to their wrappers, parses strings as doubles and
 * finally falls back to the toX helpers; convertOr substitutes a fallback when convert gives null.
 */
package utils;

public class ValueConverter {
    /**
     * 'A' gives 65.0, true gives 1.0, and "abc" gives 0.0 after its stack trace is printed; null
     * fails every instanceof test and gives 0.
     */
    public static double toDouble(Object value) {
        if (value instanceof Float) {
            return (Float) value;
        } else if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Short) {
            return (Short) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Character) {
            return (Character) value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    public static float toFloat(Object value) {
        if (value instanceof Float) {
            return (Float) value;
        } else if (value instanceof Double) {
            // Narrowing to float drops precision past about 7 digits; 16777217.0 becomes
            // 16777216.0.
            return (float) (double) (Double) value;
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Short) {
            return (Short) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Character) {
            return (Character) value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof String) {
            try {
                return Float.valueOf((String) value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0F;
    }

    /**
     * Floats and doubles are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2; a Long keeps
     * its low 32 bits, so 4294967297 gives 1.
     */
    public static int toInt(Object value) {
        if (value instanceof Float) {
            return (int) (float) ((Float) value);
        } else if (value instanceof Double) {
            return (int) (double) ((Double) value);
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Short) {
            return (Short) value;
        } else if (value instanceof Long) {
            return (int) (long) ((Long) value);
        } else if (value instanceof Character) {
            return (Character) value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof String) {
            try {
                // Integer.valueOf accepts only whole numbers, so "3.7" fails here and gives 0;
                // convert parses such text itself before it gets here.
                return Integer.valueOf((String) value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    public static long toLong(Object value) {
        if (value instanceof Float) {
            return (long) (float) ((Float) value);
        } else if (value instanceof Double) {
            // Truncates toward zero; a double beyond the long range clamps to Long.MAX_VALUE or
            // Long.MIN_VALUE.
            return (long) (double) ((Double) value);
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Short) {
            return (Short) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Character) {
            return (Character) value;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof String) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0L;
            }
        }
        return 0L;
    }

    /**
     * Most branches gather an int and narrow it once at the end, keeping the low 16 bits: 70000
     * gives 4464, and the double 1e10 first clamps to 2147483647 and then gives -1.
     */
    public static short toShort(Object value) {
        int i = 0;
        if (value instanceof Float) {
            i = (int) (float) ((Float) value);
        } else if (value instanceof Double) {
            i = (int) (double) ((Double) value);
        } else if (value instanceof Integer) {
            i = (Integer) value;
        } else if (value instanceof Short) {
            return (Short) value;
        } else if (value instanceof Long) {
            i = (int) (long) ((Long) value);
        } else if (value instanceof Character) {
            i = (Character) value;
        } else if (value instanceof Boolean) {
            i = ((Boolean) value) ? 1 : 0;
        } else if (value instanceof String) {
            try {
                // Short.valueOf rejects text outside -32768..32767, so "40000" gives 0 rather than
                // a wrapped value.
                return Short.valueOf((String) value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return (short) i;
    }

    // Returns null when the text is not a number
    private static Number parseNumber(String value) {
        // Parsed as a double, so integers of up to 15 digits come back exact before the narrowing to
        // the target type.
        try {
            // Accepts forms such as "1e3" and text with surrounding whitespace.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null value gives null; a null clazz makes cast throw NullPointerException, which also
     * gives null.
     */
    public static <T> T convert(Object value, Class clazz) {
        if (value == null) {
            return null;
        }
        try {
            // Succeeds when value is already of clazz; for a primitive class such as int.class,
            // Class.cast always throws, so such requests always take the conversion path below.
            return (T) clazz.cast(value);
        } catch (NullPointerException e) {
            return null;
        } catch (ClassCastException e) {
            // Mapping to wrappers lets one set of checks serve both forms and lets the final cast
            // succeed on the boxed result.
            if (clazz == float.class) {
                clazz = Float.class;
            } else if (clazz == double.class) {
                clazz = Double.class;
            } else if (clazz == short.class) {
                clazz = Short.class;
            } else if (clazz == int.class) {
                clazz = Integer.class;
            } else if (clazz == long.class) {
                clazz = Long.class;
            }
            // Text is parsed as a double first, so "3.7" requested as Integer gives 3 by
            // truncation, where toInt would give 0. Unparseable text falls through to the toX
            // helpers, so "abc" as Integer yields 0, not null.
            if (value instanceof String) {
                Number n = parseNumber(String.valueOf(value));
                if (n != null) {
                    if (clazz == Float.class) {
                        return (T) ((Object) n.floatValue());
                    } else if (clazz == Double.class) {
                        return (T) ((Object) n.doubleValue());
                    } else if (clazz == Short.class) {
                        return (T) ((Object) n.shortValue());
                    } else if (clazz == Integer.class) {
                        return (T) ((Object) n.intValue());
                    } else if (clazz == Long.class) {
                        return (T) ((Object) n.longValue());
                    }
                }
            }
            Object ret;
            if (clazz == Float.class) {
                ret = toFloat(value);
            } else if (clazz == Double.class) {
                ret = toDouble(value);
            } else if (clazz == Short.class) {
                ret = toShort(value);
            } else if (clazz == Integer.class) {
                ret = toInt(value);
            } else if (clazz == Long.class) {
                ret = toLong(value);
            } else if (clazz == String.class) {
                ret = String.valueOf(value);
            } else if (clazz == Character.class) {
                // Character targets are not converted and give null.
                return null;
            } else {
                // Any other target, such as Boolean from the text "true", is logged and gives
                // null.
                DebugLog.warn(DebugLog.getCallerTag(), "test" + "... " + clazz + " : " + value);
                return null;
            }
            //noinspection unchecked
            return (T) clazz.cast(ret);
        }
    }

    /**
     * Falls back only when convert returns null, as for a null value or a Character or unsupported
     * target; numeric targets always get a number, so "abc" as Integer gives 0, not the fallback.
     * The fallback goes through clazz.cast, so it must be null or an instance of clazz.
     */
    public static <T> T convertOr(Object value, Class<T> clazz, Object fallback) {
        T t = convert(value, clazz);
        return t == null ? clazz.cast(fallback) : t;
    }
}
