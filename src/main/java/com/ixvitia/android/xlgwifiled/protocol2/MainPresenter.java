/*
 * Runs the startup exchanges with the LED controller: reading its version, fetching the screen
 * size and colour type, and setting its clock. Each public method does its socket work on an
 * RxJava io thread and reports to the ProgressCallback on the main thread. checkVersion stores the
 * series flags in LedApplication, and fetchPanelConfig and calibrateTime branch on those flags to
 * pick the request type and the binary, XML or JSON format, so their behaviour follows the last
 * successful version check. Screen results are written to LedApplication fields instead of being
 * passed to the view.
 */
package com.ixvitia.android.xlgwifiled.protocol2;

import android.util.Xml;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;
import com.ixvitia.android.xlgwifiled.protocol.LedVersion;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.network.LedSocket;
import com.ixvitia.android.xlgwifiled.callback.ProgressCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainPresenter
{
	private static String TAG = "MainPresenter";

	private ProgressCallback view;

	public MainPresenter(ProgressCallback view)
	{
		this.view = view;
	}


	// 从存储在全局变量"LedApplication.panelData"中的字符串（由控制板回复的屏配置参数组成）中提取"屏的宽、高、颜色类型"信息
	private void parsePanelInfo()
	{
		try
		{
			// XML devices: width, height and colortype are read from any matching element in the
			// document, and each overwrites its field as it is found.
			if (LedApplication.seriesB)
			{
				if (LedApplication.panelData != null)
				{
					ByteArrayInputStream inStream = new ByteArrayInputStream(LedApplication.panelData);
					XmlPullParser xmlPullParser = Xml.newPullParser();
					xmlPullParser.setInput(inStream, "utf-8");
					int eventType = xmlPullParser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						String tagName;
						switch (eventType)
						{
							case XmlPullParser.START_TAG:
								tagName = xmlPullParser.getName();
								if ("width".equals(tagName))
								{
									LedApplication.screenWidth = Integer.parseInt(xmlPullParser.nextText());
									Logger.debug(TAG, "parsePanelInfo-->" + LedApplication.screenWidth);
								}
								else if ("height".equals(tagName))
								{
									LedApplication.screenHeight = Integer.parseInt(xmlPullParser.nextText());
									Logger.debug(TAG, "parsePanelInfo-->" + LedApplication.screenHeight);
								}
								else if ("colortype".equals(tagName))
								{
									LedApplication.colorType = Integer.parseInt(xmlPullParser.nextText());
									Logger.debug(TAG, "parsePanelInfo-->" + LedApplication.colorType);
								}
								break;
						}

						eventType = xmlPullParser.next();
					}

					inStream.close();
				}
			}
			else
			{
				// Binary devices: width comes from bytes 6–7 and height from bytes 8–9, each pair
				// passed higher index first, and colour type from byte 10. A null or short
				// panelData throws and is caught below, leaving the fields not yet written
				// unchanged.
				LedApplication.screenWidth = ByteUtils.bytesToInt(new byte[]{LedApplication.panelData[7], LedApplication.panelData[6]});
				LedApplication.screenHeight = ByteUtils.bytesToInt(new byte[]{LedApplication.panelData[9], LedApplication.panelData[8]});
				LedApplication.colorType = LedApplication.panelData[10];
			}
		}
		catch(Exception e)
		{
			Logger.info(TAG, "parsePanelInfo exception...");
			e.printStackTrace();
		}
	}


	/**
	 * Returns the result code of the time-setting request, or -1 if building the XML fails.
	 */
	private int calibrateTime()
	{
		LedSocket socket = LedSocket.getInstance();
		socket.setReceiveTimeout(false);
		byte[] receiveData;
		int ret = -1;

		// calibrate time
		byte[] temp = new byte[8];
		Calendar currentCal = Calendar.getInstance(TimeZone.getDefault());
		// Epoch seconds are UTC; the offset added next turns them into local wall-clock seconds,
		// for example +28800 for a zone eight hours east with no daylight saving.
		long timeSeconds = currentCal.getTimeInMillis() / 1000;
		// 加上本地时区相对 UTC 的偏移（秒，含夏令时）
		timeSeconds += (currentCal.get(Calendar.ZONE_OFFSET) + currentCal.get(Calendar.DST_OFFSET)) / 1000;

		if(!LedApplication.seriesB && !LedApplication.seriesC)
		{
			// Binary devices get an 8-byte payload: the seconds as four bytes from
			// ByteUtils.intToBytes, then four zeros, sent as a time frame.
			System.arraycopy(ByteUtils.intToBytes((int) timeSeconds), 0, temp, 0, 4);
			CommandFrame commandFrame = new CommandFrame((byte) 0, (byte) 0,
							(byte) 0, LedApplication.deviceId, temp);

			receiveData = socket.sendAndReceive(commandFrame.toTimeBytes());
			ret = ColorUtil.getResultCode(receiveData);
		}
		else
		{
			try
			{
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				XmlSerializer xmlSerializer = Xml.newSerializer();
				xmlSerializer.setOutput(outStream, "utf-8");
				xmlSerializer.startDocument("utf-8", true);
				// The seconds go out as lowercase hexadecimal text inside led595/time, so 4096 is
				// sent as 1000.
				xmlSerializer.startTag(null, "led595").startTag(null, "time").text(Integer.toHexString((int) timeSeconds))
								.endTag(null, "time").endTag(null, "led595");
				xmlSerializer.endDocument();
				byte []xmlData = outStream.toByteArray();
				outStream.close();
				byte[] xmlByteSendBuffer = new byte[xmlData.length + 4];
				xmlByteSendBuffer[0] = 0x01;
				xmlByteSendBuffer[1] = 0x01;
				System.arraycopy(xmlData, 0, xmlByteSendBuffer, 4, xmlData.length);
				// Uses the same 0x01 0x01 0 0 prefix as the lighting write, but with command byte
				// -128 instead of the 2 used there.
				CommandFrame commandFrame = new CommandFrame((byte) 0, (byte) -128,
								(byte) 0, LedApplication.deviceId, xmlByteSendBuffer);

				receiveData = socket.sendAndReceive(commandFrame.toDataBytes());
				ret = ColorUtil.getResultCode(receiveData);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				Logger.debug(TAG, "CalibrateTime IOException");
				ret = -1;
			}
		}

		return ret;
	}


	public void checkVersion()
	{
		Logger.info(TAG, "checkVersion");

		Observable.create(new Observable.OnSubscribe<Integer>()
		{
			@Override
			public void call(Subscriber<? super Integer> subscriber)
			{
				byte[] receiveData;
				LedSocket socket = LedSocket.getInstance();
				// With the fast 150 ms timeout and one resend, an absent device is reported in
				// about 300 ms.
				socket.setReceiveTimeout(true);
				CommandFrame commandFrame = new CommandFrame((byte) 0, (byte) 0,
								(byte) 0, LedApplication.deviceId, null);
				receiveData = socket.sendAndReceive(commandFrame.toVersionRequest());
				int ret = ColorUtil.getResultCode(receiveData);

				// 回复长度不在有效范围内
				if (receiveData.length < 17 || receiveData.length >= 124)
				{
					Logger.info(TAG, "CHECK_VERSION...........showResultDialog");
					// Only replies of 17 to 123 bytes are accepted; any other length is forced to
					// 114 before the code check.
					ret = 114;
				}

				if (ret == 113)
				{
					// The series flags set here decide the formats used by every later request in
					// both presenters.
					LedVersion version = new LedVersion(new CommandFrame().extractPayload(receiveData));
					LedApplication.extraInfo = version.getExtraInfo();
					LedApplication.seriesA = version.isSeriesA();
					LedApplication.seriesD = version.isSeriesD();
					LedApplication.seriesB = version.isSeriesB();
					LedApplication.seriesC = version.isSeriesC();
					LedApplication.versionName = version.getVersionName();
				}
				else
				{
					// A failed check clears versionName but leaves the series flags as they were.
					LedApplication.versionName = "";
				}

				subscriber.onNext(ret);
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>()
		{
			@Override
			public void call(Integer ret)
			{
				view.notifyVersionResult(ret);
			}
		});
	}


	public void fetchPanelConfig()
	{
		Observable.create(new Observable.OnSubscribe<Integer>()
		{
			@Override
			public void call(Subscriber<? super Integer> subscriber)
			{
				CommandFrame commandFrame;
				byte[] receiveData;
				String jsonText;
				LedSocket socket = LedSocket.getInstance();
				socket.setReceiveTimeout(false);

				if(!LedApplication.seriesB && !LedApplication.seriesC)
				{
					commandFrame = new CommandFrame((byte) 0, (byte) 0,
									(byte) 0, LedApplication.deviceId, null);
				}
				else
				{
					// Command byte is 0 for binary devices and 1 for XML and JSON devices; seriesC
					// devices are asked with a JSON read request instead of the plain one.
					commandFrame = new CommandFrame((byte) 0, (byte) 1,
									(byte) 0, LedApplication.deviceId, null);
				}

				receiveData = LedApplication.seriesC ? socket.sendAndReceive(commandFrame.toJsonReadRequest()) :
								socket.sendAndReceive(commandFrame.toReadRequest());

				int ret = ColorUtil.getResultCode(receiveData);

				// Binary replies under 124 bytes are forced to 114 and leave the screen fields
				// untouched.
				if (receiveData.length < 124 && !LedApplication.seriesB && !LedApplication.seriesC)
				{
					ret = 114;
				}

				if (ret == 113)
				{
					if (LedApplication.seriesC)
					{
						jsonText = new String(new CommandFrame().extractPayload(receiveData));
						Logger.info(TAG, "json = " + jsonText);

						try
						{
							JSONObject json = new JSONObject(jsonText);
							JSONObject screenRect;
							// Width and height come from FPGAParam.PhyScreenRect, while colorType
							// is fixed at 3 for these devices; a missing key only prints the
							// exception.
							screenRect = json.getJSONObject("FPGAParam").getJSONObject("PhyScreenRect");
							LedApplication.screenWidth = screenRect.getInt("W");
							LedApplication.screenHeight = screenRect.getInt("H");
							LedApplication.colorType = 3;

							Logger.debug(TAG, "screenWidth-->" + LedApplication.screenWidth);
							Logger.debug(TAG, "screenHeight-->" + LedApplication.screenHeight);
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}

					}
					else
					{
						// Stores the payload first because parsePanelInfo reads it from panelData.
						LedApplication.panelData = new CommandFrame().extractPayload(receiveData);
						parsePanelInfo();
					}
				}

				// Only onCompleted is signalled, so the Action1 below never runs and the view gets
				// no notification from this request.
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>()
		{
			@Override
			public void call(Integer integer)
			{

			}
		});
	}


	// 校准控制板时间
	public void syncTime()
	{
		// The result code of calibrateTime goes to notifyTimeResult.
		Observable.create(new Observable.OnSubscribe<Integer>()
		{
			@Override
			public void call(Subscriber<? super Integer> subscriber)
			{
				// calibrateTime runs here on the io thread, so its blocking send and receive stay
				// off the main thread.
				subscriber.onNext(calibrateTime());
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>()
		{
			@Override
			public void call(Integer retCode)
			{
				view.notifyTimeResult(retCode);
			}
		});
	}

}
