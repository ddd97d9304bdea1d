/*
 * Holds whether a preview is available, its category and its preview path. is_preview defaults to
 * false, and the two strings stay null until set.
 */
package com.brasavia.entity;

import java.io.Serializable;

public class FilePreviewEntity implements Serializable{
	private boolean is_preview;
	private String category;
	private String preview_path;
	public String getPreview_path() {
		return preview_path;
	}
	public void setPreview_path(String preview_path) {
		this.preview_path = preview_path;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public boolean isIs_preview() {
		return is_preview;
	}
	public void setIs_preview(boolean is_preview) {
		this.is_preview = is_preview;
	}
	
}
