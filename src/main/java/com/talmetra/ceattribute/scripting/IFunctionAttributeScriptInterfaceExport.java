/*
 * Contract for script-side exporters that take objects and an interactive flag.
 */
package com.talmetra.ceattribute.scripting;

import org.eclipse.core.commands.ExecutionException;

public interface IFunctionAttributeScriptInterfaceExport {
	public void export(Object objects, boolean interactive) throws ExecutionException;
}
