/*
 * Keeps a per-user list of BLogItem entries, each keyed by work id and user id and carrying a
 * count and a time, and binds with Jackson while ignoring unknown keys. addAll merges another list
 * into this one. A matching entry takes the other side's count, and each unmatched entry is
 * appended once the scan is done.
 */
package cn.galnotia.draw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true) public class BLogModel {

	private int userId;
	private long createTime;
	private ArrayList<BLogItem> data = new ArrayList<BLogItem>();

	public void add(BLogItem blog) {
		data.add(blog);
	}

	/**
	 * Only the first size entries, those present before the call, are searched. Items appended by
	 * this call are therefore never matched against each other, and duplicates inside otherLog
	 * that match nothing here are all appended. A match overwrites the count instead of summing
	 * it. For example, if this list holds (w1,u1,count 3) and otherLog holds (w1,u1,5) and
	 * (w2,u1,2), the first entry becomes count 5 and (w2,u1,2) is appended by reference.
	 */
	public void addAll(BLogModel otherLog) {
		int otherSize = otherLog.data.size();
		int size = data.size();
		ArrayList<BLogItem> toAdd = new ArrayList<>();
		for (int i = 0; i < otherSize; i++) {
			BLogItem otherBLog = otherLog.data.get(i);
			boolean hasSame = false;
			for (int k = 0; k < size; k++) {
				BLogItem sameBLog = data.get(k);
				if (sameBLog.isSame(otherBLog)) {
					sameBLog.setCount(otherBLog.getCount());
					hasSame = true;
					break;
				}
			}
			if (!hasSame) {
				toAdd.add(otherBLog);
			}
		}
		data.addAll(toAdd);
	}

	public void clear() {
		data.clear();
	}

	public long getCreateTime() {
		return createTime;
	}

	public ArrayList<BLogItem> getData() {
		return data;
	}

	public int getUserId() {
		return userId;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setData(ArrayList<BLogItem> data) {
		this.data = data;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	@JsonIgnoreProperties(ignoreUnknown=true) public static class BLogItem {

		private int count;
		private long time;
		private int userId;
		private String workId;

		/**
		 * Items match on workId and userId. A null item, or one without a workId, never matches.
		 */
		private boolean isSame(BLogItem other) {
			return other != null && other.getWorkId() != null && other.getWorkId().equals(workId) && other.getUserId() == userId;
		}

		public int getCount() {
			return count;
		}

		public long getTime() {
			return time;
		}

		public int getUserId() {
			return userId;
		}

		public String getWorkId() {
			return workId;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public void setWorkId(String workId) {
			this.workId = workId;
		}
	}

}
