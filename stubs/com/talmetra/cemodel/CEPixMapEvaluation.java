// Stand-in for the host's com.talmetra.cemodel.CEPixMapEvaluation: working replacement (evaluation of image layers: channels at u, v).
package com.talmetra.cemodel;

import com.esri.lang.cga.CGAException;

import org.corebounce.video.Frame;

/** Evaluation of an image (pixmap) layer: the channels are the image's values at u, v, bilinear or nearest. */
public class CEPixMapEvaluation extends CEAttributeEvaluation
{
	protected Frame pixmap;
	protected boolean bilinear = true;
	protected double minHeight;
	protected double maxHeight;
	private Frame maskChecked;
	private boolean mask;

	public void setPixmap(Frame pixmap)
	{
		this.pixmap = pixmap;
	}

	public void setBilinear(boolean bilinear)
	{
		this.bilinear = bilinear;
	}

	public boolean getBilinear()
	{
		return bilinear;
	}

	/** The elevation delta at u, v (elevationDelta); an image layer has none: 0. */
	public double delta()
	{
		return 0;
	}

	/** The attribute "elevation"; the generated class overrides it when the code defines it, else there is none: NaN. */
	public double Default$elevation()
	{
		return Double.NaN;
	}

	public boolean hasAlpha()
	{
		return pixmap != null && pixmap.hasAlpha();
	}

	/** @return the image's alpha at u, v; 1 without alpha channel */
	public double alpha()
	{
		return hasAlpha() ? pixmap.getBrightnessUV(u, v, 3, bilinear) : 1;
	}

	/** @return true if the alpha channel is a no-data mask: every alpha value is 0 or 1 */
	public boolean hasMagicNumberAlpha()
	{
		if (!hasAlpha())
			return false;
		if (maskChecked != pixmap)
		{
			mask = true;
			for (int j = 0; j < pixmap.dimJ && mask; j++)
				for (int i = 0; i < pixmap.dimI && mask; i++)
				{
					float a = pixmap.getBrightness(i, j, 3);
					mask = a == 0 || a == 1;
				}
			maskChecked = pixmap;
		}
		return mask;
	}

	@Override
	public double get(String name) throws CGAException.CannotEvaluate
	{
		switch (name)
		{
			case "red": return channel(0);
			case "green": return channel(1);
			case "blue": return channel(2);
			case "alpha": return pixmap == null ? channel(3) : alpha();
			case "brightness": // mean of the colour channels
				return pixmap != null && pixmap.dimK >= 3 ? (channel(0) + channel(1) + channel(2)) / 3 : channel(0);
			case "elevationDelta": return delta();
			case "minHeight": return minHeight;
			case "maxHeight": return maxHeight;
			default: return super.get(name);
		}
	}

	private double channel(int k) throws CGAException.CannotEvaluate
	{
		if (pixmap == null)
			throw new CGAException.CannotEvaluate("the layer has no image");
		return pixmap.getBrightnessUV(u, v, pixmap.dimK >= 3 ? k : 0, bilinear);
	}
}
