// Stand-in for the host's org.corebounce.caf.IAdaptableObject: working replacement.
package org.corebounce.caf;

/** An object whose @AdaptableField properties can be edited generically. */
public interface IAdaptableObject
{
	AbstractAdapter<String> getLabelAdapter();

	String getLabel();

	/** Tells the updaters of every field. */
	void updateAll();

	/** @return the field of that name, or null */
	FieldInfo getFieldInfo(String name);

	/** @return the fields ordered by prefix */
	FieldInfo[] getFieldInfos();
}
