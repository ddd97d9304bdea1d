/*
 * Holds two path strings, cloud and album, each null until its setter is called, with no other
 * behaviour.
 */
package com.brasavia.entity;

import java.io.Serializable;

public class SaveCloudPathEntity implements Serializable{
	private String cloud;
	private String album;
	public String getCloud() {
		return cloud;
	}
	public void setCloud(String cloud) {
		this.cloud = cloud;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	
	
}
