/*
 * Converts a boxed number to another numeric type named by a Class, picking a branch first by the
 * value's runtime class name and then by the target's name. Targets are matched case-insensitively
 * against both the wrapper class name and the primitive name, so Long.class and long.class select
 * the same conversion. Only Integer, Long, Short, Float, Double, BigDecimal and BigInteger are
 * converted, and only among those types; any other pairing returns the input unchanged. Narrowing
 * uses the Number accessor methods, so values are truncated, wrapped or rounded rather than
 * rejected.
 */
package solberel.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 *  Number type conversion routines.
 */

public class MathUtil {
  /**
   *  Converts a number to the given numeric type.
   *
   *  @param value   A Number value.
   *  @param newClass The type to convert to.
   *
   *  @return The converted value, or the value itself if no conversion applies.
   */
  public static Object changeType(Object value, Class newClass) throws Exception {

    // A null value throws NullPointerException here, before any branch is chosen.
    Class oldClass = value.getClass();
    String oldName = oldClass.getName();
    String newName = newClass.getName();
    Object newValue = null;

    // Exact name match returns the same instance; a primitive target such as short.class has the
    // name "short", so it does not match here.
    if (oldName.equals(newName)) {
      return value;
    }

    if (oldName.equalsIgnoreCase("java.lang.Integer")) {

      Integer intValue = (Integer) value;

      if (newName.equalsIgnoreCase("java.lang.Long") || newName.equalsIgnoreCase("long")) {
        newValue = new Long(intValue.longValue());

      } else if (newName.equalsIgnoreCase("java.math.BigDecimal")) {
        // Goes through double, which is exact for every int, so 7 becomes BigDecimal 7.
        newValue = new BigDecimal(intValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.math.BigInteger")) {
        // Built from the decimal string, so the value is exact.
        newValue = new BigInteger(intValue.toString());

      } else if (newName.equalsIgnoreCase("java.lang.Float") || newName.equalsIgnoreCase("float")) {
        // Float keeps 24 bits of precision, so 16777217 rounds to 1.6777216E7.
        newValue = new Float(intValue.floatValue());

      } else if (newName.equalsIgnoreCase("java.lang.Double") || newName.equalsIgnoreCase("double")) {
        newValue = new Double(intValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.lang.Short") || newName.equalsIgnoreCase("short")) {
        // shortValue keeps the low 16 bits, so 40000 becomes -25536.
        newValue = new Short(intValue.shortValue());

      } else { // can't convert from Integer
        // This also covers the primitive name "int", where the Integer is returned as it is.
        return value;
      }

    } else if (oldName.equalsIgnoreCase("java.lang.Long")) {

      Long longValue = (Long)value;

      if (newName.equalsIgnoreCase("java.lang.Integer") || newName.equalsIgnoreCase("int")) {
        // Keeps the low 32 bits, so 4294967297L becomes 1.
        newValue = new Integer(longValue.intValue());

      } else if (newName.equalsIgnoreCase("java.math.BigDecimal")) {
        // Passing through double loses precision above 2^53, so 9007199254740993L becomes
        // 9007199254740992.
        newValue = new BigDecimal(longValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.math.BigInteger")) {
        newValue = new BigInteger(longValue.toString());

      } else if (newName.equalsIgnoreCase("java.lang.Float") || newName.equalsIgnoreCase("float")) {
        newValue = new Float(longValue.floatValue());

      } else if (newName.equalsIgnoreCase("java.lang.Double") || newName.equalsIgnoreCase("double")) {
        newValue = new Double(longValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.lang.Short") || newName.equalsIgnoreCase("short")) {
        newValue = new Short(longValue.shortValue());

      } else { // can't convert from Long
        return value;
      }

    } else if (oldName.equalsIgnoreCase("java.math.BigDecimal")) {

      BigDecimal bigValue = (BigDecimal)value;

      if (newName.equalsIgnoreCase("java.lang.Integer") || newName.equalsIgnoreCase("int")) {
        // The fraction is dropped and only the low 32 bits of the integer part are kept, so 12.9
        // becomes 12.
        newValue = new Integer(bigValue.intValue());

      } else if (newName.equalsIgnoreCase("java.lang.Long") || newName.equalsIgnoreCase("long")) {
        newValue = new Long(bigValue.longValue());

      } else if (newName.equalsIgnoreCase("java.math.BigInteger")) {
        // Drops the fraction toward zero, so -3.7 becomes -3.
        newValue = bigValue.toBigInteger();

      } else if (newName.equalsIgnoreCase("java.lang.Float") || newName.equalsIgnoreCase("float")) {
        newValue = new Float(bigValue.floatValue());

      } else if (newName.equalsIgnoreCase("java.lang.Double") || newName.equalsIgnoreCase("double")) {
        newValue = new Double(bigValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.lang.Short") || newName.equalsIgnoreCase("short")) {
        newValue = new Short(bigValue.shortValue());

      } else { // can't convert from BigDecimal
        return value;
      }

    } else if (oldName.equalsIgnoreCase("java.math.BigInteger")) {

      BigInteger bigValue = (BigInteger)value;

      if (newName.equalsIgnoreCase("java.lang.Integer") || newName.equalsIgnoreCase("int")) {
        newValue = new Integer(bigValue.intValue());

      } else if (newName.equalsIgnoreCase("java.lang.Long") || newName.equalsIgnoreCase("long")) {
        newValue = new Long(bigValue.longValue());

      } else if (newName.equalsIgnoreCase("java.math.BigDecimal")) {
        // Goes through double; a BigInteger too large for a double becomes Infinity, and the
        // BigDecimal constructor then throws NumberFormatException.
        newValue = new BigDecimal(bigValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.lang.Float") || newName.equalsIgnoreCase("float")) {
        newValue = new Float(bigValue.floatValue());

      } else if (newName.equalsIgnoreCase("java.lang.Double") || newName.equalsIgnoreCase("double")) {
        newValue = new Double(bigValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.lang.Short") || newName.equalsIgnoreCase("short")) {
        newValue = new Short(bigValue.shortValue());

      } else { // can't convert from BigInteger
        return value;
      }

    } else if (oldName.equalsIgnoreCase("java.lang.Float")) {

      Float floatValue = (Float)value;

      if (newName.equalsIgnoreCase("java.lang.Integer") || newName.equalsIgnoreCase("int")) {
        // Truncates toward zero and clamps out-of-range values to the int limits; NaN becomes 0,
        // and 2.9f becomes 2.
        newValue = new Integer(floatValue.intValue());

      } else if (newName.equalsIgnoreCase("java.lang.Long") || newName.equalsIgnoreCase("long")) {
        newValue = new Long(floatValue.longValue());

      } else if (newName.equalsIgnoreCase("java.math.BigDecimal")) {
        // The float is widened first, so its exact binary value is kept: 0.1f becomes
        // 0.100000001490116119384765625.
        newValue = new BigDecimal(floatValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.math.BigInteger")) {
        // A NaN or infinite value makes the BigDecimal constructor throw NumberFormatException.
        newValue = new BigDecimal(floatValue.doubleValue()).toBigInteger();

      } else if (newName.equalsIgnoreCase("java.lang.Double") || newName.equalsIgnoreCase("double")) {
        newValue = new Double(floatValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.lang.Short") || newName.equalsIgnoreCase("short")) {
        // Converts through int and keeps the low 16 bits, so 70000.0f becomes 4464.
        newValue = new Short(floatValue.shortValue());

      } else { // can't convert from Float
        return value;
      }

    } else if (oldName.equalsIgnoreCase("java.lang.Double")) {

      Double floatValue = (Double)value;

      if (newName.equalsIgnoreCase("java.lang.Integer") || newName.equalsIgnoreCase("int")) {
        newValue = new Integer(floatValue.intValue());

      } else if (newName.equalsIgnoreCase("java.lang.Long") || newName.equalsIgnoreCase("long")) {
        newValue = new Long(floatValue.longValue());

      } else if (newName.equalsIgnoreCase("java.math.BigDecimal")) {
        newValue = new BigDecimal(floatValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.math.BigInteger")) {
        newValue = new BigDecimal(floatValue.doubleValue()).toBigInteger();

      } else if (newName.equalsIgnoreCase("java.lang.Float") || newName.equalsIgnoreCase("float")) {
        // Rounds to the nearest float; magnitudes beyond the float range become Infinity.
        newValue = new Float(floatValue.floatValue());

      } else if (newName.equalsIgnoreCase("java.lang.Short") || newName.equalsIgnoreCase("short")) {
        newValue = new Short(floatValue.shortValue());

      } else { // can't convert from Double
        return value;
      }

    } else if (oldName.equalsIgnoreCase("java.lang.Short")) {

      Short shortValue = (Short)value;

      if (newName.equalsIgnoreCase("java.lang.Integer") || newName.equalsIgnoreCase("int")) {
        newValue = new Integer(shortValue.intValue());

      } else if (newName.equalsIgnoreCase("java.lang.Long") || newName.equalsIgnoreCase("long")) {
        newValue = new Long(shortValue.longValue());

      } else if (newName.equalsIgnoreCase("java.math.BigDecimal")) {
        newValue = new BigDecimal(shortValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.math.BigInteger")) {
        newValue = new BigInteger(shortValue.toString());

      } else if (newName.equalsIgnoreCase("java.lang.Float") || newName.equalsIgnoreCase("float")) {
        newValue = new Float(shortValue.floatValue());

      } else if (newName.equalsIgnoreCase("java.lang.Double") || newName.equalsIgnoreCase("double")) {
        newValue = new Double(shortValue.doubleValue());

      } else if (newName.equalsIgnoreCase("java.lang.Short") || newName.equalsIgnoreCase("short")) {
        // Reached only for the primitive name "short", since a java.lang.Short target already
        // returned above.
        newValue = new Short(shortValue.shortValue());

      } else { // can't convert from Short
        return value;
      }

    } else {
      // Any other source type, such as Byte or a non-number, is returned unchanged.
      return value;
    }

    // Every branch that reaches here has set newValue; unmatched targets returned earlier.
    return newValue;
  }

}
