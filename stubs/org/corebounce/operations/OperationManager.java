// Stand-in for the host's org.corebounce.operations.OperationManager: working replacement (Eclipse's DefaultOperationHistory).
package org.corebounce.operations;

import com.talmetra.cemodel.CEModel;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Undoable operations: a method taking (OP op, ..., CEModel model, ...) calls {@link #execute} when
 * asked to COMMIT; execute records an operation in the history that calls the same method
 * with DO now, UNDO on undo and REDO on redo, with the same model and arguments.
 */
public final class OperationManager
{
	public enum OP
	{
		COMMIT, DO, UNDO, REDO
	}

	/** The context of every operation recorded here. */
	public static final IUndoContext CONTEXT = new UndoContext();

	private static final IOperationHistory HISTORY = new DefaultOperationHistory();

	static
	{
		HISTORY.setLimit(CONTEXT, 100);
	}

	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	public static IOperationHistory getHistory()
	{
		return HISTORY;
	}

	/**
	 * Records and does the operation of the calling method.
	 * @param ctx an extra IUndoContext for the operation, or null
	 */
	public static IUndoableOperation execute(Object ctx, String label, CEModel model, Object... args)
	{
		StackWalker.StackFrame caller = WALKER.walk(s -> s.filter(f -> f.getDeclaringClass() != OperationManager.class).findFirst()).get();
		Method method = findMethod(caller);
		Object target = null;
		if (!Modifier.isStatic(method.getModifiers()))
		{
			for (Object a : args)
				if (method.getDeclaringClass().isInstance(a))
					target = a;
			if (target == null && method.getDeclaringClass().isInstance(ctx))
				target = ctx;
			if (target == null)
				throw new IllegalStateException("no receiver for " + method + " among the arguments");
		}
		Op op = new Op(label, method, target, model, args);
		op.addContext(CONTEXT);
		if (ctx instanceof IUndoContext)
			op.addContext((IUndoContext)ctx);
		try
		{
			IStatus status = HISTORY.execute(op, null, null);
			if (!status.isOK() && status.getException() != null)
				throw new IllegalStateException(label, status.getException());
		}
		catch (ExecutionException e)
		{
			throw new IllegalStateException(label, e.getCause() != null ? e.getCause() : e);
		}
		return op;
	}

	private static Method findMethod(StackWalker.StackFrame frame)
	{
		MethodType type = frame.getMethodType();
		try
		{
			Method m = frame.getDeclaringClass().getDeclaredMethod(frame.getMethodName(), type.parameterArray());
			m.setAccessible(true);
			return m;
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalStateException("caller of OperationManager.execute not found: " + frame, e);
		}
	}

	private static final class Op extends AbstractOperation
	{
		private final Method method;
		private final Object target;
		private final CEModel model;
		private final Object[] args;

		Op(String label, Method method, Object target, CEModel model, Object[] args)
		{
			super(label);
			this.method = method;
			this.target = target;
			this.model = model;
			this.args = args.clone();
		}

		/** Fills the method's parameters: the OP, the model, then the arguments in order. */
		private IStatus call(OP op) throws ExecutionException
		{
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[types.length];
			boolean modelSet = false;
			int a = 0;
			for (int i = 0; i < types.length; i++)
			{
				if (types[i] == OP.class)
					values[i] = op;
				else if (!modelSet && types[i].isAssignableFrom(CEModel.class) && types[i] != Object.class)
				{
					values[i] = model;
					modelSet = true;
				}
				else if (a < args.length)
					values[i] = args[a++];
			}
			try
			{
				method.invoke(target, values);
				return Status.OK_STATUS;
			}
			catch (InvocationTargetException e)
			{
				throw new ExecutionException(getLabel(), e.getCause());
			}
			catch (IllegalAccessException e)
			{
				throw new ExecutionException(getLabel(), e);
			}
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			return call(OP.DO);
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			return call(OP.UNDO);
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			return call(OP.REDO);
		}
	}
}
