/*
 * Keeps a per-user list of LogItem entries, extends ResultBase, and binds with Jackson while
 * ignoring unknown keys. addAll folds another LogModel into this one. An entry that matches on
 * work, type and faction id takes the incoming occur time and adds the incoming watch time; any
 * other entry is appended.
 */
package cn.galnotia.draw.model;

import cn.galnotia.draw.model.result.ResultBase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true) public class LogModel extends ResultBase {

	private int userId;
	private ArrayList<LogItem> data = new ArrayList<LogModel.LogItem>();

	public void add(LogItem log) {
		data.add(log);
	}

	/**
	 * Only the first size entries, those present before the call, are searched, so incoming items
	 * appended by this call never merge with one another. On a match, occurTime is replaced and
	 * watchTime is summed, while paintCount and userId stay as they were. For example, existing
	 * (work 7, type 1, faction 0, watch 30) plus incoming (7, 1, 0, watch 20) leaves one entry
	 * with watch 50. The sum is plain int addition and wraps past Integer.MAX_VALUE.
	 */
	public void addAll(LogModel otherLog) {
		int otherSize = otherLog.data.size();
		int size = data.size();
		ArrayList<LogItem> toAdd = new ArrayList<LogModel.LogItem>();
		for (int i = 0; i < otherSize; i++) {
			LogItem otherLogItem = otherLog.data.get(i);
			boolean hasSame = false;
			for (int k = 0; k < size; k++) {
				LogItem sameLogItem = data.get(k);
				if (sameLogItem.isSame(otherLogItem)) {
					sameLogItem.setOccurTime(otherLogItem.occurTime);
					sameLogItem.setWatchTime(sameLogItem.watchTime + otherLogItem.watchTime);
					hasSame = true;
					break;
				}
			}
			if (!hasSame) {
				toAdd.add(otherLogItem);
			}
		}
		data.addAll(toAdd);
	}

	public void clear() {
		data.clear();
	}

	public ArrayList<LogItem> getData() {
		return data;
	}

	public int getUserId() {
		return userId;
	}

	public void setData(ArrayList<LogItem> data) {
		this.data = data;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	@JsonIgnoreProperties(ignoreUnknown=true) public static class LogItem {

		private int userId;
		private int workId;
		private int factionId;
		private int typeId;
		private int watchTime;
		private int paintCount;
		private String occurTime;

		/**
		 * Matching ignores userId and occurTime, so items from different users with equal work,
		 * type and faction ids do merge. A null item never matches.
		 */
		private boolean isSame(LogItem otherLogItem) {
			return otherLogItem != null && otherLogItem.getWorkId() == workId && otherLogItem.getTypeId() == typeId && otherLogItem.getFactionId() == factionId;
		}

		public int getFactionId() {
			return factionId;
		}

		public String getOccurTime() {
			return occurTime;
		}

		public int getPaintCount() {
			return paintCount;
		}

		public int getTypeId() {
			return typeId;
		}

		public int getUserId() {
			return userId;
		}

		public int getWatchTime() {
			return watchTime;
		}

		public int getWorkId() {
			return workId;
		}

		public void setFactionId(int factionId) {
			this.factionId = factionId;
		}

		public void setOccurTime(String occurTime) {
			this.occurTime = occurTime;
		}

		public void setPaintCount(int paintCount) {
			this.paintCount = paintCount;
		}

		public void setTypeId(int typeId) {
			this.typeId = typeId;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public void setWatchTime(int watchTime) {
			this.watchTime = watchTime;
		}

		public void setWorkId(int workId) {
			this.workId = workId;
		}

	}

}
