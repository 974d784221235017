package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EOSAuthHandlerActivityTest
{
	private Application App;

	@Before
	public void setUp() throws Exception
	{
		App = RuntimeEnvironment.getApplication();
		// Registers GameActivity as the package's launch activity, which is the component that
		// assertGameBroughtBack expects.
		GameActivity.installGame(App);
	}

	private void assertGameBroughtBack()
	{
		Intent Back = shadowOf(App).getNextStartedActivity();
		assertEquals(new ComponentName(App, GameActivity.class), Back.getComponent());
		int Flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		// Masking with Flags requires both flags to be set and lets any other flags pass.
		assertEquals(Flags, Back.getFlags() & Flags);
	}

	@Test
	public void redirectGoesToNativeAuthAndBringsTheGameBack()
	{
		String Redirect = "eos.clienta://auth?code=123";
		EOSAuthHandlerActivity Handler = Robolectric.buildActivity(EOSAuthHandlerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(Redirect))).create().get();

		ViewGroup Content = Handler.findViewById(android.R.id.content);
		assertEquals(FrameLayout.class, Content.getChildAt(0).getClass());
		assertEquals(Collections.singletonList("EOSAuthHandlerActivity.auth(" + Redirect + ")"), GameActivity.nativeLines());
		assertGameBroughtBack();
		assertTrue(Handler.isFinishing());
	}

	@Test
	public void withoutAUrlNoAuthButTheGameComesBack()
	{
		EOSAuthHandlerActivity Handler = Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW)).create().get();

		assertTrue(GameActivity.nativeLines().isEmpty());
		assertGameBroughtBack();
		assertTrue(Handler.isFinishing());
	}
}
