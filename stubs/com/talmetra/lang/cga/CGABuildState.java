// Stand-in for the host's com.talmetra.lang.cga.CGABuildState: working replacement (a small interpreter of layer function code; Byte Buddy evaluation classes).
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.Style;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * One compiled function file. Code is a sequence of {@code attr <name> = <expression>} (or {@code const ...}) definitions;
 * comments (// and /* *&#47;) and blank lines are skipped. Expressions: numbers, "strings", true/false, + - * / %,
 * == != < <= > >=, && || !, parentheses, calls of {@link CGAFunctionBuiltins}, the names of
 * {@link FunctionEvaluation#NAMES} and other definitions.
 */
public class CGABuildState
{
	/** AST node: op is num, str, bool, name, call, neg, ! or a binary operator. */
	private static final class Node
	{
		final String op;
		final Object val;
		final Node[] k;
		final int line;

		Node(String op, Object val, int line, Node... k)
		{
			this.op = op;
			this.val = val;
			this.line = line;
			this.k = k;
		}
	}

	private final String code;
	private final Map<String, Node> exprs = new LinkedHashMap<>();
	private final Map<String, Type> types = new HashMap<>();
	private final String error;
	private final CGAFunctionEnvironment env;
	private final Map<Class<?>, Class<?>> classes = new HashMap<>();

	CGABuildState(String code)
	{
		this.code = code;
		List<Definition> defs = new ArrayList<>();
		String err = null;
		try
		{
			Set<String> attrs = new HashSet<>();
			new Parser(code).parse(attrs);
			Set<String> visiting = new HashSet<>();
			for (String name : exprs.keySet())
				typeOfDef(name, visiting);
			for (String name : exprs.keySet())
				defs.add(new Definition(name, attrs.contains(name), types.get(name)));
		}
		catch (CGAException e)
		{
			err = e.getMessage();
			defs.clear();
			exprs.clear();
		}
		this.error = err;
		this.env = new CGAFunctionEnvironment(new Style("Default", defs));
	}

	/** @return the source code compiled */
	String getCode()
	{
		return code;
	}

	/** @return null when the code compiled, else the error message */
	String getError()
	{
		return error;
	}

	public CGAFunctionEnvironment getEnvironment()
	{
		return env;
	}

	/**
	 * @return a subclass of base (generated with Byte Buddy, cached) whose {@code Default$<attr>()} methods evaluate the attributes
	 *         on the instance itself (base must be a {@link FunctionEvaluation}); null when the code has errors
	 */
	public synchronized Class<?> getClass(Class<?> base) throws CGAException.ClassFormatError
	{
		if (error != null)
			return null;
		Class<?> c = classes.get(base);
		if (c == null)
		{
			if (!FunctionEvaluation.class.isAssignableFrom(base))
				throw new CGAException.ClassFormatError(base.getName() + " is no FunctionEvaluation");
			try
			{
				DynamicType.Builder<?> b = new ByteBuddy().subclass(base).name(base.getName() + "$CGA$" + Integer.toHexString(System.identityHashCode(this)));
				for (Definition d : env.getStyle("Default").getDeclaredAttributes())
				{
					String name = d.getName(), method = "Default$" + name;
					InvocationHandler h = (self, m, args) -> evaluate(name, (FunctionEvaluation) self, m.getReturnType());
					Method existing = findMethod(base, method);
					b = existing != null
						? b.method(ElementMatchers.named(method).and(ElementMatchers.takesArguments(0))).intercept(InvocationHandlerAdapter.of(h))
						: b.defineMethod(method, d.getType() == Type.BOOL ? boolean.class : d.getType() == Type.STRING ? String.class : double.class,
							Visibility.PUBLIC).intercept(InvocationHandlerAdapter.of(h));
				}
				c = b.make().load(base.getClassLoader(), ClassLoadingStrategy.Default.WRAPPER).getLoaded();
			}
			catch (RuntimeException e)
			{
				throw new CGAException.ClassFormatError(e.toString());
			}
			classes.put(base, c);
		}
		return c;
	}

	private static Method findMethod(Class<?> base, String name)
	{
		try
		{
			return base.getMethod(name);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}

	/** @return a new instance of a class from {@link #getClass(Class)} */
	public static Object newCGBInstance(Class<?> c) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
	{
		return c.getDeclaredConstructor().newInstance();
	}

	/** Evaluates a definition on env as the type asked for: double (NaN where it cannot be evaluated), boolean or String. */
	Object evaluate(String name, FunctionEvaluation env, Class<?> as)
	{
		CGAFunctionBuiltins._$setEnv(env);
		Object v;
		try
		{
			v = eval(exprs.get(name), env);
		}
		catch (CGAException e)
		{
			if (as == double.class || as == Double.class)
				return Double.NaN;
			throw new IllegalStateException(e.getMessage(), e);
		}
		if (as == double.class || as == Double.class || as == float.class)
			return v instanceof Double ? v : v instanceof Boolean ? ((Boolean) v ? 1.0 : 0.0) : parse((String) v);
		if (as == boolean.class || as == Boolean.class)
			return v instanceof Boolean ? v : v instanceof Double ? (Double) v != 0 : Boolean.valueOf((String) v);
		return str(v);
	}

	private static double parse(String s)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (NumberFormatException e)
		{
			return Double.NaN;
		}
	}

	private static String format(double d)
	{
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
	}

	// ---- typing

	private Type typeOfDef(String name, Set<String> visiting) throws CGAException
	{
		Type t = types.get(name);
		if (t != null)
			return t;
		if (!visiting.add(name))
			throw new CGAException.IllegalType("line " + exprs.get(name).line + ": " + name + " depends on itself");
		t = typeOf(exprs.get(name), visiting);
		types.put(name, t);
		return t;
	}

	private Type typeOf(Node n, Set<String> visiting) throws CGAException
	{
		switch (n.op)
		{
			case "num": return Type.FLOAT;
			case "str": return Type.STRING;
			case "bool": return Type.BOOL;
			case "name":
				if (exprs.containsKey(n.val))
					return typeOfDef((String) n.val, visiting);
				if (FunctionEvaluation.NAMES.contains(n.val))
					return Type.FLOAT;
				throw new CGAException.UnexpectedToken("line " + n.line + ": unknown name '" + n.val + "'");
			case "call":
				Integer arity = CGAFunctionBuiltins.ARITY.get(n.val);
				if (arity == null)
					throw new CGAException.IllegalParameter("line " + n.line + ": unknown function '" + n.val + "'");
				if (arity >= 0 ? n.k.length != arity : n.k.length != 0 && n.k.length != 2)
					throw new CGAException.IllegalParameter("line " + n.line + ": " + n.val + " takes " + (arity >= 0 ? arity : "0 or 2") + " argument(s)");
				for (Node a : n.k)
					need(a, Type.FLOAT, n, visiting);
				return Type.FLOAT;
			case "neg": return need(n.k[0], Type.FLOAT, n, visiting);
			case "!": return need(n.k[0], Type.BOOL, n, visiting);
			case "&&":
			case "||":
				need(n.k[0], Type.BOOL, n, visiting);
				return need(n.k[1], Type.BOOL, n, visiting);
			case "==":
			case "!=":
				need(n.k[1], typeOf(n.k[0], visiting), n, visiting);
				return Type.BOOL;
			case "<":
			case "<=":
			case ">":
			case ">=":
				Type a = typeOf(n.k[0], visiting);
				if (a == Type.BOOL)
					throw new CGAException.IllegalType("line " + n.line + ": '" + n.op + "' cannot compare bools");
				need(n.k[1], a, n, visiting);
				return Type.BOOL;
			case "+":
				Type l = typeOf(n.k[0], visiting), r = typeOf(n.k[1], visiting);
				if (l == Type.STRING || r == Type.STRING)
					return Type.STRING;
				need(n.k[0], Type.FLOAT, n, visiting);
				return need(n.k[1], Type.FLOAT, n, visiting);
			default: // - * / %
				need(n.k[0], Type.FLOAT, n, visiting);
				return need(n.k[1], Type.FLOAT, n, visiting);
		}
	}

	private Type need(Node n, Type t, Node parent, Set<String> visiting) throws CGAException
	{
		Type a = typeOf(n, visiting);
		if (a != t)
			throw new CGAException.IllegalType("line " + parent.line + ": '" + (parent.op.equals("neg") ? "-" : parent.op.equals("call") ? parent.val : parent.op)
				+ "' needs " + t.name().toLowerCase() + " operands, not " + a.name().toLowerCase());
		return a;
	}

	// ---- evaluation

	private Object eval(Node n, FunctionEvaluation env) throws CGAException
	{
		switch (n.op)
		{
			case "num":
			case "str":
			case "bool": return n.val;
			case "name":
				if (exprs.containsKey(n.val))
					return eval(exprs.get(n.val), env);
				return "rand".equals(n.val) ? CGAFunctionBuiltins.rand() : env.get((String) n.val);
			case "call":
				double[] args = new double[n.k.length];
				for (int i = 0; i < args.length; i++)
					args[i] = (Double) eval(n.k[i], env);
				return CGAFunctionBuiltins.call((String) n.val, args);
			case "neg": return -(Double) eval(n.k[0], env);
			case "!": return !(Boolean) eval(n.k[0], env);
			case "&&": return (Boolean) eval(n.k[0], env) && (Boolean) eval(n.k[1], env);
			case "||": return (Boolean) eval(n.k[0], env) || (Boolean) eval(n.k[1], env);
			default:
		}
		Object a = eval(n.k[0], env), b = eval(n.k[1], env);
		switch (n.op)
		{
			case "==": return a.equals(b);
			case "!=": return !a.equals(b);
			case "+":
				if (a instanceof String || b instanceof String)
					return str(a) + str(b);
				return (Double) a + (Double) b;
			default:
		}
		if (a instanceof String)
		{
			int c = ((String) a).compareTo((String) b);
			return n.op.equals("<") ? c < 0 : n.op.equals("<=") ? c <= 0 : n.op.equals(">") ? c > 0 : c >= 0;
		}
		double x = (Double) a, y = (Double) b;
		switch (n.op)
		{
			case "-": return x - y;
			case "*": return x * y;
			case "/": return x / y;
			case "%": return x % y;
			case "<": return x < y;
			case "<=": return x <= y;
			case ">": return x > y;
			default: return x >= y;
		}
	}

	private static String str(Object o)
	{
		return o instanceof Double ? format((Double) o) : String.valueOf(o);
	}

	// ---- parsing

	private interface Operand
	{
		Node parse() throws CGAException;
	}

	private final class Parser
	{
		private final String s;
		private int pos, line = 1;
		private String tok; // current token text; null at the end
		private char kind; // n number, s string, i identifier, o operator
		private int tokLine;

		Parser(String s)
		{
			this.s = s;
		}

		void parse(Set<String> attrs) throws CGAException
		{
			next();
			while (tok != null)
			{
				if (kind != 'i' || !(tok.equals("attr") || tok.equals("const")))
					throw unexpected("'attr'");
				boolean attr = tok.equals("attr");
				next();
				if (kind != 'i')
					throw unexpected("a name");
				String name = tok;
				int l = tokLine;
				if (exprs.containsKey(name))
					throw new CGAException.UnexpectedToken("line " + l + ": '" + name + "' is already defined");
				next();
				expect("=");
				exprs.put(name, or());
				if (attr)
					attrs.add(name);
			}
		}

		private CGAException unexpected(String wanted)
		{
			return new CGAException.UnexpectedToken("line " + tokLine + ": " + wanted + " expected"
				+ (tok == null ? " at the end" : " instead of '" + tok + "'"));
		}

		private void expect(String op) throws CGAException
		{
			if (kind != 'o' || !op.equals(tok))
				throw unexpected("'" + op + "'");
			next();
		}

		private boolean at(String op)
		{
			return kind == 'o' && op.equals(tok);
		}

		private Node or() throws CGAException
		{
			return binary(Set.of("||"), () -> binary(Set.of("&&"), this::cmp));
		}

		private Node cmp() throws CGAException
		{
			return binary(Set.of("==", "!="), () -> binary(Set.of("<", "<=", ">", ">="), this::add));
		}

		private Node add() throws CGAException
		{
			return binary(Set.of("+", "-"), () -> binary(Set.of("*", "/", "%"), this::unary));
		}

		/** Left-associative operators ops between operands. */
		private Node binary(Set<String> ops, Operand operand) throws CGAException
		{
			Node n = operand.parse();
			while (kind == 'o' && ops.contains(tok))
			{
				String op = tok;
				int l = tokLine;
				next();
				n = new Node(op, null, l, n, operand.parse());
			}
			return n;
		}

		private Node unary() throws CGAException
		{
			int l = tokLine;
			if (at("-") || at("!"))
			{
				String op = tok.equals("-") ? "neg" : "!";
				next();
				return new Node(op, null, l, unary());
			}
			if (at("+"))
			{
				next();
				return unary();
			}
			return primary();
		}

		private Node primary() throws CGAException
		{
			int l = tokLine;
			String t = tok;
			if (kind == 'n')
			{
				next();
				return new Node("num", Double.parseDouble(t), l);
			}
			if (kind == 's')
			{
				next();
				return new Node("str", t, l);
			}
			if (kind == 'i')
			{
				next();
				if (t.equals("true") || t.equals("false"))
					return new Node("bool", Boolean.valueOf(t), l);
				if (!at("("))
					return new Node("name", t, l);
				next();
				List<Node> args = new ArrayList<>();
				if (!at(")"))
				{
					args.add(or());
					while (at(","))
					{
						next();
						args.add(or());
					}
				}
				expect(")");
				return new Node("call", t, l, args.toArray(new Node[0]));
			}
			if (at("("))
			{
				next();
				Node n = or();
				expect(")");
				return n;
			}
			throw unexpected("a value");
		}

		/** Reads the next token, skipping blanks and comments. */
		private void next() throws CGAException
		{
			while (pos < s.length())
			{
				char c = s.charAt(pos);
				if (c == '\n')
				{
					line++;
					pos++;
				}
				else if (Character.isWhitespace(c))
					pos++;
				else if (s.startsWith("//", pos))
					while (pos < s.length() && s.charAt(pos) != '\n')
						pos++;
				else if (s.startsWith("/*", pos))
				{
					int end = s.indexOf("*/", pos + 2);
					if (end < 0)
						throw new CGAException.UnexpectedToken("line " + line + ": comment not closed");
					for (int i = pos; i < end; i++)
						if (s.charAt(i) == '\n')
							line++;
					pos = end + 2;
				}
				else
					break;
			}
			tokLine = line;
			if (pos >= s.length())
			{
				tok = null;
				kind = 0;
				return;
			}
			int start = pos;
			char c = s.charAt(pos);
			if (Character.isDigit(c) || c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))
			{
				while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
					pos++;
				if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E'))
				{
					int p = pos + 1;
					if (p < s.length() && (s.charAt(p) == '+' || s.charAt(p) == '-'))
						p++;
					if (p < s.length() && Character.isDigit(s.charAt(p)))
						for (pos = p; pos < s.length() && Character.isDigit(s.charAt(pos));)
							pos++;
				}
				kind = 'n';
				tok = s.substring(start, pos);
				try
				{
					Double.parseDouble(tok);
				}
				catch (NumberFormatException e)
				{
					throw new CGAException.UnexpectedToken("line " + line + ": bad number '" + tok + "'");
				}
			}
			else if (Character.isLetter(c) || c == '_')
			{
				while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'))
					pos++;
				kind = 'i';
				tok = s.substring(start, pos);
			}
			else if (c == '"' || c == '\'')
			{
				StringBuilder sb = new StringBuilder();
				for (pos++; pos < s.length() && s.charAt(pos) != c && s.charAt(pos) != '\n'; pos++)
					sb.append(s.charAt(pos) == '\\' && pos + 1 < s.length() ? s.charAt(++pos) : s.charAt(pos));
				if (pos >= s.length() || s.charAt(pos) != c)
					throw new CGAException.UnexpectedToken("line " + line + ": string not closed");
				pos++;
				kind = 's';
				tok = sb.toString();
			}
			else
			{
				String two = pos + 1 < s.length() ? s.substring(pos, pos + 2) : "";
				kind = 'o';
				if (Set.of("==", "!=", "<=", ">=", "&&", "||").contains(two))
					tok = two;
				else if ("+-*/%<>!(),=".indexOf(c) >= 0)
					tok = String.valueOf(c);
				else
					throw new CGAException.UnexpectedToken("line " + line + ": unexpected character '" + c + "'");
				pos += tok.length();
			}
		}
	}
}
