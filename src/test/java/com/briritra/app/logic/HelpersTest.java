package com.briritra.app.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briritra.app.R;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HelpersTest {

	@Test
	public void md5IsTheLowerCaseHexDigest() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.enCode("123456"));
	}

	@Test
	public void pinyinOfChineseNamesAndOtherTextAsItIs() {
		assertEquals("zhangsan", CnToSpell.toPinYin("张三"));
		assertEquals("Tom1", CnToSpell.toPinYin("Tom1"));
	}

	@Test
	public void emoticonListMapsEachNameToItsDrawable() throws Exception {
		List<Map<String, String>> images = new FileUtil().getImageList(new FileInputStream("src/main/assets/emotion.txt"));
		assertEquals(60, images.size());
		for (Map<String, String> image : images)
			assertTrue(image.get("name"), image.get("name").matches("\\[[^\\]]+\\]"));
		List<Map<String, String>> one = new FileUtil().getImageList(new ByteArrayInputStream(
				"[微笑]=smilea_thumb\n[无]=no_such_thumb\n".getBytes("UTF-8")));
		assertEquals(1, one.size());
		assertEquals(String.valueOf(R.drawable.smilea_thumb), one.get(0).get("path"));
	}
}
