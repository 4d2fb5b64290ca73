/*
 * Runs one conformance-test variation and judges its outcome against the expected result element
 * among its children. run builds a VariationInput from the Data child (entry file, entry XBRL
 * file, evaluated formula parameters) and hands it to a TestRunner. It then checks the
 * VariationOutput step by step: validity, error QName, expected instance, Word control anchors,
 * assertion counts, result file and expected messages. The verdict is AND-ed into testResult and
 * passed up to the parent. Data and Result are found lazily among the children and cached in
 * fields, as are name and description.
 */
package org.dalvibex.word.conformance;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.conformance.XmpElement;
import net.gbicc.xbrl.core.dimension.XdtConstants;
import net.gbicc.xbrl.core.formula.FormulaConstants;
import net.gbicc.xbrl.core.formula.FormulaSummary;
import net.gbicc.xbrl.core.formula.IAssertionResult;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.conformance.api.SpecificationKind;
import org.dalvibex.word.conformance.api.TestHelper;
import org.dalvibex.word.conformance.api.TestRunner;
import org.dalvibex.word.conformance.api.VariationInput;
import org.dalvibex.word.conformance.api.VariationOutput;
import org.dalvibex.word.tagging.CommentsDocument;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WordDocument;

import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.web.HttpUtility;
import system.xml.XmlBoolean;

@XmpElement(localName = "variation")
public  class Variation extends AbstractElement implements ITestTarget
{
	private String id;

	private String name;
	private String number;
	private String description;

	private Data data;
	private Result result;

	private boolean draft;

	private String actions;

	// Test Result
	Boolean testResult;

	public boolean isDraft()
	{
		return draft;
	}

	public void setDraft(boolean draft)
	{
		this.draft = draft;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Lazily reads name, description and number from the base class's child elements, not from the
	 * Data children that the getChildren override returns. A number is prefixed, so number "3" and
	 * name "Foo" give "3: Foo"; the result is never null.
	 */
	public String getName()
	{
		if (name == null && super.getChildren() != null)
		{
			for (AbstractNode d : super.getChildren())
			{
				if (d instanceof CommonElement)
				{
					CommonElement e = (CommonElement) d;
					if ("name".equals(e.localName))
					{
						name = e.getInnerText();
					}
					else if ("description".equals(e.localName))
					{
						description = e.getInnerText();
					}
					else if ("number".equals(e.localName))
					{
						number = e.getInnerText();
					}
				}
			}
			if (number != null)
			{
				name = number + ": " + name;
			}
		}
		return name == null ? "" : name;
	}

	@Override
	public String getLabel()
	{
		return toString();
	}

	@Override
	public Boolean getTestResult()
	{
		return this.testResult;
	}

	private String getEntryFile()
	{
		Data data = getData();
		if (data != null)
		{
			return data.getEntryFile();
		}
		return null;
	}

	private XbrlFile getEntryXbrlFile()
	{
		Data data = getData();
		if (data != null)
		{
			return data.getEntryXbrlFile();
		}
		return null;
	}

	/**
	 * Each call builds a fresh input, so formula parameters are evaluated again each time.
	 */
	public VariationInput createVariationInput()
	{
		VariationInput input = new VariationInput();
		input.setEntryFile(this.getEntryFile());
		input.setEntryXbrlFile(getEntryXbrlFile());
		input.setFormulaParams(getParamValues());
		input.setVariation(this);
		return input;
	}

	public VariationOutput run(TestServerContext ctx, ExecutorService _executor)
	{
		return run(ctx, _executor, null);
	}

	/**
	 * The flag is true only when the system property is exactly "true"; any other value or an
	 * absent property gives false.
	 */
	public VariationOutput run(TestServerContext ctx, ExecutorService _executor, String lang)
	{
		String s = System.getProperty("raiseDefaultAssertionMessage");
		boolean raiseDefaultAssertionMessage = "true".equals(s);
		return run(ctx, _executor, lang, raiseDefaultAssertionMessage);
	}

	public VariationOutput run(TestServerContext ctx, ExecutorService _executor, String lang, boolean raiseDefaultAssertionMessage)
	{
		// Clears the accumulated verdict first; otherwise setTestResult would AND this run's
		// result with the previous run's.
		setTestResult(null);
		if ("TF-0015".equals(id))
		{
			int marker=3;
		}
		// Draft variations are not executed and yield a null output.
		if (isDraft() == false)
		{
			TestRunner runner = new TestRunner();
			runner.setConsole(this.getConsole());
			runner.setExecutor(_executor);
			runner.setAssertionDefaultMessage(raiseDefaultAssertionMessage);
			VariationInput input = this.createVariationInput();
			VariationOutput output = runner.test(ctx, input, lang);
			if (output != null)
			{
				output.setDefaultLang(lang);
				boolean passed = true;
				Result result = this.getResult();
				// With no expected result element, the variation passes exactly when the run
				// reported no errors.
				if (result == null)
				{
					this.setTestResult(Boolean.valueOf(!output.foundErrors()));
					this.refresh();
					return output;
				}
				// When the output is expected to be invalid or errors are listed, the extracted
				// output instance is validated so its errors become visible to the checks below.
				if ((result.expected() != null && !result.expected()) || result.getErrors().length > 0)
				{
					if (output.getOutputInstance() != null)
					{
						output.validateOutputInstance();
			            output.addKind(SpecificationKind.Formula);
					}
				}

				if (this.getResult().expected() != null)
				{
					// Expected validity must equal the actual validity; passed is always AND-ed,
					// so a failure is never undone by a later check.
					passed = this.getResult().expected().booleanValue() == output.isValid() && passed;
					output.addKind(SpecificationKind.Xbrl21);
				}

				// An expected error QName must appear among the output's errors; its namespace
				// decides which specification kind is recorded.
				QName error = this.getResult().getErrorQName();
				if (error != null)
				{
					passed = output.hasError(error) && passed;
					if (XdtConstants.isDimensionError(error))
					{
						output.addKind(SpecificationKind.Dimension);
					}
					else if (FormulaConstants.isFormulaError(error))
					{
						output.addKind(SpecificationKind.Formula);
					}
				}
				else if (passed)
				{
					// When nothing specific is expected (no assertions, XBRL errors, error
					// captions, error list or anchors, and validity not expected false), the
					// variation passes only if no errors were found.
					if (this.getResult().getAllAssertions().isEmpty() && this.getResult().getXbrlErrors().isEmpty() && this.getResult().getErrorCaptions().isEmpty())
					{
						if (result.expected() == null || result.expected())
						{
							if (result.getErrors().length == 0 && result.getXbrlErrors().size() == 0)
							{
								if (this.getResult().getExpectedAnchors().isEmpty())
								{
								    passed = !output.foundErrors();
								}
							}
						}
					}
				}

				// An expected instance makes the pass flag depend only on the instance comparison,
				// replacing earlier outcomes; a missing output instance is a failure.
				InstanceFile instance = this.getResult().getExpectedInstance();
				if (instance != null)
				{
					output.addKind(SpecificationKind.Formula);
					if (output.getOutputInstance() != null)
					{
						XbrlDocument doc = output.getOutputInstance().getOwnerDocument();
						doc.prependChild(doc.createComment("GBICC XBRL Process Engine (XBRL-CORE) " + sdt.format(new Date())));
						output.getOutputInstance().getOwnerDTS().setProperty("Word-Conformance-Cmp", true);
						passed = output.compareInstance(instance.getAbsolutePath());
						if (!passed)
						{
							// A mismatching output is saved beside the expected file: ".xml" is
							// removed and "_" plus a minute timestamp is appended, as in
							// "exp_<yyyyMMdd-HHmm>.xml".
							String fileName = HttpUtility.toLocalPath(StringUtils.removeEnd(instance.getAbsolutePath(),".xml")) + "_" + getNamespaceContext() + ".xml";

							try
							{
								doc.save(fileName);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						passed = false;
						System.err.println("抽取实例文档失败！！！");
					}
				}
				List<ResultAnchor> anchors = this.getResult().getExpectedAnchors();
				if (anchors != null && !anchors.isEmpty() && output.getWordDocument() != null)
				{
					WordDocument wdDoc = output.getWordDocument();
					// The control cache is cleared so that name lookups below see the document as
					// it is after the run.
					wdDoc.clearControlCache();
					for (ResultAnchor ra : anchors)
					{
						boolean foundSelfTarget = false;
						String tag = ra.getTag();
						if (!StringUtils.isEmpty(tag))
						{
							int targetCount = ra.getTargetCount();
							int controlCount = 0;
							Iterable<IWordControl> controls = wdDoc.getContentControlsFromName(tag);
							for (IWordControl ctrl : controls)
							{
								// 被删除的标签删除并不会立即回收，将导致不能找到目标控件
								if (!ctrl.getDom().isRooted())
								{
									continue;
								}
								// Only rooted controls are counted, so targetCount is compared
								// against live controls.
								controlCount++;
								WdCell cell = ctrl.getTargetCell();
								// Row and column both -1 mean that any live control with the tag
								// satisfies the anchor, wherever it sits.
								if (ra.getRow() == -1 && ra.getCol() == -1)
								{
									foundSelfTarget = true;
								}
								else
								{
									// Otherwise the control's cell must be in the expected row,
									// and a logic cell of that row must contain it at the expected
									// logic column, so merged cells are matched by their logic
									// column.
									if (cell != null && cell.getRowIndex() == ra.getRow())
									{
										for (WdLogicCell lc : cell.getOwnerTable().getLogicTable().getRow(ra.getRow()).getCells())
										{
											if (lc.Contains(cell) && lc.getLogicColumnIndex() == ra.getCol())
											{
												foundSelfTarget = true;
											}
										}
									}
								}
							}
							// A non-zero targetCount also demands exactly that many live controls,
							// even when a matching position was found.
							if (targetCount != 0 && targetCount != controlCount)
							{
								foundSelfTarget = false;
							}
						}
						else if(ra.getCommentCount() != -1)
						{
							// Without a tag, the anchor checks the comment count; a document with
							// no comments part counts as zero comments.
							int	comments = 0;
					        CommentsDocument cmtsDoc = wdDoc.getCommentsDocument();
					        if(cmtsDoc != null)
					        	comments = cmtsDoc.getAllComments().size();
					        foundSelfTarget = ra.getCommentCount() == comments;
						}
						// An anchor with neither a tag nor a comment count never sets the flag and
						// therefore fails here.
						if (!foundSelfTarget)//控件未找到
						{
							passed = false;
							System.err.println("未找到控件：" + ra.getTag() + " " + ra.getInnerText());
						}
					}
				}
				Iterable<AssertionTests> assertions = this.getResult().getAllAssertions();

				for (AssertionTests at : assertions)
				{
					output.addKind(SpecificationKind.Formula);
					IAssertionResult ar = output.getAssertionResults().get(at.getAssertionID());
					if (ar != null)
					{
						// Both the satisfied and not-satisfied counts must match the actual
						// assertion result.
						passed = at.getCountNotSatisfied() == ar.getCountNotSatisfied() && at.getCountSatisfied() == ar.getCountSatisfied() && passed;
					}
					else
					{
						// An assertion that produced no result passes only if zero counts were
						// expected for it.
						passed = at.getCountNotSatisfied() == 0 && at.getCountSatisfied() == 0 && passed;
					}

					if (!passed)
					{
						System.err.println("AssertionTests not satisfied." + this.getEntryFile());
					}
				}

				if (this.getResult() != null && this.getResult().getResultFile() != null)
				{
					output.addKind(SpecificationKind.Xbrl21);
					String factsFile = this.getResult().getResultFile().getAbsolutePath();
					String localFile = HttpUtility.toLocalPath(factsFile);
					// The compare file strips ".xml" and then ".xbrl", ignoring case, and adds
					// "_ptv.xml", so "a.xbrl" becomes "a_ptv.xml".
					String ptvFile = StringUtils.removeEndIgnoreCase(StringUtils.removeEndIgnoreCase(localFile, ".xml"), ".xbrl") + "_ptv.xml";
					// The expected file's type decides whether a facts document or a PTV document
					// is generated from the output.
					String rt = Result.getResultFileType(localFile);
					XbrlDocument doc = null;
					if("facts".equals(rt))
					{
						doc = output.createFactsDocument();
					}
					else
					{
						doc = output.createPtvDocument();
					}
					if(doc != null)
					{
						try
						{
							doc.prependChild(doc.createComment("GBICC XBRL Process Engine (XBRL-CORE) " + sdt.format(new Date())));
							doc.save(ptvFile);
							output.setTestResultFile(ptvFile);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						// The comparison runs even if saving failed, and then compares against
						// whatever file is already at that path.
						boolean cmp = TestHelper.compare(localFile, ptvFile);
						if(!cmp)
						{
							passed = false;
						}
					}
				}
				Error[] expected = result.getErrors();

				// Message checks run only while the variation is still passing and stop at the
				// first mismatch; errors without a match pattern are skipped.
				if (passed && result.isExpected() && expected.length > 0)
				{
					for (Error e : expected)
					{
						String s = e.getMatch();
						if(!StringUtils.isEmpty(s))
						{
							if(!output.matchMessage(s, e.getInnerText()))
							{
								System.err.println("NOT FOUND ERROR: " + e.getInnerText());
								passed = false;
								break;
							}
						}
					}
				}
				// Each expected XBRL error, caption and log message must match an output message;
				// each list is checked only while passed is still true.
				List<TestXbrlError> xErrors = result.getXbrlErrors();
				if (passed && xErrors.size() > 0)
				{
					for (TestXbrlError e : xErrors)
					{
						if(!output.matchMessage(e))
						{
							System.err.println("NOT MATCH ERROR: " + e.toString());
							passed = false;
							break;
						}
					}
				}
				List<TestErrorCaption> cErrors = result.getErrorCaptions();
				if (passed && cErrors.size() > 0)
				{
					for (TestErrorCaption e : cErrors)
					{
						if(!output.matchMessage(e))
						{
							System.err.println("NOT MATCH ERROR: " + e.toString());
							passed = false;
							break;
						}
					}
				}
				List<TestLogMessage> lErrors = result.getTestLogMessages();
				if (passed && lErrors.size() > 0)
				{
					for (TestLogMessage e : lErrors)
					{
						if(!output.matchMessage(e))
						{
							System.err.println("NOT MATCH ERROR: " + e.toString());
							passed = false;
							break;
						}
					}
				}
				// setTestResult also prints the verdict and propagates it to the parent target.
				this.setTestResult(Boolean.valueOf(passed));

	            this.refresh();
			}

			return output;
		}

		return null;
	}

	/**
	 * Builds a local-time stamp: the year, two-digit month and day, a dash, then two-digit hour
	 * and minute, so 9:05 gives "0905" after the dash.
	 */
	String getNamespaceContext()
	{
		StringBuilder sb = new StringBuilder();
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		sb.append(year).append(StringUtils.leftPad(Integer.toString(month), 2, '0')).append(StringUtils.leftPad(Integer.toString(day), 2, '0'));
		sb.append("-").append(StringUtils.leftPad(Integer.toString(hour), 2, '0')).append(StringUtils.leftPad(Integer.toString(minute), 2, '0'));

		return sb.toString();
	}

	/**
	 * Shared formatter used for the timestamp comment prepended to saved documents.
	 */
	public static SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	@Override
	public void test(TestServerContext ctx, ExecutorService executor)
	{
		this.run(ctx, executor);
	}

	/**
	 * Formula checking is needed when an expected instance or any assertion test is declared.
	 */
	public boolean isCheckFormula()
	{
		Result r = getResult();
		if (r != null)
		{
			if (r.getExpectedInstance() != null || r.hasAssertionTest())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Judges a formula run given directly as a summary and output instance, without a TestRunner;
	 * it returns true when no Result child exists.
	 */
	public boolean isSatisfied(FormulaSummary actual, XbrlInstance output)
	{
		boolean passed = true;
		Result result = this.getResult();
		if (result != null)
		{
			// XBRL 2.1 validation of the output runs only when invalidity or errors are expected.
			if ((result.expected() != null && !result.expected()) || result.getErrors().length > 0)
			{
				if (output != null)
				{
					output.validateXbrl21();
				}
			}

			InstanceFile instance = result.getExpectedInstance();
			// An expected instance with no output instance fails at once.
			if (instance != null && output == null)
			{
				passed = false;
			}
			else if (instance != null)
			{
				XbrlLoader loader = new XbrlLoader();

				// The expected instance is loaded against the output's DTS so both share the same
				// taxonomy for the comparison.
				IXbrlDocument d = loader.loadInstance(instance.getAbsolutePath(), output.getOwnerDTS());
				if (d != null)
				{
					XbrlDocument expectedDocument = null;
					if (d instanceof XbrlDocument)
					{
						expectedDocument = (XbrlDocument) d;
					}
					if (expectedDocument != null)
					{
						XbrlInstance ei = null;
						if (expectedDocument.getDocumentElement() instanceof XbrlInstance)
						{
							ei = (XbrlInstance) expectedDocument.getDocumentElement();
						}
						if (ei != null)
						{
							passed = ei.consistentWith(output) && passed;
							if (!passed)
							{
								// A mismatching output is saved next to the expected file with
								// "_o.xml" appended to its full name.
								String fileName = HttpUtility.toLocalPath(ei.getOwnerDocument().getBaseURI()) + "_o.xml";
								try
								{
									output.getOwnerDocument().save(fileName);
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

			// 判断是否满足断言情况：执行结果与预期结果一致。
			Iterable<AssertionTests> assertions = result.getAllAssertions();

			for (AssertionTests at : assertions)
			{
				IAssertionResult ar = (IAssertionResult) actual.getAssertionResults().get(at.getAssertionID());
				if (ar != null)
				{
					passed = at.getCountNotSatisfied() == ar.getCountNotSatisfied() && at.getCountSatisfied() == ar.getCountSatisfied() && passed;
				}
				else
				{
					passed = at.getCountNotSatisfied() == 0 && at.getCountSatisfied() == 0 && passed;
				}
			}
		}
		return passed;
	}

	@Override
	public void setTestResult(Boolean value)
	{
		// Null resets the stored verdict; otherwise the value is AND-ed with it, so one failure
		// keeps the variation failed until the next reset.
		testResult = value == null ? null : Boolean.valueOf(testResult == null ? value : (testResult & value));
		if(testResult != null)
		{
			if(!testResult)
			{
				System.err.println("FAIL: "+getDescription());
			}
			else
			{
				System.out.println("SUCC: "+getDescription());
			}
		}
		// Only non-null verdicts propagate, so the parent's own accumulation is not reset from
		// here.
		if (value!=null && this.parent instanceof ITestTarget)
		{
			ITestTarget p = (ITestTarget) this.parent;
			p.setTestResult(value);
		}
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getDescription()
	{
		if (description == null&&children!=null)
		{
			for (AbstractNode d : children)
			{
				if (d instanceof CommonElement)
				{
					CommonElement e = (CommonElement) d;
					if ("description".equals(e.localName))
					{
						description = e.getInnerText();
						// Only one leading newline is removed; the description is still cached
						// after this.
						if(description.length() != 0 && description.charAt(0) == '\n')
							description = description.substring(1);
					}
				}
			}
		}

		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The first Result child is cached; later Result children are ignored.
	 */
	public Result getResult()
	{
		if (result == null && this.children != null)
		{
			for (AbstractNode n : this.children)
			{
				if (n instanceof Result)
				{
					result = (Result) n;
					break;
				}
			}
		}

		return this.result;
	}
	public	String	getResutAsString()
	{
		Result r=getResult();
		if(r!=null)
		{
			return r.getExpectedAsString();
		}
		return null;
	}
	/**
	 * Produces "[mark] id: name", using the first line of the trimmed description when the name is
	 * empty, and omits the mark when there is no Result.
	 */
	@Override
	public String toString()
	{
		String id = this.getId();
		String label = id == null ? "" : id;

		String name = this.getName();
		
		if(StringUtils.isEmpty(name))
		{
			name = this.getDescription();
			if(!StringUtils.isEmpty(name))
			{
				name = name.trim();
				int p = name.indexOf("\n");
				if(p != -1)
				{
					name = name.substring(0, p);
				}
			}
		}
		
		label += StringUtils.isEmpty(name) ? "" : (": " + name);
		Result r = getResult();
		if (r != null)
		{
			// The mark is √ when validity is expected true, or when it is unset and no error QName
			// is given; it is × when validity is expected false or an error QName is present.
			boolean err = true;
			if(r.expected() != null)
			{
				err = r.expected().booleanValue();
			}
			else if(r.getErrorQName() != null && !r.getErrorQName().isEmpty())
			{
				err = false;
			}
			label = "[" + (err ? "√" : "×") + "] " + label;
		}
		return label;
	}

	public void setResult(Result _result)
	{
		this.result = _result;
	}

	/**
	 * The first Data child is cached; appendChild may also have set it directly.
	 */
	public Data getData()
	{
		if (data == null && this.children != null)
		{
			for (AbstractNode n : this.children)
			{
				if (n instanceof Data)
				{
					data = (Data) n;
					break;
				}
			}
		}
		return data;
	}

	public void setData(Data data)
	{
		this.data = data;
	}

	@Override
	protected void setAttribute(String Uri, String prefix, String localName, String value)
	{
		if ("name".equals(localName))
		{
			this.name = value;
		}
		else if ("id".equals(localName))
		{
			this.id = value;
		}
		else if ("draft".equals(localName))
		{
			// XML boolean parsing of the draft attribute; unknown attributes fall through to the
			// base class.
			this.draft = XmlBoolean.valueOf(value);
		}
		else if ("actions".equals(localName))
		{
			this.actions = value;
		}
		else
			super.setAttribute(Uri, prefix, localName, value);
	}

	/**
	 * Children are taken from the Data element, so code using this override sees test files and
	 * parameters, not the variation's own elements.
	 */
	@Override
	public List<AbstractNode> getChildren()
	{
		Data d = this.getData();
		if (d != null)
			return d.getChildren();
		return null;
	}

	public List<XbrlFile> getFiles()
	{
		Data d = this.getData();
		if (d != null)
			return d.getFiles();
		return null;
	}

	/**
	 * Each Parameter child is evaluated into a map keyed by its QName; a later parameter with the
	 * same name replaces an earlier one.
	 */
	public Map<QName, ItemSequence> getParamValues()
	{
		Map<QName, ItemSequence> paramValues = new HashMap<QName, ItemSequence>();
		Data d = this.getData();
		if (d != null)
		{
			if (d.getChildren() != null)
			{
				for (AbstractNode p : d.getChildren())
				{
					if (p instanceof Parameter)
					{
						try
						{
							Parameter pn = (Parameter) p;
							paramValues.put(pn.getParameterName(), pn.execute());
						}
						catch (Exception e)
						{
							// A failing parameter is logged and left out of the map, and the rest
							// still run.
							LogWatch.error(e);
						}
					}
				}
			}
		}
		return paramValues;
	}

	@Override
	public String getImageKey()
	{
		return "IMG_OBJS_INFO_TSK";
	}

	@Override
	public AbstractNode appendChild(AbstractNode childElement)
	{
		// Conformance files are also recorded in Data (created if absent) while being appended as
		// ordinary children.
		if(childElement instanceof ConformanceFile)
		{
			Data data = getData();
			if(data == null)
			{
				data = new Data();
				setData(data);
			}
			data.addFile((ConformanceFile)childElement);
		}
		return super.appendChild(childElement);
	}
	public String getActions()
	{
		return actions;
	}

	public void setActions(String a)
	{
		this.actions = a;
	}

}
