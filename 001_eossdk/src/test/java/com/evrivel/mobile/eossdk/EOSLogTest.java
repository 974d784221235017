/*
 * Checks that each of the four EOSLog loggers hands category, level and message to the native sink
 * in call order, and how the redaction helpers format what they are given.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EOSLogTest
{
	@Before
	public void setUp() throws Exception
	{
		GameActivity.start();
	}

	@Test
	public void eachLoggerHandsItsMessageToTheNativeSink()
	{
		// Start-up has already recorded lines, so only the four lines added after this count are
		// compared.
		int Before = GameActivity.nativeLines().size();
		EOSLog.Eos.Error("e");
		EOSLog.EosInternal.Display("d");
		EOSLog.Overlay.Warning("w");
		EOSLog.OverlayInternal.VeryVerbose("v");

		assertEquals(Arrays.asList(
				"EOSLogger.Log(EOS, ERROR, e)",
				"EOSLogger.Log(EOS_INTERNAL, DISPLAY, d)",
				"EOSLogger.Log(OVERLAY, WARNING, w)",
				"EOSLogger.Log(OVERLAY_INTERNAL, VERY_VERBOSE, v)"),
				GameActivity.nativeLines().subList(Before, Before + 4));
	}

	@Test
	public void redactionHidesValuesWhileTheNativeSideAsksForIt()
	{
		assertEquals("<Redacted>", EOSLog.Redact("user@example.test"));
		assertEquals("<Redacted>", EOSLog.RedactInt(1234));

		// RedactMid keeps three characters at each end of a nine-character value but one of an
		// eight-character one, repeats a lone character on both sides and leaves an empty string
		// empty.
		assertEquals("abc...ghi", EOSLog.RedactMid("abcdefghi"));
		assertEquals("a...h", EOSLog.RedactMid("abcdefgh"));
		assertEquals("x...x", EOSLog.RedactMid("x"));
		assertEquals("", EOSLog.RedactMid(""));
	}
}
