// Stand-in for the host's com.talmetra.cemodel.CEAbstractLayerImporter: working replacement (import checks on the scene's extent, origin and coordinate system).
package com.talmetra.cemodel;

import com.talmetra.coords.CoordSys;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.math.Vector3D;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public abstract class CEAbstractLayerImporter
{
	public static final String WOBBLE_MSG = "The imported data is too far away from the scene's other content: the scene would become too large for precise display.";
	public static final String WOBBLE_MSG_GEOREF = WOBBLE_MSG + " Check the georeference of the data and of the scene.";
	public static final String WOBBLE_MSG_SCENE_TOO_LARGE = "The imported data is too large for precise display.";

	/** Tells the user why an import failed (a dialog on the UI thread, else standard error). */
	public static void warnForImportFailure(String message)
	{
		if (Display.getCurrent() != null)
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Import failed", message);
		else
			System.err.println("Import failed: " + message);
	}

	/**
	 * The model's bounds in world coordinates joined with bbox (world coordinates) moved by offset, or null if the
	 * model has no content yet (nothing to compare with).
	 */
	public static C3DBoundingBox computeNewModelBBox(CEModel model, Vector3D offset, C3DBoundingBox bbox)
	{
		C3DBoundingBox render = CEModelUtilities.compModelBoundingBox(model);
		if (!render.isValid())
			return null;
		Vector3D min = model.getOrigin().render2wc(render.getMinX(), render.getMinY(), render.getMinZ());
		Vector3D max = model.getOrigin().render2wc(render.getMaxX(), render.getMaxY(), render.getMaxZ());
		C3DBoundingBox r = new C3DBoundingBox();
		r.add((float) min.c[0], (float) min.c[1], (float) min.c[2]);
		r.add((float) max.c[0], (float) max.c[1], (float) max.c[2]);
		if (bbox.isValid())
		{
			float dx = (float) offset.c[0], dy = (float) offset.c[1], dz = (float) offset.c[2];
			r.add(bbox.getMinX() + dx, bbox.getMinY() + dy, bbox.getMinZ() + dz);
			r.add(bbox.getMaxX() + dx, bbox.getMaxY() + dy, bbox.getMaxZ() + dz);
		}
		return r;
	}

	/** Moves the render origin to the centre of the joined world bounds if that is too far from it for float coordinates. */
	public static void adjustOrigin(CEModel model, C3DBoundingBox newModelBBox)
	{
		model.relocateTo(newModelBBox);
	}

	/** Gives the scene the coordinate system of the import if it has none yet. */
	public static void setCS(CEModel model, CoordSys cs)
	{
		model.getSceneCS(cs);
	}
}
