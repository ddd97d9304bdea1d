package com.brasavia.entity;

import java.io.Serializable;

public class LastVersionInfoEntity implements Serializable{
	private String current_version;
	/**
	 * is_upgrade starts false, so a new instance reports no upgrade; current_version and
	 * client_package stay null until set.
	 */
	private boolean is_upgrade = false;
	private String client_package;
	public String getCurrent_version() {
		return current_version;
	}
	public void setCurrent_version(String current_version) {
		this.current_version = current_version;
	}
	public boolean isIs_upgrade() {
		return is_upgrade;
	}
	public void setIs_upgrade(boolean is_upgrade) {
		this.is_upgrade = is_upgrade;
	}
	public String getClient_package() {
		return client_package;
	}
	public void setClient_package(String client_package) {
		this.client_package = client_package;
	}
	
}
