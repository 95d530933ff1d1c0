package com.appyet.view.observablescrollview;

/** Direction of the last drag: UP when the content moved up (scrolled further), DOWN back. */
public enum ScrollState {
	STOP, UP, DOWN
}
