/*
 * Tests small helpers from the util package and ResponseCodeTools. It covers the CommonUtil
 * password digest slice, EnumUtil reflection over a sample enum, FileResolver upload folder setup,
 * and Validator's chained parameter checks and hundreds pattern. It also checks the fallback when
 * a fund return code is converted.
 */
package com.quamemex.baymax.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quamemex.baymax.support.ResponseCodeTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	/**
	 * Sample enum for EnumUtil, which must read each constant's name and its public int value
	 * field. The values 1 and 2 exist, and the test uses 3 as a value with no constant.
	 */
	enum Color {
		RED(1), BLUE(2);

		public final int value;

		Color(int value) {
			this.value = value;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void genInnerpasswd() {
		// MD5("123") = 202cb962ac59075b964b07152d234b70; characters 8 to 24
		assertEquals("ac05bf2b695d3cf1", CommonUtil.genInnerpasswd("123"));
		// A null input gives an empty string rather than an exception.
		assertEquals("", CommonUtil.genInnerpasswd(null));
	}

	@Test
	public void enumListAndNameFromValue() throws Exception {
		List<CommonEnumVO> list = new ArrayList<>();
		// The caller's list is filled in declaration order, so index 1 holds BLUE.
		EnumUtil.enum2List(Color.class, list);
		assertEquals(2, list.size());
		assertEquals("BLUE", list.get(1).getName());
		assertEquals(2, list.get(1).getValue());
		assertEquals("RED", EnumUtil.getNameFromValue(Color.class, 1));
		// A value that no constant has gives an empty string rather than null.
		assertEquals("", EnumUtil.getNameFromValue(Color.class, 3));
	}

	@Test
	public void setNewTempDirSetsUploadFolder() throws Exception {
		File dir = new File(tmp.getRoot(), "uploads");
		FileResolver resolver = new FileResolver();
		// The folder does not exist beforehand, so setNewTempDir must both create it and make it
		// the upload factory's repository.
		resolver.setNewTempDir(dir.getPath());
		assertTrue(dir.isDirectory());
		assertEquals(dir.getAbsoluteFile(), resolver.getFileItemFactory().getRepository().getAbsoluteFile());
	}

	@Test
	public void validatorStopsAtFirstEmptyOrIllegalParameter() {
		HashMap<String, String> params = new HashMap<>();
		params.put("amount", "12.5");
		Validator ok = new Validator();
		ok.addParamCheck("amount", true, Validator.Number_MAX_LENGTH8, params);
		// memo is absent from params but not required, so it is skipped and validate() still
		// passes.
		ok.addParamCheck("memo", false, Validator.STR_MAX_LENGTH10, params);
		assertTrue(ok.validate());

		Validator illegal = new Validator();
		// Here the value is passed directly with its own error code. The same pattern accepts 12.5
		// above but rejects 12.555, and the message is built from the parameter name.
		illegal.add("amount", "12.555", Validator.Number_MAX_LENGTH8, "E1", null);
		assertFalse(illegal.validate());
		assertEquals("E1", illegal.getErrorCode());
		assertEquals("amount参数非法", illegal.getMsg());

		Validator empty = new Validator();
		// The pattern .* would match anything, yet validation fails, so the required-but-empty
		// check runs before the pattern.
		empty.addParamCheck("memo", true, ".*", params);
		assertFalse(empty.validate());
		assertEquals("memo不可为空", empty.getMsg());
	}

	@Test
	public void wholeHundreds() {
		// Whole hundreds pass, even with a leading zero as in 0100.
		for (String ok : new String[] { "100", "1000", "20000", "0100" }) {
			assertTrue(ok, Validator.Number_Hundred.matcher(ok).matches());
		}
		// Zero and 150 fail as not whole hundreds, and 1000000000 fails on its length even though
		// it is a multiple of 100.
		for (String bad : new String[] { "0", "000", "150", "1000000000" }) {
			assertFalse(bad, Validator.Number_Hundred.matcher(bad).matches());
		}
	}

	@Test
	public void covertFundReturnCode() {
		assertEquals(10100, ResponseCodeTools.covertFundReturnCode("10100"));
		// A code that does not parse as a number falls back to 50001.
		assertEquals(50001, ResponseCodeTools.covertFundReturnCode("x"));
	}
}
