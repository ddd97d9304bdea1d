/*
 * Holds one entry's details: name, type, extension, size, disk type, last update date, parent
 * number and path name, and folder totals. Every field is a String that starts null and is read
 * and written only through its getter and setter pair. The class declares no serialVersionUID, so
 * Java serialization derives one from the class shape, and adding or removing a field stops older
 * serialized instances from being read.
 */
package com.brasavia.entity;

import java.io.Serializable;

public class FileDetailEntity implements Serializable{
	private String name;
	private String type;
	private String file_type;
	private String file_ext;
	/**
	 * The size is kept as text and must be parsed before arithmetic; when it is null,
	 * Long.parseLong throws NumberFormatException.
	 */
	private String bytes;
	private String disk_type;
	
	private String last_update_date;
	private String parent_number;
	private String parent_path_name;
	/**
	 * The three folder totals are also strings and stay null until set.
	 */
	private String folder_count;
	private String folder_file_count;
	private String folder_size;
	
	public String getDisk_type() {
		return disk_type;
	}
	public void setDisk_type(String disk_type) {
		this.disk_type = disk_type;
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
	public String getParent_path_name() {
		return parent_path_name;
	}
	public void setParent_path_name(String parent_path_name) {
		this.parent_path_name = parent_path_name;
	}
	public String getFolder_count() {
		return folder_count;
	}
	public void setFolder_count(String folder_count) {
		this.folder_count = folder_count;
	}
	public String getFolder_file_count() {
		return folder_file_count;
	}
	public void setFolder_file_count(String folder_file_count) {
		this.folder_file_count = folder_file_count;
	}
	public String getFolder_size() {
		return folder_size;
	}
	public void setFolder_size(String folder_size) {
		this.folder_size = folder_size;
	}
	public String getLast_update_date() {
		return last_update_date;
	}
	public void setLast_update_date(String last_update_date) {
		this.last_update_date = last_update_date;
	}
	public String getParent_number() {
		return parent_number;
	}
	public void setParent_number(String parent_number) {
		this.parent_number = parent_number;
	}
	
	
}
