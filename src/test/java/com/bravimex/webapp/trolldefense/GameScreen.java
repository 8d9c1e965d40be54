package com.bravimex.webapp.trolldefense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** Starts the game screen as the app does: a link opens GreatDecider, which hands on to WebAppCoreActivity. */
class GameScreen {
	final ActivityController<WebAppCoreActivity> controller;
	final WebAppCoreActivity activity;
	final WebView webView;
	final WebAppCoreActivity.JavaScriptInterface bridge;

	GameScreen(String link) throws Exception {
		StandInServer.start();
		GreatDecider decider = Robolectric.buildActivity(GreatDecider.class,
				new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))).create().get();
		Intent next = shadowOf(decider).getNextStartedActivity();
		assertEquals(WebAppCoreActivity.class.getName(), next.getComponent().getClassName());
		controller = Robolectric.buildActivity(WebAppCoreActivity.class, next).setup();
		activity = controller.get();
		webView = (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
		bridge = (WebAppCoreActivity.JavaScriptInterface) shadow().getJavascriptInterface("Android");
	}

	GameScreen() throws Exception {
		this("trolldefense://launch");
	}

	ShadowWebView shadow() {
		return shadowOf(webView);
	}

	String lastJs() {
		return shadow().getLastLoadedUrl();
	}

	/** Waits for the background tasks the code started, then runs what they post back. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
