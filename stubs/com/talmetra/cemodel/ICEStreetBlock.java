// Stand-in for the host's com.talmetra.cemodel.ICEStreetBlock: plain (a block of the street graph; only its type is used).
package com.talmetra.cemodel;

public interface ICEStreetBlock
{
}
