// Stand-in for the MOGA game controller's Controller: no controller is ever attached here.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {

	private Controller() {
	}

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	// There is no controller service to start here.
	public boolean init() {
		return false;
	}

	// With no controller attached, the listener is never called.
	public void setListener(ControllerListener listener, Handler handler) {
	}

	public void exit() {
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
