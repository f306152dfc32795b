// Stand-in for the host's com.esri.prt.clients.ce.IAttributeSourceProvider: working replacement.
package com.esri.prt.clients.ce;

/** An attribute object whose attributes have a source (object, user, shape, a layer); kept in the attribute map. */
public interface IAttributeSourceProvider extends IAttributeObject
{
}
