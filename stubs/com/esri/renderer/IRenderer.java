// Stand-in for the host's com.esri.renderer.IRenderer: plain (immutable render states are kept and handed back; draw calls are recorded, nothing is drawn, GL is never called).
package com.esri.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface IRenderer
{
	enum Mode
	{
		M_WIREFRAME, M_TEXTURED
	}

	enum VertexAttr
	{
		IDs("ids");

		private final String name;

		VertexAttr(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}

	interface IImmutableState
	{
	}

	IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units);
	IImmutableState setProgram(IImmutableState state, Object program);
	Object getProgram(IImmutableState state);
	boolean hasUniform(IImmutableState state, String name);
	IImmutableState setUniforms(IImmutableState state, RendererHelper.ParameterHelper uniforms);
	Mode getUiMode(IImmutableState state);
	IImmutableState setColorMask(IImmutableState state, boolean r, boolean g, boolean b, boolean a);
	IImmutableState setDepthMask(IImmutableState state, boolean mask);
	void drawCallElements(IImmutableState state, float[] mv, float[] proj, int primitive, int first, int count);

	/** A state: what was set on it, readable. */
	final class State implements IImmutableState
	{
		public final Mode mode;
		public final Object program;
		public final Map<String, Object> uniforms;
		public final boolean[] colorMask;
		public final boolean depthMask;
		public final float[] polygonOffset;

		public State(Mode mode)
		{
			this(mode, null, Collections.emptyMap(), new boolean[] { true, true, true, true }, true, null);
		}

		State(Mode mode, Object program, Map<String, Object> uniforms, boolean[] colorMask, boolean depthMask, float[] polygonOffset)
		{
			this.mode = mode;
			this.program = program;
			this.uniforms = Collections.unmodifiableMap(uniforms);
			this.colorMask = colorMask;
			this.depthMask = depthMask;
			this.polygonOffset = polygonOffset;
		}
	}

	/** One recorded draw call (nothing is drawn). */
	record Draw(State state, float[] mv, float[] proj, int primitive, int first, int count)
	{
	}

	/** The plain renderer: each setter returns a new {@link State}; draw calls are only recorded in {@link #draws}. */
	final class Plain implements IRenderer
	{
		public final List<Draw> draws = new ArrayList<>();

		private static State s(IImmutableState state)
		{
			return (State) state;
		}

		@Override
		public IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units)
		{
			State t = s(state);
			return new State(t.mode, t.program, t.uniforms, t.colorMask, t.depthMask, new float[] { factor, units });
		}

		@Override
		public IImmutableState setProgram(IImmutableState state, Object program)
		{
			State t = s(state);
			return new State(t.mode, program, t.uniforms, t.colorMask, t.depthMask, t.polygonOffset);
		}

		@Override
		public Object getProgram(IImmutableState state)
		{
			return s(state).program;
		}

		@Override
		public boolean hasUniform(IImmutableState state, String name)
		{
			return s(state).uniforms.containsKey(name);
		}

		@Override
		public IImmutableState setUniforms(IImmutableState state, RendererHelper.ParameterHelper uniforms)
		{
			State t = s(state);
			Map<String, Object> u = new LinkedHashMap<>(t.uniforms);
			u.putAll(uniforms.values);
			return new State(t.mode, t.program, u, t.colorMask, t.depthMask, t.polygonOffset);
		}

		@Override
		public Mode getUiMode(IImmutableState state)
		{
			return s(state).mode;
		}

		@Override
		public IImmutableState setColorMask(IImmutableState state, boolean r, boolean g, boolean b, boolean a)
		{
			State t = s(state);
			return new State(t.mode, t.program, t.uniforms, new boolean[] { r, g, b, a }, t.depthMask, t.polygonOffset);
		}

		@Override
		public IImmutableState setDepthMask(IImmutableState state, boolean mask)
		{
			State t = s(state);
			return new State(t.mode, t.program, t.uniforms, t.colorMask, mask, t.polygonOffset);
		}

		@Override
		public void drawCallElements(IImmutableState state, float[] mv, float[] proj, int primitive, int first, int count)
		{
			draws.add(new Draw(s(state), mv, proj, primitive, first, count));
		}
	}
}
