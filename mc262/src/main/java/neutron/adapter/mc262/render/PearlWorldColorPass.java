/*
 * Copies a world colour target into a private texture and draws it back over the target with a
 * three-vertex fullscreen pass. There are two modes. In the motion-blur mode, the previous frame
 * is blended over the current one by a weight. In the spatial mode, colour grading, a vignette and
 * a blur are applied to a copy of the current frame. The GPU API is reached only through reflected
 * method handles, and a constructor flag picks between two package layouts. The caller must run
 * allocate before frame, call reset when the history texture is dropped, and call release to hand
 * every GPU object to the retire consumer.
 */
package neutron.adapter.mc262.render;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.adapter.common.binding.MemberBindings;
import neutron.adapter.common.posteffects.WorldPostState;

/// Backend-neutral fullscreen copy/blend render pass shared by motion blur and live world effects.
final class PearlWorldColorPass {
	private static final String API = "com.mojang.renderpearl.api.";
	/**
	 * The vertex shader builds one triangle that covers the screen with no vertex buffer. Index 0
	 * maps to corner (0,0), index 1 to (2,0) and index 2 to (0,2), which become clip positions
	 * (-1,-1), (3,-1) and (-1,3).
	 */
	private static final String VERTEX = "#version 330\n#extension GL_ARB_separate_shader_objects : require\nvoid main() {\n    vec2 corner = vec2((gl_VertexIndex << 1) & 2, gl_VertexIndex & 2);\n    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);\n}\n";
	/**
	 * The motion-blur fragment shader reads the copied history texel at the same pixel and outputs
	 * it with alpha HistoryWeight.x, so the blend state decides how much of the previous frame
	 * survives.
	 */
	private static final String FRAGMENT = "#version 330\n#extension GL_ARB_separate_shader_objects : require\nuniform sampler2D History;\nlayout(std140) uniform MotionBlurConfig { vec4 HistoryWeight; };\nlayout(location = 0) out vec4 color;\nvoid main() {\n    vec3 previous = texelFetch(History, ivec2(gl_FragCoord.xy), 0).rgb;\n    color = vec4(previous, HistoryWeight.x);\n}\n";
	private final boolean spatial;
	private final boolean pearl;
	/**
	 * Holds the backend's compiled-pipeline map when a vulkan object is given, otherwise null. The
	 * pipeline descriptor stored in pipeline is its key.
	 */
	private final Map<?, ?> vulkanPipelines;
	private final String inputName, uniformName, label;
	/**
	 * Size of the std140 uniform block. It is one vec4 (16 bytes) for MotionBlurConfig and six
	 * vec4s (6 × 16 = 96) for WorldPostConfig.
	 */
	private final int uniformBytes;
	private final Object device, sampler, snippetArray, layout, blend, triangles, pipelineId;
	private final int textureUsage, bufferUsage, colorWrites;
	private final Class<?> shaders;
	private final MethodHandle colorState, pipelineBuilder, location, vertex, fragment, bindGroup, cull, colorTarget,
			topology, build, compile, finish, encoder, texture, view, format, buffer, slice, write, copy, pass,
			setPipeline, setSampler, setBuffer, draw, close;
	/**
	 * Receives every texture, view, buffer and compiled pipeline this pass gives up, instead of
	 * closing them here.
	 */
	private final Consumer<Object> retire;
	/**
	 * A direct buffer in native order that is uploaded whole into the uniform slice on each draw.
	 */
	private final ByteBuffer settings;
	private Object history, historyView, uniforms, uniformSlice, pipeline, pipelineFormat;
	private int width, height;
	/**
	 * False until a frame has copied into history, so the first blur frame after reset draws
	 * nothing stale.
	 */
	private boolean seeded;

	PearlWorldColorPass(ClassLoader loader, Object device, Object vulkan, Consumer<Object> retire, boolean spatial)
			throws ReflectiveOperationException {
		this.device = device;
		// This must be assigned before any type call, because type picks its package prefix from
		// it.
		pearl = vulkan == null;
		if (pearl) vulkanPipelines = null;
		else {
			// The private pipelineCache field is read so preparePipeline can detect a pipeline the
			// backend has evicted and so releasePipeline can remove it.
			Field cache = vulkan.getClass().getDeclaredField("pipelineCache");
			cache.setAccessible(true);
			vulkanPipelines = (Map<?, ?>) cache.get(vulkan);
		}
		this.retire = retire;
		this.spatial = spatial;
		inputName = spatial ? "WorldColor" : "History";
		uniformName = spatial ? "WorldPostConfig" : "MotionBlurConfig";
		label = spatial ? "Neutron world post effects" : "Neutron Motion Blur";
		uniformBytes = spatial ? 96 : 16;
		settings = ByteBuffer.allocateDirect(uniformBytes).order(ByteOrder.nativeOrder());
		Class<?> gpu = type(loader, pearl ? "device.GpuDevice" : "systems.GpuDevice");
		Class<?> commands = type(loader, pearl ? "commands.CommandEncoder" : "systems.CommandEncoder");
		Class<?> renderPass = type(loader, pearl ? "commands.RenderPass" : "systems.RenderPass");
		Class<?> textureType = type(loader, "textures.GpuTexture");
		Class<?> viewType = type(loader, "textures.GpuTextureView");
		Class<?> samplerType = type(loader, "textures.GpuSampler");
		Class<?> bufferType = type(loader, "buffers.GpuBuffer");
		Class<?> sliceType = type(loader, "buffers.GpuBufferSlice");
		Class<?> formatType = type(loader, "GpuFormat");
		encoder = method(gpu, "createCommandEncoder");
		texture = method(gpu, "createTexture", String.class, int.class, formatType, int.class, int.class,
				int.class, int.class);
		view = method(gpu, "createTextureView", textureType);
		format = method(textureType, "getFormat");
		buffer = method(gpu, "createBuffer", Supplier.class, int.class, long.class);
		slice = method(bufferType, "slice");
		write = method(commands, "writeToBuffer", sliceType, ByteBuffer.class);
		copy = method(commands, "copyTextureToTexture", textureType, textureType, int.class, int.class,
				int.class, int.class, int.class, int.class, int.class);
		pass = method(commands, "createRenderPass", Supplier.class, viewType, Optional.class);
		// In one layout, textures are bound with setUniform; in the other, with bindTexture. The
		// argument list is the same in both.
		setSampler = method(renderPass, pearl ? "setUniform" : "bindTexture",
				String.class, viewType, samplerType);
		setBuffer = method(renderPass, "setUniform", String.class, bufferType);
		draw = method(renderPass, "draw", int.class, int.class, int.class, int.class);
		close = method(renderPass, "close");
		textureUsage = flag(textureType, "USAGE_COPY_DST") | flag(textureType, "USAGE_TEXTURE_BINDING");
		bufferUsage = flag(bufferType, "USAGE_COPY_DST") | flag(bufferType, "USAGE_UNIFORM");

		Class<?> pipelineType = type(loader, "pipeline.RenderPipeline");
		Class<?> builder = type(loader, "pipeline.RenderPipeline$Builder");
		Class<?> compiled = type(loader, "pipeline.CompiledRenderPipeline");
		Class<?> pending = pearl ? type(loader, "pipeline.CompiledRenderPipeline$Pending") : null;
		Class<?> targets = type(loader, "pipeline.ColorTargetState");
		Class<?> layouts = type(loader, "pipeline.BindGroupLayout");
		Class<?> uniformsType = type(loader, pearl ? "pipeline.UniformType" : "shaders.UniformType");
		shaders = type(loader, pearl ? "pipeline.ShaderSource" : "shaders.ShaderSource");
		snippetArray = Array.newInstance(type(loader, "pipeline.RenderPipeline$Snippet"), 0);
		// asFixedArity makes the empty Snippet array go through as the varargs array itself,
		// rather than being wrapped as a single element.
		pipelineBuilder = method(pipelineType, "builder", snippetArray.getClass()).asFixedArity();
		Class<?> identifier = Class.forName("net.minecraft.resources.Identifier", false, loader);
		pipelineId = MemberBindings.call(method(identifier, "fromNamespaceAndPath", String.class, String.class),
				"neutron", spatial ? "world_post" : "motion_blur");
		location = method(builder, "withLocation", identifier);
		vertex = method(builder, "withVertexShader", identifier);
		fragment = method(builder, "withFragmentShader", identifier);
		bindGroup = method(builder, "withBindGroupLayout", layouts);
		cull = method(builder, "withCull", boolean.class);
		colorTarget = method(builder, "withColorTargetState", targets);
		Class<?> primitive = type(loader, pearl ? "pipeline.PrimitiveTopology" : "PrimitiveTopology");
		topology = method(builder, "withPrimitiveTopology", primitive);
		triangles = primitive.getField("TRIANGLES").get(null);
		build = method(builder, "build");
		// One layout compiles asynchronously and returns a future of a pending pipeline that
		// finishCompile completes. The other precompiles and reports success through isValid.
		compile = pearl ? method(gpu, "compilePipeline", pipelineType, shaders, Executor.class)
				: method(gpu, "precompilePipeline", pipelineType, shaders);
		finish = pearl ? method(pending, "finishCompile") : method(compiled, "isValid");
		setPipeline = method(renderPass, "setPipeline", pearl ? compiled : pipelineType);

		colorState = MethodHandles.publicLookup().unreflectConstructor(
				targets.getConstructor(Optional.class, formatType, int.class));
		colorWrites = flag(targets, "WRITE_COLOR");
		// TRANSLUCENT is used only for the motion-blur colour target. The spatial pass writes
		// without blending.
		blend = type(loader, "pipeline.BlendFunction").getField("TRANSLUCENT").get(null);
		Object layoutBuilder = MemberBindings.call(method(layouts, "builder"));
		MethodHandle withUniform = method(layoutBuilder.getClass(), "withUniform",
				String.class, uniformsType);
		// The input texture is declared as a combined image sampler in one layout and as a plain
		// sampler in the other. It is declared before the uniform block in both.
		if (pearl) {
			MemberBindings.call(withUniform, layoutBuilder, inputName,
					uniformsType.getField("COMBINED_IMAGE_SAMPLER").get(null));
		} else {
			MemberBindings.call(method(layoutBuilder.getClass(), "withSampler", String.class), layoutBuilder,
					inputName);
		}
		MemberBindings.call(withUniform, layoutBuilder, uniformName,
				uniformsType.getField("UNIFORM_BUFFER").get(null));
		layout = MemberBindings.call(method(layoutBuilder.getClass(), "build"), layoutBuilder);

		Class<?> filter = type(loader, "textures.FilterMode");
		Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", false, loader);
		Object samplers = MemberBindings.call(method(renderSystem, "getSamplerCache"));
		// The sampler clamps to the edge with nearest filtering. Both shaders read with
		// texelFetch, so filtering never blends texels.
		sampler = MemberBindings.call(method(samplers.getClass(), "getClampToEdge", filter), samplers,
				filter.getField("NEAREST").get(null));
	}

	private Class<?> type(ClassLoader loader, String name) throws ClassNotFoundException {
		// Every class lookup is routed through either the API package or the com.mojang.blaze3d
		// package, based on the mode.
		return Class.forName((pearl ? API : "com.mojang.blaze3d.") + name, false, loader);
	}

	/**
	 * Uses the public lookup, so only public methods of public classes can be bound here.
	 */
	private static MethodHandle method(Class<?> owner, String name, Class<?>... args)
			throws ReflectiveOperationException {
		return MethodHandles.publicLookup().unreflect(owner.getMethod(name, args));
	}

	/**
	 * Reads a static int constant, such as a usage bit or write mask, from the loaded class.
	 */
	private static int flag(Class<?> owner, String name) throws ReflectiveOperationException {
		return owner.getField(name).getInt(null);
	}

	private void preparePipeline(Object colorFormat) {
		// A pipeline is reused only when the colour format is the same object and, in the
		// map-backed mode, the backend still holds it in its cache. Otherwise it is rebuilt.
		if (pipeline != null && pipelineFormat == colorFormat
				&& (pearl || vulkanPipelines.containsKey(pipeline)))
			return;
		// Any old pipeline is retired before building a new one, so a format change never leaks
		// the previous compile.
		releasePipeline();
		Object builder = MemberBindings.call(pipelineBuilder, snippetArray);
		MemberBindings.call(location, builder, pipelineId);
		MemberBindings.call(vertex, builder, pipelineId);
		MemberBindings.call(fragment, builder, pipelineId);
		MemberBindings.call(bindGroup, builder, layout);
		MemberBindings.call(cull, builder, false);
		MemberBindings.call(topology, builder, triangles);
		// The colour target is given the target's own format. Blending is empty in the spatial
		// mode and TRANSLUCENT in the motion-blur mode.
		MemberBindings.call(colorTarget, builder,
				MemberBindings.call(colorState, spatial ? Optional.empty() : Optional.of(blend),
						colorFormat, colorWrites));
		Object descriptor = MemberBindings.call(build, builder);
		// A dynamic proxy stands in for the shader source interface and returns the inline GLSL
		// instead of loading files. Any method it does not know throws.
		Object source = Proxy.newProxyInstance(shaders.getClassLoader(), new Class<?>[] { shaders }, (proxy,
				method, args) -> switch (method.getName()) {
			// The second argument is the shader type enum. VERTEX gets the fullscreen triangle. In
			// the spatial shader, the blur kernel weights are 4 for the centre, 4 × 2 for the near
			// axis taps, 4 × 1 for the diagonals and 4 × 0.5 for the outer taps, which sum to 18.
			// For Effect.x = 3, step is max(1, round(1.5)) = 2 and outer is max(2, 3) = 3.
			case "getShader", "get" -> "VERTEX".equals(((Enum<?>) args[1]).name()) ? VERTEX
					: spatial ? "#version 330\n#extension GL_ARB_separate_shader_objects : require\nuniform sampler2D WorldColor;\nlayout(std140) uniform WorldPostConfig { vec4 Effect; vec4 Row0; vec4 Row1; vec4 Row2; vec4 Overlay; vec4 Background; };\nlayout(location=0) out vec4 color;\nvec4 scene(ivec2 p) { return texelFetch(WorldColor, p, 0); }\nvec3 adjustedColor(vec3 rgb, ivec2 p, ivec2 size) {\n    float luma = dot(rgb, vec3(0.2126, 0.7152, 0.0722));\n    vec4 adjusted = vec4(mix(vec3(luma), rgb, Effect.y), 1.0);\n    rgb = vec3(dot(Row0, adjusted), dot(Row1, adjusted), dot(Row2, adjusted));\n    vec2 ndc = (vec2(p) + 0.5) * 2.0 / vec2(size) - 1.0;\n    float edge = Effect.z > 0.0 ? smoothstep(0.45, 1.5, dot(ndc, ndc)) : 1.0;\n    return mix(clamp(rgb, 0.0, 1.0), Overlay.rgb, edge * Overlay.a);\n}\n\nvec3 neighbor(ivec2 p, ivec2 d, ivec2 size) {\n    ivec2 q = clamp(p + d, ivec2(0), size - 1);\n    return adjustedColor(scene(q).rgb, q, size);\n}\n\nvec4 worldColor(ivec2 p, ivec2 size) {\n    vec4 original = scene(p);\n    vec3 center = adjustedColor(original.rgb, p, size);\n    vec3 rgb = center;\n    if (Effect.x > 0.0) {\n        int step = max(1, int(round(Effect.x * 0.5)));\n        int outer = max(step, int(round(Effect.x)));\n        rgb = center * 4.0;\n        rgb += 2.0 * (neighbor(p, ivec2(step, 0), size) + neighbor(p, ivec2(-step, 0), size)\n                + neighbor(p, ivec2(0, step), size) + neighbor(p, ivec2(0, -step), size));\n        rgb += neighbor(p, ivec2(step, step), size) + neighbor(p, ivec2(-step, step), size)\n                + neighbor(p, ivec2(step, -step), size) + neighbor(p, ivec2(-step, -step), size);\n        rgb += 0.5 * (neighbor(p, ivec2(outer, 0), size) + neighbor(p, ivec2(-outer, 0), size)\n                + neighbor(p, ivec2(0, outer), size) + neighbor(p, ivec2(0, -outer), size));\n        rgb = mix(center, mix(rgb / 18.0, Background.rgb, Background.a), Effect.w);\n    }\n    return vec4(rgb, original.a);\n}\nvoid main() {\n    color = worldColor(ivec2(gl_FragCoord.xy), textureSize(WorldColor, 0));\n}\n" : FRAGMENT;
			case "getInclude" -> null;
			case "close" -> null;
			case "toString" -> label;
			// Identity hashCode and equals keep the proxy consistent if it is used as a key.
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			default -> throw new UnsupportedOperationException(method.getName());
		});
		if (pearl) {
			// Runnable::run makes the compile work run on the calling thread, and join blocks
			// until the pending pipeline is ready.
			Object pending = ((CompletableFuture<?>) MemberBindings.call(compile, device, descriptor, source,
					(Executor) Runnable::run)).join();
			pipeline = MemberBindings.call(finish, pending);
		} else {
			Object compiled = MemberBindings.call(compile, device, descriptor, source);
			// In the map-backed mode, the descriptor itself becomes the pipeline handle, as
			// setPipeline and the cache map both take the descriptor.
			if (compiled != null && (Boolean) MemberBindings.call(finish, compiled)) pipeline = descriptor;
		}
		// A pipeline that fails to compile is fatal here, rather than leaving pipeline null for
		// draw to bind.
		if (pipeline == null) throw new IllegalStateException(label + " pipeline did not compile");
		pipelineFormat = colorFormat;
	}

	/**
	 * Records the copy extent and builds the pipeline for the target's format. It then creates a
	 * history texture of the same size and format.
	 */
	void allocate(Object target, int width, int height) {
		this.width = width;
		this.height = height;
		Object colorFormat = MemberBindings.call(format, target);
		preparePipeline(colorFormat);
		history = MemberBindings.call(texture, device, label + " copy", textureUsage, colorFormat,
				width, height, 1, 1);
		historyView = MemberBindings.call(view, device, history);
		// The uniform buffer has a fixed size per mode, so it is created once and kept across
		// reallocations until release.
		if (uniforms == null) {
			uniforms = MemberBindings.call(buffer, device, (Supplier<String>) () -> label + " uniforms",
					bufferUsage, (long) uniformBytes);
			uniformSlice = MemberBindings.call(slice, uniforms);
		}
	}

	/**
	 * Motion-blur frame. The old history is blended onto the target first, and then the blended
	 * result is copied into history, so earlier frames keep fading in with each step.
	 */
	void frame(Object target, Object targetView, float previousWeight) {
		Object command = MemberBindings.call(encoder, device);
		// The absolute putFloat leaves the buffer position at 0, so the upload always starts at
		// the weight. A weight of 0 or less skips the draw but still refreshes history.
		if (seeded && previousWeight > 0.0f) {
			settings.putFloat(0, previousWeight);
			draw(command, targetView);
		}
		copy(command, target);
		seeded = true;
	}

	/**
	 * Spatial frame. The target is copied first so the shader samples an unchanging snapshot while
	 * it writes back into the same target.
	 */
	void frame(Object target, Object targetView, WorldPostState.Frame effects) {
		Object command = MemberBindings.call(encoder, device);
		copy(command, target);
		effects.write(settings);
		draw(command, targetView);
	}

	/**
	 * Copies the full recorded width by height from the target's origin into history's origin.
	 */
	private void copy(Object command, Object target) {
		MemberBindings.call(copy, command, target, history, 0, 0, 0, 0, 0, width, height);
	}

	private void draw(Object command, Object targetView) {
		// Checked again on each draw so that a pipeline evicted from the backend cache between
		// frames is rebuilt with the last format.
		preparePipeline(pipelineFormat);
		// The uniform upload is recorded before the render pass opens on the same encoder.
		MemberBindings.call(write, command, uniformSlice, settings);
		Object renderPass = MemberBindings.call(pass, command, (Supplier<String>) () -> label,
				targetView, Optional.empty());
		try {
			MemberBindings.call(setPipeline, renderPass, pipeline);
			MemberBindings.call(setSampler, renderPass, inputName, historyView, sampler);
			MemberBindings.call(setBuffer, renderPass, uniformName, uniforms);
			// Three vertices and one instance, matching the fullscreen triangle built in the
			// vertex shader.
			MemberBindings.call(draw, renderPass, 3, 1, 0, 0);
		} finally {
			// The pass is closed in finally so that a failed bind or draw does not leave it open
			// on the encoder.
			MemberBindings.call(close, renderPass);
		}
	}

	/**
	 * Drops the history texture and its view but keeps the pipeline and uniforms, so allocate can
	 * rebuild at a new size. The view is retired before its texture.
	 */
	void reset() {
		if (historyView != null) retire.accept(historyView);
		if (history != null) retire.accept(history);
		historyView = null;
		history = null;
		seeded = false;
	}

	/**
	 * In the map-backed mode, the compiled pipeline is taken out of the backend cache by its
	 * descriptor key and retired only if it was still there.
	 */
	private void releasePipeline() {
		if (pipeline != null) {
			Object compiled = pearl ? pipeline : vulkanPipelines.remove(pipeline);
			if (compiled != null) retire.accept(compiled);
		}
		pipelineFormat = null;
		pipeline = null;
	}

	/**
	 * Final teardown. It retires history, then the uniform buffer, then the pipeline. After this,
	 * allocate is needed again before any frame.
	 */
	void release() {
		reset();
		if (uniforms != null) retire.accept(uniforms);
		uniformSlice = null;
		uniforms = null;
		releasePipeline();
	}
}
