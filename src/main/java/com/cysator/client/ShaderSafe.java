/*
 * Builds shader programs for the Forge registration event and catches a driver refusal instead of
 * failing. On refusal the same id is rebuilt through a resource view whose fragment sources all
 * discard, so the slot still holds a program that draws nothing. The ids of refused programs are
 * kept in a shared static list that callers can query, either as a copy or by prefix. A later
 * successful build of the same id removes it from the list.
 */
package com.cysator.client;

import com.cysator.CysaTor;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.client.event.RegisterShadersEvent;

/**
 * Makes a broken shader program survivable: {@code ShaderInstance} throws when a graphics driver
 * refuses a program. The failing program is replaced by one built from the same resources but with a
 * fragment stage that does nothing ({@code discard}), and its id is remembered so callers can tell.
 */
public final class ShaderSafe {
	/** A fragment stage that paints nothing - substituted for the refused program's own. */
	private static final byte[] NOTHING =
		"#version 150\nout vec4 fragColor;\nvoid main() {\n    discard;\n}\n".getBytes(StandardCharsets.UTF_8);

	/** Ids of the programs that were replaced by the stand-in. */
	private static final List<String> REFUSED = new ArrayList<>();

	private ShaderSafe() {}

	/**
	 * Returns a snapshot, so callers cannot change the shared list.
	 */
	public static List<String> refused() { return List.copyOf(REFUSED); }

	/**
	 * Prefix test, so a namespace or folder can be checked at once.
	 */
	public static boolean refusedAny(String prefix) {
		for (String id : REFUSED) if (id.startsWith(prefix)) return true;
		return false;
	}

	/**
	 * Registers one program, substituting the silent stand-in when the driver refuses the real one. The
	 * handler receives whichever instance exists either way.
	 */
	public static void register(RegisterShadersEvent event, ResourceLocation id, VertexFormat format,
	                            Consumer<ShaderInstance> loaded) {
		ShaderInstance shader;
		try {
			shader = new ShaderInstance(event.getResourceProvider(), id, format);
			// A later clean build takes the id off the refused list.
			REFUSED.remove(id.toString());
		} catch (Exception refusal) {
			CysaTor.LOGGER.error("[Shaders] this graphics driver refused {} - its effect will not be drawn: {}",
				id, refusal.getMessage());
			// The id is added only once, even when the same program is registered repeatedly.
			if (!REFUSED.contains(id.toString())) REFUSED.add(id.toString());
			try {
				shader = new ShaderInstance(standIn(event.getResourceProvider()), id, format);
			} catch (Exception again) {
				// Even the stand-in failed - leave the slot empty and register nothing.
				CysaTor.LOGGER.error("[Shaders] no stand-in for {} either: {}", id, again.getMessage());
				// When this path is taken, loaded is never called, so the caller's field keeps its
				// previous value.
				return;
			}
		}
		event.registerShader(shader, loaded);
	}

	/** Serves the real resources, except that any .fsh is replaced by the blank fragment stage. */
	private static ResourceProvider standIn(ResourceProvider real) {
		// Resources that are missing pass through as empty. Other stages and paths such as .vsh or
		// .json are served unchanged.
		return location -> {
			Optional<Resource> found = real.m_213713_(location);
			if (found.isPresent() && location.m_135815_().endsWith(".fsh"))
				return Optional.of(new Resource(found.get().m_247173_(), () -> new ByteArrayInputStream(NOTHING)));
			return found;
		};
	}
}
