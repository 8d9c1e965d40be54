// Stand-in for the MOGA game controller's MotionEvent: a stick moved; the app ignores it.
package com.bda.controller;

public class MotionEvent {
}
