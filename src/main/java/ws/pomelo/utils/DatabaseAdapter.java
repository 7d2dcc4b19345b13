/*
 * Reflection helpers that map objects of simple classes to SQLite values and back, used by
 * DBAdapter. Only String, Float, Double, Integer, Long and Boolean fields are handled; other types
 * are skipped or yield "unknown type". buildSearchString and fillCV read the declared fields of an
 * object's runtime class, which must be public because no access override is made. fillObject sets
 * the fields named after cursor columns. The shared flag use_null_values decides whether nulls are
 * written and whether NULL columns reset fields, and exportDB copies a database file to external
 * storage.
 */
package ws.pomelo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class DatabaseAdapter {

    /**
     * Off by default. In that case a null field is left out of inserts and updates, so its column
     * keeps its value, and NULL columns are read through the typed cursor getters.
     */
    static boolean use_null_values = false;

    /**
     * Both channels are closed in finally, including when opening the output or the transfer
     * throws.
     */
    static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Copies <data dir>/data/<package>/databases/<name> to <external storage>/Pomelo/<name>,
     * creating the folder when it is missing. Returns true only if the copy completes, and false
     * on any IOException.
     */
    public static boolean exportDB(Context ctx,String MYDATABASE_NAME) {
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        boolean ret = false;

        String currentDBPath = "/data/"+ ctx.getPackageName() +"/databases/"+MYDATABASE_NAME;
        File currentDB = new File(data, currentDBPath);
        File sd_dir = new File(sd,"Pomelo");
        if (!sd_dir.exists())
            sd_dir.mkdirs();
        File backupDB = new File(sd_dir, currentDB.getName());
        try {
            // Returns false for an existing file, which the copy then overwrites.
            backupDB.createNewFile();
            copyFile(currentDB, backupDB);
            ret = true;
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Uses the same rule as DBAdapter.getTableName: the text after the last dot.
     */
    static String getTableName(Class<?> cls) {
        String clName = cls.getCanonicalName();
        return clName.substring(clName.lastIndexOf(".") + 1);
    }

    static String getStringValue(Field f, Object o) throws Exception {
        return java2String(f, o);
    }

    /**
     * Adds one "name cmp ?" per non-null field, joined by " and ", and adds that field's text
     * value to data in step so placeholders and values line up. Returns "" when every field is
     * null, and null on any error, in which case data may already hold some values.
     */
    static String buildSearchString(Object q, String cmp, Vector<String> data) {
        String s = "";
        Field fld[] = q.getClass().getDeclaredFields();
        boolean first = true;
        try {
            for (int i = 0; i < fld.length; i++) {
                if (fld[i].get(q) != null) {
                    if (!first)
                        s += " and ";
                    s += fld[i].getName() + " " + cmp + " ?";
                    data.add(getStringValue(fld[i], q));
                    first=false;
                }
            }

        } catch (Exception e) {
            Log.v("DBA", "ERROR:" + e);
            s = null;
        }
        return s;
    }

    /**
     * Matches full class names case-insensitively, so primitive types such as int are not matched
     * and give "unknown type". Boolean is stored as integer, matching the 1 or 0 that fillCV
     * writes.
     */
    static String java2Sqlite(String t) {
        String ret = "unknown type";
        if (t.equalsIgnoreCase("java.lang.String"))
            ret = "text";
        else if (t.equalsIgnoreCase("java.lang.Float"))
            ret = "real";
        else if (t.equalsIgnoreCase("java.lang.Double"))
            ret = "real";
        else if (t.equalsIgnoreCase("java.lang.Integer"))
            ret = "integer";
        else if (t.equalsIgnoreCase("java.lang.Long"))
            ret = "integer";
        else if (t.equalsIgnoreCase("java.lang.Boolean"))
            ret = "integer";

        return ret;
    }

    /**
     * A null value becomes the text "null" through string concatenation; a Boolean, which must not
     * be null, becomes "1" or "0" as fillCV writes it. Types not listed give "unknown type".
     */
    static String java2String(Field f, Object p) {
        String ret = "unknown type";
        String t = f.getType().getName();
        try {
            if (t.equalsIgnoreCase("java.lang.String"))
                ret = "" + ((String) f.get(p));
            else if (t.equalsIgnoreCase("java.lang.Float"))
                ret = "" + ((Float) f.get(p));
            else if (t.equalsIgnoreCase("java.lang.Double"))
                ret = "" + ((Double) f.get(p));
            else if (t.equalsIgnoreCase("java.lang.Integer"))
                ret = "" + ((Integer) f.get(p));
            else if (t.equalsIgnoreCase("java.lang.Long"))
                ret = "" + ((Long) f.get(p));
            else if (t.equalsIgnoreCase("java.lang.Boolean"))
                ret = ((Boolean) f.get(p)) ? "1" : "0";
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // An unreadable field is printed, and "unknown type" is returned as its value.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Field types not listed are left out. Boolean is written as 1 or 0, or NULL when it is null
     * and use_null_values is on. Any reflection error makes the result null.
     */
    public static ContentValues fillCV(Object p) {
        ContentValues cv = new ContentValues();
        Field f[] = p.getClass().getDeclaredFields();
        try {
            for (int i = 0; i < f.length; i++) {
                Field fld = f[i];
                // With use_null_values on, a null String, Float, Double, Integer or Long field is
                // put as NULL too.
                if ((use_null_values)||(fld.get(p) != null)) {
                    String t = fld.getType().getName();
                    if (t.equalsIgnoreCase("java.lang.String"))
                        cv.put(fld.getName(), (String) fld.get(p));
                    else if (t.equalsIgnoreCase("java.lang.Float"))
                        cv.put(fld.getName(), (Float) fld.get(p));
                    else if (t.equalsIgnoreCase("java.lang.Double"))
                        cv.put(fld.getName(), (Double) fld.get(p));
                    else if (t.equalsIgnoreCase("java.lang.Integer"))
                        cv.put(fld.getName(), (Integer) fld.get(p));
                    else if (t.equalsIgnoreCase("java.lang.Long"))
                        cv.put(fld.getName(), (Long) fld.get(p));
                    else if (t.equalsIgnoreCase("java.lang.Boolean"))
                        cv.put(fld.getName(), fld.get(p) == null ? null
                                : ((Boolean) fld.get(p)) ? 1 : new Integer(0));

                }
            }
        } catch (Exception e) {
            // put sees the null and inserts nothing.
            cv = null;
        }
        return cv;
    }

    /**
     * Lists public fields only, for example "name:Ann; count:3; ". An error ends the text at the
     * field where it happened.
     */
    public static String print(Object p) {
        String s = "";
        try {
            Field f[] = p.getClass().getFields();
            for (int i = 0; i < f.length; i++) {
                Field fld = f[i];
                s += fld.getName() + ":" + fld.get(p) + "; ";
            }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Writes one line per element, for example "DB:\n[0]:name:Ann; \n".
     */
    public static String print(Vector<?> p) {
        String s = "DB:\n";
        for (int i = 0; i < p.size(); i++) {
            s += "[" + i + "]:";
            s += print(p.elementAt(i)) + "\n";
        }
        return s;
    }

    /**
     * For each cursor column, sets the declared field of the same name according to its type. A
     * column with no such field, such as _id when T lacks one, or a failing set, is skipped
     * silently. A Boolean is true when the stored integer is above 0, and fields of other types
     * are left unchanged.
     */
    public void fillObject(Cursor cur, Object p) {
        for (int i = 0; i < cur.getColumnCount(); i++) {
            try {
                Field f = p.getClass().getDeclaredField(cur.getColumnName(i));
                if ((use_null_values)&&(cur.isNull(i))){
                    f.set(p, null);                
                }
                else switch (f.getType().getName()) {
                case "java.lang.Integer":
                    f.set(p, cur.getInt(i));
                    break;
                case "java.lang.Float":
                    f.set(p, cur.getFloat(i));
                    break;
                case "java.lang.Double":
                    f.set(p, cur.getDouble(i));
                    break;
                case "java.lang.Boolean":
                    f.set(p, cur.getInt(i) > 0);
                    break;
                case "java.lang.Long":
                    f.set(p, cur.getLong(i));
                    break;
                case "java.lang.String":
                    f.set(p, cur.getString(i));
                    break;
                }
            } catch (Exception e) {
            }
        }
    }

}
