// Stand-in for the host's com.esri.lang.cga.CGAException: working replacement (errors of the layer function interpreter).
package com.esri.lang.cga;

public class CGAException extends Exception
{
	public CGAException(String message)
	{
		super(message);
	}

	/** A value could not be computed (e.g. no image for a channel). */
	public static class CannotEvaluate extends CGAException
	{
		public CannotEvaluate(String message)
		{
			super(message);
		}
	}

	/** An operand or result has the wrong type. */
	public static class IllegalType extends CGAException
	{
		public IllegalType(String message)
		{
			super(message);
		}
	}

	/** A function got the wrong number of arguments. */
	public static class IllegalParameter extends CGAException
	{
		public IllegalParameter(String message)
		{
			super(message);
		}
	}

	/** The code could not be parsed. */
	public static class UnexpectedToken extends CGAException
	{
		public UnexpectedToken(String message)
		{
			super(message);
		}
	}

	/** The evaluation class could not be generated. */
	public static class ClassFormatError extends CGAException
	{
		public ClassFormatError(String message)
		{
			super(message);
		}
	}
}
