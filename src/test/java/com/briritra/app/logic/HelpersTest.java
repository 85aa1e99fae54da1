/*
 * Tests the app's small helpers under Robolectric: MD5 hex encoding, conversion of Chinese names
 * to pinyin, the emoticon list and its rendering inside text, relative timestamp formatting, and
 * the SMS resend countdown, which is driven by the main looper.
 */
package com.briritra.app.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.briritra.app.R;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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
		// The asset is read by a path relative to the working directory, so the test has to run
		// from the module root. Every name in the file must be a bracketed tag such as [xxx].
		List<Map<String, String>> images = new FileUtil().getImageList(new FileInputStream("src/main/assets/emotion.txt"));
		assertEquals(60, images.size());
		for (Map<String, String> image : images)
			assertTrue(image.get("name"), image.get("name").matches("\\[[^\\]]+\\]"));
		// Of the two lines only the one whose thumbnail names an existing drawable is kept, and
		// its path is that drawable's resource id as a decimal string.
		List<Map<String, String>> one = new FileUtil().getImageList(new ByteArrayInputStream(
				"[微笑]=smilea_thumb\n[无]=no_such_thumb\n".getBytes("UTF-8")));
		assertEquals(1, one.size());
		assertEquals(String.valueOf(R.drawable.smilea_thumb), one.get(0).get("path"));
		// the app's list (loaded at its start) shows the emoticon among other text
		assertEquals(1, new FileUtil().textToImage("今天[怒]了", RuntimeEnvironment.getApplication()).getSpans(0, 6, ImageSpan.class).length);
	}

	@Test
	public void timestampsReadAsTheServersTimes() {
		assertEquals("刚刚", BriritraTimeUtil.getTimeFormat(System.currentTimeMillis()));
		Calendar c = Calendar.getInstance();
		// An older moment is shown as month-day and 24-hour time, without the year.
		c.set(2020, Calendar.MARCH, 5, 14, 30, 0);
		assertEquals("03-05 14:30", BriritraTimeUtil.getTimeFormat(c.getTimeInMillis()));
	}

	@Test
	public void smsCountdownTicksEverySecondWithoutHoldingTheScreen() {
		TextView tv = new TextView(RuntimeEnvironment.getApplication());
		// The main looper is advanced by hand: one second gives 30 and thirty more give 0, so the
		// text changes once per second without the test sleeping.
		new UpdateUiTask(tv).run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("若没有收到短信，30秒后重试", tv.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("若没有收到短信，0秒后重试", tv.getText().toString());
	}
}
