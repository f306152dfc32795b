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
	/** Binds a resource (buffer objects, texture) under a name; called by the buffer and texture handles. */
	IImmutableState bind(IImmutableState state, String name, Object resource);
	void drawCallElements(IImmutableState state, float[] mv, float[] proj, int primitive, int first, int count);

	/** A state: what was set on it, readable; setters of {@link Plain} return changed copies. */
	final class State implements IImmutableState
	{
		private final Mode mode;
		private Object program;
		private Map<String, Object> uniforms = Map.of(), bound = Map.of();
		private float[] polygonOffset;

		public State(Mode mode)
		{
			this.mode = mode;
		}

		private State copy()
		{
			State s = new State(mode);
			s.program = program;
			s.uniforms = uniforms;
			s.bound = bound;
			s.polygonOffset = polygonOffset;
			return s;
		}

		public Object program() { return program; }
		/** Uniform values by name: int[] or float[]. */
		public Map<String, Object> uniforms() { return uniforms; }
		/** Bound resources by name: C3DBufferObjects ("buffers"), C3DGLTexture (sampler name). */
		public Map<String, Object> bound() { return bound; }
		/** factor, units; null if off. */
		public float[] polygonOffset() { return polygonOffset == null ? null : polygonOffset.clone(); }
	}

	/** One recorded draw call (nothing is drawn). */
	record Draw(State state, float[] mv, int primitive, int count)
	{
	}

	/** The plain renderer: each setter returns a changed copy of the {@link State}; draw calls are only recorded in {@link #draws}. */
	final class Plain implements IRenderer
	{
		public final List<Draw> draws = new ArrayList<>();

		private static State c(IImmutableState state)
		{
			return ((State) state).copy();
		}

		private static Map<String, Object> with(Map<String, Object> m, Map<String, Object> add)
		{
			Map<String, Object> r = new LinkedHashMap<>(m);
			r.putAll(add);
			return Collections.unmodifiableMap(r);
		}

		@Override
		public IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units)
		{
			State s = c(state);
			s.polygonOffset = new float[] { factor, units };
			return s;
		}

		@Override
		public IImmutableState setProgram(IImmutableState state, Object program)
		{
			State s = c(state);
			s.program = program;
			return s;
		}

		@Override
		public Object getProgram(IImmutableState state)
		{
			return ((State) state).program;
		}

		@Override
		public boolean hasUniform(IImmutableState state, String name)
		{
			return ((State) state).uniforms.containsKey(name);
		}

		@Override
		public IImmutableState setUniforms(IImmutableState state, RendererHelper.ParameterHelper uniforms)
		{
			State s = c(state);
			s.uniforms = with(s.uniforms, uniforms.values);
			return s;
		}

		@Override
		public Mode getUiMode(IImmutableState state)
		{
			return ((State) state).mode;
		}

		@Override
		public IImmutableState setColorMask(IImmutableState state, boolean r, boolean g, boolean b, boolean a)
		{
			return state;
		}

		@Override
		public IImmutableState setDepthMask(IImmutableState state, boolean mask)
		{
			return state;
		}

		@Override
		public IImmutableState bind(IImmutableState state, String name, Object resource)
		{
			State s = c(state);
			s.bound = with(s.bound, Map.of(name, resource));
			return s;
		}

		@Override
		public void drawCallElements(IImmutableState state, float[] mv, float[] proj, int primitive, int first, int count)
		{
			draws.add(new Draw((State) state, mv, primitive, count));
		}
	}
}
