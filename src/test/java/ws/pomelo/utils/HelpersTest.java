/*
 * Tests the helpers in Commands, Utils, WaitLocation, InetUtils and ImportExportDB on the
 * Robolectric host. It covers string sets in preferences, accessibility and package checks, and
 * contact lookups through a fake contacts provider. It also covers mobile-data switching recorded
 * by a proxy, array and zip helpers, location fixes kept across instances, host IP addresses and
 * the classifier database export.
 */
package ws.pomelo.utils;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void stringSetsInPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// Each value is added twice, with the flag set only for "b"; duplicates collapse, leaving
		// {a, b}.
		for (String v : new String[]{"a", "b", "a", "b"})
			Commands.addToStringSet(sp, "s", v, v.equals("b"));
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), Commands.getStringSet(sp, "s"));
		Commands.removeFromStringSet(sp, "s", "a");
		assertFalse(Commands.existInStringSet(sp, "s", "a"));
		assertTrue(Commands.existInStringSet(sp, "s", "b"));
		Commands.clearStringSet(sp, "s");
		// After clearing, the set holds only the value added later.
		Commands.addToStringSet(sp, "s", "c", false);
		assertEquals(new HashSet<>(Arrays.asList("c")), Commands.getStringSet(sp, "s"));
	}

	@Test
	public void accessibilityAndPackageChecks() {
		ContentResolver cr = app.getContentResolver();
		Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// Services are colon separated as package/class.
		Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/b:pkg/Svc");
		// The match ignores case and needs the whole component, since the bare package fails on
		// the next line.
		assertTrue(Commands.isAccessibilityEnabled(app, "PKG/svc"));
		assertFalse(Commands.isAccessibilityEnabled(app, "pkg"));
		Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
		// The global switch is off, so even a listed service counts as disabled.
		assertFalse(Commands.isAccessibilityEnabled(app, "a/b"));
		assertFalse(Commands.isPackageInstalled(app, "com.whatsapp"));
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(pi);
		assertTrue(Commands.isPackageInstalled(app, "com.whatsapp"));
	}

	/**
	 * A fake contacts provider. It returns one row only for a phone query whose selection starts
	 * with "display_name like" and whose first argument is the known name. Each projected column
	 * gets the name for DISPLAY_NAME and the number for any other column.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			if (u.equals(Phone.CONTENT_URI) && s.startsWith(Phone.DISPLAY_NAME + " like") && a[0].equals("Ann")) {
				Object[] row = new Object[p.length];
				for (int i = 0; i < p.length; i++)
					row[i] = p[i].equals(Phone.DISPLAY_NAME) ? "Ann" : "+34600111222";
				c.addRow(row);
			}
			return c;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void contactLookups() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		assertEquals("+34600111222", Commands.getPhoneNumber(app, "Ann"));
		// An unknown contact gives the literal "Unsaved".
		assertEquals("Unsaved", Commands.getPhoneNumber(app, "Bob"));
		assertArrayEquals(new String[]{"+34600111222", "Ann"}, Commands.getPhoneNumberAndName(app, "Ann"));
		// The pair is ordered number, then name; a miss gives two empty strings.
		assertArrayEquals(new String[]{"", ""}, Commands.getPhoneNumberAndName(app, "Bob"));
	}

	/**
	 * Adds setMobileDataEnabled(boolean) to the proxy installed as mService, so a call of that
	 * name on it is recorded.
	 */
	public interface MobileData {
		void setMobileDataEnabled(boolean on);
	}

	@Test
	public void dataOffTurnsMobileDataOffAndOnRestoresIt() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		final List<Object> set = new ArrayList<>();
		ReflectionHelpers.setField(cm, "mService", Proxy.newProxyInstance(Commands.class.getClassLoader(), new Class<?>[]{
				ConnectivityManager.class.getDeclaredField("mService").getType(), MobileData.class}, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				// Records the first argument of every call on the proxy; the list order is the
				// call order.
				return set.add(a[0]);
			}
		}));
		Commands.setDataEnabled(app, false); // mobile data is connected
		Commands.setDataEnabled(app, true);
		// Two calls were made, off then on, in that order.
		assertEquals("[false, true]", set.toString());
	}

	@Test
	public void arrayAndZipHelpers() throws Exception {
		// removeElem returns a copy without the element at the given index for each array type.
		assertArrayEquals(new String[]{"a", "c"}, Utils.removeElem(new String[]{"a", "b", "c"}, 1));
		assertArrayEquals(new int[]{1, 2}, Utils.removeElem(new int[]{0, 1, 2}, 0));
		assertArrayEquals(new long[]{5}, Utils.removeElem(new long[]{5, 6}, 1));
		Vector<Long> v = new Vector<>(Arrays.asList(3L, -1L, 12345678901L));
		// v2s joins with spaces. Negative values and values beyond int range survive the round
		// trip through s2v.
		assertEquals("3 -1 12345678901", Utils.v2s(v));
		assertEquals(v, Utils.s2v(Utils.v2s(v)));
		File dir = new File(app.getFilesDir(), "z");
		dir.mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "a.zip")))) {
			// The entries are a directory, a file in it and a name that climbs out of the target
			// directory; each entry's content is its own name.
			for (String n : new String[]{"d/", "d/in.txt", "../evil.txt"}) {
				z.putNextEntry(new ZipEntry(n));
				z.write(n.getBytes());
			}
		}
		// Unpacking reports success even though one entry is not written outside the target.
		assertTrue(Utils.unpackZip(dir.getPath(), "a.zip"));
		assertEquals("d/in.txt", new String(Files.readAllBytes(new File(dir, "d/in.txt").toPath())));
		// The climbing entry must not appear in the parent of the target directory.
		assertFalse(new File(app.getFilesDir(), "evil.txt").exists());
	}

	@Test
	public void waitLocationPrefersGpsAndRestoresTheSavedFix() {
		List<Location> got = new ArrayList<>();
		WaitLocation w = new WaitLocation(app, got::add);
		// There is no fix before any update arrives.
		assertFalse(w.isAvailable());
		w.onResume();
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// onResume registers the object with both GPS and network providers.
		assertTrue(lm.getLocationUpdateListeners(GPS_PROVIDER).contains(w));
		assertTrue(lm.getLocationUpdateListeners(NETWORK_PROVIDER).contains(w));
		w.onLocationChanged(fix(NETWORK_PROVIDER, 1.5));
		w.onLocationChanged(fix(GPS_PROVIDER, 40.4168));
		w.onLocationChanged(fix(NETWORK_PROVIDER, 9));
		// After a GPS fix, a later network fix is not passed on, so only 2 of the 3 fixes reach
		// the callback.
		assertEquals(2, got.size());
		assertEquals(GPS_PROVIDER, w.getLastKnownLocation().getProvider());
		// A new instance without a callback still returns the GPS fix, so the last fix outlives
		// the first object.
		Location l = new WaitLocation(app).getLastKnownLocation();
		assertEquals(40.4168, l.getLatitude(), 1e-6);
		assertEquals(-40.4168, l.getLongitude(), 1e-6);
	}

	@Test
	public void deviceAddresses() throws Exception {
		// true asks for IPv4 and false for IPv6; the IPv6 result may be empty on a host without
		// one.
		String v4 = InetUtils.getIPAddress(true), v6 = InetUtils.getIPAddress(false);
		assertTrue(v4, v4.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
		InetAddress a = InetAddress.getByName(v4);
		assertFalse(a.isLoopbackAddress());
		// The IPv4 address must belong to a real interface of the host.
		assertNotNull(NetworkInterface.getByInetAddress(a));
		// The IPv6 text must not carry a "%" zone suffix.
		assertFalse(v6, v6.contains("%"));
		if (!v6.isEmpty())
			assertTrue(v6, InetAddress.getByName(v6) instanceof Inet6Address && !InetAddress.getByName(v6).isLoopbackAddress());
	}

	@Test
	public void classifierDatabaseIsExported() throws Throwable {
		DatabaseTest.onDevice(app, () -> {
			// There is no classifier.db yet, so the export reports failure.
			assertFalse(ImportExportDB.exportDB(app));
			File db = app.getDatabasePath("classifier.db");
			db.getParentFile().mkdirs();
			Files.write(db.toPath(), new byte[]{1, 2, 3});
			// Once the file exists, it is copied to Pomelo/classifier.db unchanged.
			assertTrue(ImportExportDB.exportDB(app));
			assertArrayEquals(new byte[]{1, 2, 3},
					Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Pomelo/classifier.db").toPath()));
		});
	}

	/**
	 * The longitude is the negated latitude, so a single number checks both coordinates.
	 */
	private static Location fix(String provider, double lat) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(-lat);
		return l;
	}
}
