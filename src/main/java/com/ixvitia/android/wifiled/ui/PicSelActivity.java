/*
 * Lets the user take a photo or pick a gallery image, crops it to the LED card's pixel size,
 * previews it and hands it back to the caller as a program entry. A click on the picture button
 * opens a context menu that leads to captureFromCamera or pickFromAlbum. onActivityResult then
 * chains each result into cropImage, and a successful crop becomes selectedUri and is shown
 * through loadPreview. confirmSelection returns the image inside a ProgramBean together with the
 * "position" extra it was started with. The crop size comes from LedApplication.cardConfig, which
 * loadSizeFromCard reads once in onCreate.
 */
package com.ixvitia.android.wifiled.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ixvitia.android.wifiled.application.LedApplication;
import com.ixvitia.android.wifiled.bean.ProgramBean;
import com.ixvitia.android.wifiled.util.ByteUtils;
import com.ixvitia.android.xlgwifiled.R;

import java.io.IOException;
import java.io.InputStream;

public class PicSelActivity extends BaseActivity
{
	private final String tag = "PicSelActivity";
	private BounceScrollView scrollView;
	private Button picButton;
	private ImageView imagePreview;
	private Button confirmButton;
	private Button backButton;
	/**
	 * Sentinel for a missing "position" extra, meaning the caller is adding a new program rather
	 * than editing an existing one.
	 */
	private final int noPosition = -1;
	private int targetWidth;
	private int targetHeight;
	//拍照及裁剪保存的Uri
	private Uri cameraUri;
	private Uri selectedUri;
	private final int requestCamera = 0;
	private final int requestAlbum=1;
	private final int requestCrop=2;
	/**
	 * Set only after a crop succeeds, so opening an existing program and confirming without a new
	 * crop returns no result.
	 */
	private boolean hasPendingImage;
	
	/**
	 * Decodes twice: a bounds-only pass reads the size, then a sampled pass keeps the bitmap near
	 * screen size; e.g. 4000x3000 on a 1080x1920 screen gives ratios ceil(3.70)=4 and
	 * ceil(1.56)=2, so sampleSize is 4, which BitmapFactory may round to a power of two.
	 */
	private void loadPreview(Uri imageUri) throws IOException
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth =displayMetrics.widthPixels;
		int screenHeight =displayMetrics.heightPixels;
		
		ContentResolver cr = this.getContentResolver();
		BitmapFactory.Options options =new BitmapFactory.Options();
		//只加载边界
		options.inJustDecodeBounds=true;
		Rect outPadding =new Rect();
		// A separate stream is opened for each pass because the first decode consumes it.
		InputStream boundsStream = cr.openInputStream(imageUri);
		BitmapFactory.decodeStream(boundsStream, outPadding, options);
		boundsStream.close();
		int outWidth=options.outWidth;
		int outHeight=options.outHeight;
		
		int sampleSize=1;
		//宽高都比屏大
		if(outWidth>screenWidth&&outHeight>screenHeight)
		{
			int widthRatio = (int)Math.ceil(outWidth*1.0/screenWidth);//宽上采样率
			int heightRatio = (int)Math.ceil(outHeight*1.0/screenHeight);//高上采样率
			sampleSize = widthRatio>heightRatio?widthRatio:heightRatio;//取较大采样率加载
		}
		else if(outWidth>screenWidth)//仅宽比屏大
		{
			sampleSize = (int)Math.ceil(outWidth*1.0/screenWidth);
		}
		else if(outHeight>screenHeight)//仅高比屏大
		{
			sampleSize = (int)Math.ceil(outHeight*1.0/screenHeight);
		}
		//加载缩放后的图片
		options.inJustDecodeBounds=false;
		options.inSampleSize=sampleSize;
		InputStream photoStream = cr.openInputStream(imageUri);
		Bitmap photoBitmap = BitmapFactory.decodeStream(photoStream, outPadding, options);	
		photoStream.close();
		imagePreview.setImageBitmap(photoBitmap);
	}
	/**
	 * 裁剪图片,结果写入cameraUri
	 */
	private void cropImage(Uri uri,int width,int height,int requestCode)
	{
		/** 
		 * 宽:高=输出的宽:高
		 */
		Intent intentToCrop = new Intent("com.android.camera.action.CROP");
		intentToCrop.setDataAndType(uri, "image/*");
		intentToCrop.putExtra("crop", "true");
		intentToCrop.putExtra("aspectX", width);
		intentToCrop.putExtra("aspectY", height);
		intentToCrop.putExtra("outputX", width);
		intentToCrop.putExtra("outputY", height);
		intentToCrop.putExtra("scale", true);
		intentToCrop.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		intentToCrop.putExtra("return-data", false);
		intentToCrop.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intentToCrop.putExtra("noFaceDetection", true);//不进行人脸检测
		startActivityForResult(intentToCrop, requestCode);
	}
	
	private void initViews()
	{
		scrollView = (BounceScrollView) findViewById(R.id.mainRelativeLayout);
		picButton = (Button) findViewById(R.id.picselbtn);
		imagePreview = (ImageView) findViewById(R.id.imagePreview);
		confirmButton = (Button) findViewById(R.id.picSelConfirm);
		backButton = (Button) findViewById(R.id.picSelBack);
		
		//渐变背景
		GradientDrawable mainPanelBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {Color.WHITE,Color.LTGRAY});
		scrollView.setBackgroundDrawable(mainPanelBg);
		picButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		registerForContextMenu(picButton);
	}
	
	/**
	 * The size is only read when cardConfig is exactly 112 bytes; otherwise the 256x32 defaults
	 * stay in effect.
	 */
	private void loadSizeFromCard()
	{
		/** 
		 * 默认值
		 */
		targetWidth = 256;
		targetHeight = 32;
		if(LedApplication.cardConfig != null && LedApplication.cardConfig.length == 112)
		{
			// Bytes 7 and 6 are passed to bytesToInt in reverse array order, and the same is done
			// with bytes 9 and 8 for the height.
			targetWidth = ByteUtils.bytesToInt(new byte[]{LedApplication.cardConfig[7], LedApplication.cardConfig[6]});
		}
		if(LedApplication.cardConfig != null && LedApplication.cardConfig.length == 112)
		{
			targetHeight = ByteUtils.bytesToInt(new byte[]{LedApplication.cardConfig[9], LedApplication.cardConfig[8]});
		}
	}
	
	/**
	 * Returns -1 when there is no intent or the intent carries no "position" extra.
	 */
	private int getPositionExtra()
	{
		int position;
		if(getIntent() != null)
		{
			position = getIntent().getIntExtra("position", noPosition);
		}
		else
		{
			position = noPosition;
		}
		return position;
	}
	
	/**
	 * Always finishes, but sets RESULT_OK only when a freshly cropped image exists; otherwise the
	 * caller receives the default cancelled result.
	 */
	private void confirmSelection()
	{
		if(selectedUri != null && hasPendingImage)
		{
			Intent confirmIntent = new Intent();
			ProgramBean programBean = new ProgramBean();
			programBean.setImagePath(selectedUri.toString());
			programBean.setPlayMode(1);
			programBean.setSaved(true);
			confirmIntent.putExtra("tmpProgramBean", programBean);
			// Echoes the index the activity was started with, so the caller knows which entry to
			// replace; -1 marks a new program.
			confirmIntent.putExtra("position", getPositionExtra());
			setResult(Activity.RESULT_OK, confirmIntent);
		}
		finish();	
	}
	/**
	 * Inserts an empty image row to obtain a target Uri, so the camera writes the full-size photo
	 * there; the later crop reads from and writes to this same Uri.
	 */
	private void captureFromCamera()
	{
		Intent intentToCapture = new Intent();
		intentToCapture.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues pictureNameValues = new ContentValues();
		pictureNameValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/*");
		cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictureNameValues);
		intentToCapture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		intentToCapture.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivityForResult(intentToCapture, requestCamera);
	}
	private void pickFromAlbum()
	{
		Intent intentToAlbum = new Intent();
		intentToAlbum.setAction(Intent.ACTION_GET_CONTENT);
		intentToAlbum.addCategory(Intent.CATEGORY_OPENABLE);
		intentToAlbum.setType("image/*");
		intentToAlbum.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivityForResult(intentToAlbum, requestAlbum);
	}
	
	/**
	 * Non-OK results are ignored, so cancelling any step stops the camera, album or crop chain at
	 * that point.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent contentIntent)
	{
		super.onActivityResult(requestCode, resultCode, contentIntent);
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case requestCamera:
					if(cameraUri != null)
					{
						cropImage(cameraUri, targetWidth, targetHeight, requestCrop);
					}
					break;
				case requestAlbum:
					if(contentIntent != null)
					{
						Uri albumUri =contentIntent.getData();
						if(albumUri != null)
						{
							// The album image is only the crop input, so a fresh Uri is needed to
							// receive the cropped output.
							cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
							cropImage(albumUri, targetWidth, targetHeight, requestCrop);
						}
					}
					break;
				case requestCrop:
					if(cameraUri != null)
					{
						// The crop has written into cameraUri, which becomes the selection and is
						// previewed at once.
						selectedUri = cameraUri;
						hasPendingImage = true;
						try
						{
							loadPreview(selectedUri);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		switch(view.getId())
		{
			case R.id.picselbtn:
				// picButton was registered for a context menu in initViews, so a normal click
				// opens the same camera/album menu as a long press.
				openContextMenu(view);
				break;
			case R.id.picSelConfirm:
				confirmSelection();
				break;
			case R.id.picSelBack:
				finish();
				break;
			default:
				break;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.fromCamera:
				captureFromCamera();
				break;
			case R.id.fromAlbum:
				pickFromAlbum();
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picsel_layout);
		initViews();
		loadSizeFromCard();
		int position = getPositionExtra();
		// When editing, position must be a valid index into LedApplication.programList; its stored
		// image is previewed, but hasPendingImage stays false.
		if(position != noPosition)
		{
			selectedUri = Uri.parse(LedApplication.programList.get(position).getImagePath());
			if(selectedUri != null)
			{
				try
				{
					loadPreview(selectedUri);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.pic_sel_context_menu, menu);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
