/*
 * Describes a draft folder record that Jackson can bind, ignoring unknown keys. It holds the Id,
 * storageId, parentId and recycleId identifiers, a name, an owning user id, three long timestamps
 * and a show flag. There is no logic: each getter or setter reads or writes one field.
 */
package cn.galnotia.draw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true) public class DraftFolderModel {

	/**
	 * The field is private and capitalised, so Jackson takes the property name from getId and
	 * setId. The bound key is therefore id, not Id.
	 */
	private String Id;
	/**
	 * 存储ID。
	 */
	private String storageId;
	/**
	 * 名称。
	 */
	private String name;
	/**
	 * 上级目录ID。
	 */
	private String parentId;
	/**
	 * 用户ID。
	 */
	private int userId;

	/**
	 * 添加时间。
	 */
	private long createTime;
	/**
	 * 更新时间。
	 */
	private long modifyTime;
	/**
	 * 删除时间。
	 */
	private long recycleTime;
	private String recycleId;

	/**
	 * show is bound like every other field, and it is false when the key is absent.
	 */
	private boolean show;

	public long getCreateTime() {
		return createTime;
	}

	public String getId() {
		return Id;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public String getName() {
		return name;
	}

	public String getParentId() {
		return parentId;
	}

	public String getRecycleId() {
		return recycleId;
	}

	public long getRecycleTime() {
		return recycleTime;
	}

	public String getStorageId() {
		return storageId;
	}

	public int getUserId() {
		return userId;
	}

	public boolean isShow() {
		return show;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setId(String id) {
		Id = id;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setRecycleId(String recycleId) {
		this.recycleId = recycleId;
	}

	public void setRecycleTime(long recycleTime) {
		this.recycleTime = recycleTime;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public void setStorageId(String storageId) {
		this.storageId = storageId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

}
