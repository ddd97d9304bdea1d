/*
 * Holds the client terminal type and version as strings, starting at "app_android" and an empty
 * version so that a new instance has no null fields.
 */
package com.brasavia.entity;

import java.io.Serializable;

public class CurVersionInfoEntity implements Serializable{
	private String client_terminal_type = "app_android";
	private String client_version = "";
	public String getClient_terminal_type() {
		return client_terminal_type;
	}
	public void setClient_terminal_type(String client_terminal_type) {
		this.client_terminal_type = client_terminal_type;
	}
	public String getClient_version() {
		return client_version;
	}
	public void setClient_version(String client_version) {
		this.client_version = client_version;
	}
	
	
}
