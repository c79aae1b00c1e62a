/*
 * Drives the report-header screen, where subcontractor, warehouse and date are entered before
 * moving on. A blank field stops the confirm button with a toast and moves focus to that field. A
 * second screen opens prefilled with the last confirmed values, and cancelling its reuse dialog
 * keeps it on the form. The date field still takes no typed input after the activity is recreated.
 */
package com.huawei.it.subconcount;

import static com.huawei.it.subconcount.SubconCountJobsTest.text;
import static com.huawei.it.subconcount.SubconCountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;

import com.huawei.ces.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The confirm screen's checks of its fields, the remembered last report and cancelling a reuse. */
@RunWith(RobolectricTestRunner.class)
public class ViewReportConfirmFragmentTest {

	@Test
	public void emptyFieldsAreRefusedWithTheirToasts() {
		ViewReportConfirmFragment confirm = Robolectric.buildActivity(ViewReportConfirmFragment.class).setup().get();
		// Only the warehouse is filled, so the subcontractor check fires first, with its toast and
		// focus.
		type(confirm, R.id.subcon_warehouse_edit, "WH1");
		confirm.findViewById(R.id.subcon_confirm_btn).performClick();
		assertEquals(confirm.getString(R.string.subcon_subcontractor_input), ShadowToast.getTextOfLatestToast());
		assertTrue(confirm.findViewById(R.id.subcon_subcontractor_edit).hasFocus());

		type(confirm, R.id.subcon_subcontractor_edit, "ACME");
		// A warehouse of only spaces counts as empty, just like no text.
		type(confirm, R.id.subcon_warehouse_edit, "  ");
		confirm.findViewById(R.id.subcon_confirm_btn).performClick();
		assertEquals(confirm.getString(R.string.subcon_warehouse_input), ShadowToast.getTextOfLatestToast());
		assertTrue(confirm.findViewById(R.id.subcon_warehouse_edit).hasFocus());
		// Neither refused click started an activity.
		assertNull(shadowOf(confirm).getNextStartedActivity());
	}

	@Test
	public void aNewConfirmScreenOffersTheLastReportAndCancelKeepsTheForm() {
		ViewReportConfirmFragment first = Robolectric.buildActivity(ViewReportConfirmFragment.class).setup().get();
		type(first, R.id.subcon_subcontractor_edit, "ACME");
		type(first, R.id.subcon_warehouse_edit, "WH1");
		first.findViewById(R.id.subcon_confirm_btn).performClick();
		// Drains the intent the confirm started. The confirm also remembered the values, as the
		// second screen shows.
		shadowOf(first).getNextStartedActivity();

		ViewReportConfirmFragment second = Robolectric.buildActivity(ViewReportConfirmFragment.class).setup().get();
		assertEquals("ACME", text(second, R.id.subcon_subcontractor_edit));
		assertEquals("WH1", text(second, R.id.subcon_warehouse_edit));
		second.findViewById(R.id.subcon_confirm_btn).performClick();
		// Confirming the prefilled values opens a dialog. Its cancel button starts nothing and
		// puts focus back on the subcontractor field.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_cancel).performClick();
		assertNull(shadowOf(second).getNextStartedActivity());
		assertTrue(second.findViewById(R.id.subcon_subcontractor_edit).hasFocus());
	}

	@Test
	public void afterRecreationTheDateIsStillPickedNotTyped() {
		ActivityController<ViewReportConfirmFragment> screen = Robolectric.buildActivity(ViewReportConfirmFragment.class).setup();
		screen.recreate();
		// TYPE_NULL stops the keyboard typing into the date field, and the recreated activity
		// still applies it.
		assertEquals(InputType.TYPE_NULL, ((EditText) screen.get().findViewById(R.id.subcon_date_edit)).getInputType());
	}
}
