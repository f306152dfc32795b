// Stand-in for the host's com.talmetra.cejournal.CEJournal: working replacement (the scene's layers and their @CEMember fields as XML).
package com.talmetra.cejournal;

import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The scene journal: writes a scene's @CEContainer layers with their @CEMember fields (nested
 * containers, arrays, collections, Serializable values) into the scene file and reads them back.
 * Containers are read through their (CEJournal) constructor (else a no-argument one) while their
 * enclosing objects are on the journal's stack ({@link #getObject}).
 */
public class CEJournal
{
	/** The journal format written by this host. */
	public static final int MAJOR = 8, MINOR = 1;

	private final String fileName;
	private final int major, minor;
	private final Deque<Object> stack = new ArrayDeque<>();
	private final Map<Object, String> written = new IdentityHashMap<>();
	private final Map<String, Object> read = new HashMap<>();
	private final List<Object> completed = new ArrayList<>();

	private CEJournal(String fileName, int major, int minor)
	{
		this.fileName = fileName;
		this.major = major;
		this.minor = minor;
	}

	/** The scene file's name ("a.cej"). */
	public String getFileName()
	{
		return fileName;
	}

	/** Whether the journal being read was written in a format older than major.minor. */
	public boolean isOlderThan(int major, int minor)
	{
		return this.major < major || (this.major == major && this.minor < minor);
	}

	/** The innermost object being read that is a cls (e.g. the layer of an attribute being read), or null. */
	public Object getObject(Class<?> cls)
	{
		for (Object o : stack)
			if (cls.isInstance(o))
				return o;
		return null;
	}

	// ------------------------------------------------------------------ start API

	/** Writes the model's @CEContainer layers into sceneFile (preSerialize first), with the journal and host versions. */
	public static void save(CEModel model, File sceneFile) throws IOException
	{
		CEJournal journal = new CEJournal(sceneFile.getName(), MAJOR, MINOR);
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("cejournal");
			root.setAttribute("version", MAJOR + "." + MINOR);
			root.setAttribute("ce", CEModel.CURRENT_YEAR + "." + CEModel.CURRENT_RELEASE);
			doc.appendChild(root);
			for (CELayer layer : model.getLayers())
				if (isContainer(layer.getClass()))
					root.appendChild(journal.write(doc, layer));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(sceneFile));
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("cannot write " + sceneFile, e);
		}
	}

	/**
	 * Reads the layers of sceneFile, sets the model's host version to the file's, adds the layers to the model, then tells every read ICEContainer
	 * (postDeserialized) and every layer (init).
	 */
	public static List<CELayer> load(File sceneFile, CEModel model, IProgressMonitor pm) throws IOException, CETransactionException
	{
		if (pm == null)
			pm = new NullProgressMonitor();
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(sceneFile).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new IOException("cannot read " + sceneFile, e);
		}
		int[] version = version(root.getAttribute("version")), ce = version(root.getAttribute("ce"));
		CEJournal journal = new CEJournal(sceneFile.getName(), version[0], version[1]);
		model.setVersion(ce[0], ce[1]);
		List<CELayer> layers = new ArrayList<>();
		for (Element e : children(root))
			layers.add((CELayer)journal.read(e));
		for (CELayer layer : layers)
			model.addLayer(layer);
		for (Object o : journal.completed)
			if (o instanceof ICEContainer)
				((ICEContainer)o).postDeserialized(journal, pm);
		for (CELayer layer : layers)
			layer.init(pm);
		return layers;
	}

	/** "major.minor" → {major, minor}; {0, 0} when missing. */
	private static int[] version(String text)
	{
		String[] v = text.isEmpty() ? new String[] { "0" } : text.split("\\.");
		return new int[] { Integer.parseInt(v[0]), v.length > 1 ? Integer.parseInt(v[1]) : 0 };
	}

	// ------------------------------------------------------------------ writing

	private static boolean isContainer(Class<?> c)
	{
		for (; c != null; c = c.getSuperclass())
			if (c.isAnnotationPresent(CEContainer.class))
				return true;
		return false;
	}

	private static Map<String, Field> members(Class<?> c)
	{
		Map<String, Field> fields = new LinkedHashMap<>();
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(CEMember.class) && !Modifier.isStatic(f.getModifiers()) && !fields.containsKey(f.getName()))
				{
					f.setAccessible(true);
					fields.put(f.getName(), f);
				}
		return fields;
	}

	private Element write(Document d, Object v) throws IOException
	{
		Element e;
		if (v == null)
			return d.createElement("n");
		if (written.containsKey(v))
		{
			e = d.createElement("r");
			e.setAttribute("id", written.get(v));
		}
		else if (v instanceof String || v instanceof UUID || v instanceof Boolean || v instanceof Number || v instanceof Character)
		{
			e = d.createElement("p");
			e.setAttribute("t", v.getClass().getName());
			e.setTextContent(v.toString());
		}
		else if (v instanceof Enum)
		{
			e = d.createElement("e");
			e.setAttribute("t", ((Enum<?>)v).getDeclaringClass().getName());
			e.setTextContent(((Enum<?>)v).name());
		}
		else if (v.getClass().isArray())
		{
			e = d.createElement("a");
			e.setAttribute("t", v.getClass().getName());
			for (int i = 0; i < Array.getLength(v); i++)
				e.appendChild(write(d, Array.get(v, i)));
		}
		else if (isContainer(v.getClass()))
		{
			e = d.createElement("o");
			e.setAttribute("t", v.getClass().getName());
			String id = String.valueOf(written.size() + 1);
			written.put(v, id);
			e.setAttribute("id", id);
			if (v instanceof ICEContainer)
				((ICEContainer)v).preSerialize(this);
			for (Field f : members(v.getClass()).values())
			{
				Element fe = d.createElement("f");
				fe.setAttribute("n", f.getName());
				try
				{
					fe.appendChild(write(d, f.get(v)));
				}
				catch (IllegalAccessException ex)
				{
					throw new IOException(f.toString(), ex);
				}
				e.appendChild(fe);
			}
		}
		else if (v instanceof Collection)
		{
			e = d.createElement("c");
			e.setAttribute("t", v instanceof Set ? "set" : "list");
			for (Object o : (Collection<?>)v)
				e.appendChild(write(d, o));
		}
		else if (v instanceof Map)
		{
			e = d.createElement("m");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)v).entrySet())
			{
				e.appendChild(write(d, entry.getKey()));
				e.appendChild(write(d, entry.getValue()));
			}
		}
		else if (v instanceof Serializable)
		{
			e = d.createElement("j");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				out.writeObject(v);
			}
			e.setTextContent(Base64.getEncoder().encodeToString(bytes.toByteArray()));
		}
		else
			throw new IOException("the scene journal cannot save a " + v.getClass().getName());
		return e;
	}

	// ------------------------------------------------------------------ reading

	private static List<Element> children(Element e)
	{
		List<Element> r = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				r.add((Element)n);
		return r;
	}

	private static Class<?> type(Element e) throws ClassNotFoundException
	{
		return Class.forName(e.getAttribute("t"), false, CEJournal.class.getClassLoader());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object read(Element e) throws CETransactionException
	{
		String text = e.getTextContent();
		try
		{
			switch (e.getTagName())
			{
				case "n":
					return null;
				case "r":
					return read.get(e.getAttribute("id"));
				case "p":
				{
					Class<?> t = type(e);
					if (t == String.class)
						return text;
					if (t == UUID.class)
						return UUID.fromString(text);
					if (t == Character.class)
						return text.charAt(0);
					return t.getMethod("valueOf", String.class).invoke(null, text);
				}
				case "e":
					return Enum.valueOf((Class<Enum>)type(e), text);
				case "a":
				{
					List<Element> items = children(e);
					Object a = Array.newInstance(type(e).getComponentType(), items.size());
					for (int i = 0; i < items.size(); i++)
						Array.set(a, i, read(items.get(i)));
					return a;
				}
				case "c":
				{
					Collection<Object> c = "set".equals(e.getAttribute("t")) ? new LinkedHashSet<>() : new ArrayList<>();
					for (Element item : children(e))
						c.add(read(item));
					return c;
				}
				case "m":
				{
					Map<Object, Object> m = new LinkedHashMap<>();
					List<Element> items = children(e);
					for (int i = 0; i + 1 < items.size(); i += 2)
						m.put(read(items.get(i)), read(items.get(i + 1)));
					return m;
				}
				case "j":
					try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim()))))
					{
						return in.readObject();
					}
				case "o":
					return readContainer(e);
				default:
					throw new CETransactionException("unknown journal entry <" + e.getTagName() + ">", null);
			}
		}
		catch (CETransactionException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new CETransactionException("cannot read journal entry <" + e.getTagName() + " " + e.getAttribute("t") + ">", ex);
		}
	}

	private Object readContainer(Element e) throws Exception
	{
		Class<?> t = type(e);
		Object o;
		try
		{
			Constructor<?> c = t.getDeclaredConstructor(CEJournal.class);
			c.setAccessible(true);
			o = c.newInstance(this);
		}
		catch (NoSuchMethodException ex)
		{
			Constructor<?> c = t.getDeclaredConstructor();
			c.setAccessible(true);
			o = c.newInstance();
		}
		read.put(e.getAttribute("id"), o);
		Map<String, Field> fields = members(t);
		stack.push(o);
		try
		{
			for (Element fe : children(e))
			{
				Field f = fields.get(fe.getAttribute("n"));
				List<Element> value = children(fe);
				if (f != null && !value.isEmpty()) // fields no longer present are skipped
					f.set(o, read(value.get(0)));
			}
		}
		finally
		{
			stack.pop();
		}
		completed.add(o);
		return o;
	}
}
