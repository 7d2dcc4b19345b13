/*
 * Tests the reflection-based database helpers. DBAdapter stores objects of plain classes whose
 * public boxed fields act as columns, and it finds rows by comparing only the non-null fields. It
 * also updates, deletes and exports data.db to Pomelo/ on external storage. MultiDBAdapter joins
 * the tables of registered adapters into a third class. onDevice is shared with HelpersTest to
 * make export paths resolve as they do on a phone.
 */
package ws.pomelo.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import ws.pomelo.utils.test.DataBaseTest;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Fields are boxed so that null can mean "no value / not part of the filter".
	 */
	public static class Person { public String name; public Integer age; public Integer city; public Boolean vip; }
	public static class City { public Integer cid; public String cname; }
	/**
	 * Takes name and vip from Person and cname from City in a join.
	 */
	public static class Row { public String name; public String cname; public Boolean vip; }

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void screenShowsStoredRowAndDatabaseIsExported() throws Throwable {
		ViewGroup content = Robolectric.setupActivity(DataBaseTest.class).findViewById(android.R.id.content);
		// The demo activity shows text that includes the stored row's value.
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("string:It works!"));
		onDevice(app, () -> {
			assertTrue(DatabaseAdapter.exportDB(app, "data.db"));
			// The exported copy must match the live database byte for byte.
			assertArrayEquals(Files.readAllBytes(app.getDatabasePath("data.db").toPath()),
					Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Pomelo/data.db").toPath()));
		});
	}

	@Test
	public void adapterStoresFindsUpdatesAndDeletes() {
		DBAdapter<Person> d = new DBAdapter<>(app, Person.class).open();
		d.put(p("Ann", 30, 1, true));
		d.put(p("Bob", 40, 2, false));
		d.put(p("Cy", 50, 1, null));
		// Only age is set, so the where clause is age > 35: 40 and 50 match, 30 does not.
		assertEquals("Bob Cy", names(d.find(p(null, 35, null, null), ">")));
		assertEquals("Ann Cy", names(d.find(p(null, null, 1, null), "=")));
		assertEquals("Ann", names(d.find(p(null, null, null, true), "=")));
		// A null vip matches neither true nor false, so the third person appears in neither
		// result.
		assertEquals("Bob", names(d.find(p(null, null, null, false), "=")));
		assertTrue(d.get(p("Ann", null, null, null)).vip);
		assertFalse(d.get(p("Bob", null, null, null)).vip);
		// Booleans are stored as 1 and 0, as the raw query by insertion order shows.
		Cursor c = app.openOrCreateDatabase("data.db", 0, null).rawQuery("select vip from Person order by _id", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.moveToNext();
		assertEquals(0, c.getInt(0));
		c.close();
		// Rows with city 1 get city 3. Only non-null fields of the new value are written, since
		// names survive.
		assertEquals(2, d.update(p(null, null, 1, null), p(null, null, 3, null)));
		// Both set fields are compared with >=: the rows 30/3 and 50/3 match, and 40/2 does not.
		assertEquals("Ann Cy", names(d.find(p(null, 30, 3, null), ">=")));
		// No row matched, so 0 is returned, yet the next line shows the object was added anyway.
		assertEquals(0, d.update(p("Dee", null, null, null), p("Dee", 20, 2, null)));
		assertEquals("Ann Bob Cy Dee", names(d.get()));
		assertEquals(1, d.delete(p("Bob", null, null, null)));
		// A null filter deletes every row and returns the count of the three left.
		assertEquals(3, d.delete(null));
		assertTrue(d.get().isEmpty());
	}

	@Test
	public void nullFieldsAreWrittenAsNullWhenAsked() {
		DBAdapter<Person> d = new DBAdapter<>(app, Person.class).open();
		// A static switch that every adapter sees; the finally block restores it so other tests
		// get the default.
		DatabaseAdapter.use_null_values = true;
		try {
			d.put(p("Ann", 30, null, null));
			Person x = d.get().firstElement();
			assertEquals("Ann", x.name);
			// With the switch on, a null field is written as null and reads back as null rather
			// than false.
			assertNull(x.vip);
		} finally {
			DatabaseAdapter.use_null_values = false;
		}
	}

	@Test
	public void multiAdapterJoinsTwoTables() {
		DBAdapter<Person> dp = new DBAdapter<>(app, Person.class);
		DBAdapter<City> dc = new DBAdapter<>(app, City.class);
		MultiDBAdapter m = new MultiDBAdapter(app);
		m.register(dp);
		m.register(dc);
		// Both adapters are registered before the shared open.
		m.open();
		dp.put(p("Ann", 30, 1, true));
		dp.put(p("Bob", 40, 2, false));
		dp.put(p("Cy", 50, 1, null));
		City c = new City();
		for (String n : new String[]{"Paris", "Rome"}) {
			// Paris gets cid 1 and Rome gets cid 0, matching the city values used for the people.
			c.cid = n.length() - 4;
			c.cname = n;
			dc.put(c);
		}
		// Clearing cid leaves only cname as the City filter; the join is Person.city = City.cid.
		c.cid = null;
		c.cname = "Paris";
		String s = "";
		// An empty Person filters nothing, so all people in Paris come back. The null vip stored
		// without the switch reads back as false.
		for (Row r : m.get(new Person(), new String[]{"city"}, c, new String[]{"cid"}, Row.class))
			s += r.name + "@" + r.cname + ":" + r.vip + " ";
		assertEquals("Ann@Paris:true Cy@Paris:false ", s);
		// Without join columns the filters alone make the where clause.
		c.cname = "Rome";
		Row r = m.get(p("Bob", null, null, null), null, c, null, Row.class).firstElement();
		assertEquals("Bob@Rome:false", r.name + "@" + r.cname + ":" + r.vip);
	}

	// A device keeps an app's files under <data dir>/data/<package>; the host's data dir is set so.
	static void onDevice(Application app, ThrowingRunnable r) throws Throwable {
		// Makes <parent>/android-data/data/<package> a link to the real data directory.
		File d = new File(app.getDataDir().getParentFile(), "android-data");
		new File(d, "data").mkdirs();
		Files.createSymbolicLink(new File(d, "data/" + app.getPackageName()).toPath(), app.getDataDir().toPath());
		Object old = ReflectionHelpers.getStaticField(Environment.class, "DIR_ANDROID_DATA");
		// Environment builds its app paths from this static field; it is swapped through
		// reflection.
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", d);
		try {
			r.run();
		} finally {
			// Restored even if the body throws, so other tests see the normal paths.
			ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", old);
		}
	}

	/**
	 * Builds a Person; each null argument leaves that field out of filters and updates.
	 */
	private static Person p(String n, Integer a, Integer c, Boolean v) {
		Person x = new Person();
		x.name = n;
		x.age = a;
		x.city = c;
		x.vip = v;
		return x;
	}

	/**
	 * Joins the names in result order with single spaces.
	 */
	private static String names(Vector<Person> v) {
		String s = "";
		for (Person x : v)
			s += x.name + " ";
		return s.trim();
	}
}
