/*
 * Receives GifDecoder's result on the decoder's own thread, not the main one.
 */
package com.ixvitia.android.xlgwifiled.gif;

/**
 * Told how a GifDecoder went: success with index -1 once every frame is decoded, or failure.
 */
public interface DecodeListener {
	void onDecode(boolean success, int index);
}
