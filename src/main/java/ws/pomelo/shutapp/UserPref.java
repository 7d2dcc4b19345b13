/*
 * Lists every sender known from the Test table or from stored WMessage rows, with group members
 * folded into their group, showing popup and voice state in its colour. Tapping a sender opens a
 * menu whose first two items toggle those states and whose third picks a colour. Each choice
 * writes a new Test row through save(), which updates the table and rebuilds the whole list with
 * fill().
 */
package ws.pomelo.shutapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import ws.pomelo.utils.DBAdapter;
import ws.pomelo.utils.PomeloAlertDialog;

/**
 * Per-sender settings kept in the Test table and read by ShutAppService: _popup 255 keeps a sender
 * out of popups, _lang "mute" keeps it from being spoken, _color colours its messages (0 is none).
 */
public class UserPref extends ListActivity {

	// In the order of R.array.colour_entries.
	static final int[] COLORS = {0, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

	/**
	 * Opened in onCreate and used by fill() and save() for the rest of the activity's life.
	 */
	private DBAdapter<Test> dba;
	/**
	 * Holds the rows in list order, so onListItemClick finds a sender by position; fill() replaces
	 * it on every call.
	 */
	private Vector<Test> users;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dba = new DBAdapter<Test>(this, Test.class);
		dba.open();
		fill();
	}

	/**
	 * A sender seen only in messages gets a fresh Test(name) that is added to the list here, not
	 * written to the table, until a setting for it is saved.
	 */
	void fill() {
		users = dba.get();
		DBAdapter<WMessage> dba2 = new DBAdapter<WMessage>(this, WMessage.class);
		dba2.open();
		for (WMessage m : dba2.get()) {
			// A group message "user @ group" belongs to the group "@ group".
			String name = m.name.contains(" @ ") ? m.name.substring(m.name.indexOf("@")) : m.name;
			boolean known = false;
			// New senders are appended to users inside the message loop, so two messages from the
			// same group still give one row.
			for (Test t : users)
				known |= name.equals(t._name);
			if (!known)
				users.add(new Test(name));
		}
		dba2.close();
		// ByName is an inner comparator, so it needs a Test instance to be created from.
		Collections.sort(users, new Test().new ByName());

		String[] names = new String[users.size()], states = new String[users.size()];
		int[] colors = new int[users.size()];
		for (int i = 0; i < users.size(); i++) {
			Test t = users.elementAt(i);
			names[i] = t._name;
			states[i] = getString(popupOn(t) ? R.string.popups_on : R.string.popups_off) + ", "
					+ getString(voiceOn(t) ? R.string.voice_on : R.string.voice_muted);
			// Null and 0 both mean no colour and draw the row in white; 0 is also COLORS[0].
			colors[i] = t._color == null || t._color == 0 ? Color.WHITE : t._color;
		}
		setListAdapter(new MyAdapter(this, names, states, new String[users.size()], null, colors));
	}

	/**
	 * Any value other than 255, including null for a sender never saved, counts as popups on.
	 */
	static boolean popupOn(Test t) {
		return t._popup == null || t._popup != 255;
	}

	/**
	 * Only the exact string "mute" counts as muted; null or any language code counts as voice on.
	 */
	static boolean voiceOn(Test t) {
		return !"mute".equals(t._lang);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Test t = users.elementAt(position);
		final PomeloAlertDialog d = new PomeloAlertDialog(this);
		d.setTitle(t._name);
		d.setItems(new int[]{popupOn(t) ? R.string.popups_on : R.string.popups_off,
				voiceOn(t) ? R.string.voice_on : R.string.voice_muted, R.string.colour},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each choice builds a new row holding the name and one changed field,
						// rather than editing t.
						final Test row = new Test(t._name);
						// The item's string id names the current state, so a tap flips it: "popups
						// on" stores 255 (off), "popups off" stores 0 (on), "voice on" stores
						// "mute", and the remaining case, "voice muted", stores a language.
						switch (d.getId(which)) {
							case R.string.colour:
								new AlertDialog.Builder(UserPref.this).setTitle(R.string.colour)
										.setItems(R.array.colour_entries, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// which indexes COLORS directly, so COLORS must keep
												// the length and order of R.array.colour_entries.
												row._color = COLORS[which];
												save(row);
											}
										}).show();
								// Returns before the save below: the colour dialog saves only when
								// a colour is picked, and dismissing it changes nothing.
								return;
							case R.string.popups_on:
								row._popup = 255;
								break;
							case R.string.popups_off:
								row._popup = 0;
								break;
							case R.string.voice_on:
								row._lang = "mute";
								break;
							default:
								// Voice back on speaks in the device's language.
								row._lang = Locale.getDefault().getLanguage();
						}
						save(row);
					}
				});
		d.show();
	}

	/**
	 * Passes a name-only Test as the first argument and the changed row as the second, then fill()
	 * rereads the table so that the list shows the new state.
	 */
	void save(Test row) {
		dba.update(new Test(row._name), row);
		fill();
	}
}
