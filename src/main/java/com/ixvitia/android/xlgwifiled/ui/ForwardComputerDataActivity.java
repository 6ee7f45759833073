/*
 * Lets the user choose a .TFU file and send it to the LED card through FileSender, after checking
 * the file against the card's reported type and size. initViews passes the activity to
 * ExecutorHelper, and run calls findTfuFile, which looks on external storage for a file whose
 * header size matches LedApplication.screenWidth and screenHeight. The user can also pick a file
 * with the system chooser, handled in onActivityResult. Pressing send calls trySend, which asks
 * FileSender for panel info. That result arrives in notifyError, where 0x71 leads to checkAndSend
 * and the transfer, whose progress and outcome come back through notifyStart and notifyStop. The
 * static fields of LedApplication (panelData, screen size, typeA and typeB, sending and receiving)
 * are shared with code outside this class.
 */
package com.ixvitia.android.xlgwifiled.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvitia.android.xlgwifiled.R;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.b.CommandFrame;
import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.ColorUtil;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.network.LedSocket;
import com.ixvitia.android.xlgwifiled.callback.StatusCallback;
import com.ixvitia.android.xlgwifiled.protocol2.FileSender;
import com.ixvitia.android.xlgwifiled.text.ExecutorHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressLint("DefaultLocale")
public class ForwardComputerDataActivity extends BaseActivity implements
		StatusCallback {

	private String TAG = "ForwardComputerDataActivity";
	private FileSender fileSender;
	private TextView statusText;
	private Button sendButton;
	/**
	 * Set by findTfuFile or onActivityResult; trySend treats null or empty as no file chosen.
	 */
	private String filePath;
	/**
	 * Filled by scanTfuFiles and only ever appended to in this class.
	 */
	private List<String> tfuFiles = new ArrayList<String>();
	private StyledProgressDialog progressDialog;
	byte[] header = null;

	/**
	 * Writes the new size into the shared LedApplication.panelData in place (width at bytes 6-7,
	 * height at 8-9) and sends that buffer as the frame payload. The card size is stored only
	 * after the device answers 0x71.
	 */
	private void showConfirmDialog(final int width, final int height) {

		final SettingDialog dialog = new SettingDialog(this,
				R.style.setting_dialog);
		dialog.setContentView(R.layout.tfu_verify_dialog_layout);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		window.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);

		final Button confirm = (Button) dialog.findViewById(R.id.pvConfirm);
		Button cancel = (Button) dialog.findViewById(R.id.pvCancel);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Observable
						.create(new Observable.OnSubscribe() {

							private void sendConfirm(
									Subscriber<? super Object> subscriber) {

								// This is not a copy, so every later reader of
								// LedApplication.panelData sees the overwritten size, even if the
								// device rejects it.
								byte datafield[] = LedApplication.panelData;
								System.arraycopy(ByteUtils.shortToBytes((short)width), 0, datafield, 6, 2);
								
								System.arraycopy(ByteUtils.shortToBytes((short)height), 0, datafield, 8, 2);
								
								CommandFrame frame = new CommandFrame((byte) 0, (byte) 0, (byte) 0, LedApplication.deviceId, datafield);
								
								LedSocket ledSocket = LedSocket.getInstance();
								ledSocket.setReceiveTimeout(false);
								
								byte packet[] = frame.toDataBytes();
								
								byte[] resp;
								int status = -1;
								resp = ledSocket
										.sendAndReceive(packet);
								status = ColorUtil
										.getResultCode(resp);
								// 0x71 is the only success code; any other result, including what
								// getResultCode makes of the reply, reaches onError.
								if (status == 0x71) {
									subscriber.onCompleted();
								} else {
									subscriber.onError(new Exception());
								}
							}

							@Override
							public void call(Object t) {
								// The raw OnSubscribe type hands call an Object, so it is cast
								// back to the subscriber here.
								sendConfirm((Subscriber<? super Object>) t);
							}
						}).subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<Object>() {

							@Override
							public void onCompleted() {
								// The cached size is changed only after the device accepts it; the
								// user must press send again to start the transfer.
								LedApplication.screenWidth = width;
								LedApplication.screenHeight = height;
							}

							@Override
							public void onError(Throwable e) {
								ColorUtil.showToast(
										ForwardComputerDataActivity.this,
										R.string.set_failed);
							}

							@Override
							public void onNext(Object t) {

							}

						});

			}

		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}

		});

		dialog.show();
	}

	/**
	 * With recursive true this recurses into subfolders but skips any path containing "/."
	 * (hidden folders). With false it lists only the top level. Only the exact endings ".TFU" and
	 * ".tfu" match, not mixed case.
	 */
	private void scanTfuFiles(String root, boolean recursive) {
		// listFiles returns null for a path that is not a readable directory, so such a root adds
		// nothing.
		File[] files = new File(root).listFiles();
		if (files != null) {
			for (File file : files) {
				if (recursive) {
					if (file.isFile()) {
						if (file.getPath().endsWith(".TFU")
								|| file.getPath().endsWith(".tfu")) {
							tfuFiles.add(file.getPath());
						}
					} else if (file.isDirectory()
							&& !file.getPath().contains("/.")) {
						// Each subfolder is scanned in turn, so matches are listed in the order
						// listFiles returns them.
						scanTfuFiles(file.getPath(), true);
					}

				} else {
					if (file.isFile()) {
						if (file.getPath().endsWith(".TFU")
								|| file.getPath().endsWith(".tfu")) {
							tfuFiles.add(file.getPath());
						}
					}
				}
			}
		}

	}

	/**
	 * Returns the first 512 bytes of the file, or null on IOException. One read may return fewer
	 * bytes, so for a 100-byte file bytes 100 to 511 stay zero and the size fields read as 0.
	 */
	private byte[] readHeader(String filePath) {

		BufferedInputStream bis;
		try {
			bis = new BufferedInputStream(new FileInputStream(filePath));
			byte[] header = new byte[512];
			bis.read(header);
			bis.close();
			return header;
		} catch (IOException e) {
			e.printStackTrace();

		}
		return null;
	}

	private void initViews() {
		LinearLayout containerLayout = (LinearLayout) findViewById(R.id.container);
		statusText = (TextView) findViewById(R.id.text);

		Button selectTfu = (Button) findViewById(R.id.selecttfu);
		sendButton = (Button) findViewById(R.id.send);
		Button backButton = (Button) findViewById(R.id.back);
		selectTfu.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		GradientDrawable gv = new GradientDrawable(
				GradientDrawable.Orientation.TL_BR, new int[] { Color.WHITE,
						Color.LTGRAY });
		containerLayout.setBackgroundDrawable(gv);
		// run then calls findTfuFile, which updates statusText only through runOnUiThread.
		ExecutorHelper.getInstance().submitTask(this);

	}

	/**
	 * Scans <external>/powerled recursively; if that finds nothing, it scans only the top level of
	 * the external storage root. The first file whose header size equals the cached screen size
	 * becomes filePath and is shown by name.
	 */
	private void findTfuFile() {
		String startPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/powerled";
		String backupStartPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// If the powerled folder is missing, the fallback scan of the storage root is skipped as
		// well.
		if (!new File(startPath).exists()) {
			// 当前powerled目录不存在
			return;
		}

		scanTfuFiles(startPath, true);

		if (tfuFiles.size() == 0) {
			scanTfuFiles(backupStartPath, false);
		}

		// These may still hold the values of an earlier session, because checkAndSend refreshes
		// them from panelData only when a send takes place.
		int w = LedApplication.screenWidth;
		int h = LedApplication.screenHeight;

		for (int i = 0; i < tfuFiles.size(); i++) {
			byte[] buffer = readHeader(tfuFiles.get(i));
			if (buffer == null) {
				continue;
			}
			// width and height are stored at header offsets 64-67, low byte first
			int fileWidth = ByteUtils.bytesToInt(new byte[] { buffer[65],
					buffer[64] });
			int fileHeight = ByteUtils.bytesToInt(new byte[] { buffer[67],
					buffer[66] });
			if (w == fileWidth && h == fileHeight) {
				// filePath is assigned before the Runnable is posted, so the UI update reads the
				// matching name.
				filePath = tfuFiles.get(i);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						statusText.setText(new File(filePath).getName());
					}
				});

				break;
			}

		}

	}

	/**
	 * The button stays disabled until a result callback or checkAndSend re-enables it, or is
	 * re-enabled at once while another transfer is under way. The panel
	 * info result arrives in notifyError, where 0x71 leads on to checkAndSend.
	 */
	private void trySend() {
		sendButton.setEnabled(false);

		if (!checkConnection()) {

			sendButton.setEnabled(true);

		} else if (TextUtils.isEmpty(filePath)) {
			sendButton.setEnabled(true);
			ColorUtil.showToast(this, R.string.peiles_tfu);

		} else if (!LedApplication.sending && !LedApplication.receiving) {

			// No progress dialog exists yet; checkAndSend creates it only after the panel info
			// arrives.
			fileSender.readPanelInfo();

		} else {
			sendButton.setEnabled(true);
		}
	}

	/**
	 * Called from notifyError once panel info succeeds. It validates the file, then either offers
	 * to resize the card or starts the transfer; every early exit re-enables the send button.
	 */
	private void checkAndSend() {

		try {
			FileInputStream fis = new FileInputStream(filePath);
			// available() is used as the file length here.
			int length = fis.available();
			// 524288 + 512 = 524800 bytes, a 512-byte header plus 512 KiB. Type A and B cards need
			// at least 524800 bytes and other cards at most 524800, and all need at least 512. For
			// example, a 600000-byte file passes only on type A or B.
			if (length < 512) {
				sendButton.setEnabled(true);
				ColorUtil.showText(this, "数据与卡类型不相符");

				fis.close();
				return;

			} else if (LedApplication.typeB || LedApplication.typeA) {

				if (length < 524288 + 512) {
					
					sendButton.setEnabled(true);
					ColorUtil.showText(this, "数据与卡类型不相符");

					fis.close();
					return;
				}

			} else if (length > 524288 + 512) {
				
				sendButton.setEnabled(true);
				ColorUtil.showText(this, "数据与卡类型不相符");
				fis.close();
				return;

			}

			byte[] header = new byte[512];
			fis.read(header);
			// The card size comes from LedApplication.panelData bytes 6-9, the same slots
			// showConfirmDialog writes.
			LedApplication.screenWidth = ByteUtils.bytesToInt(new byte[] {
					LedApplication.panelData[7], LedApplication.panelData[6] });
			LedApplication.screenHeight = ByteUtils.bytesToInt(new byte[] {
					LedApplication.panelData[9], LedApplication.panelData[8] });

			int cardWidth, cardHeight, fileWidth, fileHeight;
			cardWidth = LedApplication.screenWidth;
			fileWidth = ByteUtils.bytesToInt(new byte[] { header[65], header[64] });
			cardHeight = LedApplication.screenHeight;
			fileHeight = ByteUtils.bytesToInt(new byte[] { header[67], header[66] });

			// If the file is larger than the card in either direction, the user is offered a
			// resize to the file's size. A card of 64x32 with a file of 128x32 opens the dialog
			// with 128 and 32. Nothing is sent in this case.
			if (cardWidth < fileWidth || cardHeight < fileHeight) {
				// 弹出提示对话框

				showConfirmDialog(fileWidth, fileHeight);
				sendButton.setEnabled(true);
				fis.close();
				return;
			}
			
			fis.close();
			
			// The dialog is created before sendFile so that notifyStart has one to update.
			showProgressDialog();
			
			// Other cards get 8 zero bytes of control data. Type A and B get a ninth byte of 2 or
			// 3, and 3 wins when both flags are set. extra is always 8 zero bytes.
			byte[] control = new byte[8];
			byte[] extra = new byte[8];

			if (LedApplication.typeA || LedApplication.typeB) {
				control = new byte[9];
				control[8] = 2;
				if (LedApplication.typeB) {
					control[8] = 3;
				}
				fileSender.sendFile(control, filePath, extra);

			} else {

				fileSender.sendFile(control, filePath, extra);

			}
		} catch (Exception e) {

			e.printStackTrace();
			sendButton.setEnabled(true);
			ColorUtil.showToast(this, R.string.peiles_tfu);
		}
	}

	private void showProgressDialog() {
		progressDialog = new StyledProgressDialog(
				ForwardComputerDataActivity.this);

		progressDialog
				.setMessage(getString(R.string.send_prog_please_wait));
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(true);
		// Cancelling only sets the flag on fileSender; closing the dialog and re-enabling the
		// button are left to the result callbacks.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				fileSender.setCanceled(true);

			}
		});
		progressDialog.show();

	}

	/**
	 * Clearing the field lets a later showProgressDialog start fresh, and the null check makes
	 * repeat calls harmless.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * The dialog's maximum is 100, so the value is treated as a percentage.
	 */
	@Override
	public void notifyStart(int progress) {
		progressDialog.setProgress(progress);

	}

	@Override
	public void notifyStop(int result) {
		Logger.info(TAG, "onSendResult=" + result);
		

		dismissProgressDialog();
		sendButton.setEnabled(true);
		

		switch (result) {
		case 0x6f:

			showDialog(R.string.commicate_exception, 0, false, null);
			break;
		case 0x70:

			showDialog(R.string.commicate_timeout, 0, false, null);
			break;
		case 0x71:

			showDialog(R.string.send_prog_success, 0, true, null);
			break;
		case 0x72:

			showDialog(R.string.send_prog_failed, 0, false, null);
			break;
		case 0x74:

			showDialog(R.string.data_error, 0, true, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void notifyError(int result) {
		Logger.info(TAG, "onReadPanelInfoResult=" + result);
		switch (result) {
		case 0x6f:
			dismissProgressDialog();
			sendButton.setEnabled(true);
			showDialog(R.string.commicate_exception, 0, false, null);
			break;
		case 0x70:
			dismissProgressDialog();
			sendButton.setEnabled(true);
			showDialog(R.string.commicate_timeout, 0, false, null);
			break;
		case 0x71:
			// 判断数据长度是否合法
			checkAndSend();
			break;
		case 0x72:
			dismissProgressDialog();
			sendButton.setEnabled(true);
			showDialog(R.string.acqure_panelinfo_failed_please_try_again, 0,
					false, null);
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == RESULT_CANCELED) {

				ColorUtil.showToast(this, R.string.open_file_none);
			} else if (resultCode == RESULT_OK && requestCode == 1) {

				Uri uri = data.getData();
				String uriStr = uri.toString();
				Logger.debug(TAG, "uri String=" + uriStr);
				// Only the exact upper-case ending ".TFU" is accepted here, unlike the scan, which
				// also takes ".tfu".
				if (uriStr.endsWith(".TFU")) {

					String filePath = "";
					if (uriStr.startsWith("file://")) {
						filePath = data.getData().toString().substring(7);
					} else if (uriStr.startsWith("content://")) {
						boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
						if (isKitKat
								&& DocumentsContract.isDocumentUri(this, uri)) {

							final String docId = DocumentsContract
									.getDocumentId(uri);
							// A document id such as "primary:powerled/a.TFU" maps to
							// <external>/powerled/a.TFU. Other ids and other content URIs leave
							// filePath empty, which trySend then rejects.
							final String[] split = docId.split(":");
							final String type = split[0];
							if ("primary".equalsIgnoreCase(type)) {
								filePath = Environment.getExternalStorageDirectory()
										+ "/" + split[1];
							}
						}
					}
					Logger.debug(TAG, "path=" + filePath);
					this.filePath = filePath;
					File file = new File(filePath);
					statusText.setText(file.getName());
				} else {
					ColorUtil.showToast(this, R.string.open_file_none);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.send:
			trySend();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.selecttfu:
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(
						Intent.createChooser(intent, "请选择一个tfu文件"), 1);
			} else {
				ColorUtil.showToast(this, R.string.sdcard_unmonted_hint);

				return;
			}
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_forward_data);
			initViews();
			// fileSender is created after initViews, so the scan submitted there must not rely on
			// it.
			fileSender = new FileSender(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			findTfuFile();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
}
