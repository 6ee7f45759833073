/*
 * Builds ARGB bitmaps for an LED panel: an analog clock face drawn for the current time, fixed 5x8
 * bitmap-font text, and styled text rendered by TextBitmapRenderer with optional vertical layout.
 * The clock places marks on a circle using the two point helpers at the bottom, then draws the
 * hands from the center. alignBitmaps widens a list of bitmaps, in place, to a multiple of 32
 * pixels. No method keeps state of its own, except that the styled path fills
 * LedApplication.fontNames once and reuses it.
 */
package com.ixvitia.android.xlgwifiled.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.config.ColorPalette;
import com.ixvitia.android.xlgwifiled.text.FontLoader;
import com.ixvitia.android.xlgwifiled.text.TextBitmapRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class BitmapDrawer {
	
	/**
	 * Draws the same clock with every hand width zero, so only the marks are drawn.
	 */
	public static Bitmap createClockBitmap(int width, int height,
			int hourMarkSize, int hourMarkColor, int hourMarkStyle,
			int minuteMarkSize, int minuteMarkColor, int minuteMarkStyle) {
		return createClockBitmap(width, height, hourMarkSize, hourMarkColor, hourMarkStyle,
				minuteMarkSize, minuteMarkColor, minuteMarkStyle, 0, 0, 0, 0, 0, 0);
	}
	
	/**
	 * Draws on black, in order: hour marks, minute marks, then hour, minute and second hands from
	 * Calendar's current time. A size or width of 0 skips that part. A style value outside the
	 * listed cases draws nothing for that set of marks.
	 */
	public static Bitmap createClockBitmap(int width, int height, int hourMarkSize, int hourMarkColor,
			int hourMarkStyle, int minuteMarkSize, int minuteMarkColor,
			int minuteMarkStyle, int hourHandWidth, int hourHandColor,
			int minuteHandWidth, int minuteHandColor,
			int secondHandWidth, int secondHandColor) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Paint hourPaint, minutePaint;
		hourMarkColor = ColorUtil.resolveColor(hourMarkColor, false);
		minuteMarkColor = ColorUtil.resolveColor(minuteMarkColor, false);
		hourHandColor = ColorUtil.resolveColor(hourHandColor, false);
		minuteHandColor = ColorUtil.resolveColor(minuteHandColor, false);
		secondHandColor = ColorUtil.resolveColor(secondHandColor, false);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		hourPaint = new Paint();
		hourPaint.setColor(hourMarkColor);
		// The radius is half the shorter side less 3 pixels; e.g. 64x32 gives 16 - 3 = 13 around
		// center (32,16), leaving room for marks drawn around each point.
		float radius = (float) ((width >= height) ? (height / 2) : (width / 2)) - 3;
		float centerX = (width / 2);
		float centerY = (height / 2);
		Point[] points = getHourMarkPoints(centerX, centerY, radius);
		int length = points.length;
		if (hourMarkSize != 0) {
			int left, top;
			switch (hourMarkStyle) {
			case 0:
				int offsetX, offsetY;
				for (int i=0; i<length; i++) {
					// Centres a square of hourMarkSize pixels on the point; e.g. size 3 gives
					// offset 1, so the square spans x-1 to x+1.
					offsetX = (hourMarkSize-1)/2;
					offsetY = (hourMarkSize-1)/2;
					left = points[i].x - offsetX;
					top = points[i].y - offsetY;
					if (hourMarkSize < 4) {
						canvas.drawRect(left, top, left+hourMarkSize,
								top+hourMarkSize, hourPaint);
					} else {
						// From size 4 up, this draws an inset square plus the middle pixels of
						// each edge, leaving the four corners empty. E.g. size 4 at left 10 fills
						// 11..12 inside and puts edge pixels at offsets 11 and 12.
						canvas.drawRect(left+1, top+1, left+hourMarkSize-1,
								top+hourMarkSize-1, hourPaint);
						offsetX = (hourMarkSize/2);
						canvas.drawPoint(left+offsetX-1, top, hourPaint);
						canvas.drawPoint(left+offsetX, top, hourPaint);
						canvas.drawPoint(left+offsetX-1, top+hourMarkSize-1, hourPaint);
						canvas.drawPoint(left+offsetX, top+hourMarkSize-1, hourPaint);
						
						canvas.drawPoint(left, top+offsetX-1, hourPaint);
						canvas.drawPoint(left, top+offsetX, hourPaint);
						canvas.drawPoint(left+hourMarkSize-1, top+offsetX-1, hourPaint);
						canvas.drawPoint(left+hourMarkSize-1, top+offsetX, hourPaint);
						
						// Odd sizes have three middle pixels per edge; e.g. size 5 adds the pixel
						// at offset 3.
						if (hourMarkSize % 2 != 0) {
							canvas.drawPoint(left+offsetX+1, top, hourPaint);
							canvas.drawPoint(left+offsetX+1, top+hourMarkSize-1, hourPaint);
							canvas.drawPoint(left, top+offsetX+1, hourPaint);
							canvas.drawPoint(left+hourMarkSize-1, top+offsetX+1, hourPaint);
						}
					}
				}
				break;
			// Draws plain filled squares with the same centring.
			case 1:
				for (int i=0; i<length; i++) {
					offsetX = (hourMarkSize-1)/2;
					offsetY = (hourMarkSize-1)/2;
					left = points[i].x - offsetX;
					top = points[i].y - offsetY;
					canvas.drawRect(left, top, left+hourMarkSize, top+hourMarkSize, hourPaint);
				}
				break;
			case 2:
				// Draws numerals instead of marks, and the mark size becomes the text size.
				hourPaint.setTextSize(hourMarkSize);
				int fontHeight = LedBitmapEncoder.getFontHeight(hourPaint);
				for (int i=0; i<length; i++) {
					// Point 0 is at the top, so it is labelled 12. The x shift of 2 and a baseline
					// half a font height below the point roughly centre the digits.
					String text = (i == 0) ? String.valueOf(12) : String.valueOf(i);
					canvas.drawText(text, points[i].x - 2, points[i].y + fontHeight / 2 + 1, hourPaint);
				}
				break;
			}
		}
		if (minuteMarkSize != 0) {
			// Minute marks share the hour marks' radius.
			points = getMinuteMarkPoints(centerX, centerY, radius);
			minutePaint = new Paint();
			minutePaint.setColor(minuteMarkColor);
			length = points.length;
			switch (minuteMarkStyle) {
			case 0:
				for (int i=0; i<length; i++) {
					// Every fifth minute point coincides with an hour point, so it is skipped to
					// avoid drawing over the hour mark.
					if (i % 5 == 0) {
						continue;
					}
					int offsetX = (minuteMarkSize-1)/2;
					int offsetY = (minuteMarkSize-1)/2;
					int left = points[i].x - offsetX;
					int top = points[i].y - offsetY;
					if (minuteMarkSize < 4) {
						canvas.drawRect(left, top, left+minuteMarkSize, top+minuteMarkSize, minutePaint);
					} else {
						canvas.drawRect(left+1, top+1, left+minuteMarkSize-1, top+minuteMarkSize-1, minutePaint);
						offsetX = (minuteMarkSize/2);
						canvas.drawPoint(left+offsetX-1, top, minutePaint);
						canvas.drawPoint(left+offsetX, top, minutePaint);
						canvas.drawPoint(left+offsetX-1, top+minuteMarkSize-1, minutePaint);
						canvas.drawPoint(left+offsetX, top+minuteMarkSize-1, minutePaint);
						
						canvas.drawPoint(left, top+offsetX-1, minutePaint);
						canvas.drawPoint(left, top+offsetX, minutePaint);
						canvas.drawPoint(left+minuteMarkSize-1, top+offsetX-1, minutePaint);
						canvas.drawPoint(left+minuteMarkSize-1, top+offsetX, minutePaint);
						
						if (minuteMarkSize % 2 != 0) {
							canvas.drawPoint(left+offsetX+1, top, minutePaint);
							canvas.drawPoint(left+offsetX+1, top+minuteMarkSize-1, minutePaint);
							canvas.drawPoint(left, top+offsetX+1, minutePaint);
							canvas.drawPoint(left+minuteMarkSize-1, top+offsetX+1, minutePaint);
						}
					}
				}
				break;
			case 1:
				for (int i=0; i<length; i++) {
					if (i % 5 == 0) {
						continue;
					}
					int offsetX = (minuteMarkSize-1)/2;
					int offsetY = (minuteMarkSize-1)/2;
					int left = points[i].x - offsetX;
					int top = points[i].y - offsetY;
					canvas.drawRect(left, top, left+minuteMarkSize, top+minuteMarkSize, minutePaint);
				}
				break;
			}
		}
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		Paint handPaint;
		// The hour hand reaches 2/3 of the radius and turns 30 degrees per hour plus the minute
		// fraction. HOUR_OF_DAY values up to 23 wrap through sin and cos; e.g. 15:00 points
		// straight right.
		if (hourHandWidth != 0) {
			handPaint = new Paint();
			handPaint.setColor(hourHandColor);
			handPaint.setStrokeWidth(hourHandWidth);
			canvas.drawLine(centerX, centerY,
					(int) (centerX + 2 * radius * Math.sin(Math.PI / 6 * (hour + minute / 60.0)) / 3), 
		            (int) (centerY - 2 * radius * Math.cos(Math.PI / 6 * ((hour + minute / 60.0))) / 3), handPaint);
		}
		if (minuteHandWidth != 0) {
			handPaint = new Paint();
			handPaint.setColor(minuteHandColor);
			handPaint.setStrokeWidth(minuteHandWidth);
			// Minute hand is 3/4 of the radius and moves with the seconds, e.g. 10:30:30 gives 30.5
			// minutes, about 183 degrees.
			canvas.drawLine(centerX, centerY, 
					(int) (centerX + 3 * radius * Math.sin(Math.PI / 30 * (minute + second / 60.0)) / 4), 
		            (int) (centerY - 3 * radius * Math.cos(Math.PI / 30 * (minute + second / 60.0)) / 4), handPaint);
		}
		
		// The second hand reaches 7/8 of the radius and turns 6 degrees per second; both end
		// coordinates are shifted by one pixel.
		if (secondHandWidth != 0) {
			handPaint = new Paint();
			handPaint.setColor(secondHandColor); // 秒针
			handPaint.setStrokeWidth(secondHandWidth);
			canvas.drawLine(centerX, centerY, 
					(int) (centerX + 7 * radius * Math.sin(Math.PI * 2 * second / 60) / 8 - 1),
		            (int) (centerY - 7 * radius * Math.cos(Math.PI * 2 * second / 60) / 8 - 1), handPaint );
		}
		canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
				| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		return bitmap;
	}
	
	/**
	 * Renders with fixed 5x8 glyphs in 6 px cells, so 3 chars give an 18x8 bitmap, and empty text a
	 * 1x8 bitmap of the background. Span ranges override the per-char colors; later spans win where
	 * they overlap.
	 */
	public static Bitmap createTextBitmap(CharSequence text, int fontColor,
			int backgroundColor) {
		Paint fontPaint = new Paint();
		Paint bgPaint = new Paint();
		int stringLength = text.length();
		int[] colors = new int[stringLength];
		int[] bgColors = new int[stringLength];
		Arrays.fill(colors, fontColor);
		Arrays.fill(bgColors, backgroundColor);
		if (text instanceof Spanned) {
			Spanned spanned = (Spanned) text;
			ForegroundColorSpan[] fontSpans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
			BackgroundColorSpan[] bgSpans = spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class);
			for (ForegroundColorSpan span : fontSpans) {
				int spanFontColor = span.getForegroundColor();
				int start = spanned.getSpanStart(span);
				int end = spanned.getSpanEnd(span);
				for (int i=start; i<end; i++) {
					colors[i] = spanFontColor;
				}
			}
			for (BackgroundColorSpan span : bgSpans) {
				int spanBgColor = span.getBackgroundColor();
				int start = spanned.getSpanStart(span);
				int end = spanned.getSpanEnd(span);
				for (int i=start; i<end; i++) {
					bgColors[i] = spanBgColor;
				}
			}
		}
		int width = Math.max(6 * stringLength, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        for (int i=0; i<stringLength; i++) {
        	fontPaint.setColor(colors[i]);
        	bgPaint.setColor(bgColors[i]);
        	char ch = text.charAt(i);
        	int position = CharFont.CHARS.indexOf(ch);
        	int[] glyph;
        	if (position < 0) { // 不识别的字符使用默认字模
        		glyph = CharFont.GLYPHS[10];
        	} else {
        		glyph = CharFont.GLYPHS[position];
        	}
        	// Each character owns a 6-pixel cell, but only columns 0 to 4 are drawn, so column 5
        	// keeps the background as spacing.
        	int offsetX = i * 6;
        	for (int y=0; y<8; y++) {
        		int glyphLine = glyph[y];
        		for(int x=0; x<5; x++){
        			// Each glyph row is read from bit 7 down to bit 3; e.g. x=0 tests 0x80 and x=4
        			// tests 0x08, and lower bits are ignored.
        			int mask = 0x80 >> x;
        			if((mask & glyphLine) == 0){
        				// Unset pixels already hold the default background from drawColor, so they
        				// are repainted only for characters whose span set a different background.
        				if(bgColors[i] != backgroundColor){
        					canvas.drawPoint(offsetX+x, y, bgPaint);
        				}
        			}else{
        				canvas.drawPoint(offsetX+x, y, fontPaint);
        			}
        		}
        	}
        }
		return bitmap;
	}
	
	/**
	 * Renders text for the panel through TextBitmapRenderer with the typeface chosen by fontType.
	 * With direction 1 it lays text out on a canvas with swapped sides, then rotates the result by
	 * -90 degrees so it reads vertically. Empty or null text gives a black panelWidth x
	 * panelHeight bitmap without rendering.
	 */
	public static Bitmap createStyledTextBitmap(CharSequence text, int panelWidth, int panelHeight,
			int fontWidth, int fontType, int fontColorStyle, int borderSize,
			int backgroundColor, int fontColor, int letterSpacing, int alignStyleX,
			int alignStyleY, int direction) {
		Bitmap bitmap;
		if (TextUtils.isEmpty(text)) {
			bitmap = Bitmap.createBitmap(panelWidth, panelHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLACK);
		} else {
			if (direction == 1) {
				int temp = panelWidth;
				panelWidth = panelHeight;
				panelHeight = temp;
				// 竖排时对齐方式随画布旋转
				int rotatedAlignX;
				// Alignment is remapped to the rotated frame: vertical 0 becomes horizontal 2,
				// vertical 2 becomes horizontal 0, horizontal 0 and 2 carry over to vertical, and
				// any other value maps to 1.
				switch (alignStyleY) {
				case 0:
					rotatedAlignX = 2;
					break;
				case 2:
					rotatedAlignX = 0;
					break;
				default:
					rotatedAlignX = 1;
					break;
				}
				int rotatedAlignY;
				switch (alignStyleX) {
				case 0:
					rotatedAlignY = 0;
					break;
				case 2:
					rotatedAlignY = 2;
					break;
				default:
					rotatedAlignY = 1;
					break;
				}
				alignStyleX = rotatedAlignX;
				alignStyleY = rotatedAlignY;
			}
        	Typeface tf = null;
        	// Font names are loaded once into this shared static and reused by later calls.
        	if (LedApplication.fontNames == null) {
        		LedApplication.fontNames = FontLoader.getInstance().getFontNames(true);
        	}
        	// The name found for fontType chooses the typeface; if there is none, tf stays null
        	// and the renderer receives null.
        	String typefaceName = LedApplication.fontNames.get(fontType);
        	if (typefaceName != null) {
        		tf = FontLoader.getInstance().getTypeface(typefaceName);
        	}
        	// A color with alpha byte 0 is taken as a palette index, e.g. 3 becomes
        	// ColorPalette.colors[3]. Opaque ARGB values pass through.
        	if (((fontColor >> 24) & 0xff) == 0) {
				fontColor = ColorPalette.colors[fontColor];
			}
        	TextBitmapRenderer renderer = new TextBitmapRenderer(text, panelWidth, panelHeight,
        			fontWidth, backgroundColor, fontColor, tf, borderSize, letterSpacing, alignStyleX,
					alignStyleY, direction, fontType, fontColorStyle);
			bitmap = renderer.toBitmap();
			// A null render is returned as null. For direction 1, the -90 degree rotation about
			// the centre swaps the sides back; e.g. a 16x64 render becomes 64x16.
			if (bitmap != null) {
				Matrix matrix = new Matrix();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (direction == 1) {
					matrix.setRotate(-90, width/2, height/2);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Widens every bitmap in the list to one width that is a multiple of 32 and leaves room for a
	 * shift of tempWidth % 32 pixels. Each entry is replaced in place by a new black bitmap with
	 * the old one drawn at that x offset. The old bitmap is then recycled, so callers must not
	 * keep references to the originals.
	 */
	public static void alignBitmaps(ArrayList<Bitmap> bitmaps, int tempWidth, int width) {
		// Examples with tempWidth 70 (offset 6): width 64 becomes 96, width 58 becomes 64 because
		// 58 + 6 = 64, and width 50 becomes 64. A width already a multiple of 32 with offset 0
		// returns the list untouched.
		int offset = tempWidth % 32;
		if (width % 32 == 0) {
			if (offset == 0) {
				return;
			} else {
				width = width + 32;
			}
		} else {
			if ((width + offset) % 32 == 0) {
				width = (width / 32 + 1) * 32;
			} else {
				width = ((width + offset) / 32 + 1) * 32;
			}
		}
		int size = bitmaps.size();
		Bitmap temp, bitmap;
		Canvas canvas = new Canvas();
		canvas.save();
		int height;
		for (int i=0; i<size; i++) {
			// Removing and re-adding at index i keeps the list's order and size.
			temp = bitmaps.remove(i);
			height = temp.getHeight();
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bitmap);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(temp, offset, 0, null);
			bitmaps.add(i, bitmap);
			temp.recycle();
		}
	}
	
	/**
	 * Builds twelve points on the circle, index 0 at the top, going clockwise in 30-degree steps.
	 * y subtracts the sine because screen y grows downward; e.g. index 3 lands at (originX +
	 * radius, originY). Coordinates are truncated to int.
	 */
	private static Point[] getHourMarkPoints(float originX, float originY, float radius) {
		Point[] points = new Point[12];
		double angle = Math.PI / 2, delta = Math.PI / 6;
		for (int i=0; i<12; i++) {
			points[i] = new Point();
			points[i].x = (int) (originX + radius * Math.cos(angle));
			points[i].y = (int) (originY - radius * Math.sin(angle));
			angle -= delta;
		}
		return points;
	}
	
	/**
	 * Uses the same layout with 60 points in 6-degree steps, so index 5k equals hour point k.
	 */
	private static Point[] getMinuteMarkPoints(float originX, float originY, float radius) {
		Point[] points = new Point[60];
		double angle = Math.PI / 2, delta = Math.PI / 30;
		for (int i=0; i<60; i++) {
			points[i] = new Point();
			points[i].x = (int) (originX + radius * Math.cos(angle));
			points[i].y = (int) (originY - radius * Math.sin(angle));
			angle -= delta;
		}
		return points;
	}

}
