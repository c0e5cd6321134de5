package com.minevo.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	@Test
	public void splashOpensTheLoginScreenWhenItsTimerFires() throws Exception {
		StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
		AppServerStandIn.await(splash::isFinishing);
		assertEquals(EwebsLogin.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
