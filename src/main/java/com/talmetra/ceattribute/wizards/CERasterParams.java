/*
 * Holds the parameters of a raster import in a map: only the workspace path of the imported file,
 * under the key "File", which getFile resolves back into a file. Asking for the bounding box and
 * coordinate system throws UnsupportedOperationException.
 */
package com.talmetra.ceattribute.wizards;

import com.talmetra.cemodel.IImportParams;
import com.talmetra.coords.CoordSys;

import java.util.HashMap;

import org.corebounce.collections.Tuple2;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;

public class CERasterParams extends HashMap<String,Object> implements IImportParams
{

    private static final long serialVersionUID = 4438692525500346377L;

    public CERasterParams(IFile file)
    {
        put("File", TextUtilities.toString(file.getFullPath()));
    }

    @Override
    public Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public XFile getFile()
    {
        return XFile.get(WorkspaceResources.toIFile((String)get("File"), true));
    }
}
