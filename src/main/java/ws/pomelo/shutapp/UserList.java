/*
 * Reads every stored WMessage row, reverses the order, and hands the senders, texts, times and
 * colours to PopupActivity as four parallel extras in full-screen mode, then finishes so that only
 * the popup stays.
 */
package ws.pomelo.shutapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import java.util.Collections;
import java.util.Vector;

import ws.pomelo.utils.DBAdapter;

/**
 * Last chats: the stored messages, newest first, in PopupActivity's full-screen mode.
 */
public class UserList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBAdapter<WMessage> dba2 = new DBAdapter<WMessage>(this, WMessage.class);
		dba2.open();
		Vector<WMessage> msgs = dba2.get();
		dba2.close();
		// The reverse puts the last row returned by get() first; index i then refers to the same
		// message in s1, s2, s3 and i1.
		Collections.reverse(msgs);

		String[] s1, s2, s3;
		int[] i1;
		// With no rows a single placeholder entry is sent, so PopupActivity always receives arrays
		// of at least one element.
		if (msgs.size() == 0) {
			s1 = new String[]{getString(R.string.whatsapp)};
			s2 = new String[]{getString(R.string.no_recent_messages)};
			s3 = new String[]{getString(R.string.now)};
			i1 = new int[]{Color.WHITE};
		} else {
			s1 = new String[msgs.size()];
			s2 = new String[msgs.size()];
			s3 = new String[msgs.size()];
			i1 = new int[msgs.size()];
			for (int i = 0; i < msgs.size(); i++) {
				WMessage m = msgs.elementAt(i);
				s1[i] = m.name;
				s2[i] = m.text;
				s3[i] = m.time;
				i1[i] = m.colour;
			}
		}

		Intent intent = new Intent(this, PopupActivity.class);
		intent.putExtra("s1", s1);
		intent.putExtra("s2", s2);
		intent.putExtra("s3", s3);
		intent.putExtra("i1", i1);
		intent.putExtra("is_fullscreen", true);
		startActivity(intent);
		// finish() after the start takes this screen off the back stack, so leaving PopupActivity
		// does not return here.
		finish();
	}
}
