// Stand-in for the host's com.talmetra.cemodel.CEAttribute: working replacement (a layer's function code, compiled and evaluated by the small interpreter).
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.Definition;
import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.lang.cga.CELibProjectNature;
import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.ICGACompilerListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;

/**
 * The function attribute of a layer: code of {@code attr <name> = <expression>} definitions kept in a function file
 * (ce.lib/.functions/&lt;uuid&gt;.ceattr), compiled by {@link CGAGlobalBuildState} and evaluated at positions of the layer.
 */
@CEContainer
public class CEAttribute implements IAdaptableObject, ICGACompilerListener
{
	@CEMember
	private String functionsCode = "";
	private final String uuid = UUID.randomUUID().toString();
	private final CELayer layer;
	private final AdaptableHelper helper = new AdaptableHelper(this);
	private XFile functionFile;
	private String fileCode;
	private String errorMessage;
	private CGABuildState evalState;
	private final Map<String, Method> methods = new HashMap<>();
	protected CEAttributeEvaluation functionsEval;

	public CEAttribute(CELayer layer)
	{
		this(layer, "");
	}

	/** Makes itself the layer's function attribute. */
	public CEAttribute(CELayer layer, String code)
	{
		this.layer = layer;
		this.functionsCode = code == null ? "" : code;
		if (layer != null)
			layer.setFunctionAttribute(this);
	}

	public CELayer getLayer()
	{
		return layer;
	}

	public CEModel getModel()
	{
		return layer == null ? null : layer.getModel();
	}

	public AdaptableHelper getHelper()
	{
		return helper;
	}

	@Override
	public AbstractAdapter<String> getLabelAdapter()
	{
		return helper.getLabelAdapter();
	}

	@Override
	public String getLabel()
	{
		return helper.getLabel();
	}

	@Override
	public void updateAll()
	{
		helper.updateAll();
	}

	@Override
	public FieldInfo getFieldInfo(String name)
	{
		return helper.getFieldInfo(name);
	}

	@Override
	public FieldInfo[] getFieldInfos()
	{
		return helper.getFieldInfos();
	}

	// ---- code and function file

	public String getFunctionsCode()
	{
		return functionsCode;
	}

	/** Sets the code, writes it to the function file and compiles it. */
	public void setFunctionsCode(String code)
	{
		functionsCode = code == null ? "" : code;
		getFunctionFile();
	}

	/** @return the function file holding the code (written and compiled when the code changed) */
	public synchronized XFile getFunctionFile()
	{
		if (functionFile == null || !Objects.equals(fileCode, functionsCode))
		{
			try
			{
				boolean first = functionFile == null;
				functionFile = createFunctionFile(uuid, functionsCode);
				fileCode = functionsCode;
				if (first)
					CGAGlobalBuildState.getDefault().addCompilerListener(functionFile, this);
				else
					CGAGlobalBuildState.getDefault().compile(functionFile);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("cannot write function file: " + e.getMessage(), e);
			}
		}
		return functionFile;
	}

	/** Writes code to the workspace file ce.lib/.functions/&lt;uuid&gt;.ceattr and returns it. */
	public static XFile createFunctionFile(String uuid, String code) throws IOException
	{
		XFile file = XFile.get(WorkspaceResources.toIFile("/" + CELibProjectNature.PROJECT + "/.functions/" + uuid + ".ceattr", false));
		file.writeString(code == null ? "" : code);
		return file;
	}

	/** Told when the function file was compiled: keeps the error, takes up code edited in the file, renews the evaluation. */
	@Override
	public void compiled(XFile file, String errorMsg, CGAFunctionEnvironment env)
	{
		errorMessage = errorMsg;
		synchronized (this)
		{
			functionsEval = null;
			if (file.equals(functionFile))
				try
				{
					String code = file.readFullyString();
					if (!code.equals(functionsCode))
					{
						functionsCode = fileCode = code;
						if (getModel() != null)
							getModel().getChangeCore().changeOutsideCommit(ChangeCore.Change.PROPERTY_CHANGED, layer, this);
					}
				}
				catch (IOException e)
				{
					// the file vanished: the code kept here is rewritten on next use
					fileCode = null;
				}
		}
	}

	/** @return the names of the code's attributes of that type (all attributes for null) */
	public List<String> getAttributeNames(CGABackendInfo.Type type)
	{
		List<String> names = new ArrayList<>();
		for (Definition d : CGAGlobalBuildState.getDefault().getCGAEnvironment(getFunctionFile()).getStyle("Default").getDeclaredAttributes())
			if (type == null || d.getType() == type)
				names.add(d.getName());
		return names;
	}

	// ---- evaluation

	protected static IAttributeObject wrapAsObject(CELayer layer)
	{
		return layer;
	}

	/** @return a new evaluation object of the generated class for the code, null if the code has errors */
	protected CEAttributeEvaluation createFunctionEval() throws InstantiationException, IllegalAccessException, IOException, ClassNotFoundException,
		CGAException.CannotEvaluate, CGAException.IllegalType, CGAException.IllegalParameter, CGAException.UnexpectedToken,
		CGAException.ClassFormatError, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
	{
		Class<?> c = CGAGlobalBuildState.getDefault().getBuildState(getFunctionFile()).getClass(CEAttributeEvaluation.class);
		return c == null ? null : (CEAttributeEvaluation) CGABuildState.newCGBInstance(c);
	}

	/** Prepares {@link #functionsEval} for evaluating on target's layer at u, v. */
	protected void updateFunctionEval(IAttributeObject target, boolean evaluateDelta, float u, float v) throws InstantiationException,
		IllegalAccessException, IOException, ClassNotFoundException, CGAException.CannotEvaluate, CGAException.IllegalType,
		CGAException.IllegalParameter, CGAException.UnexpectedToken, CGAException.ClassFormatError, IllegalArgumentException,
		InvocationTargetException, NoSuchMethodException, SecurityException
	{
		updateFunctionEval(target instanceof CELayer ? (CELayer) target : layer, evaluateDelta, u, v);
	}

	/** Makes {@link #functionsEval} (again when the code was recompiled) and sets u, v. */
	protected void updateFunctionEval(CELayer layer, boolean evaluateDelta, float u, float v) throws InstantiationException, IllegalAccessException,
		IOException, ClassNotFoundException, CGAException.CannotEvaluate, CGAException.IllegalType, CGAException.IllegalParameter,
		CGAException.UnexpectedToken, CGAException.ClassFormatError, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
		SecurityException
	{
		synchronized (this)
		{
			CGABuildState state = CGAGlobalBuildState.getDefault().getBuildState(getFunctionFile());
			if (functionsEval == null || state != evalState)
			{
				evalState = state;
				functionsEval = createFunctionEval();
				if (functionsEval != null)
					functionsEval.setLock(this);
			}
			if (functionsEval == null)
				throw new CGAException.CannotEvaluate("the function code has errors: " + errorMessage);
			functionsEval.u = u;
			functionsEval.v = v;
		}
	}

	public Double getFloatAttribute(String name, CELayer layer, float x, float z)
	{
		return (Double) evaluate(name, layer, x, z, CGABackendInfo.Type.FLOAT);
	}

	public Boolean getBooleanAttribute(String name, CELayer layer, float x, float z)
	{
		return (Boolean) evaluate(name, layer, x, z, CGABackendInfo.Type.BOOL);
	}

	public String getStringAttribute(String name, CELayer layer, float x, float z)
	{
		return (String) evaluate(name, layer, x, z, CGABackendInfo.Type.STRING);
	}

	/** The attribute's value at render x, z; null outside the layer, for no attribute of that name and type, or on errors. */
	private Object evaluate(String name, CELayer layer, float x, float z, CGABackendInfo.Type type)
	{
		if (!isInside(x, z))
			return null;
		synchronized (this)
		{
			try
			{
				updateFunctionEval(wrapAsObject(layer), true, mapU(x), mapV(z));
				for (Definition d : evalState.getEnvironment().getStyle("Default").getDeclaredAttributes())
					if (d.getName().equals(name))
					{
						if (d.getType() != type)
							return null;
						functionsEval.setupEnv();
						if (methods.isEmpty() || methods.values().iterator().next().getDeclaringClass() != functionsEval.getClass())
							methods.clear();
						Method m = methods.get(name);
						if (m == null)
							methods.put(name, m = functionsEval.getClass().getMethod("Default$" + name));
						return m.invoke(functionsEval);
					}
				return null;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	// x, z in render coordinates; a layer without its own bounds spans its bounding box
	protected boolean isInside(float x, float z)
	{
		float u = mapU(x), v = mapV(z);
		return u >= 0 && u <= 1 && v >= 0 && v <= 1;
	}

	protected float mapU(float x)
	{
		C3DBoundingBox b = bounds();
		return b == null ? Float.NaN : (x - b.getMinX()) / b.getExtentX();
	}

	protected float mapV(float z)
	{
		C3DBoundingBox b = bounds();
		return b == null ? Float.NaN : (b.getMaxZ() - z) / b.getExtentZ();
	}

	private C3DBoundingBox bounds()
	{
		C3DBoundingBox b = layer instanceof IC3DObject ? ((IC3DObject) layer).getBoundingBox() : null;
		return b != null && b.isValid() ? b : null;
	}
}
