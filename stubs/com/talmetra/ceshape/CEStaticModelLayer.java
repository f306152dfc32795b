// Stand-in for the host's com.talmetra.ceshape.CEStaticModelLayer: plain (a layer of imported static models; only its type is used).
package com.talmetra.ceshape;

import com.talmetra.cemodel.CEGeometryLayer;

public class CEStaticModelLayer extends CEGeometryLayer
{
}
