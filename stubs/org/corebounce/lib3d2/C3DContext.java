// Stand-in for the host's org.corebounce.lib3d2.C3DContext: working replacement for the viewport (a top view: picking rays, terrain hits, projection); plain for the render settings (kept as given, handed back).
package org.corebounce.lib3d2;

import com.esri.renderer.IRenderer;
import com.talmetra.cemodel.CELayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.misc.IC3DNearFar;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIRectangle;
import org.corebounce.ui.hid.UIVector;

/**
 * The view is from above: the camera looks down -y from EYE_Y, north (-z) is up on screen. Viewport pixel (sx, sy)
 * shows scene (centerX + (sx - width / 2) * unitsPerPixel, centerZ + (sy - height / 2) * unitsPerPixel).
 */
public class C3DContext
{
	public enum ColorPolicy
	{
		DEFAULT_COLOR, USER_OR_DEFAULT_COLOR, USER_OR_PALETTE_COLOR
	}

	/** The host's window that shows the view; nothing is drawn. */
	public static final class RenderHost
	{
		public void requestRedraw()
		{
		}
	}

	/** The render core: the scene's origin and its content units. */
	public static final class RenderCore
	{
		private final C3DOrigin<?> origin;

		RenderCore(C3DOrigin<?> origin)
		{
			this.origin = origin;
		}

		public C3DOrigin<?> getOrigin()
		{
			return origin;
		}

		/** The unit of that class: null, this core has no content units. */
		public IC3DRenderContentUnit getRenderContentUnit(Class<?> type)
		{
			return null;
		}
	}

	/** Render y of the top view's eye. */
	public static final float EYE_Y = 50_000f;
	private static final float NEAR = 1f;

	public final RenderHost renderHost = new RenderHost();
	/** Modelview and projection, 16 values column-major, as set by setTopView. */
	public double[] mvMat, projMat;
	// plain render settings, as the start sets them
	public IC3DRenderContentUnit.RenderContent currentRenderContentType = IC3DRenderContentUnit.RenderContent.OPAQUE;
	public float lineWidth = 1f;
	public ColorPolicy colorPolicy = ColorPolicy.USER_OR_DEFAULT_COLOR;
	public IRenderer.Mode initialUiMode = IRenderer.Mode.M_TEXTURED;
	public boolean wireframeOnShaded;
	/** Objects not shown, view flags turned off. */
	public final Set<Object> hidden = new HashSet<>();
	public final Set<String> viewFlagsOff = new HashSet<>();

	private final IRenderer renderer;
	private final RenderCore renderCore;
	private Supplier<? extends Collection<? extends IC3DTerrain>> terrains = Collections::emptyList;
	private float centerX, centerZ, unitsPerPixel = 1;
	private UIRectangle viewport;
	private C3DCameras.Camera camera;

	/** Start-only: a context on the scene's origin with a plain renderer (it records draw calls); a 1000 x 1000 view round 0, 0. */
	public C3DContext(C3DOrigin<?> origin)
	{
		this.renderer = new IRenderer.Plain();
		this.renderCore = new RenderCore(origin);
		setTopView(0, 0, 1, 1000, 1000);
	}

	/** Start-only: the top view shows render x, z round (centerX, centerZ) at unitsPerPixel on a viewport of width x height pixels. */
	public void setTopView(float centerX, float centerZ, float unitsPerPixel, int width, int height)
	{
		this.centerX = centerX;
		this.centerZ = centerZ;
		this.unitsPerPixel = unitsPerPixel;
		viewport = new UIRectangle(0, 0, width, height);
		float far = 2 * EYE_Y;
		// eye space: x = x - cx, y = cz - z (north up), z = y - eye (looking down)
		mvMat = new double[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, -centerX, centerZ, -EYE_Y, 1 };
		double hw = width * unitsPerPixel / 2.0, hh = height * unitsPerPixel / 2.0;
		projMat = new double[] { 1 / hw, 0, 0, 0, 0, 1 / hh, 0, 0, 0, 0, -2 / (far - NEAR), 0, 0, 0, -(far + NEAR) / (far - NEAR), 1 };
		C3DOrigin<?> o = renderCore.getOrigin();
		Vector3D eye = o.render2wc(centerX, EYE_Y, centerZ);
		camera = new C3DCameras.Camera(eye.x(), eye.y(), eye.z(), new Vector3Df(0, -1, 0), NEAR, far);
	}

	/** Start-only: where the scene's terrains come from (e.g. the terrain layers of the current model). */
	public void setTerrainSource(Supplier<? extends Collection<? extends IC3DTerrain>> terrains)
	{
		this.terrains = terrains;
	}

	/** Start-only: the viewport position showing render x, z. */
	public UIVector toUI(float x, float z)
	{
		float w = viewport.getGL().getWidth(), h = viewport.getGL().getHeight();
		return UIVector.fromGL((x - centerX) / unitsPerPixel + w / 2, (z - centerZ) / unitsPerPixel + h / 2);
	}

	/** The ray through the viewport position: from the eye straight down. */
	public void getViewRay(UIVector event, Vector3D origin, Vector3D direction)
	{
		float w = viewport.getGL().getWidth(), h = viewport.getGL().getHeight();
		origin.set(centerX + (event.getGL().x() - w / 2) * unitsPerPixel, EYE_Y, centerZ + (event.getGL().y() - h / 2) * unitsPerPixel);
		direction.set(0, -1, 0);
	}

	public List<IC3DTerrain> getTerrainObjects()
	{
		return new ArrayList<>(terrains.get());
	}

	/** Near and far distances of the view, far reaching below the lowest terrain. */
	public IC3DNearFar updateAndGetNearFar()
	{
		float low = EYE_Y - camera.getFar() + 1;
		for (IC3DTerrain t : getTerrainObjects())
		{
			C3DBoundingBox b = t.getBoundingBox();
			if (b != null && b.isValid())
				low = Math.min(low, b.getMinY());
		}
		final float far = EYE_Y - low + 1;
		return new IC3DNearFar()
		{
			@Override
			public float getNear()
			{
				return NEAR;
			}

			@Override
			public float getFar()
			{
				return far;
			}
		};
	}

	/**
	 * Intersects the view ray through the event with the terrains; fills info with the nearest terrain hit (object, render
	 * position, distance). The two flags of the host's call are not used by this top view.
	 *
	 * @return true if a terrain was hit
	 */
	public boolean calculateTerrainIntersection(UIVector event, boolean flag1, boolean flag2, IntersectionInfo info)
	{
		Vector3D o = new Vector3D(), d = new Vector3D();
		getViewRay(event, o, d);
		Vector3Df of = o.toVector3Df(), df = d.toVector3Df();
		float max = 2 * updateAndGetNearFar().getFar();
		final C3DOrigin<?> origin = renderCore.getOrigin();
		boolean hit = false;
		for (IC3DTerrain t : getTerrainObjects())
		{
			if (!C3DIntersection.intersectsRayBBox(t.getBoundingBox(), of, df))
				continue;
			final IC3DSampler s = t.getSampler();
			// a terrain sampler gives world elevations
			Vector3D p = intersect(o, d, new IC3DSampler()
			{
				@Override
				public void setupEnv()
				{
					s.setupEnv();
				}

				@Override
				public float sample(float x, float z)
				{
					float y = s.sample(x, z);
					return Float.isNaN(y) ? y : origin.wc2renderY(y);
				}

				@Override
				public Object getLock()
				{
					return s.getLock();
				}
			}, max);
			if (p == null)
				continue;
			float dist = (float) p.sub(o).length();
			if (dist < info.distance)
			{
				info.object = t;
				info.pos = p.toVector3Df();
				info.distance = dist;
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * First point of the ray origin + t dir (0 <= t <= max) at or below the sampler's surface: marched in steps, then
	 * bisected. NaN samples count as no surface. Null when there is none.
	 */
	public static Vector3D intersect(Vector3D origin, Vector3D dir, IC3DSampler sampler, float max)
	{
		Vector3D d = dir.normalized();
		Object lock = sampler.getLock() != null ? sampler.getLock() : sampler;
		synchronized (lock)
		{
			sampler.setupEnv();
			final int steps = 1024;
			double prevT = Double.NaN;
			for (int i = 0; i <= steps; i++)
			{
				double t = max * (double) i / steps;
				double f = above(origin, d, t, sampler);
				if (Double.isNaN(f))
				{
					prevT = Double.NaN;
					continue;
				}
				if (f <= 0)
				{
					if (Double.isNaN(prevT))
						return origin.add(d.mul(t));
					double lo = prevT, hi = t;
					for (int k = 0; k < 50; k++)
					{
						double mid = (lo + hi) / 2, fm = above(origin, d, mid, sampler);
						if (Double.isNaN(fm) || fm <= 0)
							hi = mid;
						else
							lo = mid;
					}
					Vector3D p = origin.add(d.mul(hi));
					// on the surface exactly
					p.c[1] = sampler.sample((float) p.x(), (float) p.z());
					return Double.isNaN(p.c[1]) ? origin.add(d.mul(hi)) : p;
				}
				prevT = t;
			}
			return null;
		}
	}

	/** Height of the ray point above the surface, NaN where there is none. */
	private static double above(Vector3D o, Vector3D d, double t, IC3DSampler s)
	{
		Vector3D p = o.add(d.mul(t));
		return p.y() - s.sample((float) p.x(), (float) p.z());
	}

	public UIRectangle getViewport()
	{
		return viewport;
	}

	public C3DCameras.Camera getCamera()
	{
		return camera;
	}

	public RenderCore getRenderCore()
	{
		return renderCore;
	}

	public IRenderer getRenderer()
	{
		return renderer;
	}

	public ColorPolicy getColorPolicy()
	{
		return colorPolicy;
	}

	public IRenderer.Mode getInitialUiMode()
	{
		return initialUiMode;
	}

	public boolean hasWireframeOnShaded()
	{
		return wireframeOnShaded;
	}

	/** Not hidden in this view; a scene layer also only while it has to be displayed (visible, of the active variant). */
	public boolean isVisible(Object object)
	{
		return !hidden.contains(object) && !(object instanceof CELayer && !((CELayer) object).hasToBeDisplayed());
	}

	public boolean isViewFlagSet(String flag)
	{
		return !viewFlagsOff.contains(flag);
	}

	/** Plain: no shader is set up here; the state is handed back. */
	public IRenderer.IImmutableState setThickLinesShader(GL4 gl, IRenderer.IImmutableState state, float width, boolean flag1, boolean flag2)
	{
		return state;
	}

	/** Plain: no shader is set up here; the state is handed back. */
	public IRenderer.IImmutableState setThickLinesShader(GL4 gl, IRenderer.IImmutableState state, float width, boolean flag1, boolean flag2, String name)
	{
		return state;
	}
}
