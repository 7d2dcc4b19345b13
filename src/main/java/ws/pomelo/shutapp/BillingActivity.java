/*
 * Shows a donation screen where choosing a real spinner entry starts an in-app purchase, and a
 * completed or restored purchase stores a "sell" flag in the private "plugins" preferences and
 * swaps the controls for a thank-you message. The BillingProcessor made in onCreate drives the
 * callbacks: once it is initialized it reloads owned purchases, which leads to
 * onPurchaseHistoryRestored. onResume hides the purchase controls again whenever the flag is
 * already stored. Purchase results that come back to the activity go to the processor first.
 */
package ws.pomelo.shutapp;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.util.List;

public class BillingActivity extends Activity implements BillingProcessor.IBillingHandler {
	private BillingProcessor bp;
	private boolean sell = false;
	private SharedPreferences psp;
	private BackupManager backupManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_billing);
		bp = new BillingProcessor(this, getString(R.string.billing_key), this);
		final Spinner sp1 = (Spinner) findViewById(R.id.spinner1);
		sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// the first entry is a placeholder, not a product
				if (pos == 0)
					return;
				// The product id is the entry text with every space removed, so an entry "Big
				// Donation" buys "BigDonation".
				bp.purchase(sp1.getSelectedItem().toString().replace(" ", ""));
				Log.v("OOO", "" + sp1.getSelectedItem().toString().replace(" ", ""));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		psp = getSharedPreferences("plugins", Context.MODE_PRIVATE);
		backupManager = new BackupManager(this);
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
	}

	@Override
	public void onBillingInitialized() {
		// Loading owned purchases here lets a reinstall or a new device recover earlier donations
		// through onPurchaseHistoryRestored.
		bp.loadOwnedPurchasesFromGoogle();
	}

	@Override
	public void onProductPurchased(String productId) {
		psp.edit().putBoolean("sell", true).commit();
		hide();
	}

	void hide() {
		TextView tw = (TextView) findViewById(R.id.textView1);
		tw.setText(R.string.thanks_for_donating_);
		findViewById(R.id.spinner1).setVisibility(View.GONE);
		findViewById(R.id.textView2).setVisibility(View.GONE);
	}

	@Override
	public void onPurchaseHistoryRestored() {
		List<String> op = bp.listOwnedProducts();
		// An empty owned list leaves the preferences and the screen unchanged.
		if (op.size() <= 0)
			return;
		for (int i = 0; i < op.size(); i++) {
			// One flag is written per owned product, keyed "donated-" plus the product id.
			psp.edit().putBoolean("donated-" + op.get(i), true).commit();
			Log.v("OOO", "Donated: " + op.get(i));
		}
		psp.edit().putBoolean("sell", true).commit();
		// Tells the backup service that the preferences changed, so the new flags can be included
		// in the next backup.
		backupManager.dataChanged();
		hide();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing connection opened in onCreate.
		bp.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (psp.getBoolean("sell", false))
			hide();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// handleActivityResult returns false for results that are not its own, and only those
		// reach the default handling.
		if (!bp.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
