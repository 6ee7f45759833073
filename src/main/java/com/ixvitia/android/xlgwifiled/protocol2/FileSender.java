package com.ixvitia.android.xlgwifiled.protocol2;

/**
 * Sends files to the controller frame by frame.
 */
public class FileSender {
	// the number of the frame being sent; program.Packet writes it into each frame's trailer
	public static int sequence;
}
