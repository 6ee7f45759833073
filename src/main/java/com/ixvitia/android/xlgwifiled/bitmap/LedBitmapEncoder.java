/*
 * Converts Android bitmaps into bit-packed byte streams for an LED panel, and computes the pixel
 * offsets used to place text on it. Encoding reads shared static state in LedApplication:
 * panelData index 1 gives bit depth, 10 the plane count, 11 the inversion switch and 14 the
 * channel order, plus the fullColorMode and extendedFrameMode flags, so these must be set before
 * any encode call. encodePlanarBitmap makes 1-bit colour planes, encodeCompressedBitmap makes
 * multi-bit planes and then run-length codes them, toBitmapWords builds 16-bit row words, and
 * packFrames joins finished frames behind 4-byte headers. The font helpers either read
 * LedApplication.fontName or take a face name and a metrics array, and return pixel offsets for
 * drawing.
 */
package com.ixvitia.android.xlgwifiled.bitmap;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.config.ColorPalette;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将 Android Bitmap 编码为 LED 屏幕可用的字节流。
 * 支持基础位图编码、多帧打包、Plane（平面）编码和压缩编码，以及按字体计算文本偏移。
 */
public class LedBitmapEncoder {

	// ===== Gamma 校正 =====

	/** 对 0~255 的颜色分量做 Gamma 校正，gamma 为 1.0 时原样返回 */
	private static int gammaCorrect(final int value, final double gamma) {
		// This scales value^gamma so that 0 maps to 0 and 255 maps to 255, and the +0.5 rounds to
		// the nearest integer. For gamma 2.8, an input of 128 gives about 37.02, which becomes 37.
		return gamma != 1.0 ? (int) (255.0 / Math.pow(255.0, gamma) * Math.pow(value, gamma) + 0.5) : value;
	}

	// ===== 对齐与偏移 =====

	/** 将 x 向上对齐到 a 的倍数 */
	private static int alignUp(final int x, final int a) {
		// Integer division truncates, so adding a-1 first rounds up: x=33, a=32 gives 64/32*32 =
		// 64, while x=32 gives 63/32*32 = 32. It expects a > 0 and x >= 0.
		return (x + a - 1) / a * a;
	}

	/**
	 * 计算内容在容器中的对齐偏移
	 *
	 * @param just 对齐方式（0=靠左, 1=居中, 2=靠右）
	 * @param outside 容器尺寸
	 * @param inside 内容尺寸
	 * @return 偏移量
	 */
	public static int alignOffset(final int just, final int outside, final int inside) {
		// Any just value other than 1 or 2 returns 0. When inside is larger than outside the
		// result is negative, for example centring 10 in 6 gives -2. The division truncates toward
		// zero, so centring 4 in 7 gives 1.
		int offset = 0;
		switch (just) {
		case 0:
			break;
		case 1:
			offset = (outside - inside) / 2;
			break;
		case 2:
			offset = (outside - inside);
			break;
		}
		return offset;
	}

	// ===== 控制字构建 =====

	/**
	 * 构建 LED 控制字
	 *
	 * @param speed 速度（小于 1 时按 1 处理）
	 * @param spfx  特效
	 * @param light 亮度（0~15）
	 * @param just  对齐方式（0~7）
	 * @return 控制字数值
	 */
	public static int buildControlWord(int speed, final int spfx, int light, final int just) {
		if (speed < 1) {
			speed = 1;
		}
		// Bit 4 is always set. Light sits in bits 8-11, just in bits 5-7 and speed-1 in bits 0-3,
		// each masked to its field, but spfx is shifted to bit 13 unmasked. Example: speed 3, spfx
		// 1, light 15, just 1 gives 0x10|0x2000|0xF00|0x20|2 = 0x2F32. Speed 17 wraps to field
		// value 0.
		int data = 0x10;
		data |= (spfx << 13);
		data |= ((light & 15) << 8);
		data |= ((just & 7) << 5);
		data |= ((speed - 1) & 15);
		return data;
	}

	// ===== 字体相关 =====

	/**
	 * 获取当前字体的高度（像素），根据不同字体类型动态计算
	 */
	public static int getFontHeight(final Paint paint) {
		// On Android, top and ascent lie above the baseline and are negative, so top + (ascent -
		// top) * k moves from top toward ascent, and abs turns the result into a positive height.
		// Example for the final branch: top -20 and ascent -18 give -20 + 2*2 - 1 = -17, so the
		// height is 17.
		final Paint.FontMetricsInt fontmetrics = paint.getFontMetricsInt();
		int height = 0;
		// The branch is chosen from the static LedApplication.fontName, not from the Paint, so the
		// two must be kept consistent by the caller.
		if (LedApplication.fontName.equals("明細體") || LedApplication.fontName.equals("新宋体")) {
			height = Math.abs(fontmetrics.top + (fontmetrics.ascent - fontmetrics.top) * 2);
		} else if (LedApplication.fontName.equals("consola") || LedApplication.fontName.equals("CourierNew")) {
			height = Math.abs(fontmetrics.top + (fontmetrics.ascent - fontmetrics.top) - 3);
		} else if (LedApplication.fontName.equals("verdana") || LedApplication.fontName.equals("楷体")) {
			height = Math.abs(fontmetrics.top + (fontmetrics.ascent - fontmetrics.top) * 2 + 1);
		} else if (LedApplication.fontName.equals("TimesNewRoman")) {
			height = Math.abs((int) (fontmetrics.top + (fontmetrics.ascent - fontmetrics.top) * 1.2));
		} else if (LedApplication.fontName.equals("tahoma")) {
			height = Math.abs(fontmetrics.top + (fontmetrics.ascent - fontmetrics.top) * 3 + 1);
		} else {
			height = Math.abs(fontmetrics.top + (fontmetrics.ascent - fontmetrics.top) * 2 - 1);
		}
		return height;
	}

	/**
	 * 获取文本在指定宽度内的对齐偏移
	 *
	 * @param paint 画笔
	 * @param just 对齐方式（0=左, 1=中, 2=右）
	 * @param width 可用宽度
	 * @param message 文本内容
	 * @param isRotation 为 true 时按反方向计算偏移
	 * @return 像素偏移量
	 */
	public static int getTextAlignOffset(final Paint paint, final int just, final int width, final CharSequence message, final boolean isRotation) {
		// Without rotation, centre and right shift the text only when it fits, and text wider than
		// width gives 0. With rotation, the results are zero or negative: text 30 wide in width 50
		// gives -20 for just 0, -10 for just 1, and 0 for just 2. Unlisted just values give 0.
		int offset = 0;
		if (isRotation) {
			switch (just) {
			case 0:
				offset = (int) paint.measureText(message, 0, message.length());
				offset = offset > width ? 0 : (offset - width);
				break;
			case 1:
				offset = (int) paint.measureText(message, 0, message.length());
				offset = offset > width ? 0 : ((offset - width) / 2);
				break;
			case 2:
			default:
				break;
			}
		} else {
			switch (just) {
			case 1:
				offset = (int) paint.measureText(message, 0, message.length());
				offset = offset > width ? 0 : ((width - offset) / 2);
				break;
			case 2:
				offset = (int) paint.measureText(message, 0, message.length());
				offset = offset > width ? 0 : (width - offset);
				break;
			case 0:
			default:
				break;
			}
		}
		return offset;
	}

	// ===== 文本测量 =====

	/**
	 * 统计字符串中中文字符的数量
	 */
	public static int countChineseChars(final String str) {
		// The pattern has no capture groups, so groupCount() is 0 and the inner loop adds exactly
		// 1 per match. The result is the number of UTF-16 chars in U+4E00..U+9FA5. The pattern is
		// recompiled on every call.
		int count = 0;
		final Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
		final Matcher m = p.matcher(str);
		while (m.find()) {
			for (int i = 0; i <= m.groupCount(); i++) {
				count = count + 1;
			}
		}
		return count;
	}

	/**
	 * 测量文本在 LED 字符点阵中的像素宽度
	 *
	 * @param str 待测量的字符串
	 * @param sizeid 字号索引
	 * @return 像素宽度
	 */
	public static int measureTextWidth(final String str, final int sizeid) {
		// length() counts UTF-16 units, and every non-matching unit, including punctuation and
		// surrogate halves, takes the ASCII width. sizeid indexes both ColorPalette tables and
		// must be valid for each. Example: if the tables give 6 and 12, "ab中" measures 2*6 + 12 =
		// 24.
		final int wlen = str.length();
		final int chineseCount = LedBitmapEncoder.countChineseChars(str);
		final int chineseWidth = chineseCount * ColorPalette.chineseCharWidths[sizeid];
		return (wlen - chineseCount) * ColorPalette.asciiCharWidths[sizeid] + chineseWidth;
	}

	// ===== 字体样式 =====

	/**
	 * 应用字体样式（粗体/斜体/下划线）
	 *
	 * @param paint 画笔
	 * @param fonttype 字体样式：1=粗体, 2=斜体, 3=下划线
	 */
	public static void applyFontStyle(final Paint paint, final int fonttype) {
		// Each branch sets all three attributes, so a style left on a reused Paint by an earlier
		// call never carries over. Any fonttype other than 1-3 clears all styling.
		switch (fonttype) {
		case 1:
			paint.setTextSkewX(0);
			paint.setUnderlineText(false);
			paint.setFakeBoldText(true);
			break;
		case 2:
			paint.setUnderlineText(false);
			paint.setFakeBoldText(false);
			paint.setTextSkewX(-0.5f);
			break;
		case 3:
			paint.setTextSkewX(0);
			paint.setFakeBoldText(false);
			paint.setUnderlineText(true);
			break;
		default:
			paint.setFakeBoldText(false);
			paint.setTextSkewX(0);
			paint.setUnderlineText(false);
			break;
		}
	}

	// ===== 按字体的文本偏移 =====

	/**
	 * 根据字体获取文本的对齐偏移，文本含下伸字母（g、j、p、q、y）时部分字体另行修正
	 */
	public static int getGlyphOffset(final String fontFace, final int just, final int width, final String message, final int[] metrics) {
		// Reads metrics[2], metrics[3] and metrics[4], so the array needs at least five elements.
		// Just 0 gives zero or negative shifts, just 1 centres around (width - metrics[4]) / 2
		// with per-face adjustments, and just 2 starts from width - metrics[4]; any other just
		// returns 0. Example for the final centre branch: width 64, metrics[4] 40, metrics[3] 8
		// gives (64 - (40 - 10)) / 2 = 17.
		int offset = 0;
		// Only lowercase g, j, p, q and y count as descenders, and a single match anywhere in the
		// message sets hasULine.
		final Pattern p = Pattern.compile("g|j|p|q|y");
		final Matcher m = p.matcher(message);
		final boolean hasULine = m.find();
		switch (just) {
		case 0: {
			if (fontFace.equals("明細體") || fontFace.equals("新宋体") || fontFace.equals("\ufeff宋体") || fontFace.equals("楷体")) {
				// 偏移为 0
			} else if (fontFace.equals("TimesNewRoman") || fontFace.equals("arial") || fontFace.equals("consola")) {
				offset = -metrics[3] / 2;
			} else if (fontFace.equals("Default") || fontFace.equals("Monospace") || fontFace.equals("Sans_serif") || fontFace.equals("verdana") || fontFace.equals("Serif") || fontFace.equals("微软雅黑")) {
				// Multiplying before dividing keeps precision: metrics[3] = 10 gives -30/4 = -7,
				// truncated toward zero.
				offset = metrics[3] * -3 / 4;
			} else if (fontFace.equals("CourierNew")) {
				offset = metrics[3] * -3 / 11;
			} else if (fontFace.equals("tahoma")) {
				offset = -metrics[3];
			} else if (fontFace.equals("黑体") || fontFace.equals("方正兰亭超细黑")) {
				offset = -metrics[3] / 4;
			} else if (fontFace.equals("锐字云字库细黑体")) {
				offset = -metrics[3] / 3;
			} else if (fontFace.equals("华文彩云")) {
				offset = -metrics[3] / 8;
			} else if (fontFace.equals("华文行楷")) {
				offset = -metrics[3] / 4;
			} else if (fontFace.equals("华文新魏")) {
				offset = -metrics[3] / 4;
			} else if (fontFace.equals("华文仿宋")) {
				offset = metrics[3] * -3 / 5;
			} else if (fontFace.equals("华文琥珀")) {
				// 偏移为 0
			} else if (fontFace.equals("华文隶书")) {
				offset = -metrics[3] / 2;
			} else if (fontFace.equals("华文细黑")) {
				offset = -metrics[3];
			} else {
				offset = metrics[3] * -3 / 4;
			}
		}
			break;
		case 1: {
			if (fontFace.equals("明細體") || fontFace.equals("新宋体")) {
				offset = (width - metrics[4]) / 2;
			} else if (fontFace.equals("\ufeff宋体") || fontFace.equals("楷体")) {
				offset = (width - (metrics[4] - (metrics[4] - metrics[2]) * 3 / 5)) / 2;
			} else if (fontFace.equals("TimesNewRoman") || fontFace.equals("arial") || fontFace.equals("consola")) {
				offset = (width - (metrics[4] - (metrics[4] - metrics[2]) / 2)) / 2 - metrics[3] / 4;
			} else if (fontFace.equals("Default") || fontFace.equals("Monospace") || fontFace.equals("Sans_serif") || fontFace.equals("verdana") || fontFace.equals("Serif") || fontFace.equals("微软雅黑")) {
				offset = (width - (metrics[4] - metrics[3] / 2)) / 2 - metrics[3] * 3 / 4 / 2;
			} else if (fontFace.equals("CourierNew")) {
				offset = (width - (metrics[4] - (metrics[4] - metrics[2]) * 5 / 6)) / 2 - metrics[3] * 3 / 11 / 2;
			} else if (fontFace.equals("tahoma")) {
				offset = (width - (metrics[4] - (metrics[4] - metrics[2]) * 2 / 5)) / 2 - metrics[3] / 2;
			} else if (fontFace.equals("锐字云字库细黑体")) {
				offset = (width - (metrics[4] - metrics[3] * 5 / 6)) / 2;
			} else if (fontFace.equals("华文彩云")) {
				offset = (width - metrics[4]) / 2 - metrics[3] / 16 + metrics[3] / 12;
			} else if (fontFace.equals("华文行楷")) {
				offset = (width - metrics[4]) / 2 - metrics[3] / 8 + metrics[3] / 5;
			} else if (fontFace.equals("华文新魏")) {
				offset = (width - metrics[4]) / 2 - metrics[3] / 8 + metrics[3] / 10;
			} else if (fontFace.equals("华文仿宋")) {
				offset = (width - metrics[4]) / 2 - metrics[3] * 3 / 10 + metrics[3] / 5;
			} else if (fontFace.equals("华文琥珀")) {
				offset = (width - metrics[4]) / 2 + metrics[3] / 8;
			} else if (fontFace.equals("华文隶书")) {
				offset = (width - metrics[4]) / 2 - metrics[3] / 4 + metrics[3] * 2 / 5;
				// For this face, descender text replaces the whole result and drops the +2/5 term.
				offset = hasULine ? ((width - metrics[4]) / 2 - metrics[3] / 4) : offset;
			} else if (fontFace.equals("华文细黑")) {
				offset = (width - metrics[4]) / 2 - metrics[3] / 2 + metrics[3] * 2 / 5 / 2;
			} else {
				offset = (width - (metrics[4] - metrics[3] * 5 / 4)) / 2;
			}
		}
			break;
		case 2: {
			if (fontFace.equals("明細體") || fontFace.equals("新宋体")) {
				offset = width - metrics[4];
			} else if (fontFace.equals("\ufeff宋体") || fontFace.equals("楷体")) {
				offset = width - metrics[4] + metrics[3] * 3 / 5;
				// In this and the following right-aligned branches, descender text swaps in a
				// smaller correction, usually plain width - metrics[4].
				offset = hasULine ? (width - metrics[4]) : offset;
			} else if (fontFace.equals("TimesNewRoman") || fontFace.equals("arial") || fontFace.equals("consola")) {
				offset = width - metrics[4] + metrics[3] * 3 / 5;
				offset = hasULine ? (width - metrics[4] + metrics[3] / 4) : offset;
			} else if (fontFace.equals("Default") || fontFace.equals("Monospace") || fontFace.equals("Sans_serif") || fontFace.equals("verdana") || fontFace.equals("Serif") || fontFace.equals("微软雅黑") || fontFace.equals("黑体") || fontFace.equals("方正兰亭超细黑")) {
				offset = width - metrics[4] + metrics[3] / 2;
				offset = hasULine ? (width - metrics[4]) : offset;
			} else if (fontFace.equals("CourierNew")) {
				offset = width - (metrics[4] - metrics[3] * 5 / 6);
				offset = hasULine ? (width - (metrics[4] - metrics[3] * 2 / 3)) : offset;
			} else if (fontFace.equals("tahoma")) {
				offset = width - (metrics[4] - metrics[3] * 2 / 5);
				offset = hasULine ? (width - metrics[4]) : offset;
			} else if (fontFace.equals("锐字云字库细黑体")) {
				offset = width - metrics[4] + metrics[3] / 2;
			} else if (fontFace.equals("华文彩云")) {
				offset = width - metrics[4] + metrics[3] / 6;
				offset = hasULine ? (width - metrics[4]) : offset;
			} else if (fontFace.equals("华文行楷")) {
				offset = width - metrics[4] + metrics[3] * 2 / 5;
				offset = hasULine ? (width - metrics[4] + metrics[3] / 6) : offset;
			} else if (fontFace.equals("华文新魏")) {
				offset = width - metrics[4] + metrics[3] / 5;
				offset = hasULine ? (width - metrics[4] + metrics[3] / 6) : offset;
			} else if (fontFace.equals("华文仿宋")) {
				offset = width - metrics[4] + metrics[3] * 2 / 5;
				offset = hasULine ? (width - metrics[4] + metrics[3] / 5) : offset;
			} else if (fontFace.equals("华文琥珀")) {
				offset = width - metrics[4] + metrics[3] / 4;
				offset = hasULine ? (width - metrics[4]) : offset;
			} else if (fontFace.equals("华文隶书")) {
				offset = width - metrics[4] + metrics[3] * 4 / 5;
				offset = hasULine ? (width - metrics[4]) : offset;
			} else if (fontFace.equals("华文细黑")) {
				offset = width - metrics[4] + metrics[3] * 2 / 5;
			} else {
				offset = width - (metrics[4] - metrics[3] / 2);
				offset = hasULine ? (width - metrics[4]) : offset;
			}
		}
			break;
		default:
			break;
		}
		return offset;
	}

	/**
	 * 根据字体获取文本的垂直修正偏移，文本含下伸字母（g、j、p、q、y）时部分字体另行修正
	 */
	public static int getGlyphShift(final String fontFace, final CharSequence message, final int[] metrics) {
		// Gives a vertical correction using the same face groups and descender test as
		// getGlyphOffset. Unlisted faces, CourierNew and the first group return 0. Example for
		// TimesNewRoman: metrics[4] 40 and metrics[2] 30 give 10*3/5 = 6, or 10/4 = 2 when the
		// message has a descender.
		int offset = 0;
		final Pattern p = Pattern.compile("g|j|p|q|y");
		final Matcher m = p.matcher(message);
		final boolean hasULine = m.find();
		if (fontFace.equals("明細體") || fontFace.equals("新宋体")) {
			// 偏移为 0
		} else if (fontFace.equals("\ufeff宋体") || fontFace.equals("楷体")) {
			offset = (metrics[4] - metrics[2]) * 3 / 5;
			offset = hasULine ? 0 : offset;
		} else if (fontFace.equals("TimesNewRoman") || fontFace.equals("arial") || fontFace.equals("consola")) {
			offset = (metrics[4] - metrics[2]) * 3 / 5;
			offset = hasULine ? (metrics[4] - metrics[2]) / 4 : offset;
		} else if (fontFace.equals("Default") || fontFace.equals("Monospace") || fontFace.equals("Sans_serif") || fontFace.equals("verdana") || fontFace.equals("Serif") || fontFace.equals("微软雅黑") || fontFace.equals("方正兰亭超细黑") || fontFace.equals("黑体")) {
			offset = (metrics[4] - metrics[2]) / 2;
			offset = hasULine ? 0 : offset;
		} else if (fontFace.equals("锐字云字库细黑体")) {
			offset = metrics[3] / 2;
		} else if (fontFace.equals("CourierNew")) {
			// 偏移为 0
		} else if (fontFace.equals("tahoma")) {
			offset = metrics[3] * 2 / 5;
			offset = hasULine ? 0 : offset;
		} else if (fontFace.equals("华文彩云")) {
			offset = metrics[3] / 6;
			offset = hasULine ? 0 : offset;
		} else if (fontFace.equals("华文行楷")) {
			offset = metrics[3] * 2 / 5;
			offset = hasULine ? metrics[3] / 6 : offset;
		} else if (fontFace.equals("华文新魏")) {
			offset = metrics[3] / 5;
			offset = hasULine ? metrics[3] / 6 : offset;
		} else if (fontFace.equals("华文仿宋")) {
			offset = metrics[3] * 2 / 5;
			offset = hasULine ? metrics[3] / 5 : offset;
		} else if (fontFace.equals("华文琥珀")) {
			offset = metrics[3] / 4;
			offset = hasULine ? 0 : offset;
		} else if (fontFace.equals("华文隶书")) {
			offset = metrics[3] * 4 / 5;
			offset = hasULine ? 0 : offset;
		} else if (fontFace.equals("华文细黑")) {
			offset = metrics[3] * 2 / 5;
		}
		return offset;
	}

	/**
	 * 根据字体获取文本的基线位置，未列出的字体取 metrics[4]
	 */
	public static int getGlyphBase(final String fontFace, final int[] metrics) {
		// Each listed face subtracts a face-specific fraction of metrics[3], and for some faces
		// also of metrics[4] - metrics[2], from metrics[4]. Example for Default: metrics[4] 40 and
		// metrics[3] 8 give 40 - 24/4 = 34.
		int base = metrics[4];
		if (fontFace.equals("明細體") || fontFace.equals("新宋体") || fontFace.equals("\ufeff宋体") || fontFace.equals("楷体")) {
			base = metrics[4];
		} else if (fontFace.equals("TimesNewRoman") || fontFace.equals("arial") || fontFace.equals("consola")) {
			base = metrics[4] - ((metrics[4] - metrics[2]) / 4) - metrics[3] / 2;
		} else if (fontFace.equals("Default") || fontFace.equals("Monospace") || fontFace.equals("Sans_serif") || fontFace.equals("verdana") || fontFace.equals("Serif") || fontFace.equals("微软雅黑")) {
			base = metrics[4] - metrics[3] * 3 / 4;
		} else if (fontFace.equals("CourierNew")) {
			base = metrics[4] - ((metrics[4] - metrics[2]) * 2 / 3) - metrics[3] * 3 / 11;
		} else if (fontFace.equals("tahoma")) {
			base = metrics[4] - metrics[3];
		} else if (fontFace.equals("方正兰亭超细黑") || fontFace.equals("黑体")) {
			base = metrics[4] - metrics[3] / 4;
		} else if (fontFace.equals("锐字云字库细黑体")) {
			base = metrics[4] - metrics[3] / 3;
		} else if (fontFace.equals("华文彩云")) {
			base = metrics[4] - metrics[3] / 8;
		} else if (fontFace.equals("华文行楷")) {
			base = metrics[4] - metrics[3] * 3 / 5;
		} else if (fontFace.equals("华文新魏")) {
			base = metrics[4] - metrics[3] * 9 / 20;
		} else if (fontFace.equals("华文仿宋")) {
			base = metrics[4] - metrics[3];
		} else if (fontFace.equals("华文琥珀")) {
			base = metrics[4] - metrics[3] / 4;
		} else if (fontFace.equals("华文隶书")) {
			base = metrics[4] - metrics[3] * 13 / 10;
		} else if (fontFace.equals("华文细黑")) {
			base = metrics[4] - metrics[3] * 7 / 5;
		}
		return base;
	}

	// ========================================================================
	// Plane（平面）位图编码 - 将 Bitmap 转为平面式颜色数据
	// ========================================================================

	/**
	 * 获取当前的颜色通道顺序字符串（用于 Plane 编码的通道交换）
	 */
	private static String getColorOrder() {
		// panelData[14] selects the order only when panelData[10] reports enough planes.
		// Code 1 needs 2 planes and codes 2 to 4 need 3; anything else keeps RGB.
		String order = "RGB";
		if (LedApplication.panelData != null) {
			// panelData must have at least 15 entries for this lookup.
			final byte planes = LedApplication.panelData[10];
			switch (LedApplication.panelData[14]) {
			case 4:
				if (planes >= 3) {
					order = "GBR";
				}
				break;
			case 3:
				if (planes >= 3) {
					order = "BGR";
				}
				break;
			case 2:
				if (planes >= 3) {
					order = "RBG";
				}
				break;
			case 1:
				if (planes >= 2) {
					order = "GRB";
				}
				break;
			}
		}
		return order;
	}

	/**
	 * 交换 RGB 三个通道的字节数组（用于不同颜色顺序的 LED 屏幕适配）
	 */
	private static void swapColorChannels(final String colorOrder, final byte[] r, final byte[] g, final byte[] b) {
		// Contents are moved in place between the caller's arrays, so g and b must be at least as
		// long as r. GRB swaps r and g, RBG swaps g and b, and BGR swaps r and b. GBR rotates
		// them: r takes old g, g takes old b, and b takes old r. Unknown strings leave the data
		// unchanged.
		if ("RGB".equals(colorOrder)) {
			// 默认顺序，无需交换
		} else if ("GRB".equals(colorOrder)) {
			final byte[] tmp = new byte[r.length];
			System.arraycopy(r, 0, tmp, 0, tmp.length);
			System.arraycopy(g, 0, r, 0, tmp.length);
			System.arraycopy(tmp, 0, g, 0, tmp.length);
		} else if ("RBG".equals(colorOrder)) {
			final byte[] tmp = new byte[r.length];
			System.arraycopy(b, 0, tmp, 0, tmp.length);
			System.arraycopy(g, 0, b, 0, tmp.length);
			System.arraycopy(tmp, 0, g, 0, tmp.length);
		} else if ("BGR".equals(colorOrder)) {
			final byte[] tmp = new byte[r.length];
			System.arraycopy(b, 0, tmp, 0, tmp.length);
			System.arraycopy(r, 0, b, 0, tmp.length);
			System.arraycopy(tmp, 0, r, 0, tmp.length);
		} else if ("GBR".equals(colorOrder)) {
			final byte[] tmpr = new byte[r.length];
			System.arraycopy(r, 0, tmpr, 0, tmpr.length);
			System.arraycopy(g, 0, r, 0, tmpr.length);

			final byte[] tmpg = new byte[r.length];
			System.arraycopy(b, 0, tmpg, 0, tmpg.length);
			System.arraycopy(tmpr, 0, b, 0, tmpg.length);
			System.arraycopy(tmpg, 0, g, 0, tmpg.length);
		}
	}

	/**
	 * 将 Bitmap 编码为 Plane（平面）格式的字节数组
	 * <p>
	 * 每个颜色通道（R、G、B）独立转为 1-bit 数据流，
	 * 按行扫描，每 32 像素打包为一个 4 字节整数。
	 */
	@SuppressLint("NewApi")
	public static byte[] encodePlanarBitmap(final Bitmap bitmap) {
		// Rows are padded to a multiple of 32 pixels, so width 40 and height 16 give 64-pixel rows
		// and 16*64/8 = 128 bytes per plane. A channel lights its bit only when it is above 50.
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int widthAligned = alignUp(width, 32);
		final byte[] plane0 = new byte[height * widthAligned / 8];
		final byte[] plane1 = new byte[plane0.length];
		final byte[] plane2 = new byte[plane1.length];

		// The accumulators carry over between rows, but because widthAligned is a multiple of 32,
		// a word always ends exactly at a row end and never spans two rows.
		int redBits = 0, greenBits = 0, blueBits = 0;
		int excess = 0, outputIndex = 0;
		final byte negated = LedApplication.panelData != null ? LedApplication.panelData[11] : 0;
		for (int line = 0; line < height; line++) {
			for (int col = 0; col < widthAligned; col++) {
				// Shifting right before setting bit 31 means that, after 32 pixels, the first
				// pixel of the group ends in bit 0 and the last in bit 31.
				redBits = redBits >>> 1;
				greenBits = greenBits >>> 1;
				blueBits = blueBits >>> 1;
				// Padding columns read as 0, so they count as unlit before any inversion.
				final int pixel = col < width ? bitmap.getPixel(col, line) : 0;

				if (Color.red(pixel) > 50) {
					redBits |= (1 << 31);
				}

				if (Color.green(pixel) > 50) {
					greenBits |= (1 << 31);
				}

				if (Color.blue(pixel) > 50) {
					blueBits |= (1 << 31);
				}

				excess++;
				if (excess == 32) {
					// When panelData[11] is 0, or panelData is null, the output is
					// inverted, so a lit pixel is sent as 0.
					if (negated == 0) {
						redBits = redBits ^ 0xFFFFFFFF;
						greenBits = greenBits ^ 0xFFFFFFFF;
						blueBits = blueBits ^ 0xFFFFFFFF;
					}

					// Each 32-pixel word becomes 4 bytes at the same offset in all three planes,
					// so the planes stay aligned byte for byte.
					System.arraycopy(ByteUtils.intToBytes(redBits), 0, plane0, outputIndex, 4);
					System.arraycopy(ByteUtils.intToBytes(greenBits), 0, plane1, outputIndex, 4);
					System.arraycopy(ByteUtils.intToBytes(blueBits), 0, plane2, outputIndex, 4);

					outputIndex += 4;
					redBits = 0;
					greenBits = 0;
					blueBits = 0;
					excess = 0;
				}
			}
		}

		// Without panelData, one plane is used, and with a single plane only plane0, the red
		// threshold, reaches the buffer.
		final byte planes = LedApplication.panelData != null ? LedApplication.panelData[10] : 1;
		final byte[] buffer = new byte[plane0.length * planes];

		// 根据硬件通道顺序交换颜色数据
		if (planes >= 2) {
			// The swap runs before copying, so the buffer holds the planes in the panel's channel
			// order.
			swapColorChannels(getColorOrder(), plane0, plane1, plane2);
		}

		// The cases fall through on purpose. For 3 planes, plane2 goes at the end, plane1 after
		// plane0, then plane0 at the start. For 2 planes, the buffer is twice plane0's length and
		// plane1 fills its second half.
		switch (planes) {
		case 3:
			System.arraycopy(plane2, 0, buffer, buffer.length - plane2.length, plane2.length);
		case 2:
			System.arraycopy(plane1, 0, buffer, plane0.length, plane1.length);
		case 1:
			System.arraycopy(plane0, 0, buffer, 0, plane0.length);
		}

		return buffer;
	}

	// ========================================================================
	// 多帧打包
	// ========================================================================

	/**
	 * 将多个帧数据打包为一个完整的字节流
	 * <p>
	 * 每帧数据头 4 字节：前 2 字节为 iparm 字，第 3 字节为帧标志位。
	 *
	 * @param frames 帧数据列表
	 * @param datalen 打包后的总数据长度
	 * @param iparm iparm 字值
	 * @return 打包后的字节数组
	 */
	public static byte[] packFrames(final ArrayList<byte[]> frames, final int datalen, final int iparm) {

		// datalen must be at least the sum of 4 + frame.length over all frames, or arraycopy
		// throws, and any extra space stays zero. Byte 3 of every header is always 0.
		final byte[] totalbytes = new byte[datalen];
		final int frameCount = frames.size();
		final byte[] infobytes = new byte[4];
		// Only the first two bytes of intToBytes(iparm) are used, so just 16 bits of iparm reach
		// the header.
		System.arraycopy(ByteUtils.intToBytes(iparm), 0, infobytes, 0, 2);
		int len = 0;

		for (int i = 0; i < frameCount; i++) {
			final byte[] frame = frames.get(i);

			// 设置帧标志位
			if (LedApplication.extendedFrameMode || LedApplication.fullColorMode) {
				byte flags = 0x0;
				if ((i == frameCount - 1)) {
					flags = 0x1;
				}
				if (LedApplication.extendedFrameMode) {
					flags |= 0x2;
				}
				infobytes[2] = flags;
			}

			System.arraycopy(infobytes, 0, totalbytes, len, 4);
			System.arraycopy(frame, 0, totalbytes, len + 4, frame.length);
			len += (4 + frame.length);
		}

		return totalbytes;
	}

	// ========================================================================
	// 像素字节转换
	// ========================================================================

	/**
	 * 将 Bitmap 转换为每像素 4 字节的数组
	 * <p>
	 * 每个像素依次写出蓝、绿、红分量，第 4 字节保持为 0。
	 */
	public static byte[] toBgraBytes(final Bitmap bitmap) {
		// getPixels with stride width gives row-major order, and the output is width*height*4
		// bytes with alpha dropped.
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final byte[] bgra = new byte[width * height * 4];
		final int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int pos = 0;
		for (final int p : pixels) {
			bgra[pos++] = (byte) Color.blue(p);
			bgra[pos++] = (byte) Color.green(p);
			bgra[pos++] = (byte) Color.red(p);
			// This skips the fourth byte, which keeps the zero it was given when the array was
			// allocated.
			pos++;
		}
		return bgra;
	}

	// ========================================================================
	// 位图 Word 编码
	// ========================================================================

	/**
	 * 将 Bitmap 转为 16 位像素字数组
	 * <p>
	 * 输出 6 行数据：前 3 行为原始方向像素数据，
	 * 后 3 行为复制或转置后位图的像素数据。
	 *
	 * @param bitmap 源位图
	 * @param isize 画刷位图尺寸
	 * @param line 为 true 时直接复制位图，为 false 时转置位图
	 * @return int[6][16] 像素数据矩阵
	 */
	public static int[][] toBitmapWords(final Bitmap bitmap, final int isize, final boolean line) {
		// Reads 16 columns of the first isize rows, so the bitmap must be at least 16 wide and
		// isize tall, with isize from 0 to 16. Rows isize..15 of bitwords[0..2] stay 0. Because of
		// the shift-then-set order, column i ends up in bit i. The channel threshold here is 10.
		final int dim = 16;
		final int[][] bitwords = new int[6][dim];

		final byte planes = LedApplication.panelData != null ? LedApplication.panelData[10] : 1;
		final byte negatedChannels = LedApplication.panelData != null ? LedApplication.panelData[11] : 0;
		int r0 = 0, r1 = 0, r2 = 0;
		for (int j = 0; j < isize; j++) {
			r0 = 0;
			r1 = 0;
			r2 = 0;
			for (int i = 0; i < dim; i++) {
				r0 = r0 >>> 1;
				r1 = r1 >>> 1;
				r2 = r2 >>> 1;

				final int pixel = bitmap.getPixel(i, j);
				// With 3 planes, each channel has its own word. With 2 planes, red is one word and
				// green or blue sets the other. Otherwise any lit channel sets r0.
				if (planes == 3) {
					if (Color.red(pixel) >= 10) {
						r0 = r0 | (1 << (dim - 1));
					}

					if (Color.green(pixel) >= 10) {
						r1 = r1 | (1 << (dim - 1));
					}

					if (Color.blue(pixel) >= 10) {
						r2 = r2 | (1 << (dim - 1));
					}
				} else if (planes == 2) {
					if (Color.red(pixel) >= 10) {
						r0 = r0 | (1 << (dim - 1));
					}
					if (Color.green(pixel) >= 10 || Color.blue(pixel) >= 10) {
						r1 = r1 | (1 << (dim - 1));
					}
				} else {
					if (Color.red(pixel) >= 10 || Color.green(pixel) >= 10 || Color.blue(pixel) >= 10) {
						r0 = r0 | (1 << (dim - 1));
					}
				}
			}

			if (negatedChannels == 0) {
				r1 = r1 ^ 0xFFFFFFFF;
				r2 = r2 ^ 0xFFFFFFFF;
				r0 = r0 ^ 0xFFFFFFFF;
			}

			// The XOR inverts all 32 bits, so masking is needed to keep just the 16 pixel bits,
			// for example an all-dark row becomes 0xFFFF.
			r0 = r0 & 0xFFFF;
			r1 = r1 & 0xFFFF;
			r2 = r2 & 0xFFFF;

			bitwords[0][j] = r0;
			bitwords[1][j] = r1;
			bitwords[2][j] = r2;
		}

		// 复制（line 为 true）或转置（line 为 false）位图
		final Bitmap newbmp;
		// A new ARGB_8888 bitmap starts fully transparent, so every pixel not copied reads as 0
		// and falls below the threshold. The copy branch fills only the top-left isize square. The
		// transpose branch turns source rows 0..isize-1 into columns 0..isize-1.
		if (line) {
			newbmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
			for (int m = 0; m < isize; m++) {
				for (int n = 0; n < isize; n++) {
					newbmp.setPixel(n, m, bitmap.getPixel(n, m));
				}
			}
		} else {
			newbmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
			for (int m = 0; m < isize; m++) {
				for (int n = 0; n < dim; n++) {
					newbmp.setPixel(m, n, bitmap.getPixel(n, m));
				}
			}
		}

		// 对新位图进行与上述相同的转换，并只保留低 isize 位
		final int mask = 0xFFFF >> (dim - isize);
		// All 16 rows of newbmp are processed, so bitwords[3..5] are always fully written, with
		// the column mask applied after any inversion.
		for (int i = 0; i < dim; i++) {
			r0 = 0;
			r1 = 0;
			r2 = 0;
			for (int j = 0; j < dim; j++) {
				r0 = r0 >>> 1;
				r1 = r1 >>> 1;
				r2 = r2 >>> 1;

				final int pixel = newbmp.getPixel(j, i);
				if (planes == 3) {

					if (Color.red(pixel) >= 10) {
						r0 = r0 | (1 << (dim - 1));
					}

					if (Color.green(pixel) >= 10) {
						r1 = r1 | (1 << (dim - 1));
					}

					if (Color.blue(pixel) >= 10) {
						r2 = r2 | (1 << (dim - 1));
					}
				} else if (planes == 2) {
					if (Color.red(pixel) >= 10) {
						r0 = r0 | (1 << (dim - 1));
					}
					if (Color.green(pixel) >= 10 || Color.blue(pixel) >= 10) {
						r1 = r1 | (1 << (dim - 1));
					}
				} else {
					if (Color.red(pixel) >= 10 || Color.green(pixel) >= 10 || Color.blue(pixel) >= 10) {
						r0 = r0 | (1 << (dim - 1));
					}
				}
			}

			if (negatedChannels == 0) {
				r0 = (r0 ^ 0xFFFFFFFF);
				r1 = (r1 ^ 0xFFFFFFFF);
				r2 = (r2 ^ 0xFFFFFFFF);
			}

			r0 = r0 & mask;
			r1 = r1 & mask;
			r2 = r2 & mask;

			r0 = r0 & 0xFFFF;
			r1 = r1 & 0xFFFF;
			r2 = r2 & 0xFFFF;

			bitwords[3][i] = r0;
			bitwords[4][i] = r1;
			bitwords[5][i] = r2;
		}

		return bitwords;
	}

	// ========================================================================
	// 多位深位平面编码与 RLE 压缩
	// ========================================================================

	/**
	 * 计算内容在容器中的对齐偏移（与 alignOffset 相同）
	 */
	public static int alignOffsetAlt(final int just, final int outside, final int inside) {
		int offset = 0;
		switch (just) {
		case 0:
			break;
		case 1:
			offset = (outside - inside) / 2;
			break;
		case 2:
			offset = (outside - inside);
			break;
		}
		return offset;
	}

	/**
	 * 将 Bitmap 编码为多位深位平面格式并进行 RLE 压缩
	 * <ul>
	 * <li>对每个像素做 Gamma 校正，并按位深将各颜色通道拆分为独立的位平面</li>
	 * <li>按硬件颜色通道顺序交换数据后依次拼接</li>
	 * <li>对拼接结果进行 RLE 压缩编码</li>
	 * </ul>
	 *
	 * @param bitmap 源位图（宽度在内部向上对齐到 32 的倍数）
	 * @return 编码后的压缩字节数组
	 */
	public static byte[] encodeCompressedBitmap(final Bitmap bitmap) {
		final int bitmapWidth = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int width = alignUp(bitmapWidth, 32);
		byte maxcolors = 0;
		byte negated = 0;
		// panelData must have at least 12 entries here.
		if (LedApplication.fullColorMode && LedApplication.panelData != null) {
			// Bit depth comes from panelData[1] and is clamped to 1..8. Outside full-colour
			// mode with device parameters it stays 0 and no bit planes are allocated.
			maxcolors = LedApplication.panelData[1];
			if (maxcolors < 1 || maxcolors > 8) {
				maxcolors = 8;
			}
			// This is the same switch as panelData[11] in encodePlanarBitmap: when it is 0,
			// every finished 32-pixel word is bitwise inverted.
			negated = LedApplication.panelData[11];
		}
		// Gamma 值（float 精度的 2.8）
		final double gamma = 2.8f;
		// 各颜色通道的增益百分比
		final int redGain = 0;
		final int greenGain = 0;
		final int blueGain = 0;

		// 按位平面存储像素数据（而非扫描线存储）
		// 索引：[平面号][平面内字节索引]
		final int planebytes = height * width / 8;
		// This is both the pixel count per packed word and the bit position set for each pixel, so
		// 32 shifts move the first pixel down to bit 0.
		final byte unitbits = 32; // 使用 32 位整数构建数据块
		final byte[][] r = new byte[maxcolors][planebytes];
		final byte[][] g = new byte[maxcolors][planebytes];
		final byte[][] b = new byte[maxcolors][planebytes];
		int excb = 0, outputIndex = 0;

		// 像素数据的临时容器（按位层）
		int[] redBits, greenBits, blueBits;
		redBits = new int[maxcolors];
		greenBits = new int[maxcolors];
		blueBits = new int[maxcolors];

		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				// 右移所有颜色值
				for (int n = 0; n < maxcolors; n++) {
					redBits[n] = redBits[n] >>> 1;
					greenBits[n] = greenBits[n] >>> 1;
					blueBits[n] = blueBits[n] >>> 1;
				}

				int r1, g1, b1;
				// 超出图片宽度的部分按 0 填充
				final int pixel = px < bitmapWidth ? bitmap.getPixel(px, py) : 0;
				r1 = Color.red(pixel);
				g1 = Color.green(pixel);
				b1 = Color.blue(pixel);

				// 应用颜色增益并限制在 0~255 之间
				final int dr = r1 * redGain * 2 / 100;
				final int dg = g1 * greenGain * 2 / 100;
				final int db = b1 * blueGain * 2 / 100;
				r1 = (r1 + dr) > 255 ? 255 : ((r1 + dr) < 0 ? 0 : (r1 + dr));
				g1 = (g1 + dg) > 255 ? 255 : ((g1 + dg) < 0 ? 0 : (g1 + dg));
				b1 = (b1 + db) > 255 ? 255 : ((b1 + db) < 0 ? 0 : (b1 + db));

				r1 = gammaCorrect(r1, gamma);
				g1 = gammaCorrect(g1, gamma);
				b1 = gammaCorrect(b1, gamma);

				// 位深不足 8 位时加上半个最低有效位用于舍入
				if (maxcolors < 8) {
					// Adds half of the smallest step kept at this depth, so truncation becomes
					// rounding. At 4 bits, tmpb = 1<<3 = 8, so 120 becomes 128 and keeps 1000
					// instead of 0111. At 1 bit, tmpb is 64.
					final byte tmpb = (byte) (0x1 << (7 - maxcolors));
					if (r1 + tmpb > 255) {
						r1 = 255;
					} else {
						r1 += tmpb;
					}
					if (g1 + tmpb > 255) {
						g1 = 255;
					} else {
						g1 += tmpb;
					}
					if (b1 + tmpb > 255) {
						b1 = 255;
					} else {
						b1 += tmpb;
					}
				}

				// 将每个字节按位分配到各个位平面
				for (int bits = 0; bits < maxcolors; bits++) {
					if ((r1 & 0x80) != 0) {
						redBits[bits] |= (1 << ((unitbits - 1)));
					}

					r1 = r1 << 1;

					if ((g1 & 0x80) != 0) {
						greenBits[bits] |= (1 << ((unitbits - 1)));
					}

					g1 = g1 << 1;

					if ((b1 & 0x80) != 0) {
						blueBits[bits] |= (1 << ((unitbits - 1)));
					}

					b1 = b1 << 1;
				}

				excb++;

				// 每 unitbits 像素写入位数组
				if (excb == unitbits) {
					if (negated == 0) {
						for (int n = 0; n < maxcolors; n++) {
							redBits[n] = redBits[n] ^ 0xFFFFFFFF;
							greenBits[n] = greenBits[n] ^ 0xFFFFFFFF;
							blueBits[n] = blueBits[n] ^ 0xFFFFFFFF;
						}
					}

					for (int n = 0; n < maxcolors; n++) {
						System.arraycopy(ByteUtils.intToBytes(redBits[n]), 0, r[n], outputIndex, 4);
						System.arraycopy(ByteUtils.intToBytes(greenBits[n]), 0, g[n], outputIndex, 4);
						System.arraycopy(ByteUtils.intToBytes(blueBits[n]), 0, b[n], outputIndex, 4);
					}

					outputIndex += 4;

					for (int n = 0; n < maxcolors; n++) {
						blueBits[n] = 0;
						greenBits[n] = 0;
						redBits[n] = 0;
					}

					excb = 0;
				}
			}
		}

		// 按位平面依次拼接红、绿、蓝数据
		final byte[] bitMem = new byte[maxcolors * planebytes * 3];
		int cIndex = 0;
		for (int n = 0; n < maxcolors; n++) {
			// The channel swap is applied to each bit plane separately, before it is copied, so
			// every depth follows the same hardware order.
			swapColorChannels(getColorOrder(), r[n], g[n], b[n]);
			System.arraycopy(r[n], 0, bitMem, cIndex, planebytes);
			cIndex = cIndex + planebytes;
			System.arraycopy(g[n], 0, bitMem, cIndex, planebytes);
			cIndex = cIndex + planebytes;
			System.arraycopy(b[n], 0, bitMem, cIndex, planebytes);
			cIndex = cIndex + planebytes;
		}

		// 统计各字节值出现次数，并求出 1~255 中的最小出现次数
		final int[] counts = new int[256];
		for (final byte element : bitMem) {
			counts[ByteUtils.toUnsigned(element)]++;
		}

		int lowest = counts[1];
		for (int n = 1; n < 256; n++) {
			if (counts[n] < lowest) {
				lowest = counts[n];
			}
			if (lowest == 0) {
				break;
			}
		}

		// 游程编码：长度不少于 3 或字节等于标记 0x55 的游程写为 [0x55, 字节, 游程长度-1]，其余原样写出
		// A lone marker grows to three bytes, so three times the input always fits.
		final byte[] encmem = new byte[bitMem.length * 3];
		int ebi = 0;
		final byte marker = (byte) 0x55;
		// bitMem must be non-empty, which needs maxcolors of at least 1 and a non-empty image, or
		// this index throws.
		byte runByte = bitMem[0];
		int runCount = 0;
		// The loop runs to bitMem.length inclusive, so the last run is flushed on the final pass,
		// when no byte is read.
		for (int ir = 1; ir <= bitMem.length; ir++) {
			// runCount counts repeats after the first byte and is capped at 255, so one triple
			// covers at most 256 bytes, and the next equal byte starts a new run.
			if (ir < bitMem.length && bitMem[ir] == runByte && runCount < 255) {
				runCount++;
			} else {
				// Examples: 07 07 07 07 becomes 55 07 03, 09 09 stays 09 09, and a lone 55 becomes
				// 55 55 00 so the decoder never sees a bare marker.
				if (runByte != marker && runCount < 2) {
					encmem[ebi++] = runByte;
					if (runCount == 1) {
						encmem[ebi++] = runByte;
					}
				} else {
					encmem[ebi++] = marker;
					encmem[ebi++] = runByte;
					encmem[ebi++] = (byte) runCount;
				}

				if (ir < bitMem.length) {
					runByte = bitMem[ir];
				}

				runCount = 0;
			}
		}
		// Trims the worst-case buffer down to the ebi bytes actually written.
		final byte[] nemem = new byte[ebi];
		System.arraycopy(encmem, 0, nemem, 0, nemem.length);

		return nemem;

	}
}
