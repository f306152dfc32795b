// Stand-in for the host's org.corebounce.io.ResourceMonitor: working replacement (polls time stamps of watched files on the SWT UI thread).
package org.corebounce.io;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Display;

/**
 * Watches resources on disk: their time stamp and size (of a folder without IGNORE_CHILDREN also of its children) are
 * compared every second on the SWT UI thread (Display.timerExec, started when a resource is added on that thread) and on
 * {@link #checkAll()}. Listeners are told of content changes, moves (same size and time stamp found elsewhere in the
 * project) and removals of resources added with FIRE_EVENT.
 */
public class ResourceMonitor
{
	public static final int FIRE_EVENT = 1;
	public static final int IGNORE_CHILDREN = 2;
	private static final int PERIOD_MS = 1000;

	public static enum ResourceChange
	{
		CONTENT_CHANGED, MOVED, REMOVED
	}

	private static final List<ResourceMonitor> MONITORS = new CopyOnWriteArrayList<>();
	private static boolean timerStarted;

	private final String name;
	private final Map<IResource, long[]> watched = new LinkedHashMap<>(); // flags, stamp, size
	private final List<WeakReference<IResourceListener>> listeners = new ArrayList<>();
	private final List<EnumSet<ResourceChange>> listenerChanges = new ArrayList<>();

	public ResourceMonitor(String name)
	{
		this.name = name;
		MONITORS.add(this);
	}

	public synchronized void addResource(IResource resource, int flags)
	{
		long[] s = snapshot(resource, flags);
		watched.put(resource, new long[] { flags, s[0], s[1] });
		startTimer();
	}

	public synchronized void addResourceListener(IResourceListener listener, EnumSet<ResourceChange> changes)
	{
		int i = indexOf(listener);
		if (i >= 0)
			listenerChanges.set(i, EnumSet.copyOf(changes));
		else
		{
			listeners.add(new WeakReference<>(listener));
			listenerChanges.add(EnumSet.copyOf(changes));
		}
	}

	public synchronized void removeResourceListener(IResourceListener listener)
	{
		int i = indexOf(listener);
		if (i >= 0)
		{
			listeners.remove(i);
			listenerChanges.remove(i);
		}
	}

	private int indexOf(IResourceListener listener)
	{
		for (int i = listeners.size() - 1; i >= 0; i--)
			if (listeners.get(i).get() == null)
			{
				listeners.remove(i);
				listenerChanges.remove(i);
			}
		for (int i = 0; i < listeners.size(); i++)
			if (listeners.get(i).get() == listener)
				return i;
		return -1;
	}

	/** Checks every monitor now (start/test; also run by the UI timer and by WorkspaceResources.refresh). */
	public static void checkAll()
	{
		for (ResourceMonitor m : MONITORS)
			m.check();
	}

	/** Compares the watched resources with the disk and tells the listeners. */
	public void check()
	{
		List<IResource> changed = new ArrayList<>(), removed = new ArrayList<>();
		List<IResource[]> moved = new ArrayList<>();
		List<IResourceListener> ls = new ArrayList<>();
		List<EnumSet<ResourceChange>> cs = new ArrayList<>();
		synchronized (this)
		{
			for (IResource r : new ArrayList<>(watched.keySet()))
			{
				long[] w = watched.get(r), s = snapshot(r, (int) w[0]);
				if (s[0] == w[1] && s[1] == w[2])
					continue;
				boolean fire = (w[0] & FIRE_EVENT) != 0;
				IResource dest = s[0] < 0 && r instanceof IFile ? findMoved(r, w[1], w[2]) : null;
				if (dest != null)
				{
					watched.remove(r);
					watched.put(dest, new long[] { w[0], w[1], w[2] });
					if (fire)
						moved.add(new IResource[] { r, dest });
					continue;
				}
				w[1] = s[0];
				w[2] = s[1];
				if (fire)
					(s[0] < 0 ? removed : changed).add(r);
			}
			indexOf(null); // drop collected listeners
			for (int i = 0; i < listeners.size(); i++)
			{
				ls.add(listeners.get(i).get());
				cs.add(listenerChanges.get(i));
			}
		}
		for (int i = 0; i < ls.size(); i++)
			try
			{
				if (ls.get(i) == null)
					continue;
				if (!changed.isEmpty() && cs.get(i).contains(ResourceChange.CONTENT_CHANGED))
					ls.get(i).resourcesContentChanged(changed);
				if (cs.get(i).contains(ResourceChange.MOVED))
					for (IResource[] mv : moved)
						ls.get(i).resourceMoved(mv[0], mv[1]);
				if (!removed.isEmpty() && cs.get(i).contains(ResourceChange.REMOVED))
					ls.get(i).resourcesRemoved(removed);
			}
			catch (RuntimeException e)
			{
				new RuntimeException("resource listener of monitor '" + name + "' failed", e).printStackTrace();
			}
	}

	/** {time stamp or -1 if missing, size}; a watched folder without IGNORE_CHILDREN sums its children in. */
	private static long[] snapshot(IResource resource, int flags)
	{
		File f = WorkspaceResources.toFile(resource);
		if (f == null || !f.exists())
			return new long[] { -1, -1 };
		long[] s = { f.lastModified(), f.length() };
		File[] children = f.isDirectory() && (flags & IGNORE_CHILDREN) == 0 ? f.listFiles() : null;
		if (children != null)
			for (File c : children)
			{
				s[0] = s[0] * 31 + c.lastModified();
				s[1] = s[1] * 31 + c.length() + c.getName().hashCode();
			}
		return s;
	}

	/** A file of the same project, not watched, with the size and time stamp the missing file had. */
	private IResource findMoved(IResource gone, long stamp, long size)
	{
		File project = WorkspaceResources.toFile(gone.getProject());
		File found = find(project, stamp, size, 8);
		if (found == null)
			return null;
		IFile[] files = WorkspaceResources.toIFile(found);
		return files.length == 0 || watched.containsKey(files[0]) ? null : files[0];
	}

	private static File find(File dir, long stamp, long size, int depth)
	{
		File[] children = dir == null || depth < 0 ? null : dir.listFiles();
		if (children == null)
			return null;
		Arrays.sort(children);
		for (File c : children)
		{
			File r = c.isDirectory() ? find(c, stamp, size, depth - 1) : c.lastModified() == stamp && c.length() == size ? c : null;
			if (r != null)
				return r;
		}
		return null;
	}

	private static synchronized void startTimer()
	{
		Display display = Display.getCurrent();
		if (timerStarted || display == null)
			return;
		timerStarted = true;
		display.timerExec(PERIOD_MS, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					checkAll();
				}
				catch (RuntimeException e)
				{
					e.printStackTrace();
				}
				if (!display.isDisposed())
					display.timerExec(PERIOD_MS, this);
			}
		});
	}

	@Override
	public String toString()
	{
		return "ResourceMonitor[" + name + ", " + watched.size() + " resources]";
	}
}
