/*
 * Drives the count screen's export action under Robolectric for a subcontractor user and an HW
 * user, and checks the tab-separated report file written to the report folder. setUp stores one
 * site with three counted rows, and an item-master entry for just one of them, so only that row
 * can carry a model and description. Each test opens the count screen, presses the export entry
 * through export, then reads the file and splits it on CRLF.
 */
package com.huawei.it.sitecount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.AppTestSupport;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.SiteDetail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportReportTest {

	private SiteDetail site;
	private File report;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetServer();
		CountSteps.storage();
		// Every storeCount below needs the returned SiteDetail, so the site must be stored first.
		site = CountSteps.storeSite("IST-LTE-0001", "181117D1D1D76", 0, 1);
		CountSteps.storeCount(site, "02310ABC", "2162978TTM31B3071144", "1.0");
		CountSteps.storeCount(site, "04150101", "", "25.0");
		CountSteps.storeCount(site, "99990001", "", "3.0");
		// Only 04150101 gets a master entry: its description and unit come from here, while the
		// other two items have none.
		CountSteps.storeItems(new String[] { "04150101", "PWR-CBL-16", "m", "Power cable 16 mm2" });
		// The name is fixed by the test and must equal the one the export builds, or reading the
		// file throws instead of asserting.
		report = new File(AppConfig.REPORTPATH, "IST-LTE-0001_PS-IST-LTE-0001_98-601TR00124341914634001.txt");
	}

	@Test
	public void aSubcontractorExportsTheCountedRowsToTheReportFolder() throws Exception {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.SUBC_USER);
		export(count, "Export count");
		// The toast is read straight after the click, so this export is expected to finish before
		// performClick returns, unlike the HW export below, which is polled.
		assertEquals("Exported to " + report.getPath(), ShadowToast.getTextOfLatestToast());

		String[] lines = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).split("\r\n");
		// Four lines are one header plus one line per counted row, with no group lines in this
		// user's export.
		assertEquals(4, lines.length);
		assertTrue(lines[0].startsWith("ProjectCode\tProjectName\tContractNo\tSiteCode\tSiteName\tItem\tDescription\tInstalledQty"));
		// rows stored within one millisecond may come in either order
		String[] cable = Arrays.stream(lines).filter(l -> l.contains("\t04150101\t")).findFirst().get().split("\t");
		// Columns are checked by index: 0 project code, 3 site code, 5 item, 6 master description,
		// 7 quantity, 8 unit, 12 the exporting user.
		assertEquals("TRNFCSWC140401743457745", cable[0]);
		assertEquals("IST-LTE-0001", cable[3]);
		assertEquals("04150101", cable[5]);
		assertEquals("Power cable 16 mm2", cable[6]);
		assertEquals("25.0", cable[7]);
		assertEquals("m", cable[8]);
		assertEquals(AppTestSupport.SUBC_USER, cable[12]);
	}

	@Test
	public void anHwUserExportsTheMatchingWithCountedOnlyItemsCountedOnce() throws Exception {
		SiteCountActivity count = CountSteps.openCount(AppTestSupport.HW_USER);
		// Five stock rows for the CES site mean the download is done, so the export has both
		// counts and stock to match.
		assertTrue(AppTestSupport.waitFor(() -> CountSteps.db().querySystemItemDetailList("181117D1D1D76", 0, 10).size() == 5));
		export(count, "Export result");
		assertTrue(AppTestSupport.waitFor(() -> ("Exported to " + report.getPath()).equals(ShadowToast.getTextOfLatestToast())));

		String[] lines = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).split("\r\n");
		// Expected layout: "LOSS(3)" at index 1 with rows at 2 to 4, "Surplus(1)" at 5 with its
		// row at 6, "Same(1)" at 7 with its row at 8.
		assertEquals("LOSS(3)", lines[1]);
		assertEquals("Surplus(1)", lines[5]);
		String[] countedOnly = lines[6].split("\t");
		assertEquals("99990001", countedOnly[5]);
		// Columns 10 to 12 hold counted, stock and difference: 3.0 counted against 0.0 in stock
		// gives 3.0, so the item counted only once lands in surplus.
		assertEquals("3.0", countedOnly[10]);
		assertEquals("0.0", countedOnly[11]);
		assertEquals("3.0", countedOnly[12]);
		assertEquals("surplus", countedOnly[13]);
		assertEquals("Same(1)", lines[7]);
		String[] same = lines[8].split("\t");
		assertEquals("04150101", same[5]);
		assertEquals("PWR-CBL-16", same[6]);
		assertEquals("25.0", same[10]);
		assertEquals("25.0", same[11]);
		// 25.0 counted minus 25.0 in stock gives 0.0, hence the Same group.
		assertEquals("0.0", same[12]);
		// 02310ABC was counted once by serial, 1.0, against a stock of 2.0, so it falls into the
		// loss group.
		String[] loss = lines[2].split("\t");
		assertEquals("02310ABC", loss[5]);
		assertEquals("2162978TTM31B3071144", loss[9]);
		assertEquals("1.0", loss[10]);
		assertEquals("2.0", loss[11]);
	}

	/**
	 * Opens the right-hand menu, checks the export entry's label, which differs by user, and
	 * clicks it; the latest popup must be this menu, so nothing else may open a popup in between.
	 */
	private static void export(SiteCountActivity count, String label) {
		count.findViewById(R.id.right_btn).performClick();
		TextView export = (TextView) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView().findViewById(R.id.export);
		assertEquals(label, export.getText().toString());
		export.performClick();
	}
}
