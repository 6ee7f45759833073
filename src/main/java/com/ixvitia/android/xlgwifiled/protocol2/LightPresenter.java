/*
 * Reads the controller's lighting configuration and writes it back. Each exchange runs on an
 * RxJava io thread and delivers its outcome to the DeviceCallback on the main thread. Requests go
 * through the shared LedSocket, and replies with result code 113 are kept in
 * LedApplication.panelData, which loadPanelInfo turns into a LighterCfgBean. The series flags pick
 * the format: with neither seriesB nor seriesC set, the configuration is a 32-byte binary block;
 * otherwise it is XML. The socket field is assigned only inside readPanelInfo, so writePanelInfo
 * and sendRawData depend on a read having run first.
 */
package com.ixvitia.android.xlgwifiled.protocol2;

import android.util.Xml;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.bean.LighterCfgBean;
import com.ixvitia.android.xlgwifiled.bean.LighterTimerBean;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.network.LedSocket;
import com.ixvitia.android.xlgwifiled.callback.DeviceCallback;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LightPresenter
{
	private DeviceCallback view;
	/**
	 * Set on the io thread by readPanelInfo and read by the other two senders.
	 */
	private LedSocket socket;


	public LightPresenter(DeviceCallback view)
	{
		this.view = view;
	}


	/**
	 * Binary devices need panelData to hold at least 112 bytes, because the lighting block is the
	 * 32 bytes from offset 80; shorter or missing data yields null.
	 */
	private LighterCfgBean loadPanelInfo()
	{
		byte lightData[] = null;
		LighterCfgBean lighterCfgBean = null;

		if(!LedApplication.seriesB && !LedApplication.seriesC)
		{
			if(LedApplication.panelData == null || LedApplication.panelData.length < 80 + 32)
			{
				return null;
			}

			lightData = new byte[32];
			System.arraycopy(LedApplication.panelData, 80, lightData, 0, 32);
			lighterCfgBean = parseBinaryPanelInfo(lightData);
		}
		else
		{
			lighterCfgBean = parseXmlPanelInfo();
		}

		return lighterCfgBean;
	}


	/**
	 * Byte 0 is the value and byte 1 the mode, followed by three 5-byte timer slots from offset 2:
	 * start in two bytes, end in two bytes, then the slot's value. Slot 1 therefore reads its
	 * start from bytes 7–8, its end from 9–10 and its value from 11, and each pair goes to
	 * ByteUtils.bytesToInt with the higher index first. Bytes 17–31 are not read.
	 */
	private LighterCfgBean parseBinaryPanelInfo(byte[] lightData)
	{
		byte[] tmp = new byte[2];
		LighterCfgBean lighterCfgBean = new LighterCfgBean();
		lighterCfgBean.setMode(String.valueOf(lightData[1]));
		lighterCfgBean.setValue(String.valueOf(lightData[0]));
		ArrayList<LighterTimerBean> timerList = new ArrayList<LighterTimerBean>();
		lighterCfgBean.setTimers(timerList);

		byte itemValue = lightData[6];
		tmp[0] = lightData[3];
		tmp[1] = lightData[2];
		int startTime = ByteUtils.bytesToInt(tmp);
		tmp[0] = lightData[5];
		tmp[1] = lightData[4];
		int endTime = ByteUtils.bytesToInt(tmp);
		timerList.add(new LighterTimerBean(startTime, endTime, itemValue));

		itemValue = lightData[11];
		tmp[0] = lightData[8];
		tmp[1] = lightData[7];
		startTime = ByteUtils.bytesToInt(tmp);
		tmp[0] = lightData[10];
		tmp[1] = lightData[9];
		endTime = ByteUtils.bytesToInt(tmp);
		timerList.add(new LighterTimerBean(startTime, endTime, itemValue));

		itemValue = lightData[16];
		tmp[0] = lightData[13];
		tmp[1] = lightData[12];
		startTime = ByteUtils.bytesToInt(tmp);
		tmp[0] = lightData[15];
		tmp[1] = lightData[14];
		endTime = ByteUtils.bytesToInt(tmp);
		timerList.add(new LighterTimerBean(startTime, endTime, itemValue));

		return lighterCfgBean;
	}


	/**
	 * Any parse or number error, or a null panelData, ends in the catch and returns null instead
	 * of a partial bean.
	 */
	private LighterCfgBean parseXmlPanelInfo()
	{
		LighterCfgBean lighterCfgBean = new LighterCfgBean();
		ByteArrayInputStream inputStream;

		try
		{
			inputStream = new ByteArrayInputStream(LedApplication.panelData);
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(inputStream, "utf-8");
			boolean parseFlag = true;
			int eventType = xmlPullParser.next();

			while (eventType != XmlPullParser.END_DOCUMENT && parseFlag)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
					{
						String tagName = xmlPullParser.getName();
						// Only children of the lightercfg element are read; the inner loop runs
						// until its closing tag, and parseFlag then also stops the outer loop.
						if ("lightercfg".equals(tagName))
						{
							while (parseFlag)
							{
								eventType = xmlPullParser.next();
								switch (eventType)
								{
									case XmlPullParser.START_TAG:
										tagName = xmlPullParser.getName();
										if ("mode".equals(tagName))
										{
											lighterCfgBean.setMode(xmlPullParser.nextText());
										}
										else if ("value".equals(tagName))
										{
											lighterCfgBean.setValue(xmlPullParser.nextText());
										}
										else if ("item".equals(tagName))
										{
											// Item attributes are taken by position, not by name:
											// the first two are hexadecimal start and end and the
											// third is decimal, so 1E0, 3C0 and 5 give 480, 960
											// and 5.
											LighterTimerBean lighterTimerBean = new LighterTimerBean(
													Integer.parseInt(xmlPullParser.getAttributeValue(0), 16),
													Integer.parseInt(xmlPullParser.getAttributeValue(1), 16),
													Integer.parseInt(xmlPullParser.getAttributeValue(2)));
											lighterCfgBean.getTimers().add(lighterTimerBean);
										}
										break;
									case XmlPullParser.END_TAG:
										tagName = xmlPullParser.getName();
										if ("lightercfg".equals(tagName))
										{
											parseFlag = false;
										}
										break;
								}
							}
						}
						break;
					}
				}

				eventType = xmlPullParser.next();
			}

			inputStream.close();
			return lighterCfgBean;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}


	// 从控制板读取亮灯设置信息
	public void readPanelInfo()
	{
		Observable.create(new Observable.OnSubscribe<LighterCfgBean>()
		{
			@Override
			public void call(Subscriber<? super LighterCfgBean> subscriber)
			{
				Logger.info("LightPresenter", "readPanelInfo");
				byte[] receiveData;
				CommandFrame commandFrame;
				socket = LedSocket.getInstance();
				socket.setReceiveTimeout(false);

				if(!LedApplication.seriesB && !LedApplication.seriesC)
				{
					// Binary devices are addressed with second command byte 0 and XML devices with
					// 2, the same value writePanelInfo uses when writing.
					commandFrame = new CommandFrame((byte) 0, (byte) 0, (byte) 0,
							LedApplication.deviceId, null);
				}
				else
				{
					commandFrame = new CommandFrame((byte) 0, (byte) 2, (byte) 0,
							LedApplication.deviceId, null);
				}

				receiveData = socket.sendAndReceive(commandFrame.toReadRequest());
				int ret = ColorUtil.getResultCode(receiveData);

				// A binary reply shorter than 124 bytes is forced to code 114, so it takes the
				// failure path below.
				if (receiveData.length < 124 && !LedApplication.seriesB && !LedApplication.seriesC)
				{
					ret = 114;
				}

				if (ret != 113)
				{
					// Any failure reaches the view as a null configuration, which notifyItem has
					// to accept.
					subscriber.onNext(null);
					subscriber.onCompleted();
					return;
				}

				// Overwrites the shared panelData, which MainPresenter.parsePanelInfo also reads,
				// before decoding it.
				LedApplication.panelData = new CommandFrame().extractPayload(receiveData);

				subscriber.onNext(loadPanelInfo());
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LighterCfgBean>()
		{
			@Override
			public void call(LighterCfgBean cfg)
			{
				view.notifyItem(cfg);
			}
		});
	}


	// 将用户设置的亮灯信息写入到控制板
	public void writePanelInfo(LighterCfgBean panelInfo)
	{
		Observable.just(panelInfo).map(new Func1<LighterCfgBean, Integer>()
		{
			@Override
			public Integer call(LighterCfgBean cfg)
			{
				// The payload is a 4-byte prefix 0x01 0x01 0 0 followed by the XML, so 100 bytes
				// of XML become a 104-byte payload; calibrateTime builds its XML payload the same
				// way.
				byte[] bytes = cfg.toXml();
				byte[] temp = new byte[bytes.length + 4];
				temp[0] = 0x01;
				temp[1] = 0x01;
				System.arraycopy(bytes, 0, temp, 4, bytes.length);
				// Always uses command byte 2, whatever the series flags say.
				CommandFrame commandFrame = new CommandFrame((byte) 0, (byte) 2, (byte) 0,
						LedApplication.deviceId, temp);

				return ColorUtil.getResultCode(socket.sendAndReceive(commandFrame.toDataBytes()));
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>()
		{

			@Override
			public void call(Integer ret)
			{
				view.notifyResult(ret);
			}
		});
	}


	public void sendRawData(byte []rawData)
	{
		Observable.just(rawData).map(new Func1<byte[], Integer>()
		{
			@Override
			public Integer call(byte[] bytes)
			{
				// Writes deviceId as a short into bytes 4–5 of the caller's array in place, so
				// rawData must be at least 6 bytes long or arraycopy throws.
				System.arraycopy(ByteUtils.shortToBytes((short) LedApplication.deviceId), 0, bytes, 4, 2);
				CommandFrame commandFrame;

				// seriesA and seriesD devices get the data behind four zero bytes; all others get
				// it unchanged.
				if(!LedApplication.seriesA && !LedApplication.seriesD)
				{
					commandFrame = new CommandFrame((byte) 0, (byte) 0, (byte) 0,
							LedApplication.deviceId, bytes);
				}
				else
				{
					byte []temp = new byte[bytes.length + 4];
					System.arraycopy(bytes, 0, temp, 4, bytes.length);
					commandFrame = new CommandFrame((byte) 0, (byte) 0, (byte) 0,
							LedApplication.deviceId, temp);
				}

				int ret = ColorUtil.getResultCode(socket.sendAndReceive(commandFrame.toDataBytes()));

				// On success, the sent bytes, without the zero prefix, become the new panelData.
				if(ret == 113)
				{
					LedApplication.panelData = bytes;
				}

				return ret;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>()
		{

			@Override
			public void call(Integer ret)
			{
				view.notifyResult(ret);
			}
		});
	}


}
