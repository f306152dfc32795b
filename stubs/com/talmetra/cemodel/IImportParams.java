// Stand-in for the host's com.talmetra.cemodel.IImportParams: plain (parameters of a scripted import).
package com.talmetra.cemodel;

import com.talmetra.coords.CoordSys;

import org.corebounce.collections.Tuple2;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;

public interface IImportParams
{
	Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys();

	XFile getFile();
}
