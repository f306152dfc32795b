// Stand-in for the host's org.corebounce.threads.Exec: plain (the mode a workspace refresh runs in; the stand-in's refresh is synchronous).
package org.corebounce.threads;

public enum Exec
{
	SYNC
}
