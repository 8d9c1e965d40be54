// Stand-in for the MOGA game controller's KeyEvent: a button pressed or released, using Android's action and key codes.
package com.bda.controller;

public class KeyEvent {

	private final int action;
	private final int keyCode;

	public KeyEvent(int action, int keyCode) {
		this.action = action;
		this.keyCode = keyCode;
	}

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
