package com.bravimex.webapp.trolldefense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the game screen as the app does: a link opens GreatDecider, which hands on to WebAppCoreActivity. */
public class GameScreen {
	/**
	 * Runs the tests with the app's Apache HttpClient 4.5.14 taken whole from the classpath: android-all's own
	 * older org.apache.http classes would otherwise be mixed in, and https then fails with an IncompatibleClassChangeError.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	final ActivityController<WebAppCoreActivity> controller;
	final WebAppCoreActivity activity;
	final WebView webView;
	final WebAppCoreActivity.JavaScriptInterface bridge;

	GameScreen(String link) throws Exception {
		StandInServer.start();
		GreatDecider decider = Robolectric.buildActivity(GreatDecider.class,
				new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link))).create().get();
		Intent next = shadowOf(decider).getNextStartedActivity();
		// GreatDecider must hand on to WebAppCoreActivity, or every test built on this fails here.
		assertEquals(WebAppCoreActivity.class.getName(), next.getComponent().getClassName());
		// setup() drives the activity through create, start, resume and making it visible.
		controller = Robolectric.buildActivity(WebAppCoreActivity.class, next).setup();
		activity = controller.get();
		// The page's WebView is the first child of wvHolder.
		webView = (WebView) ((FrameLayout) activity.findViewById(R.id.wvHolder)).getChildAt(0);
		// The bridge is the object the page reaches under the name "Android".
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
		// Always waits the full 5 seconds (50 × 100 ms), even if the work finishes sooner.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			idle();
		}
	}

	/** Waits until done holds, running what the background tasks post back. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Gives up after 200 × 50 ms = 10 s and then fails the assertion.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the handlers the click posted before the caller checks their effects.
		idle();
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** Reads a private field; with a value given, sets it first. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name, Object... value) throws Exception {
		// getDeclaredField searches only the owner's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// Only the first extra argument is used.
		if (value.length > 0) f.set(owner, value[0]);
		return (T) f.get(owner);
	}
}
