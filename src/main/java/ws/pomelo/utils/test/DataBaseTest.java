/*
 * Activity that opens a DBAdapter for DBData, stores one record, reads records back, runs a
 * search, and shows both printed results in a TextView.
 */
package ws.pomelo.utils.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Random;
import java.util.Vector;

import ws.pomelo.utils.DBAdapter;
import ws.pomelo.utils.DatabaseAdapter;

public class DataBaseTest extends Activity {
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tw = new TextView(this);
		setContentView(tw);
		
		Random rn = new Random(); 
		
		DBAdapter<DBData> dba = new DBAdapter<DBData>(this,DBData.class);
		dba.open();
		DBData dbd = new DBData(67);
		// Random value from 0 to 99, so it may fall on either side of the 50 used below.
		dbd.number2 = rn.nextInt(100);
		dbd.string="It works!";
		dbd.hola=true;
		dba.put(dbd);
		Vector<DBData> v = dba.get();
		String s="Datos:\n"+DatabaseAdapter.print(v);
		DBData q = new DBData();
		// Only number2 is set on the probe; every other field stays null.
		q.number2 = 50;
		
		Vector<DBData> v2 = dba.find(q,">");
		
		s+="Búsqueda:\n"+DatabaseAdapter.print(v2);
		dba.close();
		
		tw.setText(s);
	}
}
