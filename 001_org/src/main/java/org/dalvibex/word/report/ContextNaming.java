/*
 * Lists the context naming schemes a report can select.
 */
package org.dalvibex.word.report;

public enum ContextNaming
{
	Default,
	SSE,
	CROSS,
	GMJJ,
	SSF;

	/**
	 * 解析
	 */
	public static ContextNaming parse(String value)
	{
		// Matches ignoring case; null, empty or unknown text yields Default.
		if ("SSE".equalsIgnoreCase(value))
		{
			return ContextNaming.SSE;
		}
		else if ("CROSS".equalsIgnoreCase(value))
		{
			return ContextNaming.CROSS;
		}
		else if ("SSF".equalsIgnoreCase(value))
		{
			return ContextNaming.SSF;
		}
		else if ("GMJJ".equalsIgnoreCase(value))
		{
			return ContextNaming.GMJJ;
		}
		return ContextNaming.Default;
	}
}
