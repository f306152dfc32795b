/*
 * Wraps a FunctionAttribute as a scene layer that can act as terrain, as an elevation sampler and
 * as an editable two-vertex handle in the 3D view. Its adaptable fields (transparency, elevation
 * offset, bounds) read and write through to the attribute, and the setters raise change
 * notifications on the model's ChangeCore. A renderer is built lazily from the attribute and
 * cached in one field. That renderer is thrown away when the attribute is replaced, when a scene
 * manager is disposed, or when the layer is disposed, and the next getRenderer call builds a fresh
 * one. copyVertices and updateVertices convert between the attribute's center-based bounds and the
 * corner pair the UI edits.
 */
package com.talmetra.ceattribute;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.cemodel.VisibilityUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.inspectors.TabbedInspector;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DSampler;
import org.corebounce.lib3d2.IC3DTerrain;
import org.corebounce.lib3d2.IC3DUIVertexProvider;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.script.ScriptMethod;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.WidgetFactory;
import org.corebounce.util.ClassUtilities;
import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

@CEContainer
public final class CEFunctionAttributeLayer extends CEAttributeLayer<FunctionAttribute> implements IC3DTerrain, IC3DSampler, IC3DMutableObject, IC3DUIVertexProvider
{
   /**
    * The body only delegates to super; the override carries the LayerColor adaptable field
    * annotation.
    */
   @Override
   @AdaptableField(name = "LayerColor", prefix = "zz00")
   public RGB getRGBColor()
   {
      return super.getRGBColor();
   }

   private static final String F_TRANSPARENCY = "Transparency";

   /**
    * Transparency is stored inverted as the attribute's alpha: an alpha of 0.25 reads as a
    * transparency of 0.75.
    */
   @AdaptableField(name = F_TRANSPARENCY, prefix = "3a", min = 0.0, max = 1.0, flags = Flags.Flag.VISIBLE_OPTION)
   public float getTransparency()
   {
      return 1.0f - getFunctionAttribute().getAlpha();
   }

   @AdaptableField(name = F_TRANSPARENCY)
   public void setTransparency(float transparency)
   {
      // Stores the value as alpha, then update() fires TRANSFORMED and PROPERTY_CHANGED so views
      // pick up the change.
      this.getFunctionAttribute().setAlpha(1.0f - transparency);
      update();
   }

   public final static String F_YOFFSET = "Elevation Offset";

   /**
    * The elevation offset is the attribute's Y offset, used as the height of the quad in
    * copyVertices and transScaleFromBounds.
    */
   @AdaptableField(name = F_YOFFSET, prefix = "zz02")
   public double getYOffset()
   {
      return this.getFunctionAttribute().getYOffset();
   }

   @AdaptableField(name = F_YOFFSET)
   public void setYOffset(double yOffset)
   {
      this.getFunctionAttribute().setYOffset(yOffset);
      getFieldInfo(F_YOFFSET).trySet(yOffset);
   }

   public final static String F_BOUNDS = "Bounds";
   /**
    * Labels for the rectangle editor, with two slots for location and two for dimensions; bounds
    * arrays are read elsewhere as x, z, width, height, plus an anchor code at index 4.
    */
   public final static String [] BOUNDS_LABELS = new String [] { "Location", "", "Dimensions", "" };

   @AdaptableField(name = F_BOUNDS, prefix = "zz03", flags = Flags.Flag.RECTANGLE)
   public double[] getBoundsWC()
   {
      return this.getFunctionAttribute().getBoundsWC();
   }

   @AdaptableField(name = F_BOUNDS)
   public void setBoundsWC(double[] bounds)
   {
      this.getFunctionAttribute().setBoundsWC(bounds);
      getFieldInfo(F_BOUNDS).trySet(bounds);
   }

   /**
    * This constructor registers field infos at once, while the journal constructor leaves that to
    * init().
    */
   public CEFunctionAttributeLayer()
   {
      super();
      initFieldInfos();
   }

   public CEFunctionAttributeLayer(CEJournal journal)
   {
      super(journal);
   }

   @Override
   public void init(IProgressMonitor monitor) throws CETransactionException
   {
      super.init(monitor);
      initFieldInfos();
   }

   @Override
   public CEAttribute setFunctionAttribute(CEAttribute functionAttribute)
   {
      // Disposes the cached renderer so getRenderer rebuilds it from the new attribute, then
      // re-registers field infos, including the new attribute's Wireframe field.
      CEAttribute previous = super.setFunctionAttribute(functionAttribute);
      if (renderer != null)
      {
         renderer.dispose();
         renderer = null;
      }
      initFieldInfos();
      return previous;
   }

   /**
    * Marks Bounds as a rectangle field with its labels. If the attribute exposes a Wireframe field
    * info, that field is registered with this layer's helper.
    */
   private void initFieldInfos()
   {
      getFieldInfo(F_BOUNDS).set(Flags.Flag.RECTANGLE, BOUNDS_LABELS);
      if (getFunctionAttribute() != null)
      {
         FieldInfo wirefieldInfo = getFunctionAttribute().getFieldInfo("Wireframe");
         if (wirefieldInfo != null)
         {
            getHelper().add(wirefieldInfo.getField(), wirefieldInfo.getAdapter(), wirefieldInfo.getFlags());
         }
      }
   }

   // Moves the bounds' anchor point (given by bounds[4]) to the minimum corner, dropping the anchor entry.
   public static double[] bounds2trans(double[] bounds)
   {
      // The copy drops the trailing anchor entry and keeps width and height at indices 2 and 3,
      // while indices 0 and 1 are overwritten below. The input needs at least five entries.
      // Example: for bounds {10, 20, 4, 6, code} where the code maps to CENTER, the result is {8,
      // 17, 4, 6}.
      double[] trans = Arrays.copyOf(bounds, bounds.length - 1);
      double w = bounds[2];
      double h = bounds[3];

      WidgetFactory.Location loc = WidgetFactory.Location.getLocation(bounds[4]);
      // An anchor code that maps to no location is treated as CENTER.
      if (loc == null)
         loc = WidgetFactory.Location.CENTER;

      // On the first axis, east anchors subtract the full width, west anchors subtract nothing,
      // and the middle column subtracts half the width.
      switch (loc)
      {
         case NORTH:
         case SOUTH:
         case CENTER:
            trans[0] = bounds[0] - w / 2.0;
            break;
         case NORTH_EAST:
         case EAST:
         case SOUTH_EAST:
            trans[0] = bounds[0] - w;
            break;
         case NORTH_WEST:
         case WEST:
         case SOUTH_WEST:
            trans[0] = bounds[0];
            break;
      }
      // On the second axis, north anchors keep the coordinate and south anchors subtract the full
      // height, so the north edge is the minimum side.
      switch (loc)
      {
         case NORTH:
         case NORTH_EAST:
         case NORTH_WEST:
            trans[1] = bounds[1];
            break;
         case EAST:
         case WEST:
         case CENTER:
            trans[1] = bounds[1] - h / 2.0;
            break;
         case SOUTH_EAST:
         case SOUTH:
         case SOUTH_WEST:
            trans[1] = bounds[1] - h;
            break;
      }
      return trans;
   }

   /**
    * Returns a translation and a scale. The translation is the minimum corner converted to render
    * coordinates at the elevation offset. The scale is width, 1 and height, taken unconverted from
    * the bounds.
    */
   public static Vector3Df[] transScaleFromBounds(C3DOrigin<?> origin, double[] bounds, double yOffset)
   {
      final double[] trans = CEFunctionAttributeLayer.bounds2trans(bounds);
      return new Vector3Df[] {
            new Vector3Df(origin.wc2renderX(trans[0]), origin.wc2renderY(yOffset), origin.wc2renderZ(trans[1])),
            new Vector3Df((float) trans[2], 1.0f, (float) trans[3])};

   }

   @Override
   public int getFaceCount()
   {
      return 1;
   }

   /**
    * Creates the renderer on first use and again after disposal; callers check for a null result.
    */
   private IAttributeLayerRenderer getRenderer()
   {
      if (renderer == null || renderer.isDisposed())
      {
         renderer = getFunctionAttribute().createRenderer();
      }
      return renderer;
   }

   private IAttributeLayerRenderer renderer;

   @Override
   public C3DBoundingBox getBoundingBox()
   {
      // Yields null when there is no renderer or its box is not valid.
      final IAttributeLayerRenderer renderer = getRenderer();
      if (renderer != null)
      {
         final C3DBoundingBox boundingBox = renderer.getBoundingBox();
         if (boundingBox.isValid())
            return boundingBox;
      }
      return null;
   }

   @Override
   public void updateFullBoundingBox()
   {
      final IAttributeLayerRenderer renderer = getRenderer();
      if (renderer != null)
      {
         renderer.updateFullBoundingBox();
      }
   }

   @Override
   public float sample(float x, float z)
   {
      // Asks the attribute for its "elevation" value at (x, z), passing this layer; a missing
      // value becomes NaN.
      final Double d = getFunctionAttribute().getFloatAttribute("elevation", this, x, z);
      return d == null ? Float.NaN : d.floatValue();
   }

   @Override
   public IC3DSampler getSampler()
   {
      return this;
   }

   @Override
   public Frame getTextureFrame()
   {
      return renderer.getTextureFrame();
   }

   @Override
   public Object getLock()
   {
      // The attribute object serves as the lock, so code locking on it shares a monitor with this
      // layer.
      return getFunctionAttribute();
   }

   @Override
   public void setupEnv()
   {
   }

   @Override
   public void copyVertices(float[] floats, int pos)
   {
      // Writes six floats from pos, with bounds[0] and bounds[1] taken as the center. Only the
      // center is converted to render coordinates, while the half-sizes are applied as they are.
      // With bounds {10, 20, 4, 6} and an identity origin, it writes (8, y, 17) then (12, y, 23).
      final FunctionAttribute functionAttribute = getFunctionAttribute();
      final C3DOrigin<?> origin = getModel().getOrigin();
      final double[] boundsWC = functionAttribute.getBoundsWC();
      float x = origin.wc2renderX(boundsWC[0]);
      float y = origin.wc2renderY(functionAttribute.getYOffset());
      float z = origin.wc2renderZ(boundsWC[1]);
      float w = (float) (boundsWC[2] / 2.0);
      float h = (float) (boundsWC[3] / 2.0);

      floats[pos++] = x - w;
      floats[pos++] = y;
      floats[pos++] = z - h;

      floats[pos++] = x + w;
      floats[pos++] = y;
      floats[pos++] = z + h;
   }

   @Override
   public void copyVertices(double[] doubles, int pos, C3DOrigin<?> origin)
   {
      // Same layout as the float version, but the values stay in world coordinates with no origin
      // conversion.
      final FunctionAttribute functionAttribute = getFunctionAttribute();
      final double[] boundsWC = functionAttribute.getBoundsWC();
      double x = boundsWC[0];
      double y = functionAttribute.getYOffset();
      double z = boundsWC[1];
      double w = boundsWC[2] / 2.0;
      double h = boundsWC[3] / 2.0;

      doubles[pos++] = x - w;
      doubles[pos++] = y;
      doubles[pos++] = z - h;

      doubles[pos++] = x + w;
      doubles[pos++] = y;
      doubles[pos++] = z + h;
   }

   @Override
   public int getVertexCount()
   {
      // Two vertices, matching the six values written by copyVertices.
      return 2;
   }

   @Override
   public void updateVertices(float[] floats, int pos)
   {
      final FunctionAttribute functionAttribute = getFunctionAttribute();
      final C3DOrigin<?> origin = getModel().getOrigin();
      // The argument evaluation order matters here: each post-increment consumes the next float,
      // giving the minimum then the maximum corner.
      Vector3D min = origin.render2wc(floats[pos++], floats[pos++], floats[pos++]);
      Vector3D max = origin.render2wc(floats[pos++], floats[pos++], floats[pos++]);
      // This is the inverse of copyVertices: corners (8, y, 17) and (12, y, 23) give width 4,
      // height 6 and center (10, 20). The elevation comes from the minimum corner.
      double w = max.c[0] - min.c[0];
      double h = max.c[2] - min.c[2];
      double x = min.c[0] + w / 2.0;
      double y = min.c[1];
      double z = min.c[2] + h / 2.0;

      // Writes into the array returned by getBoundsWC, so any entries past index 3 (such as the
      // anchor) keep their values.
      final double[] bounds = functionAttribute.getBoundsWC();
      bounds[0] = x;
      bounds[1] = z;
      bounds[2] = w;
      bounds[3] = h;
      // While TabbedInspector blocks, values go straight to the attribute without the field-info
      // trySet calls. Otherwise they go through the layer setters, which make those calls. Either
      // way update() follows.
      if (TabbedInspector.getBlock())
      {
         functionAttribute.setBoundsWC(bounds);
         functionAttribute.setYOffset(y);
      }
      else
      {
         this.setBoundsWC(bounds);
         this.setYOffset(y);
      }
      update();
   }

   @Override
   public void relocate(double dx, double dy, double dz)
   {
      final IAttributeLayerRenderer renderer = getRenderer();
      // Adds the delta to the renderer's current translation in double precision, then resets the
      // attribute's own transform.
      renderer.setTranslation(new Vector3D(dx, dy, dz).add(renderer.getTranslation().toVector3D()).toVector3Df());
      getFunctionAttribute().resetTransform();
   }

   @Override
   public boolean getIntersection(C3DContext context, float[] vertices, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> results)
   {
      return false;
   }

   @Override
   public boolean getRayIntersection(C3DContext context, float[] vertices, IC3DIntersectableObject.IntersectionModeRay mode, Vector3Df rayOrigin,
         Vector3Df rayDirection, IC3DIntersectableObject.RayIntersectionResult result)
   {
      return false;
   }

   @Override
   public Matrix4x4f getBasisTransformation()
   {
      return BasisUtilities.CARTESIAN_BASIS;
   }

   private void update()
   {
      // Does nothing while the layer is not attached to a model.
      if (getModel() != null)
      {
         getModel().getChangeCore().change(ChangeCore.Change.TRANSFORMED, getModel(), this);
         getModel().getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, this, getFunctionAttribute());
      }
   }

   @Override
   public void refreshScene3D(C3DScene scene)
   {
      // Refreshes the renderer first, creating it if needed. Visibility is updated only for a
      // layer that has to be displayed.
      getRenderer().refreshScene(scene);
      if (hasToBeDisplayed())
         VisibilityUtilities.update(scene, toSingletonCollection());
   }

   @Override
   public ICEModelUI.IScene3DLayerManager createScene3DLayerManager(C3DScene scene)
   {
      // Adds the layer to the scene's visibility set before handing back the manager that later
      // removes it.
      VisibilityUtilities.add(scene, toSingletonCollection());
      return new ICEModelUI.IScene3DLayerManager()
      {
         // Each manager instance gets its own object id.
         private final long oid = ClassUtilities.getNewObjectID();

         @Override
         public void dispose(C3DScene scene)
         {
            // Clearing the field makes the next getRenderer build a fresh renderer; the visibility
            // entry is removed only while the layer is visible.
            if (renderer != null)
            {
               renderer.removeFromScene(scene);
               renderer.dispose();
               renderer = null;
            }
            if (isVisible())
               VisibilityUtilities.remove(scene, toSingletonCollection());
         }

         @Override
         public void refresh(C3DScene scene)
         {
            refreshScene3D(scene);
         }

         @Override
         public long getObjectID()
         {
            return oid;
         }
      };
   }

   @Override
   public void getScene3DObjects(CELayer.IScene3DObjectFilter filter, Collection<IC3DObject> objects)
   {
      // With a visible-only filter, hidden layers contribute nothing. The layer itself is added
      // only when the filter asks for attributes.
      if (filter.visibleOnly())
      {
         if (!this.hasToBeDisplayed())
            return;
      }
      if (filter.attribute())
         objects.add(this);
   }

   @Override
   public FunctionAttribute getFunctionAttribute()
   {
      // The cast assumes the attribute set on this layer is a FunctionAttribute.
      return (FunctionAttribute) super.getFunctionAttribute();
   }

   @Override
   public boolean intersectsRay(Vector3Df origin, Vector3Df ray)
   {
      return C3DIntersection.intersectsRayBBox(getBoundingBox(), origin, ray);
   }

   @Override
   public IDerivable createDerivable(String json, int numArgument, int totalNumArgument) throws IOException
   {
      // A heightmap builds a terrain derivable from the JSON and argument indices, and a pixmap
      // goes through AttrLayerUtilities. Any other attribute yields null.
      final FunctionAttribute fa = getFunctionAttribute();
      if (fa instanceof HeightmapAttribute)
      {
         final HeightmapAttribute ha = (HeightmapAttribute) fa;
         return ha.getTerrainDerivable(json, numArgument, totalNumArgument);
      }
      else if (fa instanceof PixmapAttribute)
      {
         return AttrLayerUtilities.createDerivableFromPixmapAttrLayer(this);
      }
      return null;
   }

   @Override
   public boolean isTerrainLayer()
   {
      // True exactly for pixmap and heightmap attributes, the same two cases createDerivable
      // handles.
      final FunctionAttribute fa = getFunctionAttribute();
      if (fa instanceof PixmapAttribute || fa instanceof HeightmapAttribute)
         return true;
      else
         return false;
   }

   @Override
   public float getElevationResolution()
   {
      return getFunctionAttribute().getElevationResolution();
   }

   @Override
   public int getSubObjId()
   {
      return -1;
   }

   @Override
   public Collection<CEFunctionAttributeLayer> toSingletonCollection()
   {
      return super.toSingletonCollection();
   }

   @Override
   public void dispose()
   {
      // Super is disposed first, then the cached renderer is released and cleared.
      super.dispose();
      if (renderer != null)
      {
         renderer.dispose();
         renderer = null;
      }
   }

   @Override
   public void setColored(boolean colored)
   {
      // The attribute gets the layer color when colored and white otherwise; this happens before
      // super records the flag.
      getFunctionAttribute().setRGBColor(colored ? getRGBColor() : DEFAULT_COLOR);
      super.setColored(colored);
   }

   public static final RGB DEFAULT_COLOR = new RGB(0xFF, 0xFF, 0xFF);

   @Override
   public String getTypeLabel()
   {
      // The label follows the attribute's subclass, with a heightmap checked before a pixmap.
      final FunctionAttribute fa = getFunctionAttribute();
      if (fa instanceof HeightmapAttribute)
         return I18N.TERRAIN_LAYER.value();
      else if (fa instanceof PixmapAttribute)
         return I18N.IMAGE_LAYER.value();
      else
         return I18N.FUNCTION_LAYER.value();
   }

   @Override
   public Image getTypeImage(ITypeLabelProvider.ImageSize is)
   {
      if (getFunctionAttribute() instanceof HeightmapAttribute)
      {
         // A heightmap shows the terrain icon, small or wide by the requested size; other
         // attributes use the inherited image.
         return ImageRegistry.getPluginImage(Activator.ID,
               is == ITypeLabelProvider.ImageSize.SMALL_16x16 ? IImageKeys.SM_TERRAIN : IImageKeys.WD_TERRAIN);
      }
      else
      {
         return super.getTypeImage(is);
      }
   }

   @Override
   public ImageDescriptor getImageDescriptor(Object object)
   {
      if (getFunctionAttribute() instanceof HeightmapAttribute)
      {
         // Heightmaps always get the small terrain descriptor, whatever object is passed.
         return ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.SM_TERRAIN);
      }
      else
      {
         return super.getImageDescriptor(object);
      }
   }

   @ScriptMethod(name = "getAlpha")
   public float getAlpha()
   {
      // Scripts see the raw alpha, the inverse of the Transparency field.
      return getFunctionAttribute().getAlpha();
   }

   @ScriptMethod(name = "setAlpha")
   public void setAlpha(float alpha)
   {
      // Converts alpha back to transparency and routes it through the Transparency field info, so
      // setAlpha(0.8) passes 0.2.
      getFieldInfo(F_TRANSPARENCY).trySet(1.0 - alpha);
   }

}
