// Stand-in for the host's com.talmetra.lang.cga.ICGACompilerListener: working replacement (told when function code was compiled).
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAFunctionEnvironment;

import org.corebounce.io.XFile;

public interface ICGACompilerListener
{
	/**
	 * @param file the compiled function file
	 * @param errorMessage null when the code compiled, else the first error ("line n: ...")
	 * @param env the compiled definitions; empty when there was an error
	 */
	void compiled(XFile file, String errorMessage, CGAFunctionEnvironment env);
}
