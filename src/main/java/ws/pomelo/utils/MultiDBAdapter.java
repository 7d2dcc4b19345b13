/*
 * Shares one SQLite file among DBAdapters. Adapters must be registered before open: the helper's
 * onCreate runs each registered adapter's creation SQL only when the file is first created, and
 * open then hands the same database to each registered adapter. get joins two tables into objects
 * of a given class.
 */
package ws.pomelo.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class MultiDBAdapter extends DatabaseAdapter {

	public static final String MYDATABASE_NAME = "data.db";
	public static final String MYDATABASE_TABLE = "MY_TABLE_MAIN";
	public static final int MYDATABASE_VERSION = 1;

	public static final String KEY_CONTENT = "Content";

	public class MainSQLiteHelper extends SQLiteOpenHelper {

		public MainSQLiteHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when data.db does not exist yet, so an adapter added in a later release
			// gets no table from here.
			for(int i=0;i<vec.size();i++) db.execSQL(vec.elementAt(i).getDBCreationString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
	Vector<DBAdapter> vec = new Vector<DBAdapter>();
	private SQLiteDatabase sqLiteDatabase;
	private MainSQLiteHelper sqLiteHelper;
	private Context context;

	public MultiDBAdapter(Context c) {
		this.context = c;
	}

	public void register(DBAdapter dba) {
		vec.add(dba);
	}

	public MultiDBAdapter open() {
		sqLiteHelper = new MainSQLiteHelper(context, MYDATABASE_NAME, null,
				MYDATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getReadableDatabase();
		for(int i=0;i<vec.size();i++) vec.elementAt(i).setDB(sqLiteDatabase);
		return this;
	}

	public void close() {
		sqLiteHelper.close();
	}

	/**
	 * Pairs on[i] with eq[i] by index, so eq needs at least on.length entries; on {"id"} and eq
	 * {"owner"} give "A.id = B.owner". Conditions from both objects are joined with " and ", their
	 * arguments kept in order. Returns null if resultClass cannot be instantiated.
	 */
	public <T, Q, R> Vector<R> get(T obj1, String[] on, Q obj2, String[] eq,
			Class<R> resultClass) {
		try {
			Cursor c;
			Class<T> tableClass1 = (Class<T>) obj1.getClass();
			Class<Q> tableClass2 = (Class<Q>) obj2.getClass();
			String table1 = getTableName(tableClass1);
			String table2 = getTableName(tableClass2);
			String clause = "";
			String s;

			if(on!= null && eq != null)
			for (int i = 0; i < on.length; i++) {
				clause += table1 + "." + on[i] + " = " + table2 + "." + eq[i] + " ";
				clause += (i + 1 == on.length ? "" : " and ");
			}

			Vector<String> args = new Vector<String>();
			s = buildSearchString(obj1, "=", args);
			clause += (s.equals("") ? "" : (clause.equals("") ? "" : " and ") + s);
			s = buildSearchString(obj2, "=", args);
			clause += (s.equals("") ? "" : (clause.equals("") ? "" : " and ") + s);
			clause = ((clause.equals("")) ? "" : (" where " + clause));

			c = sqLiteDatabase
					.rawQuery("Select * from " + table1 + ", " + table2 + " "
							+ clause, args.toArray(new String[args.size()]));
			c.moveToFirst();

			Vector<R> res = new Vector<R>();
			for (int i = 0; i < c.getCount(); i++) {
				final R p = resultClass.newInstance();
				// Each field is filled by its own Java type; columns with no matching field, or with
				// an unmapped type, are skipped. With SELECT * a name found in both tables sets the
				// same field twice, and the later column wins.
				fillObject(c, p);
				c.moveToNext();
				res.add(p);
			}
			c.close();

			return res;
		} catch (InstantiationException | IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Index follows registration order.
	 */
	public DBAdapter get(int i) {
		return this.vec.elementAt(i);
	}

}
