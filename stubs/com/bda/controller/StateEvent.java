// Stand-in for the MOGA game controller's StateEvent: the controller's connection changed; the app ignores it.
package com.bda.controller;

public class StateEvent {
}
