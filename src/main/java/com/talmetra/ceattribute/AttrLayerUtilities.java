package com.talmetra.ceattribute;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.ceexport.ExportSelection;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cga.CETransientLayerSource;
import com.talmetra.lang.cga.CELibProjectNature;

import java.util.Collection;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.math.LinearInterpolation;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;

public class AttrLayerUtilities {

	/**
	 * Resolved when the class is loaded. getDefault creates the plugin if it is not yet
	 * initialized.
	 */
	final static Log log = Activator.getDefault().log;
	
	/**
	 * Filters the input objects for terrains
	 */
	public static ExportSelection filterTerrains(Collection<?> objects){
		ExportSelection terrains = new ExportSelection();
		for(Object obj: objects){
			if(obj instanceof CEFunctionAttributeLayer
					&& ((CEFunctionAttributeLayer) obj).isTerrainLayer()){
				terrains.add((CEFunctionAttributeLayer) obj);
			}
		}
		return terrains;
	}

	/**
	 * Selects by HeightmapAttribute rather than isTerrainLayer. The identity set drops only
	 * repeats of the same object.
	 */
	public static Set<CEFunctionAttributeLayer> filterTerrainLayers(Collection<?> objects){
		Set<CEFunctionAttributeLayer> terrains = new IdentityHashSet<CEFunctionAttributeLayer>();
		for(Object obj: objects){
			if(obj instanceof CEFunctionAttributeLayer
					&& ((CEFunctionAttributeLayer)obj).getFunctionAttribute() instanceof HeightmapAttribute){
				terrains.add((CEFunctionAttributeLayer) obj);
			}
		}
		return terrains;
	}

	/**
	 * Takes the given CEFunctionAttributeLayer and converts it's function
	 * attribute into a simple quad, textured with the attribute pixmap.
	 * 
	 * @param layer
	 *            function attribute layer to be converted
	 * @return a non-evaluated derivable instance (last step of cga
	 *         interpretation) containing forwarding info to layer and just the
	 *         deformed reference square geometry, or null if the layer has no
	 *         function attribute.
	 * @throws a
	 *             {@link ClassCastException} if the given
	 *             {@link CEFunctionAttributeLayer} does not hold a
	 *             PixmapAttribute.
	 * @warning if the pixmap cannot be resolved, the quad is created without
	 *          texture coordinates and material.
	 */
	public static IDerivable createDerivableFromPixmapAttrLayer(
			CEFunctionAttributeLayer layer) {
		// Casting null succeeds, so a layer without an attribute reaches the null check; any other
		// type throws here.
		PixmapAttribute pixmapAttribute = (PixmapAttribute) layer.getFunctionAttribute();
		if (pixmapAttribute == null)
			return null;

		// assuming positions of unit reference plane
		float[] positions = { //
				0f, 0f, 0f, //
				1f, 0f, 0f, //
				1f, 0f, 1f, //
				0f, 0f, 1f,//
		};
		// V is flipped relative to z: vertex 0 at z=0 gets v=1.
		float[] uv = { //
				0.0f, 1.0f, //
				1.0f, 1.0f, //
				1.0f, 0.0f, //
				0.0f, 0.0f, //
		};
		// exchange 2nd and 4th vertex to get the clockwise rotated vertex
		// sorting
		int[] indices = { 0, 3, 2, 1 };
		int[] uvidx = indices;
		int[] vertexcount = { indices.length };

		Vector3Df[] data = CEFunctionAttributeLayer.transScaleFromBounds(
				layer.getOrigin(), layer.getBoundsWC(), layer.getYOffset());
		Vector3Df t = data[0];
		Vector3Df s = data[1];
		// transform and scale points according translate and scale
		float minx = t.x();
		float miny = t.y();
		float minz = t.z();
		float maxx = minx + s.x();
		float maxz = minz + s.z();
		int nVerts = positions.length / 3;
		for (int i = 0; i < nVerts; ++i) {
			// Maps the unit square onto the bounds. With minx=10 and s.x()=4, x goes from 0 to 10
			// and from 1 to 14. All y values are 0, so the quad lies flat at miny.
			positions[3 * i] = LinearInterpolation.interpolate(minx, maxx,
					positions[3 * i]);
			positions[3 * i + 1] = miny + positions[3 * i + 1];
			positions[3 * i + 2] = LinearInterpolation.interpolate(minz, maxz,
					positions[3 * i + 2]);
		}

		CETransientLayerSource source;
		final IFile tex = pixmapAttribute.resolve(pixmapAttribute.getPixmap());
		if (tex == null) {
			// An unresolved pixmap yields positions only, with no UVs or material.
			source = new CETransientLayerSource(layer, positions, uvidx, vertexcount);
		} else {
			String matName = TextUtilities.toString(tex.getFullPath());
			// The material is named by the pixmap file's full workspace path.
			source = new CETransientLayerSource(layer, new float[][] { positions, uv },
					new int[][] { uvidx, uvidx },
					new int[][] { vertexcount, { 0 } },
					new CEGeometry.Material[] { new CEGeometry.Material(matName) });
		}

		source.setRuleBase(TextUtilities
				.toString(CELibProjectNature.getCELibRuleFile()
						.getFullPath()));

		// The derivable starts from the IDENTITY rule of the CE library rule file.
		source.setStartRule("IDENTITY");
		return source;
	}
}
