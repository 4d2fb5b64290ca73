/*
 * Holds one company's dividend plan for a report period: the share base, cash paid per 10 shares,
 * bonus shares and transfer shares per 10, and the total payout. The three per-10 amounts treat
 * zero the same as null. The setters store null for a zero value, isBonus checks only those three
 * amounts, and equals and hashCode compare only those three by numeric value. So 1.0 equals 1.00,
 * and 0 equals null. toString builds a Chinese sentence from whichever fields are set.
 */
package org.dalvibex.word.report.data;

import java.math.BigDecimal;
import java.util.Date;

public class DividenPlan {
	private Long rowId;

	private String companyId;

	private String reportType;

	private Date reportEndDate;
	
	/**
	 * 总股本,总股本为基数
	 */
	private java.math.BigDecimal totalShares;
	/**
	 * 10派现金，每10股派现的金额(含税)
	 */
	private BigDecimal bonus10;
	/**
	 * 派股份，送股，10股派几股
	 */
	private BigDecimal dividendShares ;
	/**
	 * 转增股份, 转股份 增，10股转增几股
	 */
	private BigDecimal transferShares;
	/**
	 * 分红总金额
	 */
	private BigDecimal bonusTotal;

	/**
	 * Returns true when cash, bonus shares or transfer shares is set; totalShares and bonusTotal
	 * are ignored, so a plan given only zero amounts reports false.
	 */
	public boolean isBonus() {
		if (bonus10 == null && dividendShares == null && transferShares == null)
			return false;
		else
			return true;
	}

	public BigDecimal getTotalShares() {
		return totalShares;
	}

	public void setTotalShares(BigDecimal totalShares) {
		this.totalShares = totalShares;
	}

	public BigDecimal getBonus10() {
		return bonus10;
	}

	public void setBonus10(BigDecimal bonus10) {
		// The zero test uses compareTo, so 0.00 becomes null as well as 0.
		if (bonus10 != null) {
			//10股派现不可能为0
			if (BigDecimal.ZERO.compareTo(bonus10) == 0)
				bonus10 = null;
		}
		this.bonus10 = bonus10;
	}

	public BigDecimal getDividendShares() {
		return dividendShares;
	}

	public void setDividendShares(BigDecimal dividendShares) {
		if (dividendShares != null) {
			// 10派送股 不可能为0
			if (BigDecimal.ZERO.compareTo(dividendShares) == 0)
				dividendShares = null;
		}
		this.dividendShares = dividendShares;
	}

	public BigDecimal getTransferShares() {
		return transferShares;
	}

	public void setTransferShares(BigDecimal transferShares) {
		if (transferShares != null) {
			//转增股本不可能为0
			if (BigDecimal.ZERO.compareTo(transferShares) == 0)
				transferShares = null;
		}
		this.transferShares = transferShares;
	}

	public BigDecimal getBonusTotal() {
		return bonusTotal;
	}

	public void setBonusTotal(BigDecimal bonusTotal) {
		this.bonusTotal = bonusTotal;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Each clause is added only for a non-null field, so with only bonus10 = 3.5 the result is
		// the cash clause alone, ending in a comma.
		if (this.getTotalShares() != null) {
			sb.append("以公司总股本").append(this.getTotalShares()).append("股为基数，");
		}
		if (this.getBonus10() != null) {
			sb.append("每10股派发现金红利").append(this.getBonus10()).append("元（含税），");
		}
		if (this.getBonusTotal() != null) {
			sb.append("预计分配利润").append(this.getBonusTotal()).append("元，");
		}
		if (this.getDividendShares() != null) {
			sb.append("每10股派送红股").append(this.getDividendShares()).append("股（含税），");
		}
		if (this.getTransferShares() != null) {
			sb.append("每10股转增").append(this.getTransferShares()).append("股");
		}
		return sb.toString();
	}

	
	@Override
	public boolean equals(Object obj) {
		// Identifiers, dates, totalShares and bonusTotal are not compared, so plans of different
		// companies or periods can be equal.
		if (!(obj instanceof DividenPlan)) return false;
		
		DividenPlan other = (DividenPlan)obj;
		
		if (!isSameAmount(this.getBonus10(), other.getBonus10())) return false;
		if (!isSameAmount(this.getDividendShares(), other.getDividendShares())) return false;
		if (!isSameAmount(this.getTransferShares(), other.getTransferShares())) return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		// Must agree with equals: amountHash maps null and zero to 0 and strips scale, so 2.50 and
		// 2.5 hash alike.
		int result = amountHash(this.getBonus10());
		result = 31 * result + amountHash(this.getDividendShares());
		result = 31 * result + amountHash(this.getTransferShares());
		return result;
	}

	private static int amountHash(BigDecimal bg) {
		// Zero of any scale returns 0, matching null, because equals treats them as the same.
		if (bg == null || BigDecimal.ZERO.compareTo(bg) == 0) return 0;
		return bg.stripTrailingZeros().hashCode();
	}

	/**
	 * Zero is turned into null first; then two nulls match, a single null does not, and otherwise
	 * compareTo decides regardless of scale, e.g. 3.0 versus 3.00 is a match.
	 */
	private boolean isSameAmount(BigDecimal bg1 , BigDecimal bg2) {
		
		if (bg1 != null)
			if (BigDecimal.ZERO.compareTo(bg1) == 0)
				bg1 = null;
		
		if (bg2 != null) 
			if (BigDecimal.ZERO.compareTo(bg2) == 0)
				bg2 = null;
		
		//null == null 
		if (bg1 == bg2) return true;
		if (bg1 == null || bg2 == null) return false;
		
		if (bg1 != null)
			if (bg1.compareTo(bg2) != 0)  return false;
		
		if (bg2 != null)
			if (bg2.compareTo(bg1) != 0)  return false;
		
		return true;
		
	}
	
	
	public Long getRowId() {
		return rowId;
	}

	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public Date getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(Date reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

}
