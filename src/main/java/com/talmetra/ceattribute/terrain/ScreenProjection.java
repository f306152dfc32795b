/*
 * Projects world points to viewport pixel coordinates plus depth. Each point goes through the
 * context's model-view matrix and a sign-adjusted projection matrix, and is divided by w. It is
 * then mapped from [-1,1] to [0,1] with y flipped, and scaled by the viewport size.
 */
package com.talmetra.ceattribute.terrain;

import java.util.Arrays;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.math.Vector4D;
import org.corebounce.ui.hid.UIProjection;
import org.corebounce.ui.hid.UIRectangle;
import org.corebounce.ui.hid.UIVector;

public class ScreenProjection {

	public static List<UIProjection> getProjectedPoints(final Vector3Df[] points, final C3DContext context) {

		return Arrays.stream(points).map(p -> getProjectedPoint(p, context)).toList();
	}

	public static UIProjection getProjectedPoint(final Vector3Df point, final C3DContext context) {

		Vector4D viewCoords = new Matrix4x4(context.mvMat)
				.multiply4v(new Vector4D(point.x(), point.y(), point.z(), 1.0), null);

		// flip p_x and p_y by the sign of the view z to fix back facing points
		final Matrix4x4 tmpProjMat = new Matrix4x4(context.projMat);
		// An m32 of zero selects the factor 1, so no flip is applied; otherwise points with
		// positive view z get x and y mirrored before projection.
		final double signum = (tmpProjMat.m32 == 0.0) ? 1
				: -Math.signum(viewCoords.z());
		tmpProjMat.scale(signum, signum, 1.0);

		// project to ndc
		Vector4D projCoords = tmpProjMat.multiply4v(viewCoords, null);

		// ndc to p
		// p is in [0,1]^3
		final double pW = projCoords.w();
		if (pW != 0.0) {
			projCoords.mulEq(1.0 / pW);
		} else {
			// With w of zero the point has no finite projection, so all three coordinates become
			// positive infinity.
			projCoords.set(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, viewCoords.w());
		}
		// For example, ndc x of -1 maps to 0 and 1 maps to 1, while ndc y of 1 maps to 0, the top.
		projCoords.mulEq(0.5, -0.5, 0.5, 1.0);
		projCoords.addEq(0.5, 0.5, 0.5, 0.0);

		UIRectangle viewport = context.getViewport();
		projCoords.mulEq(viewport.getSize().getGL().x(), viewport.getSize().getGL().y(), 1.0, 1.0);

		return new UIProjection(
				UIVector.fromGL((float) projCoords.x(), (float) projCoords.y()),
				(float) projCoords.z());
	}
}
