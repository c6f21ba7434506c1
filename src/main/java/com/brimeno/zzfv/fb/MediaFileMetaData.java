/*
 * Serializable holder for one media file's length, size, quality, URL, extension, title and
 * thumbnail, with readable forms of length and size built by NumberUtils.
 */
package com.brimeno.zzfv.fb;

import com.brimeno.android.utils.NumberUtils;

import java.io.Serializable;

public class MediaFileMetaData implements Serializable {
	
	
	/**
	 * Protected, like url, title and thumbnail, so subclasses and this package can set them
	 * directly.
	 */
	protected long length;
	private long size;
	private String quality;
	protected String url;
	private String fileExt;
	
	protected String title;
	protected String thumbnail;
	
	public String getFileExt() {
		return fileExt;
	}

	public long getLength() {
		return length;
	}

	/**
	 * Formats the raw length with the same helper the library list uses for durations.
	 */
	public String getLengthDesc() {
		return NumberUtils.getLengthDesc(this.length);
	}

	public String getQuality() {
		return quality;
	}

	public long getSize() {
		return size;
	}

	public String getSizeDesc() {
		return NumberUtils.getSizeDesc(this.size);
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
