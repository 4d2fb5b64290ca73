package org.dalvibex.word.report;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtOption;
import org.dalvibex.word.template.XmtSelect;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.FormatStyle;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ItemCellType;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.utils.ChinaDateUtils;
import org.dalvibex.word.utils.EMFConvertor;
import org.dalvibex.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * Writes mapped XBRL values into the content controls of a Word document, including pictures,
 * check marks, dates, monetary unit lists and table style restoration.
 */
@SuppressWarnings({ "unused", "deprecation" })
public class WordBuilder implements IBuilder {

	private static final Logger logger = LoggerFactory
			.getLogger(WordBuilder.class);

	private ServerContext serverContext;
	private XbrlInstance instance;
	private ContextBuilder contextBuilder;
	private XbrlUrlResolver urlResolver;
	private boolean bindTargetFact;
	private WordReportBuilder reportBuilder;
	/**
	 * Copy of the current report, opened to restore the styles of tables.
	 */
	private WordDocument reportCopy;
	private DocumentMapping reportMapping;
	private static final String[] DATE_FORMAT_PATH = { "sdtPr", "date",
			"dateFormat" };
	// Controls whose existing text began with "注：" and so kept that text as a prefix to the
	// written value.
	private List<IWordControl> noteControls = new ArrayList();

	@SuppressWarnings({ "unused" })
	private void setControlValue(IWordControl control, XbrlConcept concept,
			String text, MapItemType item, List<Fact> facts) {
		List l;
		// Binds the first fact, or null when the list is null or empty.
		if (bindTargetFact) {
			Fact f = (facts != null) && (facts.size() > 0) ? facts
					.get(0) : null;
			control.setTargetFact(f);
		}
		if (ControlType.Picture.equals(item.getControlType())) {
			try {
				String s = URLDecoder.decode(instance.getDocumentURI(), "UTF-8");
				String picName = URLDecoder.decode(text, "UTF-8");
				// The base folder is the instance document's URL-decoded URI up to its last '/',
				// with "file:/" removed, so "%20" in a path becomes a space.
				String picBaseDir = s.substring(0, s.lastIndexOf("/")).replace(
						"file:/", "");
				String picFullName = PathUtil.makePath(picBaseDir, picName);
				// The decoded picture name may hold ".." or an absolute path. Anything that
				// resolves outside the base folder is logged and the control is left untouched.
				if (!isInsideFolder(picBaseDir, picFullName)) {
					logger.warn(new StringBuilder("invalid picture: ")
							.append(picName).toString());
					return;
				}

				// The relationship id is the picture name without dots, e.g. "logo.png" gives
				// "rIDlogopng". An id that already exists on the part is reused rather than added
				// again.
				String ress = new StringBuilder("rID")
						.append(picName.replace(".", "")).toString();

				List blipList = XdmHelper.GetTypedChildren(
						control.getDom(), "blip");
				if ((blipList != null) && (blipList.size() > 0)) {
					((XdmElement) blipList.get(0))
							.setAttribute(
									"embed",
									"http://schemas.openxmlformats.org/officeDocument/2006/relationships",
									ress);
					l = XdmHelper.GetTypedChildren(control.getDom(),
							"showingPlcHdr");
					if ((l != null) && (l.size() > 0))
						((XdmElement) l.get(0)).getParent().removeChild(
								(XdmNode) l.get(0));
				}

				InputStream imgStream = null;
				if (urlResolver != null)
					imgStream = urlResolver.resolveEntity(null, null,
							picFullName).getByteStream();
				else
					imgStream = new FileInputStream(new File(picFullName));
				ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
				try {
					if (imgStream != null) {
						IOUtils.copy(imgStream, byteOs);
					} else {
						logger.warn(new StringBuilder("NOT FOUND:")
								.append(picFullName).toString());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// The relationship must live on the part that owns the control's XML: the main
				// document part, or another part such as a header. If no owning part is found, no
				// media part or relationship is added.
				if (control.getDom().getOwnerDocument() == wordDocument) {
					PackagePartName partName = PackagingURIHelper
							.createPartName(new URI(new StringBuilder(
									"/word/media/").append(picName).toString()));
					// One media part per picture name, shared by every control that shows the same
					// picture.
					if (wordDocument.getPackage().getPart(partName) == null) {
						String part = getImageMimeType(picName);
						wordDocument.getPackage().createPart(partName, part,
								byteOs);
					}
					if (wordDocument.getDocumentPart().getRelationship(ress) == null)
						wordDocument.getDocumentPart()
								.addRelationship(
										partName,
										TargetMode.INTERNAL,
										"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
										ress);
				} else {
					XdmDocument doc = control.getDom().getOwnerDocument();
					PackagePart pt = wordDocument.getPart(doc);
					if (pt != null) {
						PackagePartName partName = PackagingURIHelper
								.createPartName(new URI(new StringBuilder(
										"/word/media/").append(picName)
										.toString()));
						if (wordDocument.getPackage().getPart(partName) == null) {
							String part = getImageMimeType(picName);
							wordDocument.getPackage().createPart(partName,
									part, byteOs);
						}
						if (pt.getRelationship(ress) == null)
							pt.addRelationship(
									partName,
									TargetMode.INTERNAL,
									"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
									ress);
					}
				}
				boolean h = false;
				String tmpKd = item.getKeyCode(KeyActionType.Dummy);

				// Key code "AS_WORD" keeps the template's frame size. "AUTO", optionally followed
				// by "<n>dpi", sizes the picture from its own resolution. Any other value uses the
				// 620-pixel fallback below.
				if ("AS_WORD".equalsIgnoreCase(tmpKd)) {
					h = true;
				} else if (StringUtils.startsWithIgnoreCase(tmpKd, "AUTO")) {
					XdmElement ele = XdmHelper.descendantAny(
							control.getDom(), WordDocument.xfrm);
					if (ele != null) {
						XdmElement ext = XdmHelper.childrenAny(ele,
								WordDocument.ext);
						if (ext != null)
							try {
								long cx = Integer.parseInt(ext
										.getAttributeValue("cx"));
								imgStream.reset();
								EMFConvertor convertor = new EMFConvertor();
								double[] dsize = convertor
										.getResolutionSetting(imgStream);

								// A zero horizontal resolution is treated as 96 dpi on both axes.
								if (dsize[2] == 0.0D) {
									dsize[2] = 96.0D;
									dsize[3] = 96.0D;
								}
								// Strips "AUTO", e.g. "AUTO 150dpi" gives "150dpi" and then 150. A
								// value that does not parse gives -1, which keeps the detected
								// resolution.
								tmpKd = tmpKd.substring(4).trim();
								if (tmpKd.contains("dpi")) {
									tmpKd = StringUtils
											.remove(tmpKd, "dpi");
									int imgDpi = Int32.parse(tmpKd, -1);
									if (imgDpi != -1) {
										dsize[2] = imgDpi;
										dsize[3] = imgDpi;
									}
								}
								if (dsize[3] != 0.0D) {
									// image size in EMU (914400 per inch) at the resolution
									long imgCx = (long) (dsize[0] * (914400.0D / dsize[2]));
									long imgCy = (long) (dsize[1] * (914400.0D / dsize[3]));
									// Picture height scaled to the template width cx, keeping the
									// aspect ratio.
									long tmpCy = Math.round((float) dsize[1]
											/ dsize[0] * cx);
									// A picture wider than the frame is shrunk to the frame width.
									// In both branches the height is capped at 8572500 EMU and the
									// width reduced in proportion, e.g. cx 5000000 with height
									// 10000000 gives 4286250 by 8572500.
									if (imgCx > cx) {
										if (tmpCy > 8572500L) {
											cx = (long) (8572500.0D * cx / tmpCy);
											tmpCy = 8572500L;
										}
										ext.setAttribute("cx",
												String.valueOf(cx));
										ext.setAttribute("cy",
												String.valueOf(tmpCy));
									} else {
										if (imgCy > 8572500L) {
											imgCx = (long) (8572500.0D * imgCx / imgCy);
											imgCy = 8572500L;
										}
										ext.setAttribute("cx",
												String.valueOf(imgCx));
										ext.setAttribute("cy",
												String.valueOf(imgCy));
									}
									// The outer drawing extent gets the same size as the shape's
									// ext so both stay consistent.
									XdmElement extent = XdmHelper
											.descendantAny(control.getDom(),
													WordDocument.extent);
									if (extent != null) {
										if (imgCx > cx) {
											extent.setAttribute(
													"cx", String.valueOf(cx));
											extent.setAttribute(
													"cy",
													String.valueOf(tmpCy));
										} else {
											extent.setAttribute(
													"cx", String.valueOf(imgCx));
											extent.setAttribute(
													"cy", String.valueOf(imgCy));
										}
									}
									// Set only after sizing succeeds. Any exception leaves it
									// false, so the fallback sizing below still runs.
									h = true;
								}
							} catch (Exception ex) {
							}
					}
				}
				if (h)
					return;
				// Fallback treats 620 pixels as the frame width. A narrower picture shrinks in
				// proportion, e.g. cx 5905500 and a 310x155 image give 2952750 by 1476375. A wider
				// one keeps the width, and only the height follows the aspect ratio.
				XdmElement xfrmEle = XdmHelper.descendantAny(
						control.getDom(), WordDocument.xfrm);
				if (xfrmEle != null) {
					XdmElement ext = XdmHelper.childrenAny(xfrmEle,
							WordDocument.ext);
					if (ext != null)
						try {
							long cx = Integer.parseInt(ext
									.getAttributeValue("cx"));
							imgStream.reset();
							BufferedImage img = ImageIO.read(imgStream);
							long fitCx = Math.round(cx / 620.0F
									* img.getWidth());
							long fitCy = Math.round((float) img.getHeight()
									/ img.getWidth() * fitCx);
							long keepCy = Math.round((float) img.getHeight()
									/ img.getWidth() * cx);
							// A non-positive result means the image size was unusable, so the
							// frame width is kept.
							if (fitCx < cx && fitCx > 0L) {
								ext.setAttribute("cx", String.valueOf(fitCx));
								ext.setAttribute("cy", String.valueOf(fitCy));
							} else if (keepCy > 0L) {
								ext.setAttribute("cy", String.valueOf(keepCy));
							}
							XdmElement extent = XdmHelper
									.descendantAny(control.getDom(),
											WordDocument.extent);
							if (extent != null) {
								long extCx = Integer.parseInt(extent
										.getAttributeValue("cx"));
								long extFitCx = Math.round(extCx / 620.0F
										* img.getWidth());
								long extFitCy = Math.round((float) img
										.getHeight() / img.getWidth()
										* extFitCx);
								long extKeepCy = Math.round((float) img
										.getHeight() / img.getWidth() * extCx);
								if (extFitCx < extCx && extFitCx > 0L) {
									extent.setAttribute("cx",
											String.valueOf(extFitCx));
									extent.setAttribute("cy",
											String.valueOf(extFitCy));
								} else if (extKeepCy > 0L) {
									extent.setAttribute("cy",
											String.valueOf(extKeepCy));
								}
							}
						} catch (Exception ex) {
						}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		try {
			XmtSelect select = null;
			// The select list maps a stored value to its display text. When the text maps to
			// itself and the item is a measure, the value is resolved instead.
			if (!StringUtils.isEmpty(item.getSelectOptions())) {
				select = documentFile.getTemplate().getOptions()
						.getSelectById(item.getSelectOptions());
				if ((select != null)
						&& (!item.getControlType().equals(
								ControlType.CustomMultiCheck)))
					if (!text.equals(select.getText(text))) {
						text = select.getText(text);
					} else if (item.getCellType()
							.equals(ItemCellType.Measure)) {
						text = resolveValue(text, control);
					}
			}

			if ((item.getControlType().equals(ControlType.CustomCheckbox))
					|| (item.getControlType().equals(
							ControlType.ConfirmCheckbox))) {
				updateCheckmark(control, item, text);
			} else if (item.getControlType()
					.equals(ControlType.CustomMultiCheck)) {
				List<String> selectedTexts = new ArrayList<String>();
				// Empty tokens are dropped. Null or empty text selects no boxes.
				String[] tmpSplit = StringUtils.split(text, ';');
				if ((tmpSplit != null) && (tmpSplit.length > 0)) {
					int n = tmpSplit.length;
					for (int m = 0; m < n; m++) {
						String propertyID = tmpSplit[m];
						selectedTexts.add(select != null ? select
								.getText(propertyID) : propertyID);
					}
				}
				updateCheckmarks(control, item, selectedTexts);
			} else if (item.getControlType().equals(ControlType.DatePicker)) {
				Object tmpDate = new Date(0L);
				boolean valid = false, isHandled = false;
				// Ten characters means a date-only "yyyy-MM-dd" value. Anything else must include
				// the time.
				SimpleDateFormat format = text.length() == 10 ? new SimpleDateFormat(
						"yyyy-MM-dd") : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					tmpDate = format.parse(text);
					valid = true;
				} catch (ParseException ex) {
					logger.warn(new StringBuilder("invalid date: ")
							.append(text).toString());
				}
				// A 9999 year is written as a fixed text and never date-formatted, even if it
				// parsed.
				if (StringUtils.startsWith(text, "9999")) {
					text = "永续";
					control.setText(text);
					isHandled = true;
					valid = false;
				}
				if (valid) {
					XdmElement date = XdmHelper
							.element(control.getDom(), DATE_FORMAT_PATH);
					if (date != null) {
						String dateFormat = date
								.getAttributeValue(WordDocument.val);
						if (!StringUtils.isEmpty(dateFormat))
							try {
								String dateText;
								if ("EEEE年O月A日".equals(dateFormat)) {
									dateText = ChinaDateUtils
											.toChineseDate((Date) tmpDate);
								} else if (dateFormat.contains("EEEE")) {
									dateText = ChinaDateUtils
											.toChineseDate((Date) tmpDate,
													dateFormat);
								} else {
									dateText = new SimpleDateFormat(dateFormat)
											.format((Date) tmpDate);
									// Slash formats without a dash get any dashes in the output
									// turned into slashes.
									if ((dateFormat.contains("/"))
											&& (!dateFormat.contains("-")))
										dateText = dateText.replace('-', '/');
								}
								control.setText(dateText);
								isHandled = true;
							} catch (RuntimeException formatException) {
								logger.error("setCellValue",
										formatException);
							}
					}
				}
				// Unparsed dates, or dates whose format failed, are written as the raw text.
				if (!isHandled)
					control.setText(replaceEmptyText(control, text));
			} else {
				boolean isHandled = false;
				// When the unit control's current text contains a select option, every fact in
				// another unit is listed as "unit value;". The last matching option wins, e.g.
				// "USD 100;EUR 200".
				if (concept.isMonetaryItem()) {

					StringBuilder buffer = new StringBuilder();
					String sUnitRef = item.getUnitRef(), sUnitAlign = "";
					IMapInfo unitInfo = documentMapping.tryGetMapping(sUnitRef);
					if (unitInfo != null) {
						MapItemType unitItem = unitInfo instanceof MapItemType ? (MapItemType) unitInfo
								: null;
						if (unitItem != null) {
							XmtSelect selectItem = documentFile.getTemplate()
									.getOptions()
									.getSelectById(unitItem.getSelectOptions());
							if (selectItem != null) {
								List<XmtOption> optionList = selectItem
										.getOptions();
								boolean alignOriginal = false;
								if (!StringUtils.isEmpty(unitItem.getConcept())) {
									XbrlConcept alignConcept = findConcept(
											documentMapping,
											unitItem.getConcept());
									IContentControl unitControl = wordDocument
											.getContentControl(
													unitItem.getName(), "");
									String currentControlText = getControlText(
											(unitControl instanceof WdContentControl ? (WdContentControl) unitControl
													: null), alignConcept);
									for (int i = 0; i < optionList.size(); i++) {
										if (currentControlText
												.indexOf(((XmtOption) optionList
														.get(i)).getText()) == -1) {
											continue;
										}
										String optionValue = ((XmtOption) optionList
												.get(i)).getValue();
										sUnitAlign = !StringUtils
												.isEmpty(optionValue) ? optionValue
												: currentControlText;
										alignOriginal = true;
									}
								}
								if (alignOriginal) {
									for (Fact f : facts) {
										String otherUnitref = f.getUnitRef();
										QName unitName = getUnitNumerator(otherUnitref);
										if ((!sUnitAlign.equals(otherUnitref))
												&& (unitName != null)
												&& (!unitName.getLocalPart()
														.equals(sUnitAlign))) {

											isHandled = true;
											text = scaleValue(item,
													documentMapping,
													f.getInnerText());
											String unitText = selectItem
													.getText(f.getUnitRef());
											buffer.append(String.format(
													"%1$s %2$s;",
													new Object[] {
															unitText,
															text }));
										}
									}
									// Drops the trailing ';'.
									if (isHandled)
										text = buffer.deleteCharAt(
												buffer.length() - 1)
												.toString();
								}
							}
						}
					}
				}

				// With no text and exactly one fact, a tag starting "ST:" supplies the literal
				// text after the prefix.
				if ((StringUtils.isEmpty(text))
						&& (facts != null)
						&& (facts.size() == 1)
						&& (((Fact) facts.get(0)).getTag() instanceof String)) {
					String tmpStr = (String) ((Fact) facts.get(0)).getTag();
					if (StringUtils.startsWith(tmpStr, "ST:")) {
						text = tmpStr.substring(3);
						isHandled = true;
					}
				}
				// The growth in paragraph length is passed to delSpace, but only when the
				// paragraph was not empty before.
				if ((isHandled) || (text == null)) {
					int len = control.getParaLength();
					control.setText(replaceEmptyText(control, text));
					if (len != 0)
						control.delSpace(control.getParaLength() - len);
				} else if (concept.isSimpleNumeric()) {
					if (item.hasKeyAction(KeyActionType.OutputSample)) {
						text = formatScaledValue(text, item);
						control.setText(replaceEmptyText(control, text));
					} else {
						control.setText(replaceEmptyText(control,
								GbiccStringUtils.MapItemFormat(text, item)));
					}
				} else if (concept.isNonNumeric()) {
					if ((item.getFormatStyle() != FormatStyle.Nothing)
							&& (item.getFormatStyle() != FormatStyle.Auto)) {
						text = GbiccStringUtils.MapItemFormat(text, item);
					}
					String innerText = control.getInnerText();
					String newText = replaceEmptyText(control, text);
					// An existing "注：" text is kept in front of the new value, and the control is
					// recorded.
					if ((innerText != null) && (innerText.startsWith("注："))) {
						newText = new StringBuilder(String.valueOf(innerText))
								.append(newText).toString();
						noteControls.add(control);
					}
					control.setText(newText, urlResolver);
				} else {
					control.setText(replaceEmptyText(control, text));
				}
				// The blank flag follows the final text, so a control emptied by formatting is
				// marked blank.
				control.setBlank(StringUtils.isEmpty(text));
			}
			// Restores table styles from a copy of the current report. The copy,
			// "<report>.tmp.docx", is opened once and reused for later controls.
			if ((!StringUtils.isEmpty(getCurrReportFullFileName()))
					&& (reportMapping != null)) {
				List tblList = XdmHelper.GetTypedChildren(
						control.getDom(), "tbl");
				if (tblList.size() > 0) {
					if (reportCopy == null) {
						reportCopy = new WordDocument();
						String sFile = new StringBuilder(
								String.valueOf(getCurrReportFullFileName()))
								.append(".tmp.docx").toString();
						File copyFile = new File(sFile);
						try {
							FileUtils.copyFile(new File(
									getCurrReportFullFileName()), copyFile);
						} catch (IOException copyException) {
							copyException.printStackTrace();
						}
						try {
							InputSource source = new InputSource();
							source.setSystemId(sFile);
							source.setByteStream(IOHelper
									.toInputStream(copyFile));
							reportCopy.open(source, WdOpenOption.Default);
						} catch (Exception openException) {
							if (reportCopy != null) {
								reportCopy.close();
							}
							logger.error("setCellValue.openDoc", openException);
						}
					}
					if (reportCopy != null) {
						Collection<IMapInfo> tmpTpList = reportMapping
								.getAllMapping().values();
						List matchedItems = new ArrayList();
						for (IMapInfo mapInfo : tmpTpList) {
							MapItemType tmpType = mapInfo instanceof MapItemType ? (MapItemType) mapInfo
									: null;
							if ((tmpType != null) && (tmpType.equals(item))) {
								matchedItems.add(tmpType);
							}
						}
						// Only an unambiguous match is synced. Zero or several matches are logged
						// with their count.
						if (matchedItems.size() == 1) {
							String itemName = ((IMapInfo) matchedItems.get(0))
									.getName();
							IWordControl copyControl = reportCopy
									.getContentControlFromName(itemName);
							@SuppressWarnings("unchecked")
							List tmpList = XdmHelper.GetTypedChildren(
									copyControl != null ? copyControl.getDom()
											: null, "tbl");
							syncTables(tmpList, tblList);
						} else {
							String temp = String
									.format("表格恢复样式：Item：%1$s, Count:%2$s",
											item.getName(),
											Integer.valueOf(matchedItems.size()));
							LoggingService.warn(temp);
						}
					}
				}
			}
			// Bound items lose their data binding so the written text is not replaced from the
			// bound XML.
			if (item.isBinding()) {
				XdmElement tmpEle = XdmHelper.descendantAny(
						control.getDom(), WordDocument.dataBinding);
				if (tmpEle != null)
					tmpEle.getParent().removeChild(tmpEle);
			}
			applyPlaceholder(
					control instanceof WdContentControl ? (WdContentControl) control
							: null, documentFile.getTemplate());
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			logger.error(ex.getMessage());
		}
		if ((boldPrefixEnabled)
				&& (StringUtils.startsWith(
						item.getKeyCode(KeyActionType.Dummy), "Bold")))
			applyBoldPrefix(item, control);
	}

	// The trailing separator stops "/a/b" from matching "/a/bc". The base folder itself is not
	// counted as inside.
	private static boolean isInsideFolder(String baseDir, String fullName)
			throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(fullName).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.startsWith(prefix);
	}

	// Value pair compared on both strings. Both must be non-null for equals and hashCode to work.
	static class StringPair {
		private String first;
		private String second;

		public StringPair(String first, String second) {
			this.first = first;
			this.second = second;
		}

		public String getFirst() {
			return first;
		}

		public String getSecond() {
			return second;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof StringPair)) {
				return false;
			}
			StringPair p = (StringPair) obj;
			if (getFirst().equals(p.getFirst())
					&& getSecond().equals(p.getSecond())) {
				return true;
			}

			return false;
		}

		@Override
		public int hashCode() {
			return first.hashCode() * 13 + second.hashCode();
		}
	}

	private WordDocument wordDocument;
	private DocumentFile documentFile;
	private DocumentMapping documentMapping;
	private boolean boldPrefixEnabled;

}
