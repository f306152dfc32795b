/*
 * Wizard page that marks pixmap areas as obstacles by comparing one channel against a threshold.
 * createAttribute builds a single CGA attr line from the page's channel and threshold and wraps
 * it, with the pixmap path and bounds, in a PixmapAttribute. The static overload does the same
 * without a page.
 */
package com.talmetra.ceattribute.wizards;

import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.IImageKeys;
import com.talmetra.ceattribute.PixmapAttribute;
import com.talmetra.lang.cga.FunctionEvaluation;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AdaptableField;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("javadoc")
public class ObstacleWizardPage extends PixmapWizardPage{

	private final static Log	log			= Activator.getDefault().log;

	@AdaptableField(name = "Channel", min=0, prefix="1")
	public FunctionEvaluation.Channel channel = FunctionEvaluation.Channel.BRIGHTNESS;
	/**
	 * Cut-off value compared against the channel, limited to 0..1.
	 */
	@AdaptableField(name = "Obstacle Threshold", min=0, max=1, prefix="2")
	public float threshold	= 0.5f;	

	protected ObstacleWizardPage(AttributeLayerWizard wizard) {
		super(wizard, "obstacle", I18N.OBSTACLE.value(), ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.OBSTACLE)); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		Composite composite = (Composite) getControl();
		ObjectAdapterFactory.createInputFields(composite, this);
		dialogChanged();
	}

	@Override
	void dialogChanged() {
		super.dialogChanged();
	}
	
	@Override
	public PixmapAttribute createAttribute(CEFunctionAttributeLayer layer) {
		return createAttribute(layer, channel,threshold, getPixmapPath(), bounds);
	}
	
	public static PixmapAttribute createAttribute(CEFunctionAttributeLayer layer, FunctionEvaluation.Channel channel, float threshold, String pixmapPath, double[] bounds){
		try {
			// With the defaults and a channel that prints as BRIGHTNESS, this gives "attr obstacle
			// = BRIGHTNESS < 0.5", which is true where the channel value is below the threshold.
			String attrCode = "attr obstacle = " + channel + " < " + threshold;
			return new PixmapAttribute(layer, pixmapPath, bounds, attrCode);
		} catch (Exception e) {
			// On failure it logs and returns null, so callers must check the result.
			log.severe("Could not add attribute layer.", e);
			return null;
		}
	}

}
