/*
 * Describes an operation on files: an action string, a number, a disk type, an optional group
 * number and a list of FileParams entries.
 */
package com.brasavia.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class OperateFileEntity implements Serializable{
	private String action;
	private String number;
	private String disk_type;
	/**
	 * Null unless setGroup_number is called.
	 */
	private String group_number;
	
	/**
	 * Starts empty, and the getter returns this same list, so entries can be added directly;
	 * setFiles_list replaces the list.
	 */
	private ArrayList<FileParams> files_list = new ArrayList<FileParams>();

	public String getGroup_number() {
		return group_number;
	}

	public void setGroup_number(String group_number) {
		this.group_number = group_number;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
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

	public ArrayList<FileParams> getFiles_list() {
		return files_list;
	}

	public void setFiles_list(ArrayList<FileParams> files_list) {
		this.files_list = files_list;
	}
	
	

	
	
}
