/*
 * Opens the game screen from several links and checks what the launch stores as wac_ext_parm in
 * prefs. The level part of the link, level5 or level9, is stored; the plain launch link and a link
 * ending at the app folder give "0". The first screen loads the bundled index page, and its bridge
 * returns the same value.
 */
package com.bravimex.webapp.trolldefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GameScreen.Runner.class)
public class LaunchTest {

	private String extParm() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("wac_ext_parm", null);
	}

	@Test
	public void deepLinkIsStoredAndGameScreenOpensWithBridge() throws Exception {
		GameScreen screen = new GameScreen("http://apps.example/webapps/trolldefense/level5");
		assertEquals("level5", extParm());
		assertEquals("file:///android_asset/webapps/trolldefense/index.html", screen.lastJs());
		assertNotNull(screen.bridge);
		assertEquals("level5", screen.bridge.returnVar("wac_ext_parm"));

		new GameScreen("trolldefense://launch");
		assertEquals("0", extParm());
		new GameScreen("http://apps.example/webapps/trolldefense/");
		assertEquals("0", extParm());
		new GameScreen("trolldefense://level9");
		assertEquals("level9", extParm());
	}
}
