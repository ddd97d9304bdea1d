/*
 * Describes a group together with member fields. It holds group identity, visibility, review state
 * and its description; a member identity, nickname, username and name; logo and banner; member and
 * pending-member counts; file, share, report and resource counts; creation date and category; two
 * settings flags; and a select flag. Every field except select is a String, null until set and
 * stored without validation. Accessors are independent get and set pairs, so no call order is
 * needed, and setting one field never changes another.
 */
package com.brasavia.entity;

import java.io.Serializable;

public class MyGroupEntity implements Serializable{
	private String group_number;
	private String group_name;
	private String group_is_public;
	/**
	 * Review state and its description are separate strings, so setting one neither clears nor
	 * fills the other.
	 */
	private String group_is_review;
	private String group_review_description;
	
	/**
	 * These four member fields are independent of each other, and any of them may be null while
	 * the rest are set.
	 */
	private String group_member_identity;
	private String group_member_nickname;
	private String group_member_username;
	private String group_member_name;
	private String group_logo;
	private String group_banner;
	/**
	 * Counts are text: Integer.parseInt("3") gives 3, but a null count throws
	 * NumberFormatException, so check for null before parsing.
	 */
	private String group_memeber_count;
	/**
	 * Pending members are counted apart from group_memeber_count, and the class never adds or
	 * compares the two.
	 */
	private String group_pending_member_count;
	
	private String group_file_count;
	private String group_share_file_count;
	private String group_resource_report_count;
	private String group_resource_count;
	
	private String group_created_date;
	private String group_category_number;
	private String group_category_name;
	
	/**
	 * Both settings are strings rather than booleans, so callers compare text values, and an unset
	 * setting is null.
	 */
	private String group_is_auto_audit_mem_add;
	private String group_is_open_publish;
	
	/**
	 * Set to false explicitly, which matches the Java default for a boolean field.
	 */
	private boolean select = false;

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

	public String getGroup_is_public() {
		return group_is_public;
	}

	public void setGroup_is_public(String group_is_public) {
		this.group_is_public = group_is_public;
	}

	/**
	 * Returns the review state text as stored, or null if it was never set.
	 */
	public String getGroup_is_review() {
		return group_is_review;
	}

	public void setGroup_is_review(String group_is_review) {
		this.group_is_review = group_is_review;
	}

	public String getGroup_review_description() {
		return group_review_description;
	}

	public void setGroup_review_description(String group_review_description) {
		this.group_review_description = group_review_description;
	}

	public String getGroup_member_identity() {
		return group_member_identity;
	}

	public void setGroup_member_identity(String group_member_identity) {
		this.group_member_identity = group_member_identity;
	}

	public String getGroup_member_nickname() {
		return group_member_nickname;
	}

	public void setGroup_member_nickname(String group_member_nickname) {
		this.group_member_nickname = group_member_nickname;
	}

	public String getGroup_member_username() {
		return group_member_username;
	}

	public void setGroup_member_username(String group_member_username) {
		this.group_member_username = group_member_username;
	}

	public String getGroup_member_name() {
		return group_member_name;
	}

	public void setGroup_member_name(String group_member_name) {
		this.group_member_name = group_member_name;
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

	public String getGroup_memeber_count() {
		return group_memeber_count;
	}

	public void setGroup_memeber_count(String group_memeber_count) {
		this.group_memeber_count = group_memeber_count;
	}

	/**
	 * Returns the pending count unchanged. Adding it to the member count needs both parsed first:
	 * "2" and "5" give 7 as numbers, whereas string concatenation gives "25".
	 */
	public String getGroup_pending_member_count() {
		return group_pending_member_count;
	}

	public void setGroup_pending_member_count(String group_pending_member_count) {
		this.group_pending_member_count = group_pending_member_count;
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

	public String getGroup_resource_report_count() {
		return group_resource_report_count;
	}

	public void setGroup_resource_report_count(String group_resource_report_count) {
		this.group_resource_report_count = group_resource_report_count;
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
	 * Returns the stored setting text; no default is applied.
	 */
	public String getGroup_is_auto_audit_mem_add() {
		return group_is_auto_audit_mem_add;
	}

	public void setGroup_is_auto_audit_mem_add(String group_is_auto_audit_mem_add) {
		this.group_is_auto_audit_mem_add = group_is_auto_audit_mem_add;
	}

	public String getGroup_is_open_publish() {
		return group_is_open_publish;
	}

	public void setGroup_is_open_publish(String group_is_open_publish) {
		this.group_is_open_publish = group_is_open_publish;
	}

	/**
	 * The isSelect and setSelect pair exposes a bean property named select.
	 */
	public boolean isSelect() {
		return select;
	}

	/**
	 * Changes only the flag.
	 */
	public void setSelect(boolean select) {
		this.select = select;
	}
	
}
