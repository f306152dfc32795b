// Stand-in for the host's com.talmetra.cemodel.CEGraphNode: plain (a crossing of the street graph; only its type is used).
package com.talmetra.cemodel;

public class CEGraphNode
{
}
