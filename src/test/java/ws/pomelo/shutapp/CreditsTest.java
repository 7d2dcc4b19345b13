/*
 * Checks both credits screens. The app's own shows the app name in the second child of its root.
 * The utils one fills its five line views from extras line1 to line5, parsing their HTML so that
 * the tags drop and only the link text remains.
 */
package ws.pomelo.shutapp;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

	@Test
	public void creditsScreensShowNameAndHtmlLines() {
		Activity a = Robolectric.buildActivity(CreditsActivity.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(a.getString(R.string.app_name), ((TextView) root.getChildAt(1)).getText().toString());

		Intent i = new Intent(a, ws.pomelo.utils.CreditsActivity.class);
		// Each extra holds bold text and a link; the expected "Line k by us" shows that the markup
		// was parsed rather than shown raw.
		for (int k = 1; k <= 5; k++)
			i.putExtra("line" + k, "<b>Line " + k + "</b> by <a href=\"https://example.com\">us</a>");
		Activity u = Robolectric.buildActivity(ws.pomelo.utils.CreditsActivity.class, i).setup().get();
		int[] ids = { ws.pomelo.utils.R.id.line1, ws.pomelo.utils.R.id.line2, ws.pomelo.utils.R.id.line3,
				ws.pomelo.utils.R.id.line4, ws.pomelo.utils.R.id.line5 };
		for (int k = 1; k <= 5; k++)
			assertEquals("Line " + k + " by us", ((TextView) u.findViewById(ids[k - 1])).getText().toString());
	}
}
