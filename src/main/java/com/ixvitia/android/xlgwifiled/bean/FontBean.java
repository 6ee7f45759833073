/*
 * Mutable holder for one font entry: a name, a download URL and a boolean status flag, read and
 * written through getters and setters and printed together by toString.
 */
package com.ixvitia.android.xlgwifiled.bean;

public class FontBean {
	private String fontName; // 字体名称
	private String downloadUrl; // 下载地址
	private boolean status; // 下载状态
	/**
	 * Leaves both strings null and status false until the setters run.
	 */
	public FontBean() {
		super();
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public void setStatus(boolean status) {
		this.status = status;
	}
	public String getFontName() {
		return fontName;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public boolean getStatus(){
		return status;
	}
	@Override
	public String toString() {
		return "FontBean [fontName=" + fontName+ ", downloadUrl=" +downloadUrl 
				+", status=" + status + "]";
	}

}
