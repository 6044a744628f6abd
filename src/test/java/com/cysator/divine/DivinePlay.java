/*
 * Test support for the angel path, divine and Kai packages: the one stand-in host of the
 * test JVM, its player, packets sent from the client, NPCs set down beside the player, and what the
 * player was told or is shown.
 */
package com.cysator.divine;

import com.cysator.net.UltraNetwork;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.StandInHost;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

/** The shared host and the player's side of it. */
public final class DivinePlay {
    private static int seen;

    private DivinePlay() {
    }

    /** The host of this JVM, started on first use. */
    public static StandInHost host() {
        return StandInHost.shared("Dev", Path.of("target", "standin"));
    }

    public static ServerPlayer player() {
        return host().player();
    }

    /** Runs console lines and returns all they printed. */
    public static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host().run(line)).append('\n');
        return out.toString();
    }

    /** Sends a packet as the client does and lets a tick pass; what the player then sees. */
    public static String send(Object packet) {
        UltraNetwork.toServer(packet);
        return host().run("tick");
    }

    /** Closes the open screen, as Esc does. */
    public static void closeScreen() {
        host().minecraft().m_91152_(null);
    }

    /** A quest NPC with this id and name, set down three blocks ahead of the player, in their gaze. */
    public static QuestNPCEntity npc(String npcId, String name) {
        QuestNPCEntity npc = ahead(MainEntities.QUEST_NPC.get().m_20615_(player().m_284548_()));
        npc.setNpcId(npcId);
        npc.m_6593_(Component.m_237113_(name));
        return npc;
    }

    /** A DragonMineZ master of this type id (e.g. dragonminez:master_popo), set down ahead of the player. */
    public static Entity master(String typeId) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(typeId));
        return ahead(type.m_20615_(player().m_284548_()));
    }

    /** Sets an entity down three blocks ahead of the player, in their gaze. */
    public static <T extends Entity> T ahead(T npc) {
        ServerPlayer p = player();
        var ahead = p.m_20154_().m_82542_(1, 0, 1);
        ahead = ahead.m_82556_() < 1.0E-6 ? new net.minecraft.world.phys.Vec3(0, 0, 1) : ahead.m_82541_();
        npc.m_7678_(p.m_20185_() + ahead.f_82479_ * 3, p.m_20186_(), p.m_20189_() + ahead.f_82481_ * 3, 0, 0);
        p.m_284548_().m_7967_(npc);
        return npc;
    }

    /** Sets a value of the mod's server config, as an operator editing the file would. */
    @SuppressWarnings("unchecked")
    public static <T> void config(String path, T value) {
        Object handle = com.cysator.form.SparkingServerConfig.SPEC.getValues().get(java.util.List.of(path.split("\\.")));
        ((ForgeConfigSpec.ConfigValue<T>) handle).set(value);
    }

    /** Forgets the chat so far: told looks only at lines that come after. */
    public static void fresh() {
        seen = host().minecraft().f_91065_.m_93076_().messages().size();
    }

    /** Whether the client's chat (since fresh) or action bar holds a line with this translation key (in it or its parts). */
    public static boolean told(String key) {
        var gui = host().minecraft().f_91065_;
        var lines = gui.m_93076_().messages();
        for (Component line : lines.subList(Math.min(seen, lines.size()), lines.size())) {
            if (holds(line, key)) return true;
        }
        return gui.actionBar() != null && holds(gui.actionBar(), key);
    }

    /** Whether this text is or holds the translation key, among its parts and arguments. */
    public static boolean holds(Object text, String key) {
        if (!(text instanceof Component c)) return false;
        if (c.m_214077_() instanceof TranslatableContents t) {
            if (t.m_237508_().equals(key)) return true;
            for (Object arg : t.m_237523_()) if (holds(arg, key)) return true;
        }
        for (Component part : c.m_7360_()) if (holds(part, key)) return true;
        return false;
    }

    /** Sends the player to the sanctuary of this universe (built first when new) and waits until they stand in it. */
    public static void atSanctuary(int universe) {
        if (Sanctuaries.siteOf(player()) == universe) return;
        run("/cysator test sanctuary go " + universe);
        for (int i = 0; i < 30 && Sanctuaries.siteOf(player()) != universe; i++) run("tick 50");
    }

    /** Gives the player a created DragonMineZ character of this race with full ki and stamina. */
    public static StatsData character(String race) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
        data.getStatus().setHasCreatedCharacter(true);
        data.getCharacter().setRace(race);
        data.getResources().setCurrentEnergy(data.getMaxEnergy());
        return data;
    }

    /** Waits out the half-second gap the keeper wheel and ledger keep between a player's requests. */
    public static void sleepPast() {
        try {
            Thread.sleep(450);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
    }

    /** The keeper with this npc id in the player's level (waiting for the sanctuary to set it down), the player walked up beside it. */
    public static QuestNPCEntity keeper(String npcId) {
        for (int i = 0; i < 10; i++) {
            for (var each : player().m_284548_().m_8583_()) {
                if (each instanceof QuestNPCEntity npc && npc.m_6084_() && npcId.equals(npc.getNpcId())) {
                    player().m_6021_(npc.m_20185_() + 2, npc.m_20186_(), npc.m_20189_());
                    return npc;
                }
            }
            run("tick 100");
        }
        throw new AssertionError("no keeper " + npcId + " came");
    }

    /** Takes the player home to the overworld, on open ground. */
    public static void home() {
        ServerPlayer p = player();
        p.m_8999_(p.f_8924_.m_129783_(), 0.5, 64, 0.5, 0f, 0f);
        run("tick");
    }

    /** Leaves the player with only staves of his current bond, the first in hand (a test's faded copies go). */
    public static void tidyStaves() {
        var inventory = player().m_150109_();
        net.minecraft.world.item.ItemStack kept = net.minecraft.world.item.ItemStack.f_41583_;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            var stack = inventory.m_8020_(slot);
            if (!AngelStaffBond.isStaff(stack)) continue;
            inventory.m_6836_(slot, net.minecraft.world.item.ItemStack.f_41583_);
            if (kept.m_41619_() && AngelStaffBond.check(player(), stack) == AngelStaffBond.Check.OK) kept = stack;
        }
        if (!kept.m_41619_()) {
            inventory.m_6836_(0, kept);
            inventory.f_35977_ = 0;
        }
    }
}
