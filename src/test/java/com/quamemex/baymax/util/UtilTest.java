package com.quamemex.baymax.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quamemex.baymax.logger.LogCapture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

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
	public void genInnerpasswdAndMain() {
		// MD5("123") = 202cb962ac59075b964b07152d234b70; characters 8 to 24
		assertEquals("ac59075b964b0715", CommonUtil.genInnerpasswd("123"));
		assertEquals("", CommonUtil.genInnerpasswd(null));
		String[] lines = LogCapture.printedBy(() -> CommonUtil.main(null)).trim().split("\\R");
		assertEquals("202cb962ac59075b964b07152d234b70", lines[0]);
		assertEquals(CommonUtil.genInnerpasswd(lines[0]), lines[1]);
	}

	@Test
	public void enumListAndNameFromValue() throws Exception {
		List<CommonEnumVO> list = new ArrayList<>();
		EnumUtil.enum2List(Color.class, list);
		assertEquals(2, list.size());
		assertEquals("BLUE", list.get(1).getName());
		assertEquals(2, list.get(1).getValue());
		assertEquals("RED", EnumUtil.getNameFromValue(Color.class, 1));
		assertEquals("", EnumUtil.getNameFromValue(Color.class, 3));
	}

	@Test
	public void setNewTempDirSetsUploadFolder() throws Exception {
		File dir = new File(tmp.getRoot(), "uploads");
		FileResolver resolver = new FileResolver();
		resolver.setNewTempDir(dir.getPath());
		assertTrue(dir.isDirectory());
		assertEquals(dir.getAbsoluteFile(), resolver.getFileItemFactory().getRepository().getAbsoluteFile());
	}
}
