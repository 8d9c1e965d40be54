// Stand-in for the MOGA game controller's ControllerListener: told of the controller's buttons, sticks and state.
package com.bda.controller;

public interface ControllerListener {
	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}
