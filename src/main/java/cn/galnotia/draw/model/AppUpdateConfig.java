/*
 * Holds one app-update description as a plain bean that Jackson can bind. Its getters and setters
 * keep the snake_case field names, so the bound property names are update_content, update_url,
 * update_ver_code and so on.
 */
package cn.galnotia.draw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * ignoreUnknown lets binding succeed when the input carries extra keys. A field with no matching
 * key keeps its default: null, 0 or false.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AppUpdateConfig {

	String update_content;
	String update_url;
	/**
	 * The version code is an int, while the version name is free text held in update_ver_name.
	 */
	int update_ver_code;
	String update_ver_name;
	boolean update_force;
	boolean update_show_ignore;

	public String getUpdate_content() {
		return update_content;
	}

	public String getUpdate_url() {
		return update_url;
	}

	public int getUpdate_ver_code() {
		return update_ver_code;
	}

	public String getUpdate_ver_name() {
		return update_ver_name;
	}

	public boolean isUpdate_force() {
		return update_force;
	}

	public boolean isUpdate_show_ignore() {
		return update_show_ignore;
	}

	public void setUpdate_content(String update_content) {
		this.update_content = update_content;
	}

	public void setUpdate_force(boolean update_force) {
		this.update_force = update_force;
	}

	public void setUpdate_show_ignore(boolean update_show_ignore) {
		this.update_show_ignore = update_show_ignore;
	}

	public void setUpdate_url(String update_url) {
		this.update_url = update_url;
	}

	public void setUpdate_ver_code(int update_ver_code) {
		this.update_ver_code = update_ver_code;
	}

	public void setUpdate_ver_name(String update_ver_name) {
		this.update_ver_name = update_ver_name;
	}
}
