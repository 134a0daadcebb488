package com.zalrora.araloc;

import static org.junit.Assert.*;

import android.content.Intent;

import com.zalrora.araloc.activities.Main;
import com.zalrora.araloc.activities.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
	@Test
	public void launcherIntentOnMainStartsSplash() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		Intent next = nextStarted(main);
		assertEquals(Splash.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
