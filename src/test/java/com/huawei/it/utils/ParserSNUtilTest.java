package com.huawei.it.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class ParserSNUtilTest {

	private static final String RS = "\u001E";
	private static final String GS = "\u001D";

	@Test
	public void theItemCodeComesFromTheHeadAndLengthOfTheSerialNumber() {
		assertEquals("0302A1B2", ParserSNUtil.parserSn("02A1B2C3D4E5F6G7"));
		assertEquals("0303A1B2", ParserSNUtil.parserSn("03A1B2C3D4E5F6G7"));
		assertEquals("02310ABC", ParserSNUtil.parserSn("2102310ABC10G4000123"));
		assertEquals("04150101", ParserSNUtil.parserSn("100415010112345678"));
		assertEquals("14130188", ParserSNUtil.parserSn("2914130188123456789012345"));
		assertNull(ParserSNUtil.parserSn("2102310ABC10G400012"));
		assertNull(ParserSNUtil.parserSn("0012345678901234"));
		assertNull(ParserSNUtil.parserSn("02310ABC"));
		assertNull(ParserSNUtil.parserSn(null));
	}

	@Test
	public void batchCodesAreTheHeadsWithoutASerialNumber() {
		assertTrue(ParserSNUtil.isPici("100415010112345678"));
		assertTrue(ParserSNUtil.isPici("09ABCDEFGH0123456789"));
		assertTrue(ParserSNUtil.isPici("39ABCDEF"));
		assertFalse(ParserSNUtil.isPici("2102310ABC10G4000123"));
		assertFalse(ParserSNUtil.isPici("02A1B2C3D4E5F6G7"));
		assertFalse(ParserSNUtil.isPici("1004150"));
	}

	@Test
	public void aLabelGivesItsSerialAndItemFieldsWhereverTheyEnd() {
		HashMap<String, String> label = ParserSNUtil.parserSn2("[)>" + RS + "06" + GS + "S2102310XYZ10H1000007" + GS
				+ "P02310XYZ/01" + RS + "\u0004");
		assertEquals("2102310XYZ10H1000007", label.get("sn"));
		assertEquals("02310XYZ", label.get("item"));

		HashMap<String, String> lastFields = ParserSNUtil.parserSn2("[)>" + RS + "06" + GS + "1P04150101" + GS
				+ "S2102310XYZ10H1000008");
		assertEquals("2102310XYZ10H1000008", lastFields.get("sn"));
		assertEquals("04150101", lastFields.get("item"));

		HashMap<String, String> noSerial = ParserSNUtil.parserSn2("[)>" + RS + "06" + GS + "P14130188");
		assertEquals("", noSerial.get("sn"));
		assertEquals("14130188", noSerial.get("item"));
	}
}
