/*
 * Describes a group: its number and name, creator and owner identities, logo and banner, member,
 * file, share and resource counts, visibility, creation date and category, plus a select flag.
 * Every field except select is a String with no validation, so counts and flags arrive as text and
 * stay null until their setters run. Getters and setters are simple pairs with no side effects,
 * and no code links the creator fields to the owner fields.
 */
package com.brasavia.entity;

import java.io.Serializable;

public class GroupInfoEntity implements Serializable{
	private String group_number;
	private String group_name;
	
	/**
	 * The creator fields are kept apart from the owner fields below, so the two sets can hold
	 * different people.
	 */
	private String group_creater_number;
	private String group_creater_username;
	private String group_creater_name;
	private String group_creater_avatar;

	private String group_owner_number;
	private String group_owner_username;
	private String group_owner_name;
	private String group_owner_avatar;
	
	private String group_logo;
	/**
	 * Counts are strings: Integer.parseInt("12") yields 12, while an unset null count makes it
	 * throw NumberFormatException.
	 */
	private String group_memeber_count;

	private String group_file_count;
	private String group_share_file_count;
	private String group_resource_count;

	/**
	 * Visibility is text, not a boolean, so callers must compare it against a string value.
	 */
	private String group_is_public;
	private String group_banner;
	
	private String group_created_date;
	private String group_category_number;
	private String group_category_name;

	/**
	 * Defaults to false, and only its two accessors read or write it.
	 */
	private boolean select;

	public String getGroup_number() {
		return group_number;
	}

	public void setGroup_number(String group_number) {
		this.group_number = group_number;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public String getGroup_creater_number() {
		return group_creater_number;
	}

	public void setGroup_creater_number(String group_creater_number) {
		this.group_creater_number = group_creater_number;
	}

	/**
	 * Returns the stored text unchanged, or null if setGroup_is_public was never called.
	 */
	public String getGroup_is_public() {
		return group_is_public;
	}

	public void setGroup_is_public(String group_is_public) {
		this.group_is_public = group_is_public;
	}

	public String getGroup_creater_username() {
		return group_creater_username;
	}

	public void setGroup_creater_username(String group_creater_username) {
		this.group_creater_username = group_creater_username;
	}

	public String getGroup_creater_name() {
		return group_creater_name;
	}

	public void setGroup_creater_name(String group_creater_name) {
		this.group_creater_name = group_creater_name;
	}

	public String getGroup_creater_avatar() {
		return group_creater_avatar;
	}

	public void setGroup_creater_avatar(String group_creater_avatar) {
		this.group_creater_avatar = group_creater_avatar;
	}

	public String getGroup_owner_number() {
		return group_owner_number;
	}

	public void setGroup_owner_number(String group_owner_number) {
		this.group_owner_number = group_owner_number;
	}

	public String getGroup_owner_username() {
		return group_owner_username;
	}

	public void setGroup_owner_username(String group_owner_username) {
		this.group_owner_username = group_owner_username;
	}

	public String getGroup_owner_name() {
		return group_owner_name;
	}

	public void setGroup_owner_name(String group_owner_name) {
		this.group_owner_name = group_owner_name;
	}

	public String getGroup_owner_avatar() {
		return group_owner_avatar;
	}

	public void setGroup_owner_avatar(String group_owner_avatar) {
		this.group_owner_avatar = group_owner_avatar;
	}

	public String getGroup_logo() {
		return group_logo;
	}

	public void setGroup_logo(String group_logo) {
		this.group_logo = group_logo;
	}

	public String getGroup_banner() {
		return group_banner;
	}

	public void setGroup_banner(String group_banner) {
		this.group_banner = group_banner;
	}

	/**
	 * Returns the member count as text, so parse it before using it in arithmetic or sorting,
	 * because string order puts "10" before "9".
	 */
	public String getGroup_memeber_count() {
		return group_memeber_count;
	}

	public void setGroup_memeber_count(String group_memeber_count) {
		this.group_memeber_count = group_memeber_count;
	}

	public String getGroup_file_count() {
		return group_file_count;
	}

	public void setGroup_file_count(String group_file_count) {
		this.group_file_count = group_file_count;
	}

	public String getGroup_share_file_count() {
		return group_share_file_count;
	}

	public void setGroup_share_file_count(String group_share_file_count) {
		this.group_share_file_count = group_share_file_count;
	}

	public String getGroup_resource_count() {
		return group_resource_count;
	}

	public void setGroup_resource_count(String group_resource_count) {
		this.group_resource_count = group_resource_count;
	}

	public String getGroup_created_date() {
		return group_created_date;
	}

	public void setGroup_created_date(String group_created_date) {
		this.group_created_date = group_created_date;
	}

	public String getGroup_category_number() {
		return group_category_number;
	}

	public void setGroup_category_number(String group_category_number) {
		this.group_category_number = group_category_number;
	}

	public String getGroup_category_name() {
		return group_category_name;
	}

	public void setGroup_category_name(String group_category_name) {
		this.group_category_name = group_category_name;
	}

	/**
	 * With isSelect and setSelect over a boolean field named select, bean tools see a property
	 * called select.
	 */
	public boolean isSelect() {
		return select;
	}

	/**
	 * Changes only the flag; no other field is touched.
	 */
	public void setSelect(boolean select) {
		this.select = select;
	}
	
	
}
