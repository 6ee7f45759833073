/*
 * Describes one display window as a flat set of public fields: position, size, border, page type
 * and settings for several kinds of content such as text, analogue and digital clocks, temperature
 * and humidity, and countdowns. Each long constructor fills the shared layout and border block
 * plus one content group, leaving every other field at its Java default of 0 or null. The copy
 * constructor clones only layout, border and uri into a fresh window with fixed playback values.
 * WndFileWriter reads left, top, width, height and the border fields to build its 20-byte window
 * entries.
 */
package com.ixvitia.android.xlgwifiled.bean;

import java.io.Serializable;

public class WndInfoBean implements Serializable {

	/**
	 * Position and size as WndFileWriter packs them into two-byte fields; with frameEnable 1 it
	 * insets them by one on each side, so a 64 by 32 window at 0,0 is sent as 62 by 30 at 1,1.
	 */
	public int left;
	public int top;
	public int height;
	public int width;
	public int ambllight;
	public int ambllightIndex;
	/**
	 * Only the value 1 makes WndFileWriter write border colour, type, move mode and move speed;
	 * any other value leaves those entry bytes at zero.
	 */
	public int frameEnable;
	public int borderType;
	/**
	 * WndFileWriter resolves this through ColorUtil.resolveColor; 0 is swapped there for an index
	 * from 1 up to 1, 3 or 7 depending on LedApplication.colorType.
	 */
	public int borderColor;
	/**
	 * Move mode and speed are each cast to a single byte when written, so only their low eight
	 * bits reach the window entry.
	 */
	public int borderMoveMode;
	public int borderMoveSpeed;
	/**
	 * Each full constructor sets this from its argument; the copy constructor forces it to 2.
	 */
	public int pageType;
	public int humidityValueX;
	public int humidityValueY;
	public int temperValueX;
	public int temperValueY;
	public int soundValue;
	public int step;
	public int trimSpace;
	/**
	 * No constructor sets this and toString does not print it.
	 */
	public CharSequence cs;

	/**
	 * Copies position, size, border settings, overlapType, uri and the two ambllight fields from
	 * o, then sets viewId 0, pageType 2, action 1, clear 0 and speed 1. Content, font, colour and
	 * clock fields are not copied and stay at their defaults; o must be non-null since its fields
	 * are read directly.
	 */
	public WndInfoBean(WndInfoBean o) {
		this.viewId = 0;
		this.left = o.left;
		this.top = o.top;
		this.width = o.width;
		this.height = o.height;
		this.frameEnable = o.frameEnable;
		this.borderType = o.borderType;
		this.borderColor = o.borderColor;
		this.borderMoveMode = o.borderMoveMode;
		this.borderMoveSpeed = o.borderMoveSpeed;
		this.overlapType = o.overlapType;
		this.pageType = 2;
		this.action = 1;
		this.clear = 0;
		this.speed = 1;
		this.uri = o.uri;
		this.ambllight=o.ambllight;
		this.ambllightIndex=o.ambllightIndex;
	}

	/**
	 * Every field keeps its default: 0 for ints and null for references.
	 */
	public WndInfoBean() {
	}

	/**
	 * Temperature and humidity variant: after the shared block it sets singleLine, font, size,
	 * timeSize, senser, sign, alignCheck, the two check flags, the two values and the text and
	 * unit strings. The colours and x/y positions of that group are not parameters and stay 0.
	 */
	public WndInfoBean(int viewId, int left, int top, int width, int height,
			int frameEnable, int borderType, int borderColor,
			int borderMoveMode, int borderMoveSpeed, int overlapType,
			int pageType, int singleLine, int font, int size, int timeSize,
			int senser, int sign, int alignCheck, int temperCheck,
			int temper, int humidityCheck, int humidity, String temperText,
			String temperUnit, String humidityText, String humidityUnit) {
		super();
		this.viewId = viewId;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.frameEnable = frameEnable;
		this.borderType = borderType;
		this.borderColor = borderColor;
		this.borderMoveMode = borderMoveMode;
		this.borderMoveSpeed = borderMoveSpeed;
		this.overlapType = overlapType;
		this.pageType = pageType;
		this.singleLine = singleLine;
		this.font = font;
		this.size = size;
		this.timeSize = timeSize;
		this.senser = senser;
		this.sign = sign;
		this.alignCheck = alignCheck;
		this.temperCheck = temperCheck;
		this.temper = temper;
		this.humidityCheck = humidityCheck;
		this.humidity = humidity;
		this.temperText = temperText;
		this.temperUnit = temperUnit;
		this.humidityText = humidityText;
		this.humidityUnit = humidityUnit;
	}

	/**
	 * Playback variant: after the shared block it sets action, speed, delayTime, clear, limit and
	 * remove; content stays null.
	 */
	public WndInfoBean(int viewId, int left, int top, int width, int height,
			int frameEnable, int borderType, int borderColor,
			int borderMoveMode, int borderMoveSpeed, int overlapType,
			int pageType, int action, int speed, int delayTime, int clear,
			int limit, int remove) {
		super();
		this.viewId = viewId;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.frameEnable = frameEnable;
		this.borderType = borderType;
		this.borderColor = borderColor;
		this.borderMoveMode = borderMoveMode;
		this.borderMoveSpeed = borderMoveSpeed;
		this.overlapType = overlapType;
		this.pageType = pageType;
		this.action = action;
		this.speed = speed;
		this.delayTime = delayTime;
		this.clear = clear;
		this.limit = limit;
		this.remove = remove;
	}

	/**
	 * Analogue clock variant: size, colour and style for the hour and minute dots, then size and
	 * colour for hour, minute and second. It takes 24 ints and the digital clock overload takes
	 * 23, so a call picks its overload only by argument count.
	 */
	public WndInfoBean(int viewId, int left, int top, int width, int height,
			int frameEnable, int borderType, int borderColor,
			int borderMoveMode, int borderMoveSpeed, int overlapType,
			int pageType, int hourDotSize, int hourDotColor, int hourDotStyle,
			int minDotSize, int minDotColor, int minDotStyle, int hourSize,
			int hourColor, int minSize, int minColor, int secSize, int secColor) {
		super();
		this.viewId = viewId;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.frameEnable = frameEnable;
		this.borderType = borderType;
		this.borderColor = borderColor;
		this.borderMoveMode = borderMoveMode;
		this.borderMoveSpeed = borderMoveSpeed;
		this.overlapType = overlapType;
		this.pageType = pageType;
		// 时钟模拟
		this.hourDotSize = hourDotSize;
		this.hourDotColor = hourDotColor;
		this.hourDotStyle = hourDotStyle;
		this.minDotSize = minDotSize;
		this.minDotColor = minDotColor;
		this.minDotStyle = minDotStyle;
		this.hourSize = hourSize;
		this.hourColor = hourColor;
		this.minSize = minSize;
		this.minColor = minColor;
		this.secSize = secSize;
		this.secColor = secColor;
	}

	/**
	 * Digital clock variant: singleLine and timeSize, then a check flag, style and colour for each
	 * of date, week and time. The positions dateX to timeY are not parameters and stay 0.
	 */
	public WndInfoBean(int viewId, int left, int top, int width, int height,
			int frameEnable, int borderType, int borderColor,
			int borderMoveMode, int borderMoveSpeed, int overlapType,
			int pageType, int singleLine, int timeSize, int dateCheck,
			int dateStyle, int dateColor, int weekCheck, int weekStyle,
			int weekColor, int timeCheck, int timeStyle, int timeColor

	) {
		super();
		this.viewId = viewId;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.frameEnable = frameEnable;
		this.borderType = borderType;
		this.borderColor = borderColor;
		this.borderMoveMode = borderMoveMode;
		this.borderMoveSpeed = borderMoveSpeed;
		this.overlapType = overlapType;
		this.pageType = pageType;
		this.singleLine = singleLine;
		this.timeSize = timeSize;
		this.dateCheck = dateCheck;
		this.dateStyle = dateStyle;
		this.dateColor = dateColor;
		this.weekCheck = weekCheck;
		this.weekStyle = weekStyle;
		this.weekColor = weekColor;
		this.timeCheck = timeCheck;
		this.timeStyle = timeStyle;
		this.timeColor = timeColor;
	}

	// 倒数日
	public WndInfoBean(int viewId, int left, int top, int width, int height,
			int frameEnable, int borderType, int borderColor,
			int borderMoveMode, int borderMoveSpeed, int overlapType,
			int pageType, String content, int font, int size, int color,
			int target, int timeSize, int dayCheck, int hourCheck,
			int minCheck, int secCheck, int dayUnitColor, int hourUnitColor,
			int minUnitColor, int secUnitColor) {
		// Here the String content comes right after pageType, which tells this overload apart from
		// the text one, where content follows delayTime.
		super();
		this.viewId = viewId;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.frameEnable = frameEnable;
		this.borderType = borderType;
		this.borderColor = borderColor;
		this.borderMoveMode = borderMoveMode;
		this.borderMoveSpeed = borderMoveSpeed;
		this.overlapType = overlapType;
		this.pageType = pageType;
		this.content = content;
		this.font = font;
		this.size = size;
		this.color = color;
		this.target = target;
		this.timeSize = timeSize;
		this.dayCheck = dayCheck;
		this.hourCheck = hourCheck;
		this.minCheck = minCheck;
		this.secCheck = secCheck;
		this.dayUnitColor = dayUnitColor;
		this.hourUnitColor = hourUnitColor;
		this.minUnitColor = minUnitColor;
		this.secUnitColor = secUnitColor;
	}

	// 静止文本、单行滚动文本、多行文本
	public WndInfoBean(int viewId, int left, int top, int width, int height,
			int frameEnable, int borderType, int borderColor,
			int borderMoveMode, int borderMoveSpeed, int overlapType,
			int pageType, int action, int speed, int delayTime, String content,
			int font, int size, int color, int textAttr, int textHorizon,
			int textVertical, int fontRotate) {
		// Text variant: after action, speed and delayTime it sets content, font, size, colour,
		// textAttr, both alignments and fontRotate; clear, limit and remove stay 0.
		super();
		this.viewId = viewId;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.frameEnable = frameEnable;
		this.borderType = borderType;
		this.borderColor = borderColor;
		this.borderMoveMode = borderMoveMode;
		this.borderMoveSpeed = borderMoveSpeed;
		this.overlapType = overlapType;
		this.pageType = pageType;
		this.action = action;
		this.speed = speed;
		this.delayTime = delayTime;
		this.content = content;
		this.font = font;
		this.size = size;
		this.color = color;
		this.textAttr = textAttr;
		this.textHorizon = textHorizon;
		this.textVertical = textVertical;
		this.fontRotate = fontRotate;
	}

	/**
	 * Each full constructor takes this as its first argument; the copy constructor sets 0 instead
	 * of copying it.
	 */
	public int viewId;
	public int action;
	public int speed;
	public int delayTime;
	public int clear;
	public String content;
	public int font;// 字体 ASCII、自定义字体
	public int size;
	public int color;
	public int textAttr;
	public int fontRotate;
	/**
	 * Explicitly initialised to 0, which is also the value Java would give.
	 */
	public int textHorizon = 0;
	public int textVertical = 0;
	public String uri;
	public int limit;
	public int remove;

	/**
	 * Prints most fields but leaves out ambllight, ambllightIndex, the temperValue and
	 * humidityValue positions, soundValue, step, trimSpace, cs, backcolor and the count fields, so
	 * two windows that print alike can still differ.
	 */
	@Override
	public String toString() {
		return "WndInfoBean [viewId=" + viewId + ", left=" + left + ", top="
				+ top + ", width=" + width + ", height=" + height
				+ ", frameEnable=" + frameEnable + ", borderType=" + borderType
				+ ", borderColor=" + borderColor + ", borderMoveMode="
				+ borderMoveMode + ", borderMoveSpeed=" + borderMoveSpeed
				+ ", overlapType=" + overlapType + ", pageType=" + pageType
				+ ", action=" + action + ", speed=" + speed + ", delayTime="
				+ delayTime + ", clear=" + clear + ", content=" + content
				+ ", font=" + font + ", size=" + size + ", color=" + color
				+ ", textAttr=" + textAttr + ", textHorizon=" + textHorizon
				+ ", textVertical=" + textVertical + ", fontRotate="
				+ fontRotate + ", uri=" + uri + ", limit=" + limit
				+ ", remove=" + remove + ", hourDotSize=" + hourDotSize
				+ ", hourDotColor=" + hourDotColor + ", hourDotStyle="
				+ hourDotStyle + ", minDotSize=" + minDotSize
				+ ", minDotColor=" + minDotColor + ", minDotStyle="
				+ minDotStyle + ", hourSize=" + hourSize + ", hourColor="
				+ hourColor + ", minSize=" + minSize + ", minColor="
				+ minColor + ", secSize=" + secSize + ", secColor=" + secColor
				+ ", singleLine=" + singleLine + ", timeSize=" + timeSize
				+ ", dateCheck=" + dateCheck + ", dateStyle=" + dateStyle
				+ ", dateColor=" + dateColor + ", weekCheck=" + weekCheck
				+ ", weekStyle=" + weekStyle + ", weekColor=" + weekColor
				+ ", timeCheck=" + timeCheck + ", timeStyle=" + timeStyle
				+ ", timeColor=" + timeColor + ", dateX=" + dateX + ", dateY="
				+ dateY + ", weekX=" + weekX + ", weekY=" + weekY + ", timeX="
				+ timeX + ", timeY=" + timeY + ", videoSound=" + videoSound
				+ ", senser=" + senser + ", unit=" + unit + ", sign=" + sign + ", alignCheck="
				+ alignCheck + ", temperCheck=" + temperCheck
				+ ", temperValueColor=" + temperValueColor
				+ ", temperTextColor=" + temperTextColor + ", temper=" + temper
				+ ", humidityCheck=" + humidityCheck + ", humidityValueColor="
				+ humidityValueColor + ", humidityTextColor="
				+ humidityTextColor + ", humidity=" + humidity
				+ ", temperText=" + temperText + ", temperX=" + temperX
				+ ", temperY=" + temperY + ", temperUnit=" + temperUnit
				+ ", humidityText=" + humidityText + ", humidityX="
				+ humidityX + ", humidityY=" + humidityY + ", humidityUnit="
				+ humidityUnit + ", target=" + target + ", format=" + format
				+ ", type=" + type + ", dayCheck=" + dayCheck + ", dayColor="
				+ dayColor + ", dayUnitColor=" + dayUnitColor
				+ ", hourCheck=" + hourCheck + ", hourUnitColor="
				+ hourUnitColor + ", minCheck=" + minCheck + ", minUnitColor="
				+ minUnitColor + ", secCheck=" + secCheck + ", secUnitColor="
				+ secUnitColor + "]";
	}


	/**
	 * No constructor sets this; toString prints it.
	 */
	public int type;

	// 时钟模拟
	public int hourDotSize;
	public int hourDotColor;
	public int hourDotStyle;
	public int minDotSize;
	public int minDotColor;
	public int minDotStyle;
	public int hourSize;
	public int hourColor;
	public int minSize;
	public int minColor;
	public int secSize;
	public int secColor;
	/**
	 * No constructor sets this and toString leaves it out.
	 */
	public int backcolor;

	// 数字时钟
	public int timeSize;

	// 年月周日 时分秒
	public int dateCheck;
	public int dateStyle;
	public int dateColor;
	public int dayColor;

	public int weekCheck;
	public int weekStyle;
	public int weekColor;
	public int timeCheck;
	public int timeStyle;
	public int timeColor;

	/**
	 * Set by both the temperature and humidity constructor and the digital clock constructor.
	 */
	public int singleLine;
	public int dateX;
	public int dateY;
	public int weekX;
	public int weekY;
	public int timeX;
	public int timeY;

	public int senser;
	public int videoSound; // 声音
	

	/**
	 * Every full constructor takes this and the copy constructor copies it.
	 */
	public int overlapType;

	// 温湿度时钟
	public int unit;
	public int sign;

	public int alignCheck;

	public int temperCheck;
	public int temperValueColor;
	public int temperTextColor;
	public int temper;

	public int humidityCheck;
	public int humidityValueColor;
	public int humidityTextColor;
	public int humidity;

	public String temperText;
	public int temperX;
	public int temperY;

	public String temperUnit;

	public String humidityText;
	public int humidityX;
	public int humidityY;

	public String humidityUnit;

	/**
	 * Only the countdown constructor sets this.
	 */
	public int target;

	public int format;

	/**
	 * No constructor assigns these three and toString does not print them.
	 */
	public int countTop;
	public int countX;
	public int countY;
	/**
	 * Set by the countdown constructor; dayColor is a separate field that constructor leaves at 0.
	 */
	public int dayCheck, hourCheck, minCheck, secCheck;
	public int dayUnitColor, hourUnitColor, minUnitColor, secUnitColor;
}
