/*
 * Shows a fixed screen from the purchase layout and does nothing else.
 */
package ws.pomelo.shutapp;

import android.app.Activity;
import android.os.Bundle;

public class CreditsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_purchase);
	}
}
