/*
 * Sends request frames to the LED controller over one shared UDP socket and returns the reply
 * frame. sendAndReceive is the entry point: it sends through sendPacket, reads through
 * receivePacket, resends once on failure, and turns a missing reply into a one-byte error code.
 * Both packets are addressed from LedApplication.ipAddress and port, and each accepted reply
 * writes its sender back into those fields, so later requests follow the address the device
 * answered from. setReceiveTimeout bounds each wait; without it the socket keeps Java's default of
 * no timeout and a receive can block indefinitely.
 */
package com.ixvitia.android.xlgwifiled.network;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class LedSocket
{
	private static String TAG = "LedDataSocket";
	/**
	 * Created once in the constructor and left null if creation fails, in which case receivePacket
	 * returns null at once.
	 */
	private DatagramSocket socket;
	/**
	 * Reused across calls; each send refreshes its data, length and target from the current
	 * LedApplication address.
	 */
	private DatagramPacket sendPacket;
	private DatagramPacket receivePacket;

	private static LedSocket instance;

	private LedSocket()
	{
		try
		{
			socket = new DatagramSocket();
		}
		catch(SocketException e)
		{
			e.printStackTrace();
			Logger.info(TAG, "DatagramSocket create failed...");
		}
	}

	/**
	 * Lazily creates the single instance on first call; every presenter shares it, so a timeout
	 * set by one caller also applies to the next.
	 */
	public static LedSocket getInstance()
	{
		if (instance == null)
		{
			instance = new LedSocket();
		}

		return instance;
	}


	/**
	 * Returns 0 once the datagram is handed to the socket, and -1 when address lookup or sending
	 * throws an IOException.
	 */
	private int sendPacket(byte[] send_data)
	{
		try
		{
			if(sendPacket == null)
			{
				sendPacket = new DatagramPacket(send_data, send_data.length,
								InetAddress.getByName(LedApplication.ipAddress),
								LedApplication.port);
			}
			else
			{
				sendPacket.setData(send_data);
				sendPacket.setLength(send_data.length);
				sendPacket.setAddress(InetAddress.getByName(LedApplication.ipAddress));
				sendPacket.setPort(LedApplication.port);
			}

			socket.send(sendPacket);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return -1;
		}

		return 0;
	}


	// 接收一帧回复数据（含帧头），失败时返回 null
	private byte[] receivePacket()
	{
		byte[] receive_full_data = new byte[1024];                                          // 接收到的全部数据
		byte[] receive_data;                                                                // 返回的帧数据
		int cumulative;                                                                     // Length of the returned data

		try
		{
			if(socket == null)
			{
				return null;
			}

			// The address set here only matters until receive, which overwrites it with the actual
			// sender's address and port.
			if(receivePacket == null)
			{
				receivePacket = new DatagramPacket(receive_full_data, receive_full_data.length,
						InetAddress.getByName(LedApplication.ipAddress), LedApplication.port);
			}
			else
			{
				receivePacket.setData(receive_full_data);
				receivePacket.setLength(receive_full_data.length);
				receivePacket.setAddress(InetAddress.getByName(LedApplication.ipAddress));
				receivePacket.setPort(LedApplication.port);
			}

			socket.receive(receivePacket);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}

		// Two reply shapes are accepted: a text reply starting with '#', or a binary frame whose
		// length sits in bytes 0–1.
		if(receive_full_data[0] == '#')
		{
			// 文本回复以 0 结尾，只在前 20 个字节内查找
			cumulative = 0;
			while(cumulative < 20)
			{
				if (receive_full_data[cumulative] != 0)
				{
					cumulative++;
				}
				else
				{
					// For example, '#' followed by two non-zero bytes and then 0 gives a 3-byte
					// result; if no 0 appears in the first 20 bytes, the loop ends and null is
					// returned.
					receive_data = new byte[cumulative];
					System.arraycopy(receive_full_data, 0, receive_data, 0, receive_data.length);

					if(receivePacket != null && receivePacket.getAddress() != null)
					{
						// Remember where the reply came from so the next sendPacket targets that
						// address.
						LedApplication.ipAddress = receivePacket.getAddress().getHostAddress();
						LedApplication.port = receivePacket.getPort();
					}

					return receive_data;
				}
			}
		}
		else
		{
			// Binary frames are kept only when bytes 6–7, passed to ByteUtils.bytesToInt higher
			// index first, match LedApplication.deviceId; frames for other devices give null.
			if (LedApplication.deviceId == ByteUtils.bytesToInt(new byte[]{receive_full_data[7], receive_full_data[6]}))
			{
				if(receive_full_data[0] == 0 && receive_full_data[1] == 0)
				{
					return null;
				}

				// Bytes 0–1 give the frame length including the header; a length beyond the
				// 1024-byte buffer is rejected below.
				cumulative = ByteUtils.bytesToInt(new byte[]{receive_full_data[1], receive_full_data[0]});
				receive_data = new byte[cumulative];

				if (receive_data.length > receive_full_data.length)
				{
					return null;
				}

				System.arraycopy(receive_full_data, 0, receive_data, 0, receive_data.length);
				if(receivePacket != null && receivePacket.getAddress() != null)
				{
					LedApplication.ipAddress = receivePacket.getAddress().getHostAddress();
					LedApplication.port = receivePacket.getPort();
				}

				return receive_data;
			}
		}

		return null;
	}


	/**
	 * Fast mode waits 150 ms per receive and otherwise 1000 ms; with the one resend in
	 * sendAndReceive, a lost reply costs about 300 ms or 2 s.
	 */
	public void setReceiveTimeout(boolean fastMode)
	{
		try
		{
			if(socket != null)
			{
				if(fastMode)
				{
					socket.setSoTimeout(150);
				}
				else
				{
					socket.setSoTimeout(1000);
				}
			}
		}
		catch(SocketException e)
		{
			e.printStackTrace();
		}
	}


	public byte[] sendAndReceive(byte[] sendData)
	{
		byte[] receiveData = null;
		int counter = 0;

		// If the first send fails, nothing is retried and null is returned rather than the error
		// code.
		if(sendPacket(sendData) == 0)
		{
			receiveData = receivePacket();

			// counter < 1 allows exactly one resend, so at most two requests go out.
			while(receiveData == null && counter < 1)
			{
				sendPacket(sendData);
				receiveData = receivePacket();
				counter++;
				Logger.info(TAG, "try read..... cnt=" + counter);
			}

			// 无有效回复时返回错误码
			if(receiveData == null || receiveData.length <= 0)
			{
				receiveData = new byte[1];
				receiveData[0] = -5;
			}
		}

		return receiveData;
	}
}
