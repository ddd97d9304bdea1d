/*
 * Carries a folder-creation request: a number, a disk type, an optional group number and a list of
 * parameters, which the constructor starts with one entry.
 */
package com.brasavia.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class CreateFolderEntity implements Serializable{
	private String number;
	private ArrayList<String> paramslist = new ArrayList<>();
	private String disk_type;
	private String group_number;
	/**
	 * The single param becomes element 0 of paramslist, and group_number stays null until
	 * setGroup_number is called.
	 */
	public CreateFolderEntity(String number,String param,String disk_type){
		this.number = number;
		this.disk_type = disk_type;
		this.paramslist.add(param);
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
	public String getGroup_number() {
		return group_number;
	}
	public void setGroup_number(String group_number) {
		this.group_number = group_number;
	}
	/**
	 * Returns the live list, so adding to it changes this entity.
	 */
	public ArrayList<String> getParamslist() {
		return paramslist;
	}
	public void setParamslist(ArrayList<String> paramslist) {
		this.paramslist = paramslist;
	}
	
	
}
