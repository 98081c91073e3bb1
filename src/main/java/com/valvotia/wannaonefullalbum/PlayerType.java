package com.valvotia.wannaonefullalbum;

/**
 * How the player plays a track: STREAM plays it from its source (an asset, a file or a stream).
 */
public enum PlayerType {
	STREAM
}
