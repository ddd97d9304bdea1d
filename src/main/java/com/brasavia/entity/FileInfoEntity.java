/*
 * Holds one file or folder entry plus two flags, is_history and isSelect, that start false. Values
 * are stored as given, with no checks. Most fields are strings, but is_lock is a boolean while
 * is_star is a string, and share_count is an int that defaults to 0. Boolean accessors follow the
 * JavaBeans "is" prefix, which gives names such as isIs_lock and isIs_history.
 */
package com.brasavia.entity;

import java.io.Serializable;

public class FileInfoEntity implements Serializable{
	private String number;
	private String disk_type;
	private String name;
	private String type;
	private String file_type;
	private String file_ext;
	private String bytes;
	private String hash;
	private String transcode_status;
	/**
	 * Unlike is_star below, this flag is a real boolean and defaults to false.
	 */
	private boolean is_lock;
	private String lock_reason;
	private String is_star;
	/**
	 * Defaults to 0 when never set, so a missing count and a zero count look the same.
	 */
	private int share_count;
	private String last_update_date;
	private String parent_number;
	
	private boolean is_history = false;
	
	/**
	 * The getter is isSelect() and the setter is setSelect, so bean introspection sees a property
	 * named select, not isSelect.
	 */
	private boolean isSelect = false;

	public String getParent_number() {
		return parent_number;
	}
	public void setParent_number(String parent_number) {
		this.parent_number = parent_number;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getDisk_type() {
		return disk_type;
	}
	public void setDisk_type(String disk_type) {
		this.disk_type = disk_type;
	}
	/**
	 * The name follows the boolean getter rule: "is" plus the field name is_history.
	 */
	public boolean isIs_history() {
		return is_history;
	}
	public void setIs_history(boolean is_history) {
		this.is_history = is_history;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getFile_type() {
		return file_type;
	}
	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}
	public String getFile_ext() {
		return file_ext;
	}
	public void setFile_ext(String file_ext) {
		this.file_ext = file_ext;
	}
	public String getBytes() {
		return bytes;
	}
	public void setBytes(String bytes) {
		this.bytes = bytes;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getTranscode_status() {
		return transcode_status;
	}
	public void setTranscode_status(String transcode_status) {
		this.transcode_status = transcode_status;
	}
	public boolean isIs_lock() {
		return is_lock;
	}
	public void setIs_lock(boolean is_lock) {
		this.is_lock = is_lock;
	}
	public String getLock_reason() {
		return lock_reason;
	}
	public void setLock_reason(String lock_reason) {
		this.lock_reason = lock_reason;
	}
	public String getIs_star() {
		return is_star;
	}
	public void setIs_star(String is_star) {
		this.is_star = is_star;
	}
	public int getShare_count() {
		return share_count;
	}
	public void setShare_count(int share_count) {
		this.share_count = share_count;
	}
	public String getLast_update_date() {
		return last_update_date;
	}
	public void setLast_update_date(String last_update_date) {
		this.last_update_date = last_update_date;
	}
	public boolean isSelect() {
		return isSelect;
	}
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	
	

}
