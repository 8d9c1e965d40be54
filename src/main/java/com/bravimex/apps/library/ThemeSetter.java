/*
 * Themes an Activity from a color string. The bar setters chain: setActionBar calls
 * setNavAndStatusBar, which calls setNavBarOnly. Each system bar gets the darkenColor shade, while
 * the action bar gets the color itself. A color without "#" leaves the bar colors untouched.
 * getForeground picks black or white text for a background.
 */
package com.bravimex.apps.library;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

public class ThemeSetter {

	/*
	 * Themes: call before super.onCreate()
	 */
	public static void setThemeFullscreen(Activity activity, String color) {
		activity.setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
	}

	public static void setThemeNoTitlebar(Activity activity, String color) {
		activity.setTheme(android.R.style.Theme_Material_NoActionBar);
	}

	public static void setTheme(Activity activity, String color) {
		activity.setTheme(android.R.style.Theme_Material);
	}

	/*
	 * Bar colors: call after super.onCreate(). A color without "#" keeps the default look.
	 */
	public static void setNavBarOnly(Activity activity, String color) {
		if (!color.contains("#")) return;
		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setNavigationBarColor(Color.parseColor(darkenColor(color)));
	}

	public static void setNavAndStatusBar(Activity activity, String color) {
		if (!color.contains("#")) return;
		setNavBarOnly(activity, color);
		activity.getWindow().setStatusBarColor(Color.parseColor(darkenColor(color)));
	}

	public static void setActionBar(Activity activity, String color) {
		if (!color.contains("#")) return;
		setNavAndStatusBar(activity, color);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
	}

	public static void setActionBarNoElevation(Activity activity, String color) {
		// Elevation is cleared even for a color without "#", which setActionBar skips.
		setActionBar(activity, color);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) actionBar.setElevation(0);
	}

	/*
	 * A darker shade of a "#" color, as "#rrggbb"
	 */
	public static String darkenColor(String color) {
		if (!color.contains("#")) return color;
		int c = Color.parseColor(color);
		// Each channel drops to four fifths by integer division, so #3f51b5 (63, 81, 181) gives
		// (50, 64, 144), that is #324090.
		int darker = Color.rgb(Color.red(c) * 4 / 5, Color.green(c) * 4 / 5, Color.blue(c) * 4 / 5);
		// Color.rgb sets full alpha, and masking to 24 bits keeps the output at six hex digits.
		return String.format("#%06x", darker & 0xffffff);
	}

	/*
	 * A readable text color on the given background: dark on light, light on dark
	 */
	public static String getForeground(String color) {
		int c = Color.parseColor(color);
		// The weights sum to 1000, so the result spans 0 to 255; #3f51b5 gives 87018 / 1000 = 87,
		// which is below 128, so the text is white.
		int luminance = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
		return luminance >= 128 ? "#000000" : "#ffffff";
	}
}
