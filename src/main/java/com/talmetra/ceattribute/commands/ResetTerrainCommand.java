/*
 * Command that runs ResetTerrain as a non-modal interactive algorithm. It hands out one attributes
 * instance on every call as the initial settings and builds a fresh one for the defaults; unlike
 * AlignTerrainCommand it adds no enablement logic of its own.
 */
package com.talmetra.ceattribute.commands;

import com.talmetra.ceattribute.algos.ResetTerrain;
import com.talmetra.ceattribute.algos.ResetTerrainAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class ResetTerrainCommand extends CEAlgoCommand<ResetTerrainAttributes, ResetTerrain> {
	private ResetTerrainAttributes attr = new ResetTerrainAttributes();
	
	public ResetTerrainCommand() {
		super(Mode.INTERACTIVE_NON_MODAL);
	}

	@Override
	protected ResetTerrainAttributes getInitialAttributes() {
		return attr;
	}

	@Override
	protected ResetTerrainAttributes getDefaultAttributes() {
		return new ResetTerrainAttributes();
	}

	@Override
	protected ResetTerrain createAlgorithm() {
		return new ResetTerrain();
	}
}
