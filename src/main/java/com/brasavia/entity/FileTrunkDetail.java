/*
 * Wraps a response made of a status code, a message and a list of part entries. Each part has a
 * part number, last-modified text, ETag, size and name. The entity list is null until setEntity is
 * called, so callers must check for null before iterating it.
 */
package com.brasavia.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class FileTrunkDetail implements Serializable{
	private int status_code;
	private String message;
	private ArrayList<FileTrunkEntity> entity;
	
	public int getStatus_code() {
		return status_code;
	}
	public void setStatus_code(int status_code) {
		this.status_code = status_code;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public ArrayList<FileTrunkEntity> getEntity() {
		return entity;
	}
	public void setEntity(ArrayList<FileTrunkEntity> entity) {
		this.entity = entity;
	}

	/**
	 * A non-static inner class: each instance keeps a reference to an enclosing FileTrunkDetail,
	 * is created as outer.new FileTrunkEntity(), and serializing it also serializes that outer
	 * object.
	 */
	public class FileTrunkEntity implements Serializable{
		private int PartNumber;
		private String LastModified;
		private String ETag;
		private long Size;
		private String Name;
		public int getPartNumber() {
			return PartNumber;
		}
		public void setPartNumber(int partNumber) {
			PartNumber = partNumber;
		}
		public String getLastModified() {
			return LastModified;
		}
		public void setLastModified(String lastModified) {
			LastModified = lastModified;
		}
		public String getETag() {
			return ETag;
		}
		public void setETag(String eTag) {
			ETag = eTag;
		}
		public long getSize() {
			return Size;
		}
		public void setSize(long size) {
			Size = size;
		}
		public String getName() {
			return Name;
		}
		public void setName(String name) {
			Name = name;
		}
		
		
	}
}
