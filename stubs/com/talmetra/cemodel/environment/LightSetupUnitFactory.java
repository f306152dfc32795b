// Stand-in for the host's com.talmetra.cemodel.environment.LightSetupUnitFactory: plain (the scene's light set-up unit type; no lights drawn).
package com.talmetra.cemodel.environment;

import org.corebounce.lib3d2.units.IC3DRenderContentUnit;

public class LightSetupUnitFactory
{
	/** The render unit that sets up the scene's lights. */
	public abstract static class LightSetupContentUnit implements IC3DRenderContentUnit
	{
	}
}
