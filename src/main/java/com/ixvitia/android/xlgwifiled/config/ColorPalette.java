/*
 * Lookup tables that turn spinner positions into the values the controller and editor need:
 * colours, size, delay and effect codes, clock font metrics and style codes, border types, border
 * widths and speed codes. Each array is read by index, so its order must match its spinner's
 * entries, and an index past the end of an array throws.
 */
package com.ixvitia.android.xlgwifiled.config;

/**
 * The editor's value tables, each indexed by the position of a spinner entry (the arrays of
 * res/values/strings.xml in the same order) or of a border graphic.
 */
public class ColorPalette {
	// colour spinners: red, green, yellow, blue, purple, cyan, white (the double-colour list is
	// the first three, the single-colour list the first one)
	public static final int[] colors = {0xffff0000, 0xff00ff00, 0xffffff00, 0xff0000ff, 0xffff00ff,
			0xff00ffff, 0xffffffff};
	// the controller's code of each colour: bit 0 red, bit 1 green, bit 2 blue
	public static final int[] colorCodes = {1, 2, 3, 4, 5, 6, 7};
	// window backgrounds: the editor leaves them at 0, black
	public static final int[] backColors = {0xff000000};

	// size_array, in points
	public static final int[] textSizes = {8, 10, 12, 14, 16, 18, 20, 22, 24, 28};
	// delay_array, in seconds
	public static final int[] delayTimes = {0, 1, 2, 3, 4, 5, 10, 20, 30, 60};
	// effect_array: the controller's effect code of an image page
	public static final int[] actions = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

	// time_font_size_array (the date, week and time of a clock window): line pitch, character
	// widths and the controller's size code
	public static final int[] sizeSpacing = {8, 12, 16, 24, 32};
	/**
	 * Index i of these four arrays belongs to one clock font size. Index 2, for example, gives a
	 * 16-pixel line pitch, 8-pixel ASCII and 16-pixel Chinese characters, and size code 0x20.
	 */
	public static final int[] asciiCharWidths = {6, 6, 8, 12, 16};
	public static final int[] chineseCharWidths = {8, 12, 16, 24, 32};
	public static final int[] timeSizes = {0x00, 0x10, 0x20, 0x30, 0x40};
	// date_format_array, week_format_array and time_format_array: the controller's style codes
	public static final int[] dateStyles = {0, 1, 2, 3, 4, 5};
	/**
	 * Each style array has one code per spinner entry, equal to its position: six date styles,
	 * three week styles and ten time styles.
	 */
	public static final int[] weekStyles = {0, 1, 2};
	public static final int[] timeStyles = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

	// window border types (pic0..pic13)
	public static final int[] borderTypes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
	// program border: the width of each graphic of ImageUtils.imageFileNames (the number in its
	// name) and the controller's code of each border_move_speed_array entry
	public static final int[] borderWidths = {1, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 5, 5, 5, 5, 8, 8,
			10, 11, 15, 16, 16, 1, 11, 7, 7, 7, 7, 8};
	/**
	 * PageGroup writes moveSpeeds[programBorderMoveSpeed] to header byte 21, so spinner entry 0 is
	 * sent as speed 1.
	 */
	public static final int[] moveSpeeds = {1, 2, 3, 4, 5, 6, 7, 8};

	// raw GIF resources of the ambient-light images: none are shipped
	public static final int[] ambilightResIds = {};
}
