/*
 * Scans the OpenXML package behind a slide document for relationships that point at external local
 * files, and records each one as an error on the validation result. validate runs the checks and
 * logs and swallows any exception; checkExternalReferences finds the main document part and its
 * slide parts and hands each to checkRelationships, which emits messages through reportError. Both
 * fields must be assigned before validate is called: a null document means nothing is checked, and
 * a null result means findings are dropped.
 */
package org.dalvibex.slide.report;

import java.net.URI;

import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.ValidateResult;

class SlideLinkValidator
{
	SlideDocument slideDocument;
	ValidateResult validateResult;

	void validate()
	{
		try
		{
			checkExternalReferences();
			checkReserved();
		}
		catch (Exception e)
		{
			LoggingService.Error(e);
		}
	}

	private void checkReserved()
	{
	}

	private void reportError(XbrlMessage msg)
	{
		if (this.validateResult != null)
		{
			this.validateResult.addError(msg, null);
		}
	}

	private void checkExternalReferences()
	{
		if (slideDocument == null)
			return;

		OPCPackage openPackage = slideDocument.getOpenXmlPackage();
		if (openPackage == null)
			return;

		// Package-level officeDocument relationships lead to the main part; its target is resolved
		// against the root, so a target of ppt/presentation.xml names the part
		// /ppt/presentation.xml.
		String relTypeStr = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument";
		PackagePart slidePart = null;
		for (PackageRelationship relt : openPackage.getRelationshipsByType(relTypeStr))
		{
			try
			{
				slidePart = openPackage.getPart(PackagingURIHelper.createPartName(PackagingURIHelper
						.resolvePartUri(new URI("/"), relt.getTargetURI())));

				checkRelationships(
						slidePart, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject");

				// OLE links sit on the individual slide parts, so each slide is checked as well.
				for (PackageRelationship slideRel : slidePart.getRelationshipsByType(
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide"))
				{
					// Slide targets are relative to the main part, so they are resolved against
					// its part name before the part is looked up.
					checkRelationships(openPackage.getPart(PackagingURIHelper.createPartName(PackagingURIHelper
							.resolvePartUri(slidePart.getPartName().getURI(), slideRel.getTargetURI()))),
							oleObjectRelType);
				}

				checkRelationships(
						slidePart, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");

			}
			catch (Exception e)
			{
				// A failure on one relationship, including a part that cannot be found, is printed
				// and the loop moves on to the next relationship.
				e.printStackTrace();
				continue;
			}
		}
	}

	static String oleObjectRelType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject";

	private void checkRelationships(PackagePart slidePart, String relTypeStr)
	{
		if (slidePart == null)
			return;

		if (StringUtils.isEmpty(relTypeStr))
			return;

		try
		{
			for (PackageRelationship relt : slidePart.getRelationshipsByType(relTypeStr))
			{
				if (relt.getTargetMode() == TargetMode.EXTERNAL
						&& relt.getTargetURI().toString().startsWith("file://")
						&& StringUtils.equals(
								relt.getRelationshipType(), oleObjectRelType))
				{
					XbrlMessage msg = new XbrlMessage("OpenXML", "报告中不能引用外部文件！" + relt.getTargetURI(), MsgLevel.Error,
							null);
					reportError(msg);
				}
			}
		}
		catch (InvalidFormatException e)
		{
			e.printStackTrace();
		}
	}

}
