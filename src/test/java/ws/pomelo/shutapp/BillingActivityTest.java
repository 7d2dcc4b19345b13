/*
 * Follows the first intent of MainActivity's donate category to BillingActivity. The product
 * spinner must stay visible, and the "plugins" file must lack "sell", even after a product is
 * selected. Once onProductPurchased is called, the spinner hides, the thanks text shows and "sell"
 * is true, and a newly built BillingActivity also starts with the spinner hidden.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	@Test
	public void donateScreenStaysUnpaidUntilAPurchaseIsReported() {
		Application app = Host.device();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent i = ((PreferenceCategory) m.findPreference("donate")).getPreference(0).getIntent();
		assertEquals(BillingActivity.class.getName(), i.getComponent().getClassName());
		BillingActivity b = Robolectric.buildActivity(BillingActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		Spinner s = b.findViewById(R.id.spinner1);
		SharedPreferences plugins = app.getSharedPreferences("plugins", 0);
		assertEquals(View.VISIBLE, s.getVisibility());
		assertFalse(plugins.contains("sell"));
		// Choosing a product alone must not mark a purchase.
		s.setSelection(2);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, s.getVisibility());
		assertFalse(plugins.contains("sell"));

		// The purchase callback is called directly with a product name, as a reported purchase
		// would call it.
		b.onProductPurchased("BigCoffee");
		assertEquals(View.GONE, s.getVisibility());
		assertEquals(app.getString(R.string.thanks_for_donating_),
				((TextView) b.findViewById(R.id.textView1)).getText().toString());
		assertTrue(plugins.getBoolean("sell", false));
		b = Robolectric.buildActivity(BillingActivity.class, i).setup().get();
		assertEquals(View.GONE, b.findViewById(R.id.spinner1).getVisibility());
	}
}
