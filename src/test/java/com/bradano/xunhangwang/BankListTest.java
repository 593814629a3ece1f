/*
 * Checks under Robolectric that the Test1 screen's dialoglist holds five bank rows and that the
 * fifth and last row reads "aaa".
 */
package com.bradano.xunhangwang;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankListTest {
	@Test
	public void theBankListScreenShowsItsFiveRows() {
		Test1 screen = Robolectric.buildActivity(Test1.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.dialoglist);
		assertEquals(5, list.getAdapter().getCount());
		// Passing a null convertView makes the adapter inflate a fresh row, so this tests the
		// adapter's own binding rather than a row already on screen.
		TextView row = (TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.banke_list_item_text);
		assertEquals("aaa", row.getText().toString());
	}
}
