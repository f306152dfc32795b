// Stand-in for the host's com.talmetra.cemodel.CEAbstractAlgoAttributes: working replacement (an algorithm's settings as @AdaptableField fields).
package com.talmetra.cemodel;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;

public class CEAbstractAlgoAttributes implements IAdaptableObject
{
	private AdaptableHelper helper;

	private AdaptableHelper helper()
	{
		if (helper == null) // made on first use: subclass initializers already call getFieldInfo
			helper = new AdaptableHelper(this);
		return helper;
	}

	/** Enables or disables the named field in the settings UI. */
	public void setEnabled(String name, boolean enabled)
	{
		helper().setEnabled(name, enabled);
	}

	@Override
	public AbstractAdapter<String> getLabelAdapter()
	{
		return helper().getLabelAdapter();
	}

	@Override
	public String getLabel()
	{
		return helper().getLabel();
	}

	@Override
	public void updateAll()
	{
		helper().updateAll();
	}

	@Override
	public FieldInfo getFieldInfo(String name)
	{
		return helper().getFieldInfo(name);
	}

	@Override
	public FieldInfo[] getFieldInfos()
	{
		return helper().getFieldInfos();
	}
}
