/*
 * On server start, hands back released groups, installs the bundled form files into the
 * dragonminez config folder, records the bundle hash and file list, and reloads the config only
 * when something changed. A second handler, at the lowest priority, repairs the Majin mimic form
 * file afterwards, so that repair is the last write of the start. Any failure during install is
 * logged and swallowed, so the server keeps starting.
 */
package com.cysator.form;

import com.dragonminez.common.config.ConfigManager;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "cysator")
public final class FormInstallerEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    private FormInstallerEvents() {
    }

    /**
     * HIGHEST priority puts this ahead of the other ServerStartedEvent handlers, including
     * lastWordOnMajinMimic below.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void install(ServerStartedEvent event) {
        Path config = FMLPaths.CONFIGDIR.get();
        Path dmz = config.resolve("dragonminez");
        try {
            ClassLoader loader = FormInstallerEvents.class.getClassLoader();
            // Says once which shared groups are left to the other mods.
            NoeaCompat.announce();
            // Hand back released groups before installing.
            int handedBack = NoeaRetreat.run(dmz, config);
            // A bundle whose hash differs from the recorded one refreshes the groups we own.
            // The hash and the file list are remembered for the next start.
            String hash = SparkingFormInstaller.bundleHash(loader);
            // An empty bundle hash never triggers a refresh. Any recorded value other than the
            // current non-empty hash does trigger one.
            boolean refresh = !hash.isEmpty() && !hash.equals(NoeaRetreat.recordedHash(config));
            if (refresh) {
                LOGGER.info("[Forms] Our form data changed - refreshing the groups we own.");
            }
            SparkingFormInstaller.Result result = SparkingFormInstaller.install(dmz, loader, refresh,
                    NoeaRetreat.recordedFiles(config));
            // Recorded after install so the record matches what is now on disk; if install throws,
            // this line is skipped and the next start compares against the old hash again.
            NoeaRetreat.remember(config, dmz, hash);
            // ConfigManager.reload runs only when files changed or groups were handed back, so an
            // unchanged start skips the reload.
            if (!result.changed() && handedBack <= 0) {
                LOGGER.info("[Forms] Everything already in place.");
            } else {
                ConfigManager.reload();
                LOGGER.info("[Forms] {} files created, {} extended, {} race files updated, {} handed back, {} forms moved to profile {}.",
                        result.installedFiles(), result.mergedFormFiles(), result.updatedCharacterFiles(),
                        handedBack, result.migratedForms(), SparkingServerConfig.balanceProfile());
            }
        } catch (Exception failure) {
            LOGGER.error("[Forms] Could not be placed.", failure);
        }
    }

    /**
     * Repairs Majin Mimic's form file. Runs at {@link EventPriority#LOWEST}, so it comes after
     * {@link #install} for {@link ServerStartedEvent}.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void lastWordOnMajinMimic(ServerStartedEvent event) {
        SparkingFormInstaller.repairMajinMimic(FMLPaths.CONFIGDIR.get()
                .resolve("dragonminez/races/majin/forms/mimicforms.json"));
    }
}
