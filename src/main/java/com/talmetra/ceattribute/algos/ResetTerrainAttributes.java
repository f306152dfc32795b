/*
 * Holds the settings for resetting terrain: where to reset and whether a border ring around the
 * shapes is reset too, with the border option enabled only for the SELECTION constraint.
 */
package com.talmetra.ceattribute.algos;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;

public class ResetTerrainAttributes extends AbstractTerrainAlgoAttributes {
	public static enum Constraint {
		EVERYWHERE("Everywhere"),
		SELECTION("Inside selected shapes only");
		private final String NAME;
		Constraint(String name) {
			NAME = name;
		}
		
		@Override
		public String toString() {
			return NAME;
		}
	}

	@AdaptableField(
			name = F_CONSTRAINT,
			flags = Flags.Flag.FIXED_LIST,
			prefix = "b0"
	)
	public Constraint getConstraint() { return CONSTRAINT; }

	@AdaptableField(
			name = F_CONSTRAINT
	)
	public void setConstraint(Constraint constraint) { 
		// The "Add border" string must match the name in ADD_BORDER's field annotation; assigning
		// CONSTRAINT directly skips this enable update.
		CONSTRAINT = constraint;
		// update child status
        setEnabled("Add border", constraint == Constraint.SELECTION);
	}

	public Constraint CONSTRAINT = Constraint.EVERYWHERE;

	private static final String F_CONSTRAINT = "Constraint";

	@AdaptableField(
		name = "Add border",
		tooltip = "If enabled, a small border region around the shapes is reset, too.",
		prefix = "c0"	
	)
	public boolean ADD_BORDER;
}
