/*
 * Runs the server-start self-test once the server has started and keeps what it found wrong. The
 * checks (dev/UltraChecks) write one "[SelfTest]" line per check through CysaTor.LOGGER, info when
 * it holds and error when it does not; while they run, the error lines the logger is given are
 * kept by the logger itself (kept wraps CysaTor.LOGGER), whatever stream the logging backend prints
 * to, and check hands them to /cysator status. The checks are looked up by name, so a build without
 * the dev package starts just the same and reports no findings. The world's records the checks write
 * to, and DragonMineZ' loaded form lines, are kept before they run and put back after.
 */
package com.cysator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The server-start self-test and its failure lines.
 */
@Mod.EventBusSubscriber(modid = CysaTor.MOD_ID)
public final class SelfTest {

    /** The marker every self-test line starts with. */
    private static final String MARK = "[SelfTest]";

    /** The class that holds the checks. */
    private static final String CHECKS = "com.cysator.dev.UltraChecks";

    /** The server the findings belong to; null until a self-test has run. */
    private static MinecraftServer testedOn;

    /** The failure lines of the last run, without their marker. */
    private static final List<String> FAILURES = new ArrayList<>();

    /** While the checks run, the failure lines they log; null otherwise. */
    private static volatile List<String> caught;

    private SelfTest() {
    }

    /**
     * LOWEST, so the checks see the server after every other start handler (form install,
     * skill registry) has run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStarted(ServerStartedEvent event) {
        run(event.getServer());
    }

    /**
     * Runs the checks on this server, keeping each error line they log.
     */
    static synchronized void run(MinecraftServer server) {
        FAILURES.clear();
        testedOn = server;
        Class<?> checks;
        try {
            checks = Class.forName(CHECKS);
        } catch (ClassNotFoundException | LinkageError absent) {
            CysaTor.LOGGER.info("{} The self-checks are not part of this build.", MARK);
            return;
        }
        List<String> found = new ArrayList<>();
        caught = found;
        // The world's records the checks write to (ledgers, the Kai's seats and sentences, worlds
        // paid for and fallen, party settings), kept as they are and put back after the checks.
        List<Supplier<SavedData>> records = List.of(() -> com.cysator.divine.UniverseBalance.get(server),
                () -> com.cysator.divine.DestroyerLedger.get(server), () -> com.cysator.kai.KaiSeats.get(server),
                () -> com.cysator.multiverse.CelestialRewards.Record.of(server),
                () -> com.cysator.civilization.CivilizationData.get(server.m_129783_()),
                () -> com.cysator.party.PartySettings.get(server));
        List<CompoundTag> kept = new ArrayList<>();
        for (Supplier<SavedData> record : records) kept.add(record.get().m_7176_(new CompoundTag()));
        // The form lines loaded per race, as the form checks load scratch lines of their own.
        Map<String, Map<String, FormConfig>> forms = new HashMap<>();
        ConfigManager.getAllForms().forEach((race, lines) -> forms.put(race, new LinkedHashMap<>(lines)));
        try {
            checks.getMethod("run", MinecraftServer.class).invoke(null, server);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            Throwable cause = failure.getCause() == null ? failure : failure.getCause();
            FAILURES.add("the self-test stopped: " + cause);
        } finally {
            caught = null;
            for (int i = 0; i < records.size(); i++) restore(records.get(i).get(), kept.get(i));
            ConfigManager.getAllForms().forEach((race, lines) -> {
                lines.clear();
                lines.putAll(forms.getOrDefault(race, Map.of()));
            });
        }
        FAILURES.addAll(0, found);
        CysaTor.LOGGER.info("{} {} finding(s).", MARK, FAILURES.size());
    }

    /**
     * Puts a record back as it was kept: it takes the fields of one its own load reads from the kept tag.
     */
    private static void restore(SavedData record, CompoundTag kept) {
        try {
            Method load = record.getClass().getDeclaredMethod("load", CompoundTag.class);
            load.setAccessible(true);
            Object was = load.invoke(null, kept);
            for (Field field : record.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(record, field.get(was));
            }
            record.m_77762_();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            CysaTor.LOGGER.warn("{} {} could not be put back: {}", MARK, record.getClass().getSimpleName(), failure.toString());
        }
    }

    /**
     * The failure lines of the self-test run on this server, one line per failed check;
     * empty when every check held or none ran.
     */
    public static synchronized Iterable<String> check(MinecraftServer server) {
        if (server == null || server != testedOn) {
            return List.of();
        }
        return new ArrayList<>(FAILURES);
    }

    /**
     * The logger, passing every call on; an error line that starts with the self-test marker,
     * logged while the checks run, is kept (formatted, without its marker) as a finding.
     */
    public static Logger kept(Logger logger) {
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
                (proxy, method, args) -> {
                    List<String> into = caught;
                    if (into != null && "error".equals(method.getName())
                            && args[0] instanceof String format && format.startsWith(MARK)) {
                        Object[] values = args.length == 2 && args[1] instanceof Object[] many ? many
                                : Arrays.copyOfRange(args, 1, args.length);
                        into.add(MessageFormatter.arrayFormat(format, values).getMessage()
                                .substring(MARK.length()).trim());
                    }
                    try {
                        return method.invoke(logger, args);
                    } catch (InvocationTargetException failure) {
                        throw failure.getCause();
                    }
                });
    }
}
