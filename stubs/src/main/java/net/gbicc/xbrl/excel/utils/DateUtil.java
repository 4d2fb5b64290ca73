/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.excel.utils;

import java.time.LocalDate;
import java.time.YearMonth;

/**
 * Date helpers for report periods.
 */
public class DateUtil {
	/**
	 * The current year, e.g. "2024".
	 */
	public static String getCurrentYear() {
		return String.valueOf(LocalDate.now().getYear());
	}

	/**
	 * The last day of the month as yyyy-MM-dd, e.g. (2024, 2) gives "2024-02-29".
	 */
	public static String getEndMonth(int year, int month) {
		return YearMonth.of(year, month).atEndOfMonth().toString();
	}
}
