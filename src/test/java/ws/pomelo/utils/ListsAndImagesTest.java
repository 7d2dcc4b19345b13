/*
 * Tests the list, image and dialog helpers of the utils library as the app uses them. Covered are
 * MyAdapter rows with the ImageLoader memory cache and the SimpleListAdapter image sources.
 * Further tests check that the library's R numbers name the app's resources and cover
 * IconListAdapter clicks, moves, removals and view reuse. The rest cover fill-width resizing,
 * three autocomplete filters, ClearableEditText and PomeloAlertDialog. Images load on the loader's
 * executor and filters publish on the main looper, so shown and filter wait by polling.
 */
package ws.pomelo.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import ws.pomelo.shutapp.MyAdapter;
import ws.pomelo.shutapp.PopupActivity;

@RunWith(RobolectricTestRunner.class)
public class ListsAndImagesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		// as on a device, a missing or broken image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@Test
	public void rowShowsTextsAndItsImageComesFromMemoryTheSecondTime() throws Exception {
		MyAdapter a = new MyAdapter(app, new String[]{"Ann"}, new String[]{"hi"}, new String[]{"12:00"},
				new int[]{Color.RED}, new String[]{"@drawable/ic_launcher"});
		// The private loader is read so shown can wait on its executor.
		ImageLoader il = ReflectionHelpers.getField(a, "imageLoader");
		View row = a.getView(0, null, null);
		// The first getView starts an asynchronous load; shown waits for it to finish.
		Bitmap b = shown(row, ws.pomelo.shutapp.R.id.icon, il);
		assertEquals("Ann hi 12:00", t(row, ws.pomelo.shutapp.R.id.text1) + " " + t(row, ws.pomelo.shutapp.R.id.text2)
				+ " " + t(row, ws.pomelo.shutapp.R.id.text3));
		assertEquals(Color.RED, ((TextView) row.findViewById(ws.pomelo.shutapp.R.id.text2)).getCurrentTextColor());
		// The "@drawable/..." string was resolved to the app's resource.
		assertTrue(shadowOf(b).getDescription().contains("resource:ws.pomelo.shutapp:drawable/ic_launcher"));
		row = a.getView(0, null, null);
		// Rebuilding the row sets the very same Bitmap at once, with no wait, so it came from
		// memory.
		assertSame(b, bitmap(row, ws.pomelo.shutapp.R.id.icon));
		assertEquals(View.VISIBLE, row.findViewById(ws.pomelo.shutapp.R.id.icon).getVisibility());
	}

	@Test
	public void simpleRowsShowFileAndContentImages() throws Exception {
		File f = new File(app.getFilesDir(), "p.png");
		// Writes a real 30x20 PNG on the host so it decodes with the real-data setting.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", f);
		Uri u = Uri.parse("content://media/external/images/media/1");
		// The content URI yields the same PNG bytes.
		shadowOf(app.getContentResolver()).registerInputStream(u, new FileInputStream(f));
		SimpleListAdapter a = new SimpleListAdapter(app, new String[]{"file", "uri"}, new String[]{f.getPath(), u.toString()});
		ImageLoader il = ReflectionHelpers.getField(a, "imageLoader");
		View r0 = a.getView(0, null, null), r1 = a.getView(1, null, null);
		assertEquals("file", t(r0, R.id.tw0));
		// a file is resized to the loader's 70x70; a content image is kept as it came
		assertEquals(70, shown(r0, R.id.iw0, il).getWidth());
		assertEquals(30, shown(r1, R.id.iw0, il).getWidth());
	}

	@Test
	public void libraryNumbersNameTheAppResources() throws Exception {
		Resources r = app.getResources();
		// Each entry is type/name in the library's R classes.
		for (String s : ("layout/ws_pomelo_utils_layout_purchase layout/ws_pomelo_utils_row_adapter_main_list "
				+ "layout/ws_pomelo_utils_row_adapter_simple drawable/add drawable/ic_go drawable/ic_stub "
				+ "drawable/laoding_200 drawable/loading id/row_lay id/row_inn_lay id/drag_handle id/labelo id/label2 "
				+ "id/label3 id/label4 id/star id/star4 id/selected id/go_to id/lay_goto id/tw0 id/iw0 id/line1 "
				+ "id/line2 id/line3 id/line4 id/line5").split(" ")) {
			String[] n = s.split("/");
			// Reads the library constant by reflection.
			int id = Class.forName("ws.pomelo.utils.R$" + n[0]).getField(n[1]).getInt(null);
			// The app's Resources must resolve that number to the same type and name.
			assertEquals(s, r.getResourceTypeName(id) + "/" + r.getResourceEntryName(id));
		}
	}

	@Test
	public void iconListShiftsExtraButtonAndKeepsIds() {
		Activity act = popup();
		IconListAdapter a = new IconListAdapter(act, new String[]{"A", "B", "C"}, new String[]{"a", "b", "c"}, null);
		// The extra button takes position 0 and shifts every item down by one.
		a.addExtraButton("New", "", R.drawable.add);
		ListView lv = new ListView(act);
		lv.setAdapter(a);
		assertEquals(4, a.getCount());
		assertEquals("New", t(a.getView(0, null, lv), R.id.labelo));
		assertEquals("A", t(a.getView(1, null, lv), R.id.labelo));
		List<String> log = new ArrayList<>();
		// A listener built as a proxy that logs the method name followed by its first argument.
		a.setItemClickedListener((OnItemClicked) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{OnItemClicked.class}, (p, m, x) -> log.add(m.getName() + x[0])));
		a.manageClick(lv);
		lv.performItemClick(null, 0, 0);
		lv.performItemClick(null, 2, 2);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 3);
		// Positions map to items past the extra button: 0 is the add button, 2 is item 1 and 3 is
		// item 2.
		assertEquals("[onAddClicked0, onItemClicked1, onItemLongClicked2]", log.toString());
		a.setItemClickedListener(null); // a long press with no listener is ignored
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 3);
		// The item with id 0 moves to the end, giving ids 1, 2, 0.
		a.move(0, 2);
		assertArrayEquals(new long[]{1, 2, 0}, a.getIds());
		a.remove(1);
		// Index 1 now holds id 2; removing it leaves 1, 0 and records 2 as removed.
		assertArrayEquals(new long[]{1, 0}, a.getIds());
		assertEquals("[2]", a.getRemoved().toString());
		assertEquals(3, a.getCount());
		// The count includes the extra button, and position 2 is item index 1, id 0, whose label
		// is "A".
		assertEquals("A", t(a.getView(2, null, lv), R.id.labelo));
		// No extra button here; D has an empty second text while E has all of them set.
		IconListAdapter r = new IconListAdapter(act, new String[]{"D", "X", "E"}, new String[]{"", "x", "e"}, null);
		r.setShowGoto(2, true);
		r.setRate(2, "5");
		r.setShowCheckBox(true);
		r.setCheckBoxValues(new boolean[]{false, false, true});
		r.remove(1); // E takes the place of X with its goto button, star text and check
		// The row built for D is reused for E, so every per-row setting must be reapplied rather
		// than inherited.
		View row = r.getView(1, r.getView(0, null, lv), lv); // the row of D, recycled for E
		assertEquals(View.VISIBLE, row.findViewById(R.id.label2).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.go_to).getVisibility());
		assertEquals("5", t(row, R.id.label4));
		assertTrue(((CheckBox) row.findViewById(R.id.selected)).isChecked());
		r.setStarIcons(new int[]{0, R.drawable.ic_go});
		// The star icon array is indexed by position, and index 1 is non-zero, so star4 shows.
		assertEquals(View.VISIBLE, r.getView(1, r.getView(0, null, lv), lv).findViewById(R.id.star4).getVisibility());
	}

	@Test
	public void fillWidthKeepsTheRatioOfEachImage() {
		ImageLoader il = new ImageLoader(app, "fill");
		// Target width becomes the screen width, and the height keeps each bitmap's ratio.
		il.setFillWidth((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
		int w = app.getResources().getDisplayMetrics().widthPixels;
		// A 100x50 bitmap gets height w/2, while a 50x100 one gets 2w.
		assertEquals(w / 2, il.writeResizedBitmap("a", Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)).getHeight());
		assertEquals(w * 2, il.writeResizedBitmap("b", Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888)).getHeight());
	}

	@Test
	public void autoCompleteAdaptersPublishFetchedRows() throws Exception {
		AutoCompleteAdapter a1 = new AutoCompleteAdapter(app, android.R.layout.simple_list_item_1, android.R.id.text1,
				new ArrayList<String>());
		boolean[] done = {false};
		a1.setWebService(new AutoCompleteAdapter.Fetcher() {
			// Adds one row built from the typed text, with "one" as its second text.
			public void fetch(String c, ArrayList<DoubleString> d) {
				d.add(new DoubleString(c + "1", "one"));
			}

			public void done() {
				done[0] = true;
			}
		});
		filter(a1.getFilter(), "ab");
		// done() is called once the fetch has ended.
		assertTrue(done[0]);
		assertEquals("ab1", a1.getItem(0));
		// A row shows the item and its second text.
		assertEquals("ab1 one", texts(a1.getView(0, null, null)));
		AutoCompleteAdapter2 a2 = new AutoCompleteAdapter2(app, Arrays.asList("a", "b"));
		// Built from plain strings, each row shows its text twice.
		assertEquals("b b", texts(a2.getView(1, null, null)));
		filter(a2.getFilter(), "b");
		assertEquals(1, a2.getCount());
		assertEquals("b b", texts(a2.getView(0, null, null)));
		AutoCompleteAdapter3 a3 = new AutoCompleteAdapter3(app);
		a3.setWebService(c -> new ArrayList<DoubleString>());
		filter(a3.getFilter(), "zz");
		assertEquals(1, a3.getCount());
		// An empty result becomes a single placeholder row with the no-results text in two
		// languages.
		assertEquals("No results Ning\u00fan elemento encontrado", texts(a3.getView(0, null, null)));
		a3 = new AutoCompleteAdapter3(app, new String[]{"x"}, new String[]{"y"});
		filter(a3.getFilter(), "x");
		// Given arrays, it filters locally and pairs each item with its second text.
		assertEquals("x y", texts(a3.getView(0, null, null)));
	}

	@Test
	public void clearButtonAndDialogItems() {
		Activity act = popup();
		ImageView close = act.findViewById(ws.pomelo.shutapp.R.id.b2);
		EditText et = new EditText(act);
		// Watches the text and shows the b2 button of the activity only while text is present; a
		// click clears the text and hides the button.
		et.addTextChangedListener(new ClearableEditText(act, ws.pomelo.shutapp.R.id.b2));
		et.setText("hola");
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertEquals("", et.getText().toString());
		assertEquals(View.GONE, close.getVisibility());
		int[] got = {0};
		PomeloAlertDialog d = new PomeloAlertDialog(act);
		// getId maps the clicked position back to its string resource id.
		d.setItems(new int[]{ws.pomelo.shutapp.R.string.close}, (x, w) -> got[0] = d.getId(w));
		// Appends a second item after the one given to setItems.
		d.add(ws.pomelo.shutapp.R.string.read);
		AlertDialog dlg = d.show();
		assertEquals(app.getString(ws.pomelo.shutapp.R.string.read), dlg.getListView().getAdapter().getItem(1).toString());
		dlg.getListView().performItemClick(null, 1, 1);
		assertEquals(ws.pomelo.shutapp.R.string.read, got[0]);
	}

	private static Activity popup() {
		// Starts the popup with empty s1, s2, s3 and i1 arrays, the extras the popup intents in
		// these tests carry.
		Intent i = new Intent().putExtra("s1", new String[0]).putExtra("s2", new String[0])
				.putExtra("s3", new String[0]).putExtra("i1", new int[0]);
		return Robolectric.buildActivity(PopupActivity.class, i).setup().get();
	}

	private static Bitmap shown(View row, int id, ImageLoader il) throws Exception {
		ThreadPoolExecutor ex = (ThreadPoolExecutor) il.executorService;
		// Polls for up to 100 × 50 ms until every submitted task has completed.
		for (int i = 0; i < 100 && ex.getCompletedTaskCount() < ex.getTaskCount(); i++)
			Thread.sleep(50);
		// Runs the main-thread posts that set the loaded bitmap on the view.
		ShadowLooper.idleMainLooper();
		return bitmap(row, id);
	}

	private static Bitmap bitmap(View row, int id) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
	}

	private static void filter(Filter f, String s) throws Exception {
		boolean[] end = {false};
		// Filtering runs off the main thread and the listener fires after results are published on
		// the main looper.
		f.filter(s, n -> end[0] = true);
		// Idles the looper between sleeps, up to 200 × 10 ms, until the listener has fired.
		for (int i = 0; i < 200 && !end[0]; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(end[0]);
	}

	private static String t(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String texts(View v) {
		ViewGroup g = (ViewGroup) v;
		// Joins the texts of the row's first two children with a space.
		return ((TextView) g.getChildAt(0)).getText() + " " + ((TextView) g.getChildAt(1)).getText();
	}
}
