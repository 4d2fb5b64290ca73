/*
 * Computes the concrete dates of a template's named period dates for the current report span and
 * for the span before it, then links periods across the two spans so that mapped items can find
 * their counterparts from the previous report. The constructor fixes the report start and end,
 * adds two synthetic entries for them, and then runs initialize. initialize indexes items by
 * concept, resolves current dates, classifies the span to derive the previous span, resolves
 * previous-span dates, and finally builds the period-name map. getPreviousItems reads the concept
 * index and that map. Any exception during construction is only logged, and the later steps do not
 * run.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.DateUnionElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.XPathDateSpan;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.XmtPeriod;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;

import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.api.util.time.Duration;
import system.util.Pair;
import system.xmlmind.util.ArrayUtil;

public class PeriodChain {
	private static final Logger log = Logger.getLogger(PeriodChain.class);

	/**
	 * Kind of report span inferred by detectPeriodType; it selects how calcReportStartDate and the
	 * previous-span dates are computed.
	 */
	enum ReportPeriodType {
		Custom,

		Day,

		Year,

		HalfYear,

		Quater,

		Month,

		Week
	}

	/**
	 * One named period date evaluated twice: endText and endDate hold its value for the current
	 * report span, startText and startDate its value for the previous span, and nextDayText caches
	 * the day after startText.
	 */
	class PeriodEntry {
		final XmtPeriodDate periodDate;
		String endText;
		String startText;
		String nextDayText;
		Date endDate;
		Date startDate;

		String getRefDate() {
			return periodDate.refDate;
		}

		String getCalcXPath() {
			return periodDate.calcXPath;
		}

		XPathDateSpan getCalcMethod() {
			return periodDate.calcMethod;
		}
		String getName(){
			return (periodDate != null) ? periodDate.name : "";
		} 

		public PeriodEntry(XmtPeriodDate periodDate) {
			this.periodDate = periodDate;
		}

		@Override
		public String toString() {
			return periodDate.name + " = " + this.endText;
		}
	}

	private DocumentMapping mapping;
	private XmtTemplate template;
	private String startDate;
	private String endDate;
	private String prevStartDate;
	private String prevEndDate;
	private XmtContexts contexts;
	private List<PeriodEntry> periodEntries;
	/**
	 * Items grouped by concept and rebuilt by indexItemsByConcept; items with an empty concept are
	 * left out.
	 */
	private Map<String, List<MapItemType>> itemsByConcept = new HashMap<String, List<MapItemType>>();

	/**
	 * Stays Custom when detectPeriodType finds no matching month count; customDays is then 0, so
	 * no previous span is derived.
	 */
	private ReportPeriodType periodType = ReportPeriodType.Custom;
	private int customDays;

	public DocumentMapping getMapping() {
		return this.mapping;
	}

	public XmtTemplate getTemplate() {
		return this.template;
	}

	/**
	 * Returns the other items of the same concept whose period is linked to this item's period in
	 * periodNamesByName and whose axes match. It returns null when none match or when the item has
	 * no period reference or concept. Items inside a tuple are compared only with siblings of that
	 * same tuple object, and items outside any tuple are compared with all others outside tuples.
	 */
	public MapItemType[] getPreviousItems(MapItemType item) {
		if (item == null || StringUtils.isEmpty(item.getPeriodRef()))
			return null;
		String concept = item.getConcept();
		if (StringUtils.isEmpty(concept))
			return null;

		List<MapItemType> samConcepts = this.itemsByConcept.get(concept);
		if (samConcepts == null)
			return null;

		IMapInfo parent = item.getParent();

		List<String> periods = this.periodNamesByName.get(item.getPeriodRef());
		if (periods == null)
			return null;

		String periodRef;
		MapItemType[] items = null;
		if (parent instanceof MapTuple) {

			for (MapItemType oneItem : samConcepts) {
				if (oneItem.getParent() == parent && oneItem != item) {
					periodRef = oneItem.getPeriodRef();
					// A missing period reference counts as "", the name given to the two synthetic
					// report periods in mapPeriodNames.
					if (periodRef == null) {
						periodRef = "";
					}
					if (periods.contains(periodRef)) {
						if (oneItem.isEqualAxis(item)) {
							if (items == null) {
								items = new MapItemType[] { oneItem };
							} else {
								// The array grows by one per match, so null rather than an empty
								// array signals that nothing matched.
								items = ArrayUtil.append(items, oneItem, MapItemType.class);
							}
						}
					}
				}
			}

			return items;
		} else {

			for (MapItemType oneItem : samConcepts) {
				if (!(oneItem.getParent() instanceof MapTuple)) {

					if (oneItem != item) {
						periodRef = oneItem.getPeriodRef();
						if (periodRef == null) {
							periodRef = "";
						}
						if (periods.contains(periodRef)) {
							if (oneItem.isEqualAxis(item)) {
								if (items == null) {
									items = new MapItemType[] { oneItem };
								} else {
									items = ArrayUtil.append(items, oneItem, MapItemType.class);
								}
							}
						}
					}
				}
			}

			return items;
		}
	}

	public String getReportEndDate() {
		return this.endDate;
	}

	/**
	 * Derives the first day of a span ending on reportDate, using the detected type; Day and any
	 * parse failure give null. Example for Custom with customDays 11 and reportDate 2023-03-21:
	 * subtracting P10D gives 2023-03-11, so both ends are counted.
	 */
	public String calcReportStartDate(String reportDate) {
		try {
			Date date = Date.parseDate(reportDate);
			switch (this.periodType) {
			case Custom : {
				Date result = (Date) date.add(Duration.parseDuration("-P" + (customDays - 1) + "D"));
				return result.toString();
			}

			case Year: {
				// Relies on reportDate starting with a four-digit year, so 2023-06-30 gives
				// 2023-01-01; HalfYear uses the same rule.
				return reportDate.substring(0, 4) + "-01-01";
			}
			case HalfYear: {
				return reportDate.substring(0, 4) + "-01-01";
			}
			case Quater: {

				Date result = XPathDateSpan.calcDate(XPathDateSpan.P0Q01, reportDate, reportDate);
				return result.toString();
			}
			case Month: {

				// The month is zero-padded, so month 3 of 2023 yields 2023-03-01.
				String result = date.getYear() + "-" + StringUtils.leftPad(Integer.toString(date.getMonth()), 2, '0')
						+ "-01";
				return result;
			}
			case Week: {
				Duration d = Duration.parseDuration("-P6D");
				Date result = (Date) date.add(d);
				return result.toString();
			}
			default:
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Missing dates default to the current calendar year, from 01-01 to 12-31.
	 */
	PeriodChain(DocumentMapping mapping, XmtTemplate template, String startDate, String endDate) {
		try {
			this.mapping = mapping;
			this.template = template;
			this.contexts = this.template.getInstance().getContexts();
			this.startDate = startDate;
			this.endDate = endDate;

			List<XmtPeriodDate> periodDates = contexts.getPeriodDates();
			periodEntries = new ArrayList<PeriodEntry>(periodDates.size());
			for (XmtPeriodDate pd : periodDates) {
				PeriodEntry pe = new PeriodEntry(pd);
				periodEntries.add(pe);
			}
			// The synthetic entries are appended after the template's own entries, so findEntry
			// resolves these two names to them even if a template period date has the same name.
			XmtPeriodDate pd = new XmtPeriodDate(contexts);
			pd.name = "REPORT_END_DATE";
			XmtPeriodDate spd = new XmtPeriodDate(contexts);
			spd.name = "REPORT_START_DATE";
			periodEntries.add(new PeriodEntry(pd));
			periodEntries.add(new PeriodEntry(spd));
			if (StringUtils.isEmpty(this.endDate)) {
				int y = Calendar.getInstance().get(Calendar.YEAR);
				this.endDate = Integer.toString(y) + "-12-31";
			}
			if (StringUtils.isEmpty(this.startDate)) {
				int y = Calendar.getInstance().get(Calendar.YEAR);
				this.startDate = Integer.toString(y) + "-01-01";
			}
			// Dates in yyyy-mm-dd form compare lexically in date order. A start after the end is
			// reset to January 1 of the end's year, so 2024-05-01 to 2023-12-31 becomes 2023-01-01
			// to 2023-12-31.
			if (this.startDate.compareTo(this.endDate) > 0) {
				this.startDate = this.endDate.substring(0, 4) + "-01-01";
			}
			initialize();
		} catch (Throwable e) {
			// Errors are only logged, so a failed step leaves a partly built chain, for example
			// with an empty period-name map.
			log.error("parse", e);
		}
	}

	/**
	 * Replaces the whole index with a fresh map built from every MapItemType in the mapping.
	 */
	private void indexItemsByConcept() {
		Map<String, List<MapItemType>> concepts = new HashMap<String, List<MapItemType>>();
		for (IMapInfo info : mapping.getAllMapping().values()) {
			if (info instanceof MapItemType) {
				MapItemType miti = (MapItemType) info;
				String concept = miti.getConcept();
				if (StringUtils.isEmpty(concept))
					continue;
				List<MapItemType> entities = concepts.get(concept);
				if (entities == null) {
					entities = new ArrayList<MapItemType>();
					concepts.put(concept, entities);
				}
				entities.add(miti);
			}
		}
		itemsByConcept = concepts;
	}

	/**
	 * The first pass fills dates that need no calculation: the two synthetic entries take the
	 * report end and start, and other entries with the default method, no XPath and no reference
	 * take the report end. Everything else is cleared. The second pass computes the rest, so a
	 * reference can point at any entry regardless of list order.
	 */
	private void resolveEndDates() {
		List<PeriodEntry> periods = this.periodEntries;

		for (PeriodEntry pe : periods) {
			pe.endText = null;
			pe.endDate = null;
			XmtPeriodDate pd = pe.periodDate;
			if (!StringUtils.isEmpty(pd.refDate)) {
				pd.setValue(null);
			} else if (pd.calcMethod == XPathDateSpan.Default && StringUtils.isEmpty(pd.calcXPath)) {
				if ("REPORT_END_DATE".equals(pd.name)) {
					pe.endText = endDate;
				}else if ("REPORT_START_DATE".equals(pd.name)) {
					pe.endText = startDate;
				}else if(StringUtils.isEmpty(pd.refDate))
					pe.endText = endDate;
			} else {
				pd.setValue(null);
			}
		}

		for (PeriodEntry pe : periods) {
			if (StringUtils.isEmpty(pe.endText))
				resolveEntryEndDate(pe, periods);
		}
	}

	/**
	 * Follows the entry's reference to the named entry, resolving that entry first if it is still
	 * empty, and passes the result to XPathDateSpan.calcDate as the end date, together with the
	 * entry's method and XPath. With no reference, or when no entry has that name, the report end
	 * is used. An empty referenced result is logged and replaced by the report end.
	 */
	private void resolveEntryEndDate(PeriodEntry pe, List<PeriodEntry> periods) {
		String defaultDate = this.endDate;
		// The constructor has already filled endDate and startDate, so these previous-year
		// fallbacks apply only when those fields are empty.
		if (StringUtils.isEmpty(defaultDate)) {
			int y = Calendar.getInstance().get(Calendar.YEAR);
			defaultDate = Integer.toString(y - 1) + "-12-31";
		}
		String defaultStart = this.startDate;
		if (StringUtils.isEmpty(defaultStart)) {
			int y = Calendar.getInstance().get(Calendar.YEAR);
			defaultStart = Integer.toString(y - 1) + "-01-01";
		}
		String refEndDate = defaultDate;
		if (!StringUtils.isEmpty(pe.getRefDate())) {
			String refDate = pe.getRefDate();

			for (PeriodEntry aroundEntry : periods) {
				if (StringUtils.equals(aroundEntry.getName(), refDate)) {
					if (!StringUtils.isEmpty(aroundEntry.endText)) {
						refEndDate = aroundEntry.endText;
						break;
					}
					else {
						resolveEntryEndDate(aroundEntry, periods);
						refEndDate = aroundEntry.endText;
						break;
					}
				}
			}
		}
		if (StringUtils.isEmpty(refEndDate)) {

			log.error("ref Date may error: " + pe.getRefDate());
			refEndDate = defaultDate;
		}
		Date date = XPathDateSpan.calcDate(pe.getName(), pe.getCalcMethod(), defaultStart, refEndDate, pe.getCalcXPath());
		pe.endDate = date;
		pe.endText = (date != null) ? date.toString() : null;
	}
	
	/**
	 * Mirrors resolveEndDates against the previous span. It does nothing when detectPeriodType
	 * derived no previous start or end, which leaves every startText null.
	 */
	private void resolveStartDates(){
		if(this.prevStartDate == null || this.prevEndDate == null)
			return;
		
		List<PeriodEntry> periods = this.periodEntries;
		for(PeriodEntry pe : periods){
			pe.startText = null;
			pe.startDate = null;
			XmtPeriodDate pd = pe.periodDate;
			// Entries with a reference keep startText null here and are computed in the second
			// loop.
			if (!StringUtils.isEmpty(pd.refDate)) {
				
			} else if (pd.calcMethod == XPathDateSpan.Default && StringUtils.isEmpty(pd.calcXPath)) {
				if ("REPORT_END_DATE".equals(pd.name)) {
					pe.startText = this.prevEndDate;
				}else if ("REPORT_START_DATE".equals(pd.name)) {
					pe.startText = this.prevStartDate;
				}else if(StringUtils.isEmpty(pd.refDate))
					pe.startText = this.prevEndDate;
			} else {
				pe.startText = null;
			}
		}
		
		for(PeriodEntry pe : periods){
			if(StringUtils.isEmpty(pe.startText))
				resolveEntryStartDate(pe, periods);
		}
	}

	/**
	 * Uses the same steps as resolveEntryEndDate, but takes the previous span's dates as defaults
	 * and the referenced entry's startText as its base.
	 */
	private void resolveEntryStartDate(PeriodEntry pe, List<PeriodEntry> periods) {
		String defaultDate = this.prevEndDate;
		if (StringUtils.isEmpty(defaultDate)) {
			int y = Calendar.getInstance().get(Calendar.YEAR);
			defaultDate = Integer.toString(y - 1) + "-12-31";
		}
		String defaultStart = this.prevStartDate;
		if (StringUtils.isEmpty(defaultStart)) {
			int y = Calendar.getInstance().get(Calendar.YEAR);
			defaultStart = Integer.toString(y - 1) + "-01-01";
		}
		String refEndDate = defaultDate;
		if (!StringUtils.isEmpty(pe.getRefDate())) {
			String refDate = pe.getRefDate();

			for (PeriodEntry aroundEntry : periods) {
				if (StringUtils.equals(aroundEntry.getName(), refDate)) {
					if (!StringUtils.isEmpty(aroundEntry.startText)) {
						refEndDate = aroundEntry.startText;
						break;
					}
					else {
						resolveEntryStartDate(aroundEntry, periods);
						refEndDate = aroundEntry.startText;
						break;
					}
				}
			}
		}
		if (StringUtils.isEmpty(refEndDate)) {

			log.error("ref Date may error: " + pe.getRefDate());
			refEndDate = defaultDate;
		}
		Date date = XPathDateSpan.calcDate(pe.getName(), pe.getCalcMethod(), defaultStart, refEndDate, pe.getCalcXPath());
		pe.startDate = date;
		pe.startText = (date != null) ? date.toString() : null;
	}

	/**
	 * Classifies the span by the inclusive count of calendar months it touches, then derives the
	 * previous span for that type. For example, 2023-01-01 to 2023-03-31 gives 0*12+3-1+1 = 3,
	 * Quater, and 2023-07-01 to 2024-06-30 gives 12+6-7+1 = 12, Year.
	 */
	private void detectPeriodType() throws DateTimeException {
		Date start = Date.parseDate(startDate);
		Date end = Date.parseDate(endDate);

		if (end.equals(start)) {
			this.periodType = ReportPeriodType.Day;
		} else {
			int ym = 0;

			ym = (end.getYear() - start.getYear()) * 12;
			ym = ym + end.getMonth() - start.getMonth() + 1;

			int dayDiff = end.getDay() - start.getDay();

			switch (ym) {
			case 3:
				this.periodType = ReportPeriodType.Quater;
				break;
			case 6:
				this.periodType = ReportPeriodType.HalfYear;
				break;
			case 12:
				this.periodType = ReportPeriodType.Year;
				break;
			// Within one month the day difference decides: 2023-03-01 to 2023-03-07 has 6, Week;
			// 2023-02-01 to 2023-02-28 has 27, Month; 2023-03-11 to 2023-03-21 has 10, Custom with
			// customDays 11. Any other month count leaves Custom with customDays 0.
			case 1:
				if (dayDiff == 6) {
					this.periodType = ReportPeriodType.Week;
				} else if (dayDiff >= 27) {
					this.periodType = ReportPeriodType.Month;
				} else {
					this.periodType = ReportPeriodType.Custom;
					this.customDays = dayDiff + 1;
				}
				break;
			}
		}

		// Each case passes both report dates to XPathDateSpan.calcDate with a shift rule. A null
		// result leaves that previous date null, and resolveStartDates then does nothing.
		switch (this.periodType) {
		case Day: {
			Date dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1D, startDate, startDate);
			prevStartDate = dd != null ? dd.toString() : null;
			dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1D, endDate, endDate);
			prevEndDate = dd != null ? dd.toString() : null;
			break;
		}
		case Year: {
			Date dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1P1231, startDate, startDate);
			prevStartDate = dd != null ? dd.toString() : null;
			dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1P1231, endDate, endDate);
			prevEndDate = dd != null ? dd.toString() : null;
			break;
		}
		case HalfYear: {
			Date dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1P1231, startDate, startDate);
			prevStartDate = dd != null ? dd.toString() : null;
			dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1P1231, endDate, endDate);
			prevEndDate = dd != null ? dd.toString() : null;
			break;
		}
		case Quater: {
			Date dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1Q01, startDate, startDate);
			prevStartDate = dd != null ? dd.toString() : null;
			dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1Q31, endDate, endDate);
			prevEndDate = dd != null ? dd.toString() : null;
			break;
		}
		case Month: {
			Date dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1M0101, startDate, startDate);
			prevStartDate = dd != null ? dd.toString() : null;
			dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1M1231, endDate, endDate);
			prevEndDate = dd != null ? dd.toString() : null;

			break;
		}
		case Week: {
			Date dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1W01, startDate, startDate);
			prevStartDate = dd != null ? dd.toString() : null;
			dd = XPathDateSpan.calcDate(XPathDateSpan.MinusP1W07, endDate, endDate);
			prevEndDate = dd != null ? dd.toString() : null;
			break;
		}
		// Custom shifts both ends back by customDays, e.g. 2023-03-11 to 2023-03-21 gives
		// 2023-02-28 to 2023-03-10.
		default:
			if (this.customDays != 0) {
				Duration sp = Duration.parseDuration("-P" + this.customDays + "D");
				Date d = Date.parseDate(this.startDate);
				d = (Date) d.add(sp);
				this.prevStartDate = d != null ? d.toString() : null;
				d = Date.parseDate(this.endDate);
				d = (Date) d.add(sp);
				this.prevEndDate = d != null ? d.toString() : null;
			}
		}
	}

	/**
	 * Both values are null when no previous span could be derived.
	 */
	public Pair<String, String> getPrevReportDate() {
		return new Pair<String, String>(this.prevStartDate, this.prevEndDate);
	}

	private Map<String, PeriodEntry> entryIndex;

	/**
	 * The index is built once, on the first lookup, after all entries exist; if names repeat, the
	 * last entry added wins.
	 */
	private PeriodEntry findEntry(String name) {
		if (entryIndex == null) {
			Map<String, PeriodEntry> map = new HashMap<String, PeriodChain.PeriodEntry>();
			for (PeriodEntry pe : this.periodEntries) {
				map.put(pe.getName(), pe);
			}
			entryIndex = map;
		}
		return entryIndex.get(name);
	}

	private String getEndDate(String name) {
		PeriodEntry pe = findEntry(name);
		if (pe != null)
			return pe.endText;
		else
			return null;
	}

	private String getStartDate(String name) {
		PeriodEntry pe = findEntry(name);
		if (pe != null)
			return pe.startText;
		else
			return null;
	}

	/**
	 * Adds one day to the entry's previous-span date and caches the result in nextDayText; returns
	 * null when the entry or that date is missing.
	 */
	private String getNextDay(String name) throws DateTimeException {
		PeriodEntry pe = findEntry(name);
		if (pe == null || StringUtils.isEmpty(pe.startText))
			return null;
		if (StringUtils.isEmpty(pe.nextDayText)) {
			pe.nextDayText = Date.parseDate(pe.startText).add(DateUnionElement.P1D).toString();
		}
		return pe.nextDayText;
	}

	/**
	 * Maps a period name to the names of periods whose previous-span dates equal its current-span
	 * dates; getPreviousItems looks items up through it.
	 */
	private Map<String, List<String>> periodNamesByName = new HashMap<String, List<String>>();

	/**
	 * Matches each period against every period, itself included, by equal start and end, with an
	 * instant's date standing in for the end.
	 */
	private void mapPeriodNames() {
		List<XmtPeriod> periods = new ArrayList<XmtPeriod>(contexts.getPeriods());
		// Two unnamed periods stand for the whole report span and for an instant at its end, both
		// keyed under "".
		XmtPeriod rpd = new XmtPeriod(contexts);
		rpd.name = "";
		rpd.startDate = "REPORT_START_DATE";
		rpd.endDate = "REPORT_END_DATE";
		periods.add(rpd);
		rpd = new XmtPeriod(contexts);
		rpd.name = "";
		rpd.instant = "REPORT_END_DATE";
		periods.add(rpd);
		for (XmtPeriod pd1 : periods) {
			String name1 = pd1.name;
			String start1 = getEndDate(pd1.startDate);
			String end1 = getEndDate(StringUtils.isEmpty(pd1.endDate) ? pd1.instant : pd1.endDate);
			for (XmtPeriod pd2 : periods) {

				String start2 = getStartDate(pd2.startDate);
				String end2 = getStartDate(StringUtils.isEmpty(pd2.endDate) ? pd2.instant : pd2.endDate);
				if (StringUtils.equals(start2, start1) && StringUtils.equals(end2, end1)) {
					String name2 = pd2.name;
					List<String> ps = this.periodNamesByName.get(name1);
					if (ps == null) {
						ps = new ArrayList<String>();
						this.periodNamesByName.put(name1, ps);
					}
					ps.add(name2);
					continue;
				}

				// instants: the previous period's end plus one day may match the current end
				if (start2 == null && start2 == start1 && this.periodType != ReportPeriodType.Day) {
					try {
						// Applies when neither period yields a start date. For example, if pd2's
						// previous-span instant is 2022-12-31, the next day is 2023-01-01, which
						// matches a pd1 whose current instant is 2023-01-01.
						String day = getNextDay(StringUtils.isEmpty(pd2.endDate) ? pd2.instant : pd2.endDate);
						if (StringUtils.equals(day, end1)) {

							String name2 = pd2.name;
							List<String> ps = this.periodNamesByName.get(name1);
							if (ps == null) {
								ps = new ArrayList<String>();
								this.periodNamesByName.put(name1, ps);
							}
							ps.add(name2);
						}
					} catch (DateTimeException e) {

						// A date parse failure only skips this candidate pair.
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * The order matters: detectPeriodType reads the report dates and sets the previous span that
	 * resolveStartDates needs, and mapPeriodNames compares values from both resolve passes and
	 * builds the findEntry index on first use.
	 */
	private void initialize() throws DateTimeException {
		indexItemsByConcept();

		resolveEndDates();

		detectPeriodType();

		resolveStartDates();

		mapPeriodNames();
	}
}
