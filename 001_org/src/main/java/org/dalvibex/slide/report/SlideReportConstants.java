/*
 * Namespace URIs and qualified names shared by the slide report code, kept as static constants so
 * callers build and compare names against one set of values.
 */
package org.dalvibex.slide.report;

import system.qizx.xdm.IQName;

public class SlideReportConstants
{

	public static final String MappingURI = "http://mapping.presentation.org/2012/mapping";
	public static final String TemplateURI = "http://mapping.presentation.org/2012/template";
	public static final String SectionCustomizeURI = "http://mapping.presentation.org/2014/section/customize";
	public static final String BindingURI = "http://mapping.presentation.org/2012/binding";
	public static final String OutlineURI = "http://mapping.presentation.org/2014/outline";
	public static final String xbrldiURI = "http://dalvibex.org/2006/xbrldi";
	public static final String GbiccNamespaceURI = "http://www.gbicc.net";

	/**
	 * id and tag are qualified names in the GbiccNamespaceURI namespace, created once when the
	 * class loads.
	 */
	public static final IQName id = IQName.get(GbiccNamespaceURI, "id");
	public static final IQName tag = IQName.get(GbiccNamespaceURI, "tag");

	public static final String presentationFormulaURI = "http://mapping.presentation.org/2014/formula/naming";
	public static final String presentationFormulaPrefix = "fnm";
}
