/*
 * Binds values into a JDBC prepared or callable statement and copies result columns and OUT
 * parameters back onto Java objects through reflection. The constructor resolves the declared
 * params and result fields to Field arrays with dotted sub-paths, JDBC type codes and IN/OUT
 * usages. It then has parseSql rewrite the SQL so each placeholder is a bare '?', recording in
 * variables whether each one comes from a method argument (?N) or from the bound object. The
 * public execute prepares the statement and loops over rows: setParameters binds one row, the
 * private execute runs it and maps rows through setField, and for callable statements
 * getParameters reads OUT values back. In collection mode the loop repeats with a rising row index
 * until a bind or read-back reports no data for that row. Per-type conversion lives in the static
 * setters map keyed by Java class, with getObject or deserialization used for classes that have no
 * entry.
 */
package solberel.persistence;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import solberel.util.ClassUtil;
import solberel.util.MathUtil;
import solberel.util.ObjectUtil;
import solberel.util.RB;
import solberel.util.Trace;

final public class JDBCStatement implements Constants {
  /**
   * Bit flags for a parameter's direction; INOUT is stored as OUT | IN (3), so tests use a mask:
   * (3 & OUT) == OUT and (3 & IN) == IN both hold.
   */
  private static final int IN = 1;
  private static final int OUT = 2;
  
  /**
   * Maps a Java class to the Setter that reads a JDBC value into a field or array slot of that
   * class. Lookups use the exact class, so a class without an entry makes callers fall back to
   * other reads. Primitive keys such as Boolean.TYPE write straight through, so SQL NULL becomes
   * the JDBC default of false or 0; wrapper and reference keys check wasNull and store null.
   */
  private final static Map setters = new HashMap();
  
  static  {
    try {
        // A primitive field or array cell cannot hold null, so there is no wasNull check; JDBC
        // getBoolean already returns false for NULL.
        setters.put(Boolean.TYPE, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                member.field.setBoolean(member.object, rs.getBoolean(column));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                member.field.setBoolean(member.object, cs.getBoolean(column));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                Array.setBoolean(array, i, rs.getBoolean(column));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                Array.setBoolean(array, i, cs.getBoolean(column));
            }
        });

        // Each wrapper setter reads the value first and only then calls wasNull; the order matters
        // because wasNull reports on the column read last.
        setters.put(Boolean.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                boolean value = rs.getBoolean(column);
                member.set((rs.wasNull() ? null : (value ? Boolean.TRUE : Boolean.FALSE)));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                boolean value = cs.getBoolean(column);
                member.set((cs.wasNull() ? null : (value ? Boolean.TRUE : Boolean.FALSE)));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                boolean value = rs.getBoolean(column);
                Array.set(array, i, (rs.wasNull() ? null : (value ? Boolean.TRUE : Boolean.FALSE)));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                boolean value = cs.getBoolean(column);
                Array.set(array, i, (cs.wasNull() ? null : (value ? Boolean.TRUE : Boolean.FALSE)));
            }
            // The List forms skip SQL NULL entirely, replace element i when it exists and
            // otherwise insert at i; List.add(i, x) accepts i only up to the current size, so with
            // two elements i = 2 appends while i = 3 throws IndexOutOfBoundsException.
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                boolean value = rs.getBoolean(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, (value ? Boolean.TRUE : Boolean.FALSE));
                    } else {
                        list.add(i, (value ? Boolean.TRUE : Boolean.FALSE));
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                boolean value = cs.getBoolean(column);
                if (!cs.wasNull()){
                    if (i < list.size()) {
                        list.set(i, (value ? Boolean.TRUE : Boolean.FALSE));
                    } else {
                        list.add(i, (value ? Boolean.TRUE : Boolean.FALSE));
                    }
                }
            }
        });

        // Same write-through pattern as the boolean entry: getByte's result lands in the field or
        // cell even for a NULL column, where JDBC yields 0.
        setters.put(Byte.TYPE, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                member.field.setByte(member.object, rs.getByte(column));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                member.field.setByte(member.object, cs.getByte(column));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                Array.setByte(array, i, rs.getByte(column));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                Array.setByte(array, i, cs.getByte(column));
            }
        });
        
        setters.put(Byte.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                byte value = rs.getByte(column);
                member.set((rs.wasNull() ? null : new Byte(value)));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                byte value = cs.getByte(column);
                member.set((cs.wasNull() ? null : new Byte(value)));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                byte value = rs.getByte(column);
                Array.set(array, i, (rs.wasNull() ? null : new Byte(value)));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                byte value = cs.getByte(column);
                Array.set(array, i, (cs.wasNull() ? null : new Byte(value)));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                byte value = rs.getByte(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Byte(value));
                    } else {
                        list.add(i, new Byte(value));
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                byte value = cs.getByte(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Byte(value));
                    } else {
                        list.add(i, new Byte(value));
                    }
                }
            }
        });
        
        setters.put(Double.TYPE, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                member.field.setDouble(member.object, rs.getDouble(column));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                member.field.setDouble(member.object, cs.getDouble(column));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                Array.setDouble(array, i, rs.getDouble(column));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                Array.setDouble(array, i, cs.getDouble(column));
            }
        });
        
        setters.put(Double.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                double value = rs.getDouble(column);
                member.set((rs.wasNull() ? null : new Double(value)));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                double value = cs.getDouble(column);
                member.set((cs.wasNull() ? null : new Double(value)));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                double value = rs.getDouble(column);
                Array.set(array, i, (rs.wasNull() ? null : new Double(value)));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                double value = cs.getDouble(column);
                Array.set(array, i, (cs.wasNull() ? null : new Double(value)));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                double value = rs.getDouble(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Double(value));
                    } else {
                        list.add(i, new Double(value));
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                double value = cs.getDouble(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Double(value));
                    } else {
                        list.add(i, new Double(value));
                    }
                }
            }
        });
        
        setters.put(Float.TYPE, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                member.field.setFloat(member.object, rs.getFloat(column));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                member.field.setFloat(member.object, cs.getFloat(column));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                Array.setFloat(array, i, rs.getFloat(column));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                Array.setFloat(array, i, cs.getFloat(column));
            }
        });
        
        setters.put(Float.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                float value = rs.getFloat(column);
                member.set((rs.wasNull() ? null : new Float(value)));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                float value = cs.getFloat(column);
                member.set((cs.wasNull() ? null : new Float(value)));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                float value = rs.getFloat(column);
                Array.set(array, i, (rs.wasNull() ? null : new Float(value)));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                float value = cs.getFloat(column);
                Array.set(array, i, (cs.wasNull() ? null : new Float(value)));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                float value = rs.getFloat(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Float(value));
                    } else {
                        list.add(i, new Float(value));
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                float value = cs.getFloat(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Float(value));
                    } else {
                        list.add(i, new Float(value));
                    }
                }
            }
        });
        
        setters.put(Integer.TYPE, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                member.field.setInt(member.object, rs.getInt(column));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                member.field.setInt(member.object, cs.getInt(column));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                Array.setInt(array, i, rs.getInt(column));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                Array.setInt(array, i, cs.getInt(column));
            }
        });
        
        setters.put(Integer.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                int value = rs.getInt(column);
                member.set((rs.wasNull() ? null : new Integer(value)));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                int value = cs.getInt(column);
                member.set((cs.wasNull() ? null : new Integer(value)));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                int value = rs.getInt(column);
                Array.set(array, i, (rs.wasNull() ? null : new Integer(value)));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                int value = cs.getInt(column);
                Array.set(array, i, (cs.wasNull() ? null : new Integer(value)));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                int value = rs.getInt(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Integer(value));
                    } else {
                        list.add(i, new Integer(value));
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                int value = cs.getInt(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Integer(value));
                    } else {
                        list.add(i, new Integer(value));
                    }
                }
            }
        });
        
        setters.put(Long.TYPE, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                member.field.setLong(member.object, rs.getLong(column));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                member.field.setLong(member.object, cs.getLong(column));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                Array.setLong(array, i, rs.getLong(column));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                Array.setLong(array, i, cs.getLong(column));
            }
        });
        
        setters.put(Long.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                long value = rs.getLong(column);
                member.set((rs.wasNull() ? null : new Long(value)));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                long value = cs.getLong(column);
                member.set((cs.wasNull() ? null : new Long(value)));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                long value = rs.getLong(column);
                Array.set(array, i, (rs.wasNull() ? null : new Long(value)));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                long value = cs.getLong(column);
                Array.set(array, i, (cs.wasNull() ? null : new Long(value)));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                long value = rs.getLong(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Long(value));
                    } else {
                        list.add(i, new Long(value));
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                long value = cs.getLong(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Long(value));
                    } else {
                        list.add(i, new Long(value));
                    }
                }
            }
        });
        
        setters.put(Short.TYPE, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                member.field.setShort(member.object, rs.getShort(column));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                member.field.setShort(member.object, cs.getShort(column));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                Array.setShort(array, i, rs.getShort(column));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                Array.setShort(array, i, cs.getShort(column));
            }
        });
        
        setters.put(Short.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                short value = rs.getShort(column);
                member.set((rs.wasNull() ? null : new Short(value)));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                short value = cs.getShort(column);
                member.set((cs.wasNull() ? null : new Short(value)));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                short value = rs.getShort(column);
                Array.set(array, i, (rs.wasNull() ? null : new Short(value)));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                short value = cs.getShort(column);
                Array.set(array, i, (cs.wasNull() ? null : new Short(value)));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                short value = rs.getShort(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Short(value));
                    } else {
                        list.add(i, new Short(value));
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                short value = cs.getShort(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, new Long(value));
                    } else {
                        list.add(i, new Long(value));
                    }
                }
            }
        });
        
        // Strings need no wrapping; the wasNull check still maps a NULL column to null explicitly.
        setters.put(String.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                String value = rs.getString(column);
                member.set((rs.wasNull() ? null : value));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                String value = cs.getString(column);
                member.set((cs.wasNull() ? null : value));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                String value = rs.getString(column);
                Array.set(array, i, (rs.wasNull() ? null : value));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                String value = cs.getString(column);
                Array.set(array, i, (cs.wasNull() ? null : value));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                String value = rs.getString(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                String value = cs.getString(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
        });
        
        // For byte[] the field forms catch any exception from the read and store null instead,
        // while the array and list forms let the exception reach the caller.
        setters.put(byte[].class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                try {
                    byte[] value = rs.getBytes(column);
                    member.set((rs.wasNull() ? null : value));
                } catch(Exception e) {
                    member.set(null);
                }
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                try {
                    byte[] value = cs.getBytes(column);
                    member.set((cs.wasNull() ? null : value));
                } catch(Exception e) {
                    member.set(null);
                }
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                byte[] value = rs.getBytes(column);
                Array.set(array, i, (rs.wasNull() ? null : value));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                byte[] value = cs.getBytes(column);
                Array.set(array, i, (cs.wasNull() ? null : value));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                byte[] value = rs.getBytes(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                byte[] value = cs.getBytes(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
        });
        
        // java.sql.Date values are stored exactly as getDate returns them, with no conversion.
        setters.put(Date.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                java.sql.Date value = rs.getDate(column);
                member.set((rs.wasNull() ? null : value));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                java.sql.Date value = cs.getDate(column);
                member.set((cs.wasNull() ? null : value));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                java.sql.Date value = rs.getDate(column);
                Array.set(array, i, (rs.wasNull() ? null : value));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                java.sql.Date value = cs.getDate(column);
                Array.set(array, i, (cs.wasNull() ? null : value));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                java.sql.Date value = rs.getDate(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                java.sql.Date value = cs.getDate(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
        });

        // A field declared as java.util.Date is also filled through getDate, so it receives a
        // java.sql.Date instance; the List forms here call list.set directly, so index i must
        // already exist, and they store null for a NULL column instead of skipping it.
        setters.put(java.util.Date.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                java.util.Date value = rs.getDate(column);
                member.set((rs.wasNull() ? null : value));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                java.util.Date value = cs.getDate(column);
                member.set((cs.wasNull() ? null : value));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                java.util.Date value = rs.getDate(column);
                Array.set(array, i, (rs.wasNull() ? null : value));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                java.util.Date value = cs.getDate(column);
                Array.set(array, i, (cs.wasNull() ? null : value));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                java.util.Date value = rs.getDate(column);
                list.set(i, (rs.wasNull() ? null : value));
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                java.util.Date value = cs.getDate(column);
                list.set(i, (cs.wasNull() ? null : value));
            }
        });

        // Time columns are read with getTime and stored as java.sql.Time, with the same NULL
        // handling as the other reference types.
        setters.put(Time.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                java.sql.Time value = rs.getTime(column);
                member.set((rs.wasNull() ? null : value));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                java.sql.Time value = cs.getTime(column);
                member.set((cs.wasNull() ? null : value));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                java.sql.Time value = rs.getTime(column);
                Array.set(array, i, (rs.wasNull() ? null : value));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                java.sql.Time value = cs.getTime(column);
                Array.set(array, i, (cs.wasNull() ? null : value));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                java.sql.Time value = rs.getTime(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                java.sql.Time value = cs.getTime(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
        });
        
        // Timestamps are stored as returned by getTimestamp, keeping the fractional seconds the
        // driver supplies.
        setters.put(Timestamp.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                java.sql.Timestamp value = rs.getTimestamp(column);
                member.set((rs.wasNull() ? null : value));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                java.sql.Timestamp value = cs.getTimestamp(column);
                member.set((cs.wasNull() ? null : value));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                java.sql.Timestamp value = rs.getTimestamp(column);
                Array.set(array, i, (rs.wasNull() ? null : value));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                java.sql.Timestamp value = cs.getTimestamp(column);
                Array.set(array, i, (cs.wasNull() ? null : value));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                java.sql.Timestamp value = rs.getTimestamp(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                java.sql.Timestamp value = cs.getTimestamp(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
        });
        
        // BigDecimal columns go through getBigDecimal, so scale and precision come from the driver
        // rather than from a double conversion.
        setters.put(BigDecimal.class, new Setter () {
            void set(Member member, ResultSet rs, int column) throws Exception {
                BigDecimal value = rs.getBigDecimal(column);
                member.set((rs.wasNull() ? null : value));
            }
            void set(Member member, CallableStatement cs, int column) throws Exception {
                BigDecimal value = cs.getBigDecimal(column);
                member.set((cs.wasNull() ? null : value));
            }
            void set(Object array, int i, ResultSet rs, int column) throws Exception {
                BigDecimal value = rs.getBigDecimal(column);
                Array.set(array, i, (rs.wasNull() ? null : value));
            }
            void set(Object array, int i, CallableStatement cs, int column) throws Exception {
                BigDecimal value = cs.getBigDecimal(column);
                Array.set(array, i, (cs.wasNull() ? null : value));
            }
            void set(List list, int i, ResultSet rs, int column) throws Exception {
                BigDecimal value = rs.getBigDecimal(column);
                if (!rs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
            void set(List list, int i, CallableStatement cs, int column) throws Exception {
                BigDecimal value = cs.getBigDecimal(column);
                if (!cs.wasNull()) {
                    if (i < list.size()) {
                        list.set(i, value);
                    } else {
                        list.add(i, value);
                    }
                }
            }
        });
    }  catch(Throwable t) {
        // Any failure while filling the map is rethrown, so initialization of the class fails with
        // that cause.
        throw(t);
    }
  }
  
  /**
   * Not final because parseSql, called from the constructor, replaces it with the rewritten text
   * in which every placeholder is a bare '?'.
   */
  private String sql;
  private final String source;
  /**
   * One entry per '?' in placeholder order; entry i is bound at JDBC position i + 1 by
   * setParameters.
   */
  private final SqlVariable[] variables;
  /**
   * Fields of the object class for the declared params; subParams, paramTypes and paramUsages are
   * parallel to it and indexed by the ordinal parseSql gives each bare '?'.
   */
  private final Field[] params;
  private final String[] subParams;
  /**
   * java.sql.Types codes from getType; Integer.MIN_VALUE marks a param declared as "default",
   * which setParameters binds with untyped setObject and never registers as an OUT parameter.
   */
  private final int[] paramTypes;
  private final int[] paramUsages;
  /**
   * When true, execute repeats the statement for rows 1, 2 and so on, and result rows after the
   * first are mapped into successive elements of excluded array and collection fields.
   */
  private boolean collection = false;
  /**
   * Result columns in order: column j + 1 is written to fields[j], descending into the path
   * subFields[j] when that path has one.
   */
  private final Field[] fields;
  private final String[] subFields;
  /**
   * Consulted only when a method argument or its sub-field is null, to find the JDBC type to pass
   * to setNull; the one-argument constructor leaves it null.
   */
  private final TypeMappingMetaData typeMappingMetaData;
  
  
  public JDBCStatement(StatementMetaData statement) throws Exception {
    this(statement, null);
  }

  /**
   * Resolves params against the object class, then parses the SQL, then resolves the result
   * fields; each metadata section that is absent yields empty arrays.
   */
  public JDBCStatement(StatementMetaData statement, TypeMappingMetaData typeMappingMetaData) throws Exception {
    this.sql = statement.getAction();
    this.source = statement.getSource();
    
    Class objClass = statement.getObjectClass();
    
    ParamsMetaData paramsMetaData = statement.getParamsMetaData();
	if (paramsMetaData != null && paramsMetaData.getParams() != null) {
        Iterator paramList = paramsMetaData.getParams();  
		final ArrayList subParameters = new ArrayList();
		final ArrayList usages = new ArrayList();
		// FieldManager.getParams fills subParameters and usages as side outputs, parallel to the
		// Field array it returns.
		this.params = FieldManager.getParams(objClass, paramList, subParameters, usages);
		this.subParams = 
         (String[])subParameters.toArray(new String[subParameters.size()]);
		// Asks the metadata for a new params iterator instead of reusing paramList, so getTypes
		// starts from the first param whatever position paramList is at.
		this.paramTypes = getTypes(params.length, statement.getParamsMetaData().getParams());
		this.paramUsages = getUsages(usages);
	} else {
		// With no params all four arrays are empty, so the SQL is then expected to use only ?N
		// method placeholders.
		this.params = new Field[0];
		this.subParams = new String[0];
		this.paramTypes = new int[0];
		this.paramUsages = new int[0];
	}
    // parseSql only reads and rewrites sql and builds the variable list; it does not touch the
    // param arrays.
    this.variables = parseSql();
    
    FieldsMetaData fieldsMetaData = statement.getFieldsMetaData();
	if (fieldsMetaData != null && fieldsMetaData.getFields() != null) {
        Iterator fieldsList = fieldsMetaData.getFields();
		final ArrayList subFieldsArray = new ArrayList();
		// No usage list is collected for result fields, so null is passed in that slot.
		this.fields = FieldManager.getFields(objClass, fieldsList, subFieldsArray, null);
		this.subFields = 
         (String[])subFieldsArray.toArray(new String[subFieldsArray.size()]);
	} else {
		this.fields = new Field[0];
		this.subFields = new String[0];
	}
    this.typeMappingMetaData = typeMappingMetaData;
  }
  
  public boolean isCollection() {
    return collection;
  }
  
  public void setCollection(boolean flag) {
    collection = flag;
  }
  
  /**
   * Returns the sum of the counts from each execution. The statement is closed on both success and
   * failure, and a failure is rethrown.
   */
  public int execute(final JDBCStatementArguments arguments) throws Exception {
	int updateCount = 0;
    PreparedStatement stmt = null;
    // A leading '{' marks JDBC call escape syntax such as "{call p(?)}", which needs prepareCall
    // so OUT parameters can be registered and read; an empty SQL string fails here with
    // StringIndexOutOfBoundsException.
    if(sql.charAt(0) == '{') {
      stmt = arguments.connection.prepareCall(sql);
    } else {
      stmt = arguments.connection.prepareStatement(sql);
	}
    try {
      int i = 0;
      // setParameters binds row i, and its false result ends the loop before that row runs; after
      // each pass iterate stays true only in collection mode. Without collection mode, row 0 is
      // bound and run, iterate turns false and the loop ends. In collection mode with an excluded
      // array param of length 2, rows 0 and 1 run and binding row 2 returns false.
      for(boolean iterate = true; iterate && setParameters(stmt, arguments, i);
       iterate = isCollection() ? iterate : false, i++) {
		updateCount += 
         execute(stmt, arguments.returnType, arguments.object, arguments.keys, 
         arguments.keyFactory, arguments.exclude);

		// For callable statements the OUT values of this row are copied back before the parameters
		// are cleared; a false result, such as an OUT array with no slot for this row, stops
		// further rows.
		if(stmt instanceof CallableStatement)  {
          iterate = getParameters((CallableStatement)stmt, arguments.object, i, 
           arguments.keyFactory);
        }
		// Clearing before the next row keeps this row's bindings from leaking into a row whose
		// values are absent.
		stmt.clearParameters();
	  }
      stmt.close();
      return updateCount;
    } catch (Exception e) {
      stmt.close();
      throw e;
    }
  }

  /**
   * Runs one execution: a result set is mapped onto the bean, or into keys when there is no bean;
   * otherwise the driver's update count is returned.
   */
  private int execute(PreparedStatement stmt, final Class returnType, 
   final Object bean, final Collection keys, final KeyFactory keyFactory, 
   final Map exclude) throws Exception { 
    int updateCount = 0;   
    if(stmt.execute())
    {
      ResultSet rs = stmt.getResultSet();
      try 
      {
        // Only as many columns as both sides have are mapped: with three fields and two columns
        // only fields 0 and 1 are set, and the shortfall is traced when persistence tracing is on;
        // columns beyond the fields are ignored.
        final int columns = Math.min(fields.length, rs.getMetaData().getColumnCount());
        if(Trace.persistence && columns < fields.length) {
          Trace.trace("SQLStatement.expected" + new Integer(fields.length) + new Integer(columns));
        }
        
        int rows = 0;
	    // A statement that returns rows adds 1 to the count whenever at least one row exists,
	    // however many rows follow; an empty result adds 0.
	    if(rs.next()) 
        {
            // Key mode: with no bean but a keys collection, column 1 of every row becomes a key
            // and null keys are dropped.
            if (bean == null && keys != null)
            {
                Object key = null;
                Class keyClass = returnType;                
                if (setters.get(returnType) != null)
                {
                    // types with a setter are read directly, so null the class
                    // such that getDeserializedObject() will use rs.getObject()
                    keyClass = null;                   
                }
                
                key = getDeserializedObject(rs, 1, keyClass);
                if (key != null)
                    keys.add(key);
                
                while (rs.next()) {
                    key = getDeserializedObject(rs, 1, keyClass);
                    if (key != null)
                        keys.add(key);
                }
            }
            else
            {
    
                // The first row always maps to row index 0 of any excluded array or collection
                // fields.
                for(int j = 0; j < columns; j++)
                  setField(bean, j, rs, j + 1, rows, keyFactory, exclude);        
                // In collection mode each further row advances rows, so the third result row fills
                // element 2 of the excluded arrays or lists.
                if(isCollection()) {
                  while(rs.next()) {
                    rows++;
                    for(int j = 0; j < columns; j++) {
                      setField(bean, j, rs, j + 1, rows, keyFactory, exclude);
                    }
                  }
                } else if (keys != null)
                {
                  // Outside collection mode rows stays 0, so every later row is mapped onto the
                  // same targets as the first, and a key is collected after each mapping.
                  Object key = null;
                  // The key comes from keyFactory.createKey on the bean just mapped, or else is
                  // the raw first column.
                  if (keyFactory != null)
                      key = keyFactory.createKey(bean);
                  else
                      key = rs.getObject(1);
                  if (key != null)
                    keys.add(key);
                  while(rs.next())
                  {
                    for(int j = 0; j < columns; j++)
                      setField(bean, j, rs, j + 1, rows, keyFactory, exclude); 
                    if (keyFactory != null)
                      key = keyFactory.createKey(bean);
                    else
                      key = rs.getObject(1);
                    if (key != null)
                      keys.add(key);
                  }
                    
                }
            }
            updateCount++;
        }
      } finally {
        // The result set is closed in finally even if mapping throws; the statement itself is
        // closed by the public execute.
        rs.close();
      }
    } else {
      // No result set: the driver's count of affected rows is returned, and a statement that
      // declares result fields but produced none is traced.
      updateCount = stmt.getUpdateCount();
      if (Trace.persistence)
          if (fields.length > 0)
            Trace.trace("PersistenceAgent.noResults");
    }
    return updateCount;
  }
  
  public String getSource() {
    return source;
  }

  /**
   * Converts the type name of each param into a java.sql.Types code; if the iterator ends before
   * numTypes entries, the rest stay 0, which is Types.NULL.
   */
  private int[] getTypes(int numTypes, Iterator paramMetaData) {
    final int[] types = new int[numTypes];
    
    for (int i = 0; i < numTypes; i++)
    {
      if(paramMetaData != null && paramMetaData.hasNext()) {
        ParamMetaData param = (ParamMetaData)paramMetaData.next();
        String type = param.getType();
        String paramName = param.getName();
        types[i] = getType(type, paramName);
      }
    }
    return types;
  }
  
  /**
   * "default" in any case yields the sentinel Integer.MIN_VALUE; any other name is read as a
   * public static field of java.sql.Types, so "VARCHAR" gives Types.VARCHAR (12). A null name
   * fails inside getField with NullPointerException and an unknown name with NoSuchFieldException;
   * both become an IllegalStateException naming the type and param.
   */
  private int getType(String typeString, String paramName)
  {
    int type = Integer.MIN_VALUE;
    if (!"default".equalsIgnoreCase(typeString))
    {
	    try
	    {
	      type = Types.class.getField(typeString).getInt(null);
	    }
        catch (NullPointerException e)
        {
            String msg = RB.getString(this, 
                            "JDBCStatement.invalidJDBCType", 
                            typeString, paramName);
            throw new IllegalStateException(msg);
        }        
	    catch (NoSuchFieldException e)
	    {
            String msg = RB.getString(this, 
                            "JDBCStatement.invalidJDBCType", 
                            typeString, paramName);
            throw new IllegalStateException(msg);
        }
	    catch(IllegalAccessException e)
	    {
	      // An access failure is only printed, and the sentinel is returned as if the type were
	      // "default".
	      e.printStackTrace();
	    }
    }
    return type;    
  }
  
  /**
   * Maps usage strings to flags ignoring case: "OUT" gives OUT (2), "INOUT" gives OUT | IN (3),
   * and anything else, null included, gives IN (1).
   */
  private int[] getUsages(ArrayList paramUsages) {
    final int length = paramUsages.size();
    int[] usages = new int[length];

    for(int i = 0; i < length; i++) {
      String usage = (String)paramUsages.get(i);
      if("OUT".equalsIgnoreCase(usage)) {
        usages[i] = OUT;
      } else if("INOUT".equalsIgnoreCase(usage)) {
        usages[i] = OUT | IN;
      } else {
        usages[i] = IN;
      }
    }
    return usages;
  }

  /**
   * Resolves the Java type at the end of a dotted path, throwing when a segment does not exist.
   * The loop advances o along the path, so each segment is looked up on the value of the previous
   * one.
   */
  private Class fetchSubvariableType(Object obj, String subvariableName) 
   throws Exception {
	Object o = obj;
	Class fieldType = null;
	StringTokenizer st = new StringTokenizer(subvariableName, ".");
	// The walk stops early once the current value is null or primitive-like and returns the type
	// found for the last segment resolved; for "addr.zip" with a null addr it returns the type of
	// addr, and an empty path returns null.
	while (st.hasMoreTokens() && o != null && !ObjectUtil.isObjectPrimitive(o))
    {
		final String fieldName = st.nextToken().trim();
        fieldType = ObjectUtil.getType(o, fieldName);
        if (fieldType == null)
        {
            String msg = RB.getString(this, 
                            "JDBCStatement.fieldNotFound", fieldName);
            throw new IllegalStateException(msg);
        }
        o = ObjectUtil.getValue(o, fieldName);
	}
	return fieldType;
  }

  /**
   * Follows the same dotted walk as fetchSubvariableType but returns the value: a null link yields
   * null, and once a primitive-like value is reached the remaining segments are ignored.
   */
  private Object fetchSubvariableValue(Object obj, String subvariableName) 
   throws Exception
  {
	Object o = obj;
	StringTokenizer st = new StringTokenizer(subvariableName, ".");
	while(st.hasMoreTokens() && o != null && !ObjectUtil.isObjectPrimitive(o))
	{
		final String fieldName = st.nextToken().trim();
        o = ObjectUtil.getValue(o, fieldName);
	}
	return o;
  }
  
  /**
   * Moves member down the dotted subField path in place, so afterwards member.object and
   * member.field name the last segment reached. A path with no dot after its first character
   * leaves member unchanged. Each token is looked up as a field on the value member currently
   * holds, and row picks the element when that value is an array or, if the starting member's type
   * was a collection, a list.
   */
  private void fetchSubField(Member member, final String subField, final int row, final boolean create, final KeyFactory keyFactory) throws Exception {
    boolean isCollection = false;
    Class fieldType = member.getType();
    if (Collection.class.isAssignableFrom(fieldType)){
      isCollection = true;
    }
    if (subField != null && subField.indexOf(".") > 0) {
      final StringTokenizer st = new StringTokenizer(subField, ".");
      while(st.hasMoreTokens()) {
        Object object = member.get();
        // With create false a null link ends the walk with member at the current level, whose get
        // then returns null; setParameters relies on this so binding never instantiates objects.
        if (object == null) {
          fieldType = member.getType();
          if(!create)
          {
            return;
          } 
          // Needs an accessible no-argument constructor of the declared type; abstract and
          // interface types throw here.
          object = fieldType.newInstance();
          member.set(object);
        }
        if (object.getClass().isArray())
          object = Array.get(object, row);
        // isCollection was fixed from the starting member's type, so once true every step treats
        // its value as a List.
        if (isCollection) {
          final List array = (List)object;
          if (array.size() > row)
            object = array.get(row);
          else
          {
              object = null;
              if(create) {
                  try {
                      // a subfield of collection type gets a new key instance per row
                      object = keyFactory.getKeyClass().newInstance();
                      // The new key object is appended, so it becomes element row only when row
                      // equals the list's size.
                      array.add(object);
                  }
                  catch (InstantiationException e) {
                      /*SKIP - could be a primitive type 
                       * when object stays NULL
                       */
                  }
              }              
          }
        }
        // A null or primitive-like value ends the walk, leaving member pointing at the previous
        // level.
        if (object == null || ObjectUtil.isObjectPrimitive(object))
          return;

          final String field = st.nextToken().trim();
          member.object = object;
          member.field = ClassUtil.getField(object.getClass(), field);
          if(member.field == null) {
            String msg = RB.getString(this, "JDBCStatement.fieldNotFound", field);
            throw new IllegalStateException(msg);
          }
          // Opens private fields so later get and set calls through member succeed.
          member.field.setAccessible(true);
      }
    }
  }

  /**
   * Rewraps the millisecond value of any java.util.Date, subclasses included, as the java.sql
   * class matching the target code: with Types.TIMESTAMP a plain Date becomes a Timestamp with the
   * same milliseconds. Other codes and non-date values pass through unchanged.
   */
  private Object converter(Object obj, int iType) {
    if (obj instanceof java.util.Date) {
        java.util.Date dateToConvert = (java.util.Date)obj;
        if (iType == Types.TIMESTAMP)
            return new java.sql.Timestamp(dateToConvert.getTime());
        if (iType == Types.TIME)
            return new java.sql.Time(dateToConvert.getTime());
        if (iType == Types.DATE)
            return new java.sql.Date(dateToConvert.getTime());
    }
    return obj;
  }

  /**
   * A java.sql.Date argument also goes through converter(obj, DATE) and comes back as a new
   * java.sql.Date with the same milliseconds.
   */
  private Object converter(Object obj) {
    if (obj instanceof java.util.Date && !(obj instanceof Timestamp) && !(obj instanceof Time))
        return converter(obj, java.sql.Types.DATE);
    return obj;
  }

  
  /**
   * Binds every placeholder for one row and returns whether that row has data. Row 0 counts as
   * present; on later rows each excluded array or collection param that still has an element at
   * row adds one, and one that has run out clears the bindings and returns false at once. With
   * only scalar params, row 1 returns false, which ends collection mode after a single execution.
   */
  private boolean setParameters(PreparedStatement stmt, 
   JDBCStatementArguments arguments, int row) throws Exception {
    // the first row always counts as present
    int notNull = row == 0 ? 1 : 0;
	// Collects the bound values only for the trace line at the end.
	final List values = new ArrayList();
	for (int i = 0; i < variables.length; i++) {
		if (variables[i].isMethodParam()) {
            int mindex = variables[i].getIndex();
            // ?N placeholders store N - 1, so "?3" with two arguments gives index 2, which fails
            // this check.
            if (mindex >= arguments.params.length) {
                String msg = RB.getString(this, 
                                "JDBCStatement.methodParamIndexOutOfBounds",
					            new Integer(mindex));
                throw new IllegalStateException(msg);
			}
            final Object obj = arguments.params[mindex];
            // A primitive-like argument or one with no path is bound itself; a path is followed
            // only into objects.
            if (ObjectUtil.isObjectPrimitive(obj) || !variables[i].isSubVariable()) {
				values.add(obj);
                if (obj != null) {
					// Dates are bound through converter(obj), which turns a plain java.util.Date
					// into a java.sql.Date. Timestamp and Time arguments keep their time of day.
					stmt.setObject(i + 1, converter(obj));
				} else {
                    // A null argument gives setNull nothing to infer from, so the type comes from
                    // the method's declared parameter class through the type mapping; a mapping of
                    // "default" yields the sentinel Integer.MIN_VALUE.
                    Class[] paramTypes = arguments.method.getParameterTypes();
                    String jdbcType = 
                     typeMappingMetaData.getJDBCTypeForJavaType(
                     paramTypes[mindex]);
                    int type = getType(jdbcType, paramTypes[mindex].getName());
                    stmt.setNull(i + 1, type);
                }
            } else {
				String subvarName = variables[i].getSubVariable();
				Object subvarValue = fetchSubvariableValue(obj, subvarName);
				values.add(subvarValue);
                if (subvarValue != null) {
                    stmt.setObject(i + 1, converter(subvarValue));
				} else {
					// For a null sub-field value the type comes from the declared parameter class
					// when the argument itself is null, otherwise from walking the path on the
					// argument.
					Class fieldType = obj == null
                      ? arguments.method.getParameterTypes()[mindex]
                      : fetchSubvariableType(obj, subvarName);
					String jdbcType = 
                     typeMappingMetaData.getJDBCTypeForJavaType(fieldType);
					int type = getType(jdbcType, subvarName);
                    stmt.setNull(i + 1, type);
				}
			}
		} else {
			// Bean placeholders are handled only when an object was supplied; otherwise nothing is
			// bound or registered for them.
			if (arguments.object != null) {
				int index = variables[i].getIndex();
				// Pure OUT params skip binding and are only registered below.
				if((paramUsages[index] & IN) == IN) { 
					Member member = new Member(arguments.object, params[index]);
					// o and initialType capture the top-level field before fetchSubField moves
					// member down the path; the third branch below needs them to check row against
					// the outer collection's size.
					Object o = member.get();
					Class initialType = member.getType();
					fetchSubField(member, subParams[index], row, false, 
                     arguments.keyFactory);
					
					Object value = member.get();
					Class fieldType = member.getType();
					// Arrays listed in exclude under the param's name are spread across rows, one
					// element per row; byte[] counts as a single value unless the declared type is
					// TINYINT. An excluded int[] {5, 7} binds 5 on row 0, 7 on row 1, and row 2
					// returns false.
					if (fieldType != null && fieldType.isArray() && 
                     (!fieldType.equals(byte[].class) || 
                     paramTypes[index] == Types.TINYINT) && 
                     arguments.exclude != null && 
                     arguments.exclude.get(params[index].getName()) != null) {
						if (row >= Array.getLength(value)) {
							stmt.clearParameters();
							return false;
						} 
						value = Array.get(value, row);
						notNull++;
					} 
					// An excluded collection is spread the same way, binding element row.
					if (fieldType != null && 
                     Collection.class.isAssignableFrom(fieldType) && 
                     arguments.exclude != null && 
						arguments.exclude.get(params[index].getName()) != null) {
						if (row >= ((Collection)value).size()) {
							stmt.clearParameters();
							return false;
						} 
						value = ((List)value).get(row);
						notNull++;
                    } else if (initialType != null && 
                     Collection.class.isAssignableFrom(initialType)                                  
                     && arguments.exclude != null && 
						arguments.exclude.get(params[index].getName()) != null) {
						// Here the path already led into element row of the outer collection, so
						// only that collection's size is checked against row.
						if (row >= ((Collection)o).size()) {
							stmt.clearParameters();
							return false;
						} 
						notNull++;
					}
					
					values.add(value);
					
					// Without a declared type the value is bound untyped, and a null cannot be
					// bound because setNull needs a type, hence the exception.
					if (paramTypes[index] == Integer.MIN_VALUE) {
						if (value == null) {
                            String msg = RB.getString(this, 
                                            "JDBCStatement.nullValueWithoutType",
								            params[index].getName());
                            throw new IllegalStateException(msg);
						}
						stmt.setObject(i + 1, value);
					} else if (paramTypes[index] == Types.BLOB) {
						byte[] b = null;
						if (value instanceof byte[]) b = (byte[])value;
						else b = ObjectUtil.serialize(value);
						ByteArrayInputStream istream = null;
						if (b != null)
							istream = new ByteArrayInputStream(b);
						if (istream == null) {
							stmt.setNull(i + 1, paramTypes[index]);
						} else {
							stmt.setBinaryStream(i + 1, istream, b.length);
						}
					} else if (value == null) {
						stmt.setNull(i + 1, paramTypes[index]);
					} else {
						// With a declared type, dates are rewrapped to the matching java.sql class
						// before the typed setObject, so a java.util.Date for Types.TIMESTAMP is
						// sent as a Timestamp.
						stmt.setObject(i + 1, converter(value, paramTypes[index]), paramTypes[index]);
					}
				} 
				
                // OUT and INOUT params are registered on callable statements whether or not they
                // were bound above; params without a declared type are never registered.
                if ((paramUsages[index] & OUT) == OUT && 
                 stmt instanceof CallableStatement && 
                 paramTypes[index] != Integer.MIN_VALUE) {
					((CallableStatement)stmt).registerOutParameter(
                     i + 1, paramTypes[index]);
				} 
			}
		} 
	} 
    // The SQL and its values are traced only for rows that count as present.
    if (notNull > 0 && Trace.persistence) {
		StringBuffer params = new StringBuffer();
		for (Iterator i = values.iterator(); i.hasNext(); ) {
			if (params.length() == 0) {
				params.append("; VALUES = ");
			}
			params.append(i.next());
            if (i.hasNext()) params.append(", ");
		}
        Trace.trace(sql + params.toString());
	}
    return notNull > 0;   
  }
  
  /**
   * Copies OUT params back onto object for this row. JDBC position i + 1 is paired with params[i],
   * so this needs the bean placeholders to come first and in params order. A null object returns
   * true and leaves the row decision to setParameters; an OUT array with no slot for row returns
   * false.
   */
  private boolean getParameters(CallableStatement stmt, Object object, int row, KeyFactory keyFactory) throws Exception {
    if(object == null) {
      return true;
	}
    int notNull = row == 0 ? 1 : 0;
    for(int i = 0; i < params.length; i++) {
      if((paramUsages[i] & OUT) == OUT) {
        Member member = new Member(object, params[i]);
        // create is true, so missing objects along the path are instantiated to receive the value.
        fetchSubField(member, subParams[i], row, true, keyFactory);
        Class type = member.getType();
        // OUT arrays receive one element per row; as in binding, byte[] is treated as one value
        // unless the declared type is TINYINT.
        if(type.isArray() && (!type.equals(byte[].class) || paramTypes[i] == Types.TINYINT)) {
          Object array = member.get();
          // The array is written in place and never allocated here, so the field must already hold
          // one.
          if(array == null) {
            String msg = RB.getString(this, 
             "JDBCStatement.fieldNull", member.field.getName());
            throw(new IllegalStateException(msg));
          }
          
          if(row >= Array.getLength(array)) {
            return false;
          } 
          // The element is converted by the setter for the component type; without one,
          // getObject's result is stored, with null for SQL NULL.
          Setter setter = (Setter)setters.get(type.getComponentType());
          if(setter == null) {
            Object value = stmt.getObject(i + 1);
            Array.set(array, row, (stmt.wasNull() ? null : value));
          } else {
            setter.set(array, row, stmt, i + 1);
          }
          notNull++;
        } else {
          // Scalar OUT values overwrite the field using the setter for its exact type, or
          // getObject when there is none.
          Setter setter = (Setter)setters.get(type);
          if(setter == null) {
            Object value = stmt.getObject(i + 1);
            member.set((stmt.wasNull() ? null : value));
          } else {
            setter.set(member, stmt, i + 1);
          }
        }
      }
    }
    return notNull > 0;
  }
  
  public String getSQL() {
    return sql;
  }
  
  /**
   * Writes the 1-based result column to fields[index] after walking subFields[index] with create
   * on, so missing intermediates are built; excluded arrays and collections receive the value at
   * row, and anything else is overwritten.
   */
  private void setField(Object object, int index, ResultSet rs, int column, int row, KeyFactory keyFactory, Map exclude) throws Exception {
    Member member = new Member(object, fields[index]);
    fetchSubField(member, subFields[index], row, true, keyFactory);
    Class type = member.getType();
    /** Array fields in the exclude list receive one element per row.
     */
    if (type.isArray() &&
        ( !type.equals(byte[].class) ||
          rs.getMetaData().getColumnType(column) == Types.TINYINT ) &&
          exclude != null && 
          exclude.get(fields[index].getName()) != null) {
      // The array must already exist and be long enough; a row beyond its length throws
      // ArrayIndexOutOfBoundsException when the slot is set.
      Object array = member.field.get(member.object);
      if(array == null) {
        String msg = RB.getString(this, "JDBCStatement.fieldNull", member.field.getName());
        throw(new IllegalStateException(msg));
      }
      Setter setter = (Setter)setters.get(type.getComponentType());
      if(setter == null) {
          Object value = rs.getObject(column);
          Array.set(array, row, (rs.wasNull() ? null : value));
      } else {
        setter.set(array, row, rs, column);
      }
    }
    else if (type != null && 
     Collection.class.isAssignableFrom(type) && 
     exclude != null && 
     exclude.get(fields[index].getName()) != null) {
       // collType is the member's declared collection class here, and no key of setters is a
       // collection class, so the key factory's class decides how the column is stored.
       List list = (List) member.get();
       // fall back to the key factory's class when the member type is unknown
       Class collType = member.getType();
       if (collType == null)
           collType = keyFactory.getKeyClass();

       Setter setter = (Setter)setters.get(collType);
       if (setter == null)
       {
           // A primitive-like key class stores the converted column directly as element row,
           // replacing an existing element or inserting one; NULL columns are skipped.
           if (ObjectUtil.isObjectPrimitive(keyFactory.getKeyClass().getName()))
           {
               Object o = rs.getObject(column);
               Object value = MathUtil.changeType(o, keyFactory.getKeyClass());
               if (!rs.wasNull()) {
                   if ( row < list.size()) {
                       list.set(row, value);
                   } else {
                       list.add(row, value);
                   }
               }
           }
           else
           {
               // A compound key class gets one object per row, reused if present or created and
               // inserted at row; the column value, converted to the target field's type, is
               // stored under subFields[column - 1], which is subFields[index] because every
               // caller passes column as index + 1.
               Object primKeyObj = null;
               if ( row < list.size())
                   primKeyObj = list.get(row);
               else
               {
                   primKeyObj = keyFactory.getKeyClass().newInstance();
                   list.add(row, primKeyObj);
               }
               Class pKeyFieldClass = ObjectUtil.getType(primKeyObj, subFields[column - 1]);
               Object o = rs.getObject(column);
               Object value = MathUtil.changeType(o, pKeyFieldClass);
               ObjectUtil.setValue(primKeyObj, subFields[column - 1], pKeyFieldClass, value);
           }
       }
       else
            setter.set(list, row, rs, column);
       return;
    }
    else
    {

        // Scalar case: a registered setter reads the column directly; otherwise the column bytes
        // are deserialized as the member's type, loaded by name through the context class loader,
        // and a NULL column gives null.
        Setter setter = (Setter)setters.get(type);
        if(setter == null) {
          Object value = getDeserializedObject(rs, column, type.getName());        
          member.set((rs.wasNull() ? null : value));
        } else {
          setter.set(member, rs, column);
        }
    }
  }
  
  /**
   * Rewrites sql so every placeholder is a bare '?' and records where each value comes from. "a =
   * ?1 and b = ? and c = ?2.addr.zip" becomes "a = ? and b = ? and c = ?" with variables (0,
   * method), (0, bean) and (1, method, "addr.zip"). Bare placeholders are numbered among
   * themselves to index params, and every '?' counts, including one inside a quoted literal.
   */
  private SqlVariable[] parseSql() {
    List vars = new ArrayList();
    String action = sql;
    //
    // look for input and output method params.
    //
    int paramNumber = 0;
    for(int index = 0; (index = action.indexOf('?', index)) != -1; ) {
      //
      // a digit after the '?' is the number of a method parameter
      //
      try {
        if (index + 1 < action.length()
            && Character.isDigit(action.charAt(index+1))) {
          int digitEnd = index + 1;
          while (digitEnd < action.length()
                 && Character.isDigit (action.charAt(digitEnd))) {
            digitEnd++;
          }
          String paramnum = action.substring(index + 1, digitEnd);
          // The SQL numbers are 1-based and stored 0-based; a number too large for int throws
          // NumberFormatException, which the catch below turns into IllegalStateException.
          int paramindex = Integer.parseInt(paramnum) - 1;
          // A dot right after the digits starts a sub-field path. The path ends at the first
          // character that is neither part of a Java identifier nor '.', else at the end of the
          // string. Example: "?1.addr.zip)" yields path "addr.zip".
          if (digitEnd < action.length() && action.charAt(digitEnd) == '.') {
            // pull out the sub-field in the method parameter. 
            int eindex = digitEnd + 1;
            while (eindex < action.length()
                   && (Character.isJavaIdentifierPart(action.charAt(eindex))
                       || action.charAt(eindex) == '.')) {
              eindex++;
            }
            String subvariableName = action.substring(digitEnd + 1, eindex);
            // remove the digit and the subvariable.
            action = action.substring(0, index + 1) 
            + action.substring(eindex);
            // Scanning resumes right after the kept '?', which is now followed directly by the
            // text that came after the path.
            index = index + 1;
            vars.add(new SqlVariable(paramindex, true, subvariableName));
          } else {
            // no subvariable.  Just remove digit.
            action = action.substring(0, index + 1)
            + action.substring(digitEnd);
            // The digits have been removed, so scanning resumes right after the '?'.
            index = index + 1;
            vars.add(new SqlVariable(paramindex, true));
          }          
        } else {
          // A bare '?' binds from the bean; paramNumber counts only these, so it matches the index
          // into params.
          SqlVariable sv = new SqlVariable(paramNumber++, false);
          vars.add(sv);
          index = index + 1;
        }
      } catch (Exception e) {
        // Any parse failure is printed and rethrown as IllegalStateException carrying the SQL text
        // as given.
        e.printStackTrace();
        throw new IllegalStateException(sql);
      }
    } 
    // sql is replaced only after the whole scan, so a failure leaves the text as given.
    sql = action;
    return (SqlVariable[])vars.toArray(new SqlVariable[vars.size()]);
  }
  
  /**
   *  Reads the serialized bytes in the given ResultSet column and returns
   *  the deserialized object.
   */  
  private Object getDeserializedObject(ResultSet rs, int column, String classType) throws Exception
  {
    // load object class using thread's context loader.
    Class cls = Thread.currentThread().getContextClassLoader().loadClass(classType);
    // Delegates to the Class form, which reads the column as bytes for a non-null class.
    return getDeserializedObject(rs, column, cls);
  }
  
  /**
   * A null class reads the column with getObject unchanged; otherwise the column bytes go to
   * ObjectUtil.deserialize.
   */
  private Object getDeserializedObject(ResultSet rs, int column, Class cls)
      throws Exception
  {
    if (cls == null)
        return rs.getObject(column);
    byte[] buffer =  rs.getBytes(column);
    return ObjectUtil.deserialize(buffer);
  }
  
  /**
   * Debug dump of the rewritten SQL, field and param names, each variable's index and origin, and
   * the type codes, where Integer.MIN_VALUE marks a "default" type.
   */
  public String toString() {
  	StringBuffer buf = new StringBuffer();
	buf.append("\nSTATEMENT");
	buf.append("\nACTION >> " + sql);
	buf.append("\nFIELDS >> ");
	for (int i = 0; i < fields.length; i++) {
		buf.append(fields[i].getName() + " , ");
	}
	buf.append("\nVARIABLES >> ");
	for (int i = 0; i < variables.length; i++) {
		buf.append("Index " + variables[i].getIndex() + " = " + variables[i].isMethodParam() + " , ");
	}
	buf.append("\nPARAMS >> ");
	for (int i = 0; i < params.length; i++) {
		buf.append(params[i].getName() + " , ");
	}
	buf.append("\nPARAM TYPES >> ");
	for (int i = 0; i < paramTypes.length; i++) {
		buf.append(paramTypes[i] + " , ");
	}
	buf.append("\nEND OF STATEMENT");
	return buf.toString();
  }
  
  /**
   * One placeholder from parseSql: index is the 0-based method argument number when isMethodParam
   * is true, otherwise the bean param ordinal; subVariable holds the dotted path after "?N." or
   * null.
   */
  final static class SqlVariable {
  	int index;
	String subVariable = null;
	boolean isMethodParam;
	
	SqlVariable(int i, boolean methodParam) {
		index = i;
		isMethodParam = methodParam;
	}
	
	SqlVariable(int i, boolean methodParam, String subVariableName) {
		this(i, methodParam);
		subVariable = subVariableName;
	}
	
	int getIndex() {return index;}
	boolean isSubVariable() {return subVariable != null;}
	String getSubVariable() {return subVariable;}
	boolean isMethodParam() {return isMethodParam;}
    
    /**
     * Equality compares index and origin only, so "?1" and "?1.addr" are equal.
     */
    public boolean equals(Object obj)
    {
        SqlVariable ob = (SqlVariable) obj;
        if(ob.getIndex() == this.getIndex() && ob.isMethodParam() == this.isMethodParam())
            return true;
        return false;
    }
  }
  
  /**
   * A movable reference to a value: with a field it reads and writes that field on object, and
   * with field null object is itself the value; fetchSubField repoints both as it walks a path.
   */
  final static class Member {
    Object object;
    Field field;
    
    Member(Object object, Field field) {
      this.object = object;
      this.field = field;
    }
    
    final public void set(Object object) throws IllegalAccessException {
      if(field == null) {
        this.object = object;
      } else {
        field.set(this.object, object);
      }
    }
    
    final public Object get() throws IllegalAccessException {
      return (field == null) ? object : field.get(object);
    }
    
    /**
     * Declared field type when there is a field, otherwise the runtime class of object, otherwise
     * null.
     */
    final public Class getType() {
      if(field != null) {
        return field.getType();
      } else if(object != null) {
        return object.getClass();
      }
      
      return null;
    }
    
    public String toString() {
      return field.toString();
    }
  }
  
  /**
   * Converts one JDBC value to its Java form; the overloads take a member or an array slot as
   * target and a ResultSet or CallableStatement as source, with 1-based column numbers.
   */
  static abstract class Setter {
    abstract void set(Member member, ResultSet rs, int column) throws Exception;
    abstract void set(Member member, CallableStatement cs, int column) throws Exception;
    abstract void set(Object array, int i, ResultSet rs, int column) throws Exception;
    abstract void set(Object array, int i, CallableStatement cs, int column) throws Exception;
  }
}
