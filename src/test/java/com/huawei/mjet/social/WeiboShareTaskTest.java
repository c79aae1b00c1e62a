/*
 * After a login, MPUtility.weibo is called with a message. The test expects a dialog showing at
 * once. Once the work finishes, it expects a success toast, the dialog dismissed and the message
 * stored as the body field of an ItonlineServlet.jsonl record.
 */
package com.huawei.mjet.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.main.MainActivity;
import com.huawei.mjet.utility.MPUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeiboShareTaskTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
	}

	@Test
	public void sharingPostsTheMessageAndSaysSo() throws Exception {
		MainActivity home = AppTestSupport.login(AppTestSupport.HW_USER);
		MPUtility.weibo(home, "Site IST-LTE-0001 counted today");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The toast appears only when the posting finishes, so the test polls for any toast before
		// comparing its text.
		assertTrue(AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(home.getString(R.string.mjet_share_success), ShadowToast.getTextOfLatestToast());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppTestSupport.stored("ItonlineServlet.jsonl").contains("\"body\":\"Site IST-LTE-0001 counted today\""));
	}
}
