// Stand-in for the host's com.talmetra.cemodel.CEGraphEdge: plain (a street of the street graph; only its type is used).
package com.talmetra.cemodel;

public class CEGraphEdge
{
}
