/*
 * Runs the two network jobs of the controller link, reading the panel block and pushing a built
 * file. Each is an RxJava Observable subscribed on the io scheduler and observed on the main
 * thread. sendPrograms and sendFile differ only in how they produce the three byte parts: send
 * joins them, transfer cuts them into frames, and exchange sends one frame and turns the reply
 * into a result code. The static sequence counter and LedApplication's receiving and sending flags
 * are shared state. Because sequence is static, only one transfer at a time keeps the frame
 * numbers in order.
 */
package com.ixvitia.android.xlgwifiled.protocol2;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;
import com.ixvitia.android.xlgwifiled.bean.DisplayConfig;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.callback.StatusCallback;
import com.ixvitia.android.xlgwifiled.network.LedSocket;
import com.ixvitia.android.xlgwifiled.program.Packet;
import com.ixvitia.android.xlgwifiled.program.ProgramBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Reads the panel block and sends files to the controller frame by frame, on an io thread,
 * reporting to the StatusCallback on the main thread: notifyError(result) for readPanelInfo,
 * notifyStart(progress 0..100, the latest when the main thread lags) while a file goes and
 * notifyStop(result) at its end. Results are
 * ColorUtil.getResultCode's (111 could not send, 112 no reply, 113 ok, 114 failed), 115 canceled
 * and 116 data error (the file could not be built or read).
 * <p>
 * A file is sent as program.Packet frames with the request code in the protocol byte, as
 * b.CommandFrame does, and the panel id in the file id slot: first FILE_START with the file's
 * length (4 bytes, low byte first) and sequence 0, then FILE_DATA frames of at most CHUNK bytes
 * of the file in order, numbered 1, 2, ... (mod 256) in the trailer's sequence byte. The
 * controller answers each frame 0x71 when it takes it (a repeated frame again, without taking it
 * twice) and 0x72 when it refuses it (out of order, past the length, no FILE_START). It keeps the
 * file once it has all of it. The file is the control bytes, the body and the tail: for a program
 * those of program.Program, for sendFile the given bytes around the file's contents.
 */
public class FileSender {
	public static final byte FILE_START = 0x09;
	public static final byte FILE_DATA = 0x0a;
	/** Data bytes in a frame, so that a frame stays within program.Packet's 128 bytes. */
	public static final int CHUNK = 116;

	// the number of the frame being sent; program.Packet writes it into each frame's trailer
	public static int sequence;

	private final StatusCallback view;
	/**
	 * Set from the ui thread while transfer reads it on the io thread, so volatile. It is checked
	 * before each data frame, so a cancel takes effect between frames, not in the middle of one.
	 */
	private volatile boolean canceled;
	/**
	 * Written on the io thread just before onCompleted and read in onCompleted on the main thread.
	 */
	private volatile int result;

	public FileSender(StatusCallback view) {
		this.view = view;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Reads the panel block into LedApplication.panelData (the XML form for series B and C); a
	 * binary reply shorter than 124 bytes is a failure.
	 */
	public void readPanelInfo() {
		// Raised before the job starts and cleared only in the main-thread callback.
		LedApplication.receiving = true;
		Observable.create(new Observable.OnSubscribe<Integer>() {
			@Override
			public void call(Subscriber<? super Integer> subscriber) {
				// Series B and C ask for the XML form through the second CommandFrame byte.
				boolean xml = LedApplication.seriesB || LedApplication.seriesC;
				LedSocket socket = LedSocket.getInstance();
				socket.setReceiveTimeout(false);
				CommandFrame frame = new CommandFrame((byte) 0, (byte) (xml ? 1 : 0), (byte) 0,
						LedApplication.deviceId, null);
				byte[] reply = socket.sendAndReceive(frame.toReadRequest());
				int ret = ColorUtil.getResultCode(reply);
				// Example: a 100-byte binary reply that getResultCode calls ok becomes 114. XML
				// replies get no length check.
				if (ret == 113 && !xml && reply.length < 124) {
					ret = 114;
				}
				if (ret == 113) {
					// panelData changes only on success, so a failed read leaves the previous
					// block in place.
					LedApplication.panelData = frame.extractPayload(reply);
				}
				// One value per call, so notifyError fires once even on success, carrying 113.
				subscriber.onNext(ret);
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
			@Override
			public void call(Integer ret) {
				LedApplication.receiving = false;
				view.notifyError(ret);
			}
		});
	}

	/** Builds the program file of these programs and sends it. */
	public void sendPrograms(final ArrayList<DisplayConfig> programs) {
		send(new Callable<byte[][]>() {
			@Override
			public byte[][] call() {
				ProgramBuilder builder = new ProgramBuilder(programs);
				return new byte[][]{builder.getControlBytes(), builder.getPageBytes(), builder.getTailBytes()};
			}
		});
	}

	/** Sends the file at filePath with control in front of it and tail behind it. */
	public void sendFile(final byte[] control, final String filePath, final byte[] tail) {
		send(new Callable<byte[][]>() {
			@Override
			public byte[][] call() throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = new FileInputStream(filePath);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				return new byte[][]{control, out.toByteArray(), tail};
			}
		});
	}

	private void send(final Callable<byte[][]> parts) {
		// Clears any cancel left over from an earlier send. A cancel therefore has to come after
		// send is called to have an effect.
		canceled = false;
		LedApplication.sending = true;
		Observable.create(new Observable.OnSubscribe<Integer>() {
			@Override
			public void call(Subscriber<? super Integer> subscriber) {
				ByteArrayOutputStream file = new ByteArrayOutputStream();
				try {
					// Parts are joined in order: control, body, tail. A null part throws when its
					// length is read, and that lands in the catch.
					for (byte[] part : parts.call()) {
						file.write(part, 0, part.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Drops whatever was already written, so any build or read error leaves size
					// zero and gives 116.
					file.reset();
				}
				// An empty file is never sent, whether it came from an error or from three empty
				// parts.
				result = file.size() == 0 ? 116 : transfer(file.toByteArray(), subscriber);
				subscriber.onCompleted();
			}
		}).onBackpressureLatest().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Integer>() {
			@Override
			public void onNext(Integer progress) {
				view.notifyStart(progress);
			}

			@Override
			public void onCompleted() {
				// result was set before onCompleted, so notifyStop receives 113, 115, 116 or the
				// first failing code.
				LedApplication.sending = false;
				view.notifyStop(result);
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				LedApplication.sending = false;
				view.notifyStop(111);
			}
		});
	}

	private int transfer(byte[] file, Subscriber<? super Integer> progress) {
		LedSocket socket = LedSocket.getInstance();
		socket.setReceiveTimeout(false);
		// Reset so that FILE_START carries sequence 0 and the first data frame carries 1.
		sequence = 0;
		int ret = exchange(socket, FILE_START, ByteUtils.intToBytes(file.length));
		int percent = 0;
		// The loop stops at the first reply that is not 113. No data goes out unless FILE_START
		// was accepted.
		for (int sent = 0; ret == 113 && sent < file.length; ) {
			if (canceled) {
				return 115;
			}
			// Example: a 300-byte file goes as 116, 116 and 68 bytes, with sequence 1, 2 and 3.
			int length = Math.min(CHUNK, file.length - sent);
			// Wraps after 255, so the 256th data frame is numbered 0, the same as FILE_START.
			sequence = (sequence + 1) & 0xff;
			ret = exchange(socket, FILE_DATA, Arrays.copyOfRange(file, sent, sent + length));
			sent += length;
			// Progress is posted only when the whole percent changes. The long math keeps sent *
			// 100 from overflowing on files over about 21 MB. Example: for 300 bytes the values
			// are 38, 77 and 100.
			if (sent * 100L / file.length != percent) {
				percent = (int) (sent * 100L / file.length);
				progress.onNext(percent);
			}
		}
		// 113 when every frame was taken, otherwise the first code that was not ok.
		return ret;
	}

	private static int exchange(LedSocket socket, byte request, byte[] data) {
		// sendAndReceive returns the reply to the caller, so each frame waits for its answer
		// before the next one is built.
		Packet frame = new Packet((byte) 0, request, (byte) 0, (byte) 0, LedApplication.deviceId, data, data.length);
		return ColorUtil.getResultCode(socket.sendAndReceive(frame.getFrame()));
	}
}
