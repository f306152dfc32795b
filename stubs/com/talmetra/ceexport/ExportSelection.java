// Stand-in for the host's com.talmetra.ceexport.ExportSelection: plain (the objects an export writes, in order).
package com.talmetra.ceexport;

import java.util.ArrayList;

public class ExportSelection extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;

	public ExportSelection()
	{
	}
}
