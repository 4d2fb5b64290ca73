/*
 * Keeps an in-memory index from Chinese currency descriptions to currency rows, plus the set of
 * valid codes, both rebuilt by load. getCurrencyCode picks the last loaded row that covers a date,
 * or else the last row. load also re-registers all codes with the Currencies registry and swaps in
 * the new maps only once they are fully built.
 */
package org.dalvibex.word.common.db.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.gbicc.xbrl.core.Currencies;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.cache.CacheInfo;
import org.dalvibex.word.common.db.ICurrency;

public class CurrencyCenter {
	private static final Logger logger = LoggerFactory.getLogger(CurrencyCenter.class);
	/**
	 * Rows for each description keep the order of the list given to load, so the last element is
	 * the latest loaded row.
	 */
	private ConcurrentHashMap<String, List<ICurrency>> currenciesByZhName = new ConcurrentHashMap<>();
	/**
	 * Maps each code to itself, so checking values gives the same answer as checking keys.
	 */
	private ConcurrentHashMap<String, String> validCodes = new ConcurrentHashMap<>();

	/**
	 * 获取缓存数据信息
	 * 
	 * @return
	 */
	public CacheInfo getCacheInfo() {
		CacheInfo ci = new CacheInfo();
		ci.setName("货币");
		// Counts distinct descriptions, not rows or codes.
		ci.setCount(this.currenciesByZhName.size());
		return ci;
	}

	/**
	 * 检查是否合法的货币代码或中文说明
	 * 
	 * @param zhCN
	 * @return
	 */
	public boolean isValidCurrency(String zhCN) {
		// Empty input counts as valid here, unlike in isValidCurrencyCode.
		if (StringUtils.isEmpty(zhCN)) {
			return true;
		}
		if (this.currenciesByZhName.containsKey(zhCN) || this.currenciesByZhName.containsValue(zhCN)) {
			return true;
		}
		if(validCodes.contains(zhCN)) {
			return true;
		}		
		return false;
	}

	/**
	 * 根据中文说明、日期获取货币代码
	 * 
	 * @param zhCN
	 * @param toDay
	 * @return
	 */
	public String getCurrencyCode(String zhCN, String toDay) {
		if (StringUtils.isEmpty(zhCN)) {
			return null;
		}
		// 如果没有指定日期，那么取最后一个值
		else if (StringUtils.isEmpty(toDay)) {
			List<ICurrency> list = this.currenciesByZhName.get(zhCN);
			if (list != null && list.size() > 0) {
				return list.get(list.size() - 1).getCurrencyCode();
			}
		}
		// 否则，取指定日期下的值
		else {
			List<ICurrency> list = this.currenciesByZhName.get(zhCN);
			if (list != null && list.size() > 0) {
				// Scanning from the end means that when rows A then B both cover the date, B's
				// code wins.
				for (int i = (list.size() - 1); i > -1; i--) {
					ICurrency currency = list.get(i);
					if (currency.isValid(toDay)) {
						return currency.getCurrencyCode();
					}
				}
			}
			// 如果未找到有指定日期下的货币，那么取最后一个货币
			if (list != null && list.size() > 0) {
				// Reached when no row covers the date, so the last row's code is returned rather
				// than null.
				return list.get(list.size() - 1).getCurrencyCode();
			}
		}
		return null;
	}

	/**
	 * 加载数据
	 * 
	 * @param list
	 */
	public void load(List<ICurrency> list) {
		ConcurrentHashMap<String, List<ICurrency>> currenciesByZhName = new ConcurrentHashMap<>();
		ConcurrentHashMap<String, String> validCodes = new ConcurrentHashMap<>();
		for (ICurrency ic : list) {
			String currencyCode = ic.getCurrencyCode();
			String currencyZh = ic.getCurrencyZh();
			// Such rows are dropped, so their code does not become valid either.
			if (StringUtils.isEmpty(currencyZh) || StringUtils.isEmpty(currencyCode)) {
				continue;
			}
			// The code is recorded before splitting, so it counts as valid even if its description
			// yields no non-empty piece.
			validCodes.put(currencyCode, currencyCode);
			// 拆分以分号、顿号分隔的多个中文说明
			for (String zh : StringUtils.split(currencyZh, ";；、")) {
				// Pieces come from splitting on the ASCII semicolon, the full-width semicolon and
				// the enumeration comma, so "X;Y、Z" indexes the row under three keys.
				if (!StringUtils.isEmpty(zh)) {
					List<ICurrency> lsCurrency = currenciesByZhName.get(zh);
					if (lsCurrency != null) {
						for (ICurrency ic2 : lsCurrency) {
							// This is only logged; the conflicting rows are all kept, and the
							// later one wins in lookups.
							if (ic2 != ic && (!currencyCode.equals(ic2.getCurrencyCode()))) {
								logger.error("Currency may config error: " + zh + " => " + currencyCode + " | "
										+ ic2.getCurrencyCode());
							}
						}
					}
					if (lsCurrency == null) {
						lsCurrency = new ArrayList<>();
						currenciesByZhName.put(zh, lsCurrency);
					}
					lsCurrency.add(ic);
				}
			}
		}

		// 重新注册货币代码
		if (validCodes.size() > 0) {
			// An empty load leaves the registry untouched, while the local maps still become
			// empty.
			Currencies.clearRegisteredCodes();
			for (String z : validCodes.keySet()) {
				Currencies.registerCurrencyCode(z);
			}
		}

		// 加载完成后再替换为新的结果
		this.currenciesByZhName = currenciesByZhName;
		this.validCodes = validCodes;
	}

	/**
	 * 判断货币代码是否合法
	 * 
	 * @param currencyCode
	 * @return
	 */
	public boolean isValidCurrencyCode(String currencyCode) {
		if (!StringUtils.isEmpty(currencyCode)) {
			return validCodes.containsKey(currencyCode);
		}
		return false;
	}
}
