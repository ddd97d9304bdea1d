/*
 * Wraps a list of strings in files_list. The list starts empty and the getter returns it live, so
 * callers can add to it without calling the setter.
 */
package com.brasavia.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class FileIdEntity implements Serializable{
	private ArrayList<String> files_list = new ArrayList<>();

	public ArrayList<String> getFiles_list() {
		return files_list;
	}

	public void setFiles_list(ArrayList<String> files_list) {
		this.files_list = files_list;
	}
	
}
