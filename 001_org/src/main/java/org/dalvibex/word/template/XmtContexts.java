/*
 * Holds a template's reporting context: the entity identifier, scheme, detail code, report start
 * and end dates, currency, and the lists of named period dates, periods and occ entries.
 * parseElement fills these from child elements in the template namespace and then drops same-name
 * period dates, and writeXml writes them back under a t:contexts element. calculateDates resolves
 * every period date on the dates themselves, using the previous calendar year when report dates
 * are empty, and calls calculateDate for any date still empty. applyDateCache runs the same steps
 * against an XmtDateCache, keeping most results in the cache. updateReportPeriod moves the
 * configured start date to follow a new end date.
 */
package org.dalvibex.word.template;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.xff.XffFunctionPlugger;
import net.gbicc.xbrl.core.xfi.XfiFunctionPlugger;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.utils.JSonHelper;

import system.lang.Int32;
import system.qizx.api.XQuerySession;
import system.qizx.api.XQuerySessionManager;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.BasicStaticContext;

public class XmtContexts extends XmtNode {

	public XmtContexts(XmtNode parent) {
		super(parent);
	}

	public String scheme;
	private String detailCode;

	public String company;

	public String reportEndDate;

	public String reportStartDate;

	private String currencyCode;

	public String getDetailCode() {
		return this.detailCode;
	}

	public void setDetailCode(String value) {
		this.detailCode = value;

	}

	public String getScheme() {
		return this.scheme;
	}

	/**
	 * Returns the code of the first template-instance scheme whose scheme string equals this one;
	 * gives an empty string, never null, when the scheme is empty or nothing matches.
	 */
	public String getSchemeCode() {
		String scheme = getScheme();
		if (StringUtils.isEmpty(scheme))
			return "";
		for (XmtScheme localXmtScheme : getTemplate().getInstance().getSchemes().getSchemes()) {
			if (scheme.equals(localXmtScheme.getScheme())) {
				return localXmtScheme.getCode();
			}
		}
		return "";
	}

	@JsonIgnore
	public String getEntityIdentifier() {
		if (company != null)
			company = company.trim();
		return company;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String value) {
		this.reportEndDate = value;
	}

	public String getReportStartDate() {
		return reportStartDate;
	}

	public void setReportStartDate(String value) {
		this.reportStartDate = value;
	}

	public String getCurrencyCode() {
		// An unset or empty currency reads as "CNY"; writeXml does not write the currency at all.
		return StringUtils.isEmpty(currencyCode) ? "CNY" : currencyCode;
	}

	public void setCurrencyCode(String value) {
		this.currencyCode = value;
	}

	private List<XmtPeriodDate> periodDates = new ArrayList<XmtPeriodDate>();

	private XQuerySessionManager sessionManager;
	private List<XmtPeriod> periods;
	private List<XmtOcc> occs;
	/**
	 * Name-to-date map used only by getConfigDate(String[]); it is built once on first use and is
	 * reset only by setPeriodDates, so dates added later through addPeriodDate are not in it until
	 * then.
	 */
	private Map<String, XmtPeriodDate> periodDateIndex;

	public List<XmtPeriodDate> getPeriodDates() {
		if (this.periodDates == null)
			this.periodDates = new ArrayList<XmtPeriodDate>();
		return this.periodDates;
	}

	public void setPeriodDates(List<XmtPeriodDate> value) {
		this.periodDates = value;
		// Drops the index so the next array lookup rebuilds it from the new list.
		this.periodDateIndex = null;
	}

	public boolean contains(XmtPeriodDate pt) {
		for (XmtPeriodDate item : getPeriodDates()) {
			if (item.equals(pt))
				return true;
		}
		return false;
	}

	public boolean contains(XmtPeriod period) {
		for (XmtPeriod item : getPeriods()) {
			if (item.equals(period))
				return true;
		}
		return false;
	}

	/**
	 * Matches by name only, while addOcc and removeOcc go by XmtOcc equality.
	 */
	public boolean contains(XmtOcc occ) {
		for (XmtOcc item : getOccs()) {
			if (StringUtils.equals(item.name, occ.name))
				return true;
		}
		return false;
	}

	public boolean containsDate(String name) {
		for (XmtPeriodDate item : getPeriodDates()) {
			if (StringUtils.equals(item.name, name))
				return true;
		}
		return false;
	}

	public boolean containsPeriod(String name) {
		for (XmtPeriod item : getPeriods()) {
			if (StringUtils.equals(item.name, name))
				return true;
		}
		return false;
	}

	/**
	 * Skips a date only when List.contains finds an equal object; two dates with the same name but
	 * unequal objects are both kept until removeDuplicatePeriodDates runs.
	 */
	public void addPeriodDate(XmtPeriodDate pt) {
		if (this.periodDates == null)
			this.periodDates = new ArrayList<XmtPeriodDate>();
		if (!this.periodDates.contains(pt))
			this.periodDates.add(pt);
	}

	/**
	 * Returns the value of the first date with that name, or null when none matches;
	 * getConfigDate(String) returns the date object itself.
	 */
	public String getPeriodDate(String dateName) {
		for (XmtPeriodDate pt : getPeriodDates()) {
			if (pt.name != null && pt.name.equals(dateName)) {
				return pt.getValue();
			}
		}
		return null;
	}

	public XmtPeriodDate getConfigDate(String dateName) {
		for (XmtPeriodDate pt : getPeriodDates()) {
			if (pt.name != null && pt.name.equals(dateName)) {
				return pt;
			}
		}
		return null;
	}

	/**
	 * Tries the names in order and returns the first that has a date, skipping null names. Because
	 * the index is filled with put, a repeated name maps to its last entry, while
	 * getConfigDate(String) returns the first. Example: {"A","B"} where only B exists returns B's
	 * date.
	 */
	public XmtPeriodDate getConfigDate(String[] dateName) {
		if (this.periodDateIndex == null) {
			this.periodDateIndex = new HashMap<String, XmtPeriodDate>();

			for (XmtPeriodDate pt : getPeriodDates()) {
				this.periodDateIndex.put(pt.name, pt);
			}
		}

		for (String name : dateName) {
			if (name == null)
				continue;
			XmtPeriodDate result = this.periodDateIndex.get(name);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	public void calculateDates() {
		String endDate = this.reportEndDate;
		// An empty end date becomes December 31 of the year before the current one, e.g. run in
		// year Y it becomes (Y-1)-12-31.
		if (StringUtils.isEmpty(endDate)) {
			int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			endDate = Integer.toString(lastYear) + "-12-31";
		}
		// Compares the stored fields, so two nulls also count as equal; for report types starting
		// with "SG" the stored start date is then overwritten with January 1 of the end year.
		if (StringUtils.equals(this.reportStartDate, this.reportEndDate)) {
			XmtTemplate localXmtTemplate = getTemplate();
			if (localXmtTemplate != null&&localXmtTemplate.getReportType()!=null)
			{
				if (localXmtTemplate.getReportType().startsWith("SG"))
				{
					reportStartDate = endDate.substring(0,4) + "-01-01";
				}
			}
		}
		String startDate = this.reportStartDate;
		if (StringUtils.isEmpty(startDate)) {
			int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			startDate = Integer.toString(lastYear) + "-01-01";
		}
		// First pass: a plain date (no refDate, Default method, no XPath) keeps its existing
		// value, except that REPORT_START_DATE takes the start date. REPORT_END_DATE and any plain
		// date with an empty value take the end date. Every other date is cleared so the second
		// pass recomputes it.
		for (XmtPeriodDate xpd : getPeriodDates()) {
			String oldDate = xpd.getValue();
			if (StringUtils.isEmpty(xpd.refDate) && xpd.calcMethod == XPathDateSpan.Default
					&& StringUtils.isEmpty(xpd.calcXPath)) {
				if (!StringUtils.isEmpty(xpd.getValue()) && !"REPORT_END_DATE".equals(xpd.name)) {
					if ("REPORT_START_DATE".equals(xpd.name))
						xpd.setValue(startDate);
				} else {
					xpd.setValue(endDate);
				}
			} else {
				xpd.setValue(null);
			}
			// Fix dates get back the value they had before this pass, or refDate when set; here
			// refDate is used as a literal value, not as the name of another date.
			if (xpd.calcMethod == XPathDateSpan.Fix) {
				xpd.setValue(oldDate);
				if (!StringUtils.isEmpty(xpd.refDate)) {
					xpd.setValue(xpd.refDate);
				}
			}
			if ("LATEST_PERIOD_END_DATE".equals(xpd.name)) {
				xpd.setValue(endDate);
			}
		}
		// Second pass; calculateDate computes a referenced date first when it is still empty, so
		// the list order of dependent dates does not matter.
		for (XmtPeriodDate xpd : getPeriodDates()) {
			if (StringUtils.isEmpty(xpd.getValue())) {
				calculateDate(xpd);
			}
		}
	}

	void applyDateCache(XmtDateCache cache) {
		for (XmtPeriodDate xpd : getPeriodDates()) {
			// Clears every non-Fix date before the cache is applied.
			if (xpd.calcMethod != XPathDateSpan.Fix)
				xpd.value = null;
		}

		String endDate = cache.getReportEndDate();
		if (StringUtils.isEmpty(endDate)) {
			int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			endDate = Integer.toString(lastYear) + "-12-31";
		}
		// The end date is never empty after the fallback above, so the report end date field is
		// always overwritten from the cache.
		if (!StringUtils.isEmpty(endDate))
			setReportEndDate(endDate);
		// Same "SG" rule as calculateDates, but the new start date is written into the cache, not
		// into the field.
		if (StringUtils.equals(cache.getReportStartDate(), cache.getReportEndDate())) {
			XmtTemplate localXmtTemplate = getTemplate();
			if (localXmtTemplate != null&&localXmtTemplate.getReportType()!=null)
			{
				if (localXmtTemplate.getReportType().startsWith("SG"))
				{
					cache.setReportStartDate(endDate.substring(0,4)+"-01-01");
				}
			}
		}
		String startDate = cache.getReportStartDate();
		if (StringUtils.isEmpty(startDate)) {
			int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			startDate = Integer.toString(lastYear) + "-01-01";
		}

		// Same choice as the first pass of calculateDates, but the old value is read from the
		// cache and results go into the cache.
		for (XmtPeriodDate xpd : getPeriodDates()) {
			String oldDate = cache.getDate(xpd);
			if (StringUtils.isEmpty(xpd.refDate) && xpd.calcMethod == XPathDateSpan.Default
					&& StringUtils.isEmpty(xpd.calcXPath)) {
				if (!StringUtils.isEmpty(oldDate) && !"REPORT_END_DATE".equals(xpd.name)) {
					if ("REPORT_START_DATE".equals(xpd.name))
						cache.setDate(xpd, startDate);
				} else {
					cache.setDate(xpd, endDate);
				}
			} else {
				calculateDate(xpd, cache);
				cache.setDate(xpd, xpd.getValue());
			}
			if (xpd.calcMethod == XPathDateSpan.Fix) {
				cache.setDate(xpd, oldDate);
				if (!StringUtils.isEmpty(xpd.refDate)) {
					cache.setDate(xpd, xpd.refDate);
				}
			}
			if ("LATEST_PERIOD_END_DATE".equals(xpd.name)) {
				cache.setDate(xpd, endDate);
			}
		}
		if (!StringUtils.isEmpty(endDate))
		{
		// REPORT_END_DATE is the only date whose own value is set here, and only its first
		// occurrence.
		for (XmtPeriodDate xpd : getPeriodDates()) {
			if ("REPORT_END_DATE".equals(xpd.name)) {
				xpd.setValue(endDate);
				break;
			}
		}}

		// Fills any cache entry that is still empty, resolving referenced dates first.
		for (XmtPeriodDate xpd : getPeriodDates()) {
			if (StringUtils.isEmpty(cache.getDate(xpd))) {
				calculateDate(xpd, cache);
			}
		}

	}

	/**
	 * Uses the report dates, or the previous-year fallbacks, with the end date as the target. When
	 * refDate names another period date, that date's value becomes the target, computing it first
	 * if empty. XPathDateSpan.calcDate gives the result; when it returns null or anything throws,
	 * the error is logged and the date falls back to the report end date.
	 */
	public void calculateDate(XmtPeriodDate xpd) {
		String endDate = this.reportEndDate;
		if (StringUtils.isEmpty(endDate)) {
			int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			endDate = Integer.toString(lastYear) + "-12-31";
		}
		String startDate = this.reportStartDate;
		if (StringUtils.isEmpty(startDate)) {
			int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			startDate = Integer.toString(lastYear) + "-01-01";
		}
		String targetDate = endDate;
		String basisDate = targetDate;
		if (xpd.calcMethod == XPathDateSpan.Fix && StringUtils.isEmpty(targetDate)) {
			basisDate = xpd.getValue();
			targetDate = basisDate;
		}

		String calcedDate = basisDate;
		try {
			String refValue = xpd.refDate;
			// Unlike the Fix handling in calculateDates, refDate is used here as the name of
			// another period date.
			if (!StringUtils.isEmpty(refValue)) {
				XmtPeriodDate refPt = getConfigDate(refValue);
				if (refPt != null) {
					if (StringUtils.isEmpty(refPt.getValue())) {
						calculateDate(refPt);
						if (!StringUtils.isEmpty(refPt.getValue())) {
							targetDate = refPt.getValue();
						}
					} else
						targetDate = refPt.getValue();
				}
			}
			Date d = XPathDateSpan.calcDate(xpd.name, xpd.calcMethod, startDate, targetDate, xpd.calcXPath);
			if (d != null)
				calcedDate = d.toString();

		} catch (Exception e) {
			LogWatch.error(e);
		}
		xpd.setValue(calcedDate);
	}

	/**
	 * Same steps as calculateDate(XmtPeriodDate), but reads report dates and referenced values
	 * from the cache and stores the result only in the cache, never on the date itself.
	 */
	public void calculateDate(XmtPeriodDate xpd, XmtDateCache cache) {
		String endDate = cache.getReportEndDate();
		if (StringUtils.isEmpty(endDate)) {
			int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			endDate = Integer.toString(lastYear) + "-12-31";
		}
		String startDate = cache.getReportStartDate();
		if (StringUtils.isEmpty(startDate)) {
			int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
			startDate = Integer.toString(lastYear) + "-01-01";
		}
		String targetDate = endDate;
		String basisDate = targetDate;
		if (xpd.calcMethod == XPathDateSpan.Fix && StringUtils.isEmpty(targetDate)) {
			basisDate = cache.getDate(xpd);
			if (!StringUtils.isEmpty(basisDate))
				targetDate = basisDate;
		}

		String calcedDate = basisDate;
		try {
			String refValue = xpd.refDate;
			if (!StringUtils.isEmpty(refValue)) {
				XmtPeriodDate refPt = getConfigDate(refValue);
				if (refPt != null) {
					if (StringUtils.isEmpty(cache.getDate(refPt))) {
						calculateDate(refPt, cache);
						if (!StringUtils.isEmpty(cache.getDate(refPt))) {
							targetDate = cache.getDate(refPt);
						}
					} else
						targetDate = cache.getDate(refPt);
				}
			}
			Date d = XPathDateSpan.calcDate(xpd.name, xpd.calcMethod, startDate, targetDate, xpd.calcXPath);
			if (d != null)
				calcedDate = d.toString();

		} catch (Exception e) {
			LogWatch.error(e);
		}
		cache.setDate(xpd, calcedDate);
	}
	
	

	/**
	 * Creates one session manager on first use, based on the URL of the current working directory,
	 * and reuses it afterwards. Each call returns a new session with the Xfi and Xff function
	 * pluggers registered when its context is a BasicStaticContext. Returns null when the URL
	 * cannot be formed.
	 */
	public XQuerySession createSession() {
		if (this.sessionManager == null) {
			try {
				this.sessionManager = new XQuerySessionManager(new File(".").getAbsoluteFile().toURL());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		if (this.sessionManager == null)
			return null;
		XQuerySession session = this.sessionManager.createSession();
		BasicStaticContext sc = (session.getContext() instanceof BasicStaticContext)
				? (BasicStaticContext) (session.getContext())
				: null;
		if (sc != null) {
			sc.getPredefinedModule().registerFunctionPlugger(XfiFunctionPlugger.Plugger);
			sc.getPredefinedModule().registerFunctionPlugger(XffFunctionPlugger.Plugger);
		}
		return session;
	}

	public List<XmtPeriod> getPeriods() {
		if (this.periods == null)
			this.periods = new ArrayList<XmtPeriod>();
		return this.periods;
	}

	public void setPeriods(List<XmtPeriod> value) {
		this.periods = value;
	}

	public void addPeriod(XmtPeriod period) {
		if (this.periods == null)
			this.periods = new ArrayList<XmtPeriod>();
		if (!this.periods.contains(period))
			this.periods.add(period);
	}

	/**
	 * Copies only the non-empty settings, so empty values leave current fields as they are. After
	 * setting a non-empty end date, a start date that sorts after it is printed to standard error
	 * and cleared.
	 */
	public void setReportSetting(ReportSetting reportSetting) {
		if (reportSetting == null)
			return;
		if (!StringUtils.isEmpty(reportSetting.getDefaultIdentifier())) {
			this.company = reportSetting.getDefaultIdentifier();
		}
		if (!StringUtils.isEmpty(reportSetting.getDefaultScheme())) {
			this.scheme = reportSetting.getDefaultScheme();
		}
		if (!StringUtils.isEmpty(reportSetting.getReportStartDate())) {
			this.reportStartDate = reportSetting.getReportStartDate();
		}
		if (!StringUtils.isEmpty(reportSetting.getDefaultCurrencyCode())) {
			this.currencyCode = reportSetting.getDefaultCurrencyCode();
		}
		if (!StringUtils.isEmpty(reportSetting.getReportEndDate())) {
			this.reportEndDate = reportSetting.getReportEndDate();
			// compareTo is plain string order, which matches date order only when both dates use
			// the same zero-padded year-month-day form.
			if((!StringUtils.isEmpty(reportEndDate))&&(!StringUtils.isEmpty(reportStartDate))&&(reportStartDate.compareTo(reportEndDate)>0))
			{
				System.err.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02bc\u02b1\ufffd\ufffd\ufffd\ufffd\u06b1\ufffd\ufffd\ufffd\ufffd\u05b9\ufffd\ufffd:"+reportStartDate+" -- "+reportEndDate);
				reportStartDate = null;
			}
		}
	}

	public List<XmtOcc> getOccs() {
		if (occs == null) {
			occs = new ArrayList<XmtOcc>();
		}
		return occs;
	}

	/**
	 * Returns the first occ with that name; unlike getOccs it does not create the list.
	 */
	public XmtOcc getOcc(String name) {
		if (occs == null) {
			return null;
		} else {
			for (XmtOcc occ : occs) {
				if (StringUtils.equals(occ.getName(), name)) {
					return occ;
				}
			}
		}
		return null;
	}

	public void setOccs(List<XmtOcc> occs) {
		this.occs = occs;
	}

	public void addOcc(XmtOcc occ) {
		if (occs == null) {
			occs = new ArrayList<XmtOcc>();
		}
		if (!occs.contains(occ)) {
			occs.add(occ);
		}
	}

	public boolean removeOcc(XmtOcc occ) {
		if (occs != null) {
			return occs.remove(occ);
		}
		return false;
	}

	@Override
	void parseElement(XdmElement parent) {
		for (XdmNode node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// only element children in the template namespace
			if (node.getNodeNature() != 2)
				continue;
			if (!node.getNamespaceURI().equals("http://mapping.word.org/2012/template"))
				continue;
			XdmElement ele = (XdmElement) (node);
			String localName = node.getLocalName();
			if ("scheme".equals(localName)) {
				this.scheme = ele.getInnerText();
			} else if ("company".equals(localName)) {
				company = ele.getInnerText();
			} else if ("detailCode".equals(localName)) {
				this.setDetailCode(ele.getInnerText());
			} else if ("reportEndDate".equals(localName)) {
				reportEndDate = ele.getInnerText();
			} else if ("reportStartDate".equals(localName)) {
				reportStartDate = ele.getInnerText();
			} else if ("periodDate".equals(localName)) {
				XmtPeriodDate pt = new XmtPeriodDate(this);
				pt.loadXml(ele);
				this.addPeriodDate(pt);
			} else if ("period".equals(localName)) {
				XmtPeriod period = new XmtPeriod(this);
				period.loadXml(ele);
				addPeriod(period);
			} else if ("occ".equals(localName)) {
				XmtOcc occ = new XmtOcc(this);
				occ.readElement(ele);
				addOcc(occ);
			}
		}
		// Runs after all children are read, so a same-name period date anywhere in the element is
		// found.
		this.removeDuplicatePeriodDates();
	}

	@Override
	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "contexts", "http://mapping.word.org/2012/template");
		if (scheme != null) {
			writeElementString(writer, "scheme", "http://mapping.word.org/2012/template", scheme);
		}
		if (company != null) {
			writeElementString(writer, "company", "http://mapping.word.org/2012/template", company);
		}
		if (!StringUtils.isEmpty(getDetailCode()))
			writeElementString(writer, "detailCode", "http://mapping.word.org/2012/template", getDetailCode());
		if (reportStartDate != null) {
			writeElementString(writer, "reportStartDate", "http://mapping.word.org/2012/template", reportStartDate);
		}
		if (reportEndDate != null) {
			writeElementString(writer, "reportEndDate", "http://mapping.word.org/2012/template", reportEndDate);
		}
		if (periodDates != null) {
			for (XmtPeriodDate pt : periodDates) {
				pt.writeXml(writer);
			}
		}
		if (periods != null) {
			for (XmtPeriod period : periods) {
				period.writeXml(writer);
			}
		}
		if (occs != null) {
			for (XmtOcc occ : occs) {
				occ.writeOcc(writer);
			}
		}
		writer.writeEndElement();
	}

	public String toJson() {
		return JSonHelper.fromObject(this);
	}
	
	// keeps the last period date of each name and drops earlier duplicates
	private void removeDuplicatePeriodDates()
	{
		// Nulls out earlier same-name entries during the scan so indices stay valid, then removes
		// the nulls back to front. Example: names [A,B,A] leave [B,A] with count 1.
		if(periodDates==null||periodDates.size()<2)
			return;
		int count = 0;
		for (int i=periodDates.size()-1;i>0;i--)
		{
			XmtPeriodDate pd = periodDates.get(i);
			if (pd == null)
				continue;
			String name = pd.name;
			for (int j=0;j<i;j++)
			{
				XmtPeriodDate pd2 = periodDates.get(j);
				if (pd2 == null)
					continue;
				if (StringUtils.equals(pd2.name,name))
				{
					periodDates.set(j, null);
					// Each dropped duplicate is reported on standard error, with the template's
					// report type and name when a template is present.
					XmtTemplate t = this.getTemplate();
					if (t != null)
						System.err.println("DUPLICATE t:periodDate  "+t.getReportType()+" "+t.getReportName());
					System.err.println("DUPLICATE t:periodDate/@name = "+name);
					count ++;
				}
			}
		}
		if (count == 0)
			return;
		for (int i=periodDates.size()-1;i>-1;i--)
		{
			if (periodDates.get(i) == null)
			{
				periodDates.remove(i);
			}
		}
	}

	/**
	 * Returns a (start, end) pair for the new end date that keeps the configured gap in years. An
	 * empty new end date returns both inputs unchanged. Example: configured years Y0 and Y0+1 give
	 * dY 1, so a new end in year Y gets a start in year Y-1 with the configured month and day.
	 */
	public Pair<String, String> updateReportPeriod(String xStartDate, String xEndDate) {
		if (StringUtils.isEmpty(xEndDate)) {
			return new Pair<String, String>(xStartDate, xEndDate);
		}
		String endDate = this.reportEndDate;
		String startDate = this.reportStartDate;

		// a start date after the end date is moved back to the year before the end date
		if((!StringUtils.isEmpty(startDate))&&(!StringUtils.isEmpty(endDate))&&(startDate.compareTo(endDate)>0))
		{
			int dbEndYear = Int32.parse(endDate.substring(0,4),2000);
			int dbStartYear = Int32.parse(startDate.substring(0,4),2000);
			int dY = (dbEndYear - dbStartYear)/1;
			if (dY <= 0)
			{
				startDate = Integer.toString(dbEndYear-1)+startDate.substring(4);
			}
		}

		if (!StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(endDate)) {
			String newStartStr = null;
			int dbEndYear = Int32.parse(endDate.substring(0,4),2000);
			int dbStartYear = Int32.parse(startDate.substring(0,4),2000);
			int dY = (dbEndYear - dbStartYear)/1;
			// A start and end in the same year make the start take the new end year.
			if (dY == 0) {
				newStartStr = xEndDate.substring(0,4) + startDate.substring(4);
			} else {
				newStartStr = Integer.toString(Int32.parse(xEndDate.substring(0,4),2000)-dY) + startDate.substring(4);
			}
			return new Pair<String, String>(newStartStr, xEndDate);
		} else {
			// Without both configured dates, the start is January 1 of the new end year.
			return new Pair<String, String>(xEndDate.substring(0,4) + "-01-01", xEndDate);
		}
	}
}
