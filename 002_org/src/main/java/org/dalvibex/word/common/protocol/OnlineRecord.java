/*
 * Holds one redo log entry: the company, bulletin, validation request, time, request id and
 * processed flag. Equality uses only company, bulletinId and validateId, so entries that differ
 * only in time, flag or request id match the same map slot. The hash code is cached, and the
 * setters for those fields clear the cache so the next hashCode call computes it again.
 */
package org.dalvibex.word.common.protocol;

import org.apache.commons.lang3.StringUtils;

import system.lang.Int32;

public class OnlineRecord implements Cloneable {

	private String company; // 企业
	private String bulletinId; // 公告
	private String validateId; // 验证请求id
	private String requestTime; // 请求时间
	private String requestId; // 请求MsgId
	/**
	 * Holds only WAITING (0) or PROCESSED (1); the setters store 1 and ignore every other value.
	 */
	private int processed; // 是否已处理
	private String validateDir;
	/**
	 * Zero means "not computed yet".
	 */
	private int cachedHash;

	public static final int PROCESSED = 1;

	public static final int WAITING = 0;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.cachedHash = 0;
		this.company = company;
	}

	/**
	 * 获取记录是否已处理.
	 * 
	 * @return 已处理返回 true，否则返回 false.
	 */
	public boolean isProcessed() {
		if (processed == PROCESSED)
			return true;
		return false;
	}

	@Override
	public OnlineRecord clone() {
		try {
			// Makes a field-by-field copy; the String fields are immutable, so the copy can be
			// changed independently.
			return (OnlineRecord) super.clone();
		} catch (CloneNotSupportedException e1) {
			e1.printStackTrace();
			OnlineRecord item = new OnlineRecord();
			item.validateId = "";
			item.requestTime = "";
			item.company = "";
			item.bulletinId = "";
			return item;
		}
	}

	@Override
	public boolean equals(Object oth) {
		if (oth == this)
			return true;
		if (oth == null || !(oth instanceof OnlineRecord))
			return false;
		OnlineRecord other = (OnlineRecord) oth;
		// StringUtils.equals treats two nulls as equal, so records with missing fields can still
		// match.
		if (StringUtils.equals(this.company, other.company) && StringUtils.equals(this.bulletinId, other.bulletinId)
				&& StringUtils.equals(this.validateId, other.validateId)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		try {
			if (this.cachedHash == 0) {
				// The hash uses company and bulletinId (18 times the bulletin hash in total) but
				// not validateId, which still agrees with equals. A null company or bulletin
				// throws inside the try, and the method then returns 0.
				this.cachedHash = (((company.hashCode() * 13) * 100) + (bulletinId.hashCode() * 17) + bulletinId
						.hashCode());
			}
			return this.cachedHash;
		} catch (Throwable e) {

		}
		return 0;
	}

	public void resetHashCode() {
		this.cachedHash = 0;
	}

	public String getBulletinId() {
		return bulletinId;
	}

	public void setBulletinId(String bulletinId) {
		this.cachedHash = 0;
		this.bulletinId = bulletinId;
	}

	public String getValidateId() {
		return validateId;
	}

	public void setValidateId(String validateId) {
		this.cachedHash = 0;
		this.validateId = validateId;
	}

	public int getProcessed() {
		return processed;
	}

	public void setProcessed(int value) {
		this.cachedHash = 0;
		// Because values other than PROCESSED are ignored, setProcessed(WAITING) does not reset a
		// record that is already processed.
		if (value == PROCESSED)
			this.processed = value;
	}

	public String getRequestTime() {
		return this.requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	public String getValidateDir() {
		return validateDir;
	}

	public void setValidateDir(String validateDir) {
		this.validateDir = validateDir;
	}

	public void setProcessed(String value) {
		this.cachedHash = 0;
		if (!StringUtils.isEmpty(value))
			this.setProcessed(Int32.parse(value, 0));
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
