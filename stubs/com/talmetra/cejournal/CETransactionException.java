// Stand-in for the host's com.talmetra.cejournal.CETransactionException: working replacement (a failed scene read/write step).
package com.talmetra.cejournal;

public class CETransactionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CETransactionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
