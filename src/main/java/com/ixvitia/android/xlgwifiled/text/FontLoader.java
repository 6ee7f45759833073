/*
 * Lists selectable font names and turns a chosen name into a Typeface. getFontNames puts built-in
 * entries before the full paths of readable .ttf/.ttc files in the fonts directory, toDisplayNames
 * maps that list index by index to labels, and getTypeface resolves a name through a static cache,
 * falling back to createTypeface.
 */
package com.ixvitia.android.xlgwifiled.text;

import android.annotation.SuppressLint;
import android.graphics.Typeface;

import com.ixvitia.android.xlgwifiled.bitmap.Logger;
import com.ixvitia.android.xlgwifiled.service.XLGLedInitService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

public class FontLoader {
	private final String logTag = "FontsLoader";
	private final String fontDir = XLGLedInitService.FONTS_DIR;

	/**
	 * Shared by every caller; an entry can also vanish once its key string is no longer strongly
	 * referenced.
	 */
	private static WeakHashMap<String, Typeface> typefaceCache;
	private Typeface chineseTypeface;
	private static FontLoader instance;
	private final int maxCacheSize = 5;

	public final String defaultFontName = "Default";
	public final String monospaceFontName = "Monospace";
	public final String sansSerifFontName = "Sans_serif";
	public final String serifFontName = "Serif";
	public final String chineseFontName = "新宋体";
	public final String dotMatrix16Name = "[*16X16]";
	public final String dotMatrix32Name = "[*32X32]";
	public final String dotMatrix16Alt = "[*16X16]";
	public final String dotMatrix32Alt = "[*32X32]";
	private final String ttfExtension = ".ttf";
	private final String ttcExtension = ".ttc";

	private FontLoader() {

	}

	public static FontLoader getInstance() {
		if (instance == null)
			instance = new FontLoader();
		return instance;
	}

	/**
	 * 根据内置字体名称创建一个系统默认字体，也可以通过字体名称加载字库文件
	 * 
	 * @param fontName，字体名称
	 */
	@SuppressLint("DefaultLocale")
	private Typeface createTypeface(String fontName) {
		Typeface tf = null;
		// Lowercasing makes the extension test case-insensitive, e.g. "A.TTF" is loaded from file;
		// a load failure gives null.
		String lowerFontName = fontName.toLowerCase(Locale.getDefault());
		if (lowerFontName.endsWith(ttfExtension) || lowerFontName.endsWith(ttcExtension)) {
			try {
				tf = Typeface.createFromFile(fontName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return tf;
		}

		// Other names must match a built-in name exactly; anything else, the dot-matrix entries
		// included, gives null, and the Chinese entry is null until setChineseTypeface runs.
		if (defaultFontName.equals(fontName)) {
			tf = Typeface.DEFAULT;
		} else if (monospaceFontName.equals(fontName)) {
			tf = Typeface.MONOSPACE;
		} else if (sansSerifFontName.equals(fontName)) {
			tf = Typeface.SANS_SERIF;
		} else if (serifFontName.equals(fontName)) {
			tf = Typeface.SERIF;
		} else if (chineseFontName.equals(fontName)) {
			tf = chineseTypeface;
		}
		return tf;
	}

	/**
	 * 列出字体目录下可读的 .ttf/.ttc 文件路径，目录不可用或为空时返回 null
	 */
	@SuppressLint("DefaultLocale")
	private ArrayList<String> listFontFiles() {
		final File targetDir = new File(fontDir);
		// An unusable directory or empty listing gives null; a listing with no matching files
		// gives an empty list.
		if (!targetDir.exists() || !targetDir.isDirectory() || !targetDir.canRead()) {
			Logger.error(logTag, "targetDir is not exists or can't read...");
			return null;
		}
		ArrayList<String> fontsList = new ArrayList<String>();
		File[] files = targetDir.listFiles();
		if (files == null || files.length < 1) {
			Logger.error(logTag, "not found any fonts...in " + fontDir);
			return null;
		}
		for (File f : files) {
			String lwrName = f.getName().toLowerCase();
			if(f.isFile() && f.canRead() && (lwrName.endsWith(ttfExtension) || lwrName.endsWith(ttcExtension))) {
				fontsList.add(f.getAbsolutePath());
			}
		}
		return fontsList;
	}

	/**
	 * 按名称获取字体，结果缓存在 typefaceCache 中
	 * 
	 * @param fontName
	 * @return
	 */
	public Typeface getTypeface(String fontName) {
		if (fontName == null)
			return null;
		if (typefaceCache == null) {
			typefaceCache = new WeakHashMap<String, Typeface>();
		}
		Typeface tf = null;
		// containsKey rather than a null check, so a cached null, such as a failed file load, is
		// returned without retrying.
		if (typefaceCache.containsKey(fontName)) {
			tf = typefaceCache.get(fontName);
		} else {
			tf = createTypeface(fontName);
			int csize = typefaceCache.size();
			// WeakHashMap has no defined order, so the key dropped at five entries is arbitrary,
			// not necessarily the oldest.
			if (csize >= maxCacheSize) {
				typefaceCache.remove(typefaceCache.keySet().toArray()[0]);
			}
			typefaceCache.put(fontName, tf);
		}
		return tf;
	}

	/**
	 * Built-in names pass through; paths lose directory and extension, e.g.
	 * "/data/fonts/MyFont.ttf" becomes "MyFont". Any other entry needs a '.' after its last '/',
	 * or substring throws.
	 */
	public ArrayList<String> toDisplayNames(ArrayList<String> fontsFullPath) {
		ArrayList<String> displayNames = new ArrayList<String>();
		int len = fontsFullPath.size();
		for (int i = 0; i < len; i++) {
			String name = fontsFullPath.get(i);
			if (defaultFontName.equals(name) || monospaceFontName.equals(name) || sansSerifFontName.equals(name)
					|| serifFontName.equals(name) || chineseFontName.equals(name)
					|| "[*5X7 ASCII]".equals(name) || dotMatrix16Name.equals(name)
					|| dotMatrix32Name.equals(name)) {

			} else {
				name = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
			}
			displayNames.add(name);
		}
		return displayNames;
	}

	/**
	 * 获取字体名称列表，除内置字体外，还可以加载指定目录指定扩展名的字体文件
	 * 
	 * @param isWel4
	 * @return
	 */
	public ArrayList<String> getFontNames(boolean isWel4) {
		// Callers pairing this with toDisplayNames rely on this order; a null from listFontFiles
		// just leaves the built-in entries.
		ArrayList<String> fontsName = new ArrayList<String>();
		if (isWel4) {
			fontsName.add("[*5X7 ASCII]");
		}
		fontsName.add(dotMatrix16Name);
		fontsName.add(dotMatrix32Name);
		fontsName.add(defaultFontName);
		fontsName.add(monospaceFontName);
		fontsName.add(sansSerifFontName);
		fontsName.add(serifFontName);
		fontsName.add(chineseFontName);
		ArrayList<String> customFonts = listFontFiles();
		if (customFonts != null && customFonts.size() > 0) {
			fontsName.addAll(customFonts);
		}
		return fontsName;
	}

	/**
	 * A Chinese typeface already cached by getTypeface stays until that entry is evicted.
	 */
	public void setChineseTypeface(Typeface typeface) {
		chineseTypeface = typeface;
	}

}
