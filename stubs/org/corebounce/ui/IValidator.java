// Stand-in for the host's org.corebounce.ui.IValidator: working replacement.
package org.corebounce.ui;

public interface IValidator<T>
{
	/** @return null if valid, else the message saying why not */
	String isValid(T value);
}
