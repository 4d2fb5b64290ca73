/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.xbrl.excel.report;

/**
 * The template an Excel report was read with.
 */
public class ExcelTemplate {
	private final String industry;

	public ExcelTemplate(String industry) {
		this.industry = industry;
	}

	/**
	 * The industry the template is for, or null when it names none.
	 */
	public String getIndustry() {
		return industry;
	}
}
