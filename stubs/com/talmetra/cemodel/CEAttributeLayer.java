// Stand-in for the host's com.talmetra.cemodel.CEAttributeLayer: working replacement (a layer defined by its function attribute).
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;

/** A layer whose content is its function attribute (of type T). */
public abstract class CEAttributeLayer<T extends CEAttribute> extends CELayer
{
	protected CEAttributeLayer()
	{
	}

	protected CEAttributeLayer(CEJournal journal)
	{
		super(journal);
	}
}
