/*
 * Holds a share: number, url, title, type, creator name, creation date, a list of receivers, a
 * constraint object and a select flag that starts false. getSharers builds a display string from
 * the receiver list, so that list must be set first. Both nested types are non-static inner
 * classes, so each instance is bound to an enclosing MyShareEntity.
 */
package com.brasavia.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class MyShareEntity implements Serializable{
	private String share_number;
	private String share_url;
	private String share_title;
	private String share_type;
	private String share_creater_name;
	/**
	 * Null until setShare_sharers runs, because unlike select it has no initial value.
	 */
	private ArrayList<ShareReceiver> share_sharers;
	private String share_created_date;
	private ShareConstraint share_constraint;
	
	private boolean select = false;

	public String getShare_number() {
		return share_number;
	}

	public void setShare_number(String share_number) {
		this.share_number = share_number;
	}

	public String getShare_url() {
		return share_url;
	}

	public void setShare_url(String share_url) {
		this.share_url = share_url;
	}

	public String getShare_title() {
		return share_title;
	}

	public void setShare_title(String share_title) {
		this.share_title = share_title;
	}

	public String getShare_type() {
		return share_type;
	}

	public void setShare_type(String share_type) {
		this.share_type = share_type;
	}

	public String getShare_creater_name() {
		return share_creater_name;
	}

	public void setShare_creater_name(String share_creater_name) {
		this.share_creater_name = share_creater_name;
	}

	public String getShare_created_date() {
		return share_created_date;
	}

	public void setShare_created_date(String share_created_date) {
		this.share_created_date = share_created_date;
	}

	public ArrayList<ShareReceiver> getShare_sharers() {
		return share_sharers;
	}

	public void setShare_sharers(ArrayList<ShareReceiver> share_sharers) {
		this.share_sharers = share_sharers;
	}

	/**
	 * Joins receiver names with "、", adding the separator after every name but the last. Names A,
	 * B and C give "A、B、C", one name gives just that name, and an empty list gives "". A null list
	 * throws NullPointerException, and a null name is appended as the text "null".
	 */
	public String getSharers(){
		String result = "";
		for(int i= 0;i<share_sharers.size();i++){
			result += share_sharers.get(i).getSharer_name();
			if(i!=share_sharers.size()-1)
				result+="、";
		}
		return result;
	}

	public ShareConstraint getShare_constraint() {
		return share_constraint;
	}

	public void setShare_constraint(ShareConstraint share_constraint) {
		this.share_constraint = share_constraint;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}



	/**
	 * Each receiver carries a number, a name and a type, all strings.
	 */
	public class ShareReceiver implements Serializable{
		private String sharer_number;
		private String sharer_name;
		private String sharer_type;
		public String getSharer_type() {
			return sharer_type;
		}
		public void setSharer_type(String sharer_type) {
			this.sharer_type = sharer_type;
		}
		public String getSharer_number() {
			return sharer_number;
		}
		public void setSharer_number(String sharer_number) {
			this.sharer_number = sharer_number;
		}
		public String getSharer_name() {
			return sharer_name;
		}
		public void setSharer_name(String sharer_name) {
			this.sharer_name = sharer_name;
		}
		
		
	}

	/**
	 * Holds the password values as a list of strings, which is null until setPassword is called.
	 */
	public class ShareConstraint implements Serializable{
		private ArrayList<String> password;

		public ArrayList<String> getPassword() {
			return password;
		}

		public void setPassword(ArrayList<String> password) {
			this.password = password;
		}
		
		
	}
}
