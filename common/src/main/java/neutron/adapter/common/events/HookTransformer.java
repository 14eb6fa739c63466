/*
 * Rewrites the bytecode of target classes when the VM redefines or retransforms them. Cape entry
 * patches run first, then the remaining HookPatch edits are applied to an ASM tree. Each pass
 * records, per class, the last bytes it emitted and the patch ids it rejected with reasons, and
 * errors reports those records. A class can pass through again, so calls injected earlier are
 * stripped before re-matching. stopEmission switches the transformer off and returns every class
 * it changed.
 */
package neutron.adapter.common.events;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.adapter.common.cosmetics.capes.CapeBindings;
import neutron.adapter.common.cosmetics.capes.CapeHook;
import neutron.shaded.asm.ClassReader;
import neutron.shaded.asm.ClassWriter;
import neutron.shaded.asm.tree.ClassNode;
import neutron.shaded.asm.tree.MethodNode;

final class HookTransformer implements ClassFileTransformer {
	private final Map<Class<?>, List<HookPatch>> targets;
	private final String session;
	private final Map<Class<?>, byte[]> lastEmission = new HashMap<>();
	private final Map<Class<?>, Map<String, String>> failures = new HashMap<>();
	volatile boolean dispatchInstalled;
	private boolean emitting = true;

	HookTransformer(String session, Map<Class<?>, List<HookPatch>> targets) {
		this.session = session;
		this.targets = Map.copyOf(targets);
	}

	@Override
	public byte[] transform(
		ClassLoader loader,
		String name,
		Class<?> c,
		ProtectionDomain domain,
		byte[] bytecode
	) {
		// A null class means a first definition rather than a redefinition, so only already loaded
		// classes that are keys of targets are rewritten.
		if (c == null || !targets.containsKey(c)) return null;
		synchronized (this) {
			if (!emitting) return null;
			// Input equal to the bytes last emitted for this class passes through unchanged.
			if (Arrays.equals(bytecode, lastEmission.get(c))) return null;
			LinkedHashMap<String, String> rejected = new LinkedHashMap<>();
			List<HookPatch> patches = targets.get(c);
			try {
				byte[] current = null;
				for (HookPatch p : patches) {
					if (p.spec().site() != HookSpec.Site.CAPE_ENTRY) continue;
					CapeHook cape = new CapeHook(
						name,
						p.name(),
						p.descriptor(),
						CapeBindings.entry("1.20.1").equals(p.spec().methodSymbol())
					);
					current = cape.transform(name, bytecode, session, p.spec().id());
					if (current == null) {
						rejected.put(p.spec().id(), "Cape entry unavailable or already patched");
					}
				}
				// Later edits are matched against the cape output when one exists, so both sets of
				// changes land in a single emission.
				ClassReader reader = new ClassReader(current == null ? bytecode : current);
				ClassNode node = new ClassNode();
				reader.accept(node, ClassReader.EXPAND_FRAMES);
				// On a repeat pass, calls injected by the previous emission are removed first, so
				// matching again does not add a second copy.
				if (lastEmission.containsKey(c)) {
					for (MethodNode method : node.methods) {
						for (HookPatch p : patches) {
							if (p.spec().site() != HookSpec.Site.CAPE_ENTRY && p.targets(method)) {
								p.removePriorCalls(method, session);
							}
						}
					}
				}
				List<HookPatch.Edit> edits = new ArrayList<>();
				for (HookPatch p : patches) {
					if (p.spec().site() == HookSpec.Site.CAPE_ENTRY) continue;
					try {
						if (p.spec().site() == HookSpec.Site.FORGE_NULL_BOSS_ROW && !dispatchInstalled) {
							throw new IllegalArgumentException("Forge boss dispatcher unavailable");
						}
						edits.add(p.match(node));
					} catch (IllegalArgumentException e) {
						rejected.put(p.spec().id(), e.getMessage());
					}
				}
				// With no cape output and no edit, the VM's bytes are kept, but the rejections are
				// still recorded below.
				if (current != null || !edits.isEmpty()) {
					for (HookPatch.Edit edit : edits) edit.apply(session);
					// Handing over the reader lets the writer reuse the input's constant pool;
					// COMPUTE_MAXS recomputes stack and local sizes but not frames.
					ClassWriter output = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
					node.accept(output);
					byte[] emitted = output.toByteArray();
					lastEmission.put(c, emitted);
					failures.put(c, Map.copyOf(rejected));
					return emitted;
				}
			} catch (RuntimeException | LinkageError failure) {
				// A failure anywhere in the pass marks every patch of the class as rejected with
				// the same message, replacing earlier reasons.
				for (HookPatch p : patches) rejected.put(p.spec().id(), failure.toString());
			}
			failures.put(c, Map.copyOf(rejected));
			return null;
		}
	}

	/**
	 * A class with no recorded failures never reached transform, so each of its patches is
	 * reported as undelivered; c must be a key of targets, or the loop throws.
	 */
	synchronized Map<String, String> errors(Class<?> c) {
		if (failures.containsKey(c)) return failures.get(c);
		Map<String, String> rejected = new HashMap<>();
		for (HookPatch p : targets.get(c)) {
			rejected.put(p.spec().id(), "VM did not deliver target bytes");
		}
		return rejected;
	}

	synchronized Class<?>[] stopEmission() {
		// From here on transform returns null for every class, so a later retransformation of the
		// returned classes gets no edits.
		emitting = false;
		return lastEmission.keySet().toArray(Class<?>[]::new);
	}
}
