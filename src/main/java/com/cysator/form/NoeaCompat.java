/*
 * Decides from which mods are loaded and from SparkingServerConfig switches whether a given form
 * group should be skipped, and logs that decision once per session. skip lowercases a group name
 * and tests it against two fixed sets. otherModPresent caches the ModList lookup in a static
 * field, and weOwnForms combines it with the preferOwnForms switch. announce repeats the same
 * conditions as skip in its log messages.
 */
package com.cysator.form;

import com.cysator.CysaTor;

import java.util.Set;

import net.minecraftforge.fml.ModList;

/**
 * Form group conflicts with Dragon Block Noea and DragonMineZ Super: decides which of our form groups
 * are left to the other mod.
 */
public final class NoeaCompat {

	/** Modid of Dragon Block Noea. */
	public static final String OTHER_MOD = "noeabosses";

	/** Groups left to DragonMineZ Super when it is installed, unless our own are preferred. */
	private static final Set<String> SUPER_GROUPS =
		Set.of("ultraego", "ultrainstinct");

	/** Groups left to Dragon Block Noea when it is installed, unless our own are preferred. */
	private static final Set<String> SHARED_GROUPS =
		Set.of("godforms", "beastforms", "frostgodforms",
			"friezabiodata", "piccolobiodata", "bioevolution",
			"superforms", "ultraego", "ultrainstinct", "evildivineforms");

	/** Presence of Noea, cached on first use. */
	private static Boolean otherPresent;

	/** The notes are logged once per session. */
	private static boolean announced;

	private NoeaCompat() {
	}

	public static boolean otherModPresent() {
		// The first result is kept even when ModList.get() is null and false is cached, so later
		// calls never look again.
		if (otherPresent == null) otherPresent = ModList.get() != null && ModList.get().isLoaded(OTHER_MOD);
		return otherPresent;
	}

	/**
	 * Whether our versions of the shared groups register: always without Noea, with Noea only when the
	 * config prefers our forms.
	 */
	public static boolean weOwnForms() {
		// True whenever the other mod is absent; the config is read only when it is present.
		return !otherModPresent() || SparkingServerConfig.preferOwnForms();
	}

	public static boolean skip(String group) {
		if (group == null) return false;

		// Lowercasing lets "GodForms" match the "godforms" entry.
		String name = group.toLowerCase();

		// Groups in both sets, such as ultraego, are skipped when either condition holds; the
		// shared check is made first.
		if (SHARED_GROUPS.contains(name) && !weOwnForms()) return true;
		else if (SUPER_GROUPS.contains(name) && SparkingServerConfig.superPresent() && !SparkingServerConfig.preferOwnSuperForms()) return true;

		return false;
	}

	/**
	 * Logs, once per session, which groups are left to the other mods and which config key switches that.
	 */
	public static void announce() {
		if (announced) return;

		// The flag is set before logging, so every later call returns at once.
		announced = true;

		if (SparkingServerConfig.superPresent() && !SparkingServerConfig.preferOwnSuperForms()) {
			CysaTor.LOGGER.info("[Forms] DragonMineZ Super is installed - leaving {} to it. Set "
				+ "compatibility.dmzsuper.forms=true in {} to use ours instead.", SUPER_GROUPS,
				"cysator-common.toml");
		}

		// The notes below need the other mod to be present; the note above does not.
		if (!otherModPresent()) return;

		if (weOwnForms()) {
			CysaTor.LOGGER.info("[Forms] Dragon Block Noea is installed and compatibility.noea.forms is true - our versions of {} "
				+ "shared groups win. Disable one of the two mods' groups with SDU if you see duplicates.",
				SHARED_GROUPS.size());
		} else {
			CysaTor.LOGGER.info("[Forms] Dragon Block Noea is installed - leaving {} shared form groups to it. "
				+ "Set compatibility.noea.forms=true in cysator-common.toml to use ours instead.", SHARED_GROUPS.size());
		}
	}
}
