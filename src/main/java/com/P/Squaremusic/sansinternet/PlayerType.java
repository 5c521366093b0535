package com.P.Squaremusic.sansinternet;

/**
 * How the screens play podcast tracks. Only streaming is offered.
 */
public enum PlayerType {
	STREAM
}
