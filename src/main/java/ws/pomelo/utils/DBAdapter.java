/*
 * Stores objects of one class T as rows of a table in the SQLite file "data.db". The table is
 * named after the class's simple name and has one column per public field plus an autoincrement
 * _id key. open must run before any other database call, because it builds the handle they all
 * use. Rows become new T objects through fillObject. The non-null fields of an example object
 * become where clauses and ContentValues through the base class.
 */
package ws.pomelo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Vector;

public class DBAdapter<T> extends DatabaseAdapter {
	private SQLiteHelper sqLiteHelper;
    private SQLiteDatabase sqLiteDatabase;
    private Context context;
    /**
     * Public fields of cls, inherited ones included. They define the table's columns, while
     * searches and writes use the declared fields instead.
     */
    private Field[] fld;
    private Class<T> cls;
    public static final int MYDATABASE_VERSION = 1;

    public DBAdapter(Context context, Class<T> q) {
        /* --------------Constructors------------------- */
        this.context = context;
        cls = q;
        fld = cls.getFields();
    }
    
    /**
     * For a class a.b.Item, the text after the last dot gives the table name "Item".
     */
    String getTableName() {
        String clName = cls.getCanonicalName();
        return clName.substring(clName.lastIndexOf(".") + 1);
    }

    /**
     * Public fields String name and Integer count give "CREATE TABLE IF NOT EXISTS Item (_id
     * integer primary key autoincrement, name text, count integer );". A field named _id is
     * skipped because the key column already exists.
     */
    public String getDBCreationString() {
        String s = "CREATE TABLE IF NOT EXISTS " + getTableName()
                + " (_id integer primary key autoincrement";
        for (int i = 0; i < fld.length; i++) {
            if (!fld[i].getName().equals("_id")) {
                s += ", " + fld[i].getName() + " "
                        + java2Sqlite(fld[i].getType().getName());
            }
        }
        s += " );";
        return s;

    }

    /**
     * Every callback runs the IF NOT EXISTS statement, so each class opened on the shared file
     * gets its table even after onCreate has already run once. An existing table gains no columns
     * for fields added to T later.
     */
    public class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context, String name,
                         SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(getDBCreationString());
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            db.execSQL(getDBCreationString());
            super.onOpen(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
            db.execSQL(getDBCreationString());
        }
    }

    /**
     * Getting the writable database runs onCreate or onOpen, so T's table exists when this
     * returns. The method returns this so calls can be chained.
     */
    public DBAdapter<T> open() throws SQLException {
        sqLiteHelper = new SQLiteHelper(context, "data.db",
                null, MYDATABASE_VERSION);
        sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (sqLiteHelper != null)
            sqLiteHelper.close();

    }

    /**
     * T needs a public no-argument constructor. A row whose object cannot be created is logged and
     * skipped, while the cursor still advances.
     */
    public Vector<T> get() {
        Cursor cur = sqLiteDatabase.query(getTableName(), null, null, null,
                null, null, null);
        Log.v("DBA", "Getting from " + getTableName() + " Count: " + cur.getCount());
        Vector<T> v = new Vector<>();
        cur.moveToFirst();
        for (int i = 0; i < cur.getCount(); i++) {
            try {
                T p = cls.newInstance();
                fillObject(cur, p);
                v.add(p);
            }
            catch (InstantiationException | IllegalAccessException e) {
                Log.v("DBA", "Error "+e);
            }
            cur.moveToNext();
        }
        cur.close();
        return v;
    }
    
    /**
     * Returns the first row equal on every non-null field of q, or null when none match.
     */
    public T get(T q) {
        Vector<T> res = this.find(q, "=");
        if (res.size()>0)
            return res.elementAt(0);
        else
            return null;
    }
    
    public void beginTransaction() {
        sqLiteDatabase.beginTransaction();
    }

    /**
     * Ending commits only when success is true; otherwise the work since beginTransaction is
     * rolled back.
     */
    public void endTransaction(boolean success) {
        if(success) 
            sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }
    /**
     * cmp goes between each column and its placeholder. For example, q with name "Ann", count 3
     * and cmp "=" gives "name = ? and count = ?" with the values "Ann" and "3".
     */
    public Vector<T> find(T q, String cmp) {
        Vector<String> data = new Vector<>();
        String s = buildSearchString(q,cmp,data);
        return do_search(s,data);
    }
    
    /**
     * A null q deletes every row; otherwise only rows equal on all non-null fields of q are
     * deleted. Returns the number of rows deleted.
     */
    public int delete(T q) {
        int ret;
        if (q==null) {
            ret = sqLiteDatabase.delete(getTableName(), null,
                null);
        } else {
            Vector<String> v = new Vector<>();
            Log.v("DBA", "Deleting:"+print(q));
            String search = buildSearchString(q,"=",v);
            ret = sqLiteDatabase.delete(getTableName(), search,
               v.toArray(new String[v.size()]));
        }
        return ret;
    }

    Vector<T> do_search(String s, Vector<String> data) {
        Cursor cur = sqLiteDatabase.query(getTableName(), null,
                s, data.toArray(new String[data.size()]), null, null, null);
        Log.v("DBA", "Search string    :" + s);    
        for (int i=0;i<data.size();i++)
            Log.v("DBA", "Search parameters:"+data.elementAt(i));
        Vector<T> v = new Vector<>();
        cur.moveToFirst();
        for (int i = 0; i < cur.getCount(); i++) {
            try {
                T p = cls.newInstance();
                fillObject(cur, p);
                v.add(p);
            }
            catch (InstantiationException | IllegalAccessException e) {
                Log.v("DBA", "Error:" + e);
            }
            cur.moveToNext();
        }
        cur.close();
        return v;
    }

    /**
     * When no row matches search, obj is inserted and 0 is returned. Otherwise obj's non-null
     * fields are written to every match and the updated count is returned, or -1 if the update
     * throws. For example, with search name "Ann" and obj name "Ann", count 4, one such row gets
     * count 4 and the result is 1.
     */
    public int update(T search, T obj, String cmp) {
        Log.v("DBA", "Looking for: "+print(search));
        Vector<T> res = find(search,cmp);
        int ret = -1;
        if (res.size()==0) {
            put(obj);
            Log.v("DBA", "Adding in table "+getTableName()+" "+print(obj));    
            ret = 0;
        } else {
            ContentValues cv = fillCV(obj);
            Vector<String> v = new Vector<>();
            String where = buildSearchString(search, cmp, v);
            Log.v("DBA", "Updating "+ cv+" in table "+getTableName()+" "+where);
            try {
                ret = sqLiteDatabase.update(getTableName(), cv,where ,v.toArray(new String[v.size()]));
            } catch (Exception e) {
                ret=-1;
            } 
        }
        return ret;
    }
    
    public int update(T search, T obj) {
        return update(search, obj, "=");
    }

    /**
     * If fillCV returns null, nothing is inserted and no error is reported.
     */
    public void put(T p) {
        ContentValues cv = fillCV(p);
        if (cv != null) {
            Log.v("DBA", "put "+ cv);
            sqLiteDatabase.insert(getTableName(), null, cv);
        }
    }

	/**
	 * Lets the adapter use a database opened elsewhere instead of calling open.
	 */
	public void setDB(SQLiteDatabase db) {
		sqLiteDatabase = db;
	}   
}
