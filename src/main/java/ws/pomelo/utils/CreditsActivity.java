/*
 * Shows up to five lines of HTML, taken from the launching Intent's extras line1 through line5, in
 * the purchase layout with clickable links. Pressing the action bar home button closes the screen.
 */
package ws.pomelo.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

public class CreditsActivity extends Activity {
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar and its up button exist only from API 11, hence the guard.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
		
		setContentView(R.layout.ws_pomelo_utils_layout_purchase);
		
		
		TextView tw1 = (TextView) findViewById(R.id.line1);
		TextView tw2 = (TextView) findViewById(R.id.line2);
		TextView tw3 = (TextView) findViewById(R.id.line3);
		TextView tw4 = (TextView) findViewById(R.id.line4);
		TextView tw5 = (TextView) findViewById(R.id.line5);
		
		Intent i = getIntent();
		// A missing extra leaves its view empty; a present one is parsed as HTML, so tags such as
		// <a href> become link spans.
		tw1.setText(i.hasExtra("line1") ? Html.fromHtml(i.getStringExtra("line1")) : "");
		tw2.setText(i.hasExtra("line2") ? Html.fromHtml(i.getStringExtra("line2")) : "");
		tw3.setText(i.hasExtra("line3") ? Html.fromHtml(i.getStringExtra("line3")) : "");
		tw4.setText(i.hasExtra("line4") ? Html.fromHtml(i.getStringExtra("line4")) : "");
		tw5.setText(i.hasExtra("line5") ? Html.fromHtml(i.getStringExtra("line5")) : "");
		
		// LinkMovementMethod makes link spans respond to taps; without it the links show but do
		// nothing.
		tw1.setMovementMethod(LinkMovementMethod.getInstance());
		tw2.setMovementMethod(LinkMovementMethod.getInstance());
		tw3.setMovementMethod(LinkMovementMethod.getInstance());
		tw4.setMovementMethod(LinkMovementMethod.getInstance());
		tw5.setMovementMethod(LinkMovementMethod.getInstance());
		
		
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home closes this screen, and the event still goes on to the superclass.
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
