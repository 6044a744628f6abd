/*
 * Builds scripted screenshot runs of the Angel Path for a caller-supplied Sink, which receives a
 * flat list of steps, each a wait, an optional shot label, an optional server-side setup and a
 * client-side action. script sets the player up page by page through the helpers at, group and
 * open, then sweeps what it created; solo spawns tagged quest NPCs and drives live teachings
 * through AngelTeaching's test hooks. Shot labels are numbered by static counters that each entry
 * point resets, and each run ends with a step that puts the player's path, career and persisted
 * record back.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.angelpath.AngelArts;
import com.cysator.angelpath.AngelAttire;
import com.cysator.angelpath.AngelCareer;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.AngelService;
import com.cysator.angelpath.AngelTeaching;
import com.cysator.angelpath.Lessons;
import com.cysator.client.AngelPathScreen;
import com.cysator.divine.staff.StaffRules;
import com.cysator.multiverse.Multiverse;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scripted screenshot audit of the Angel Path. {@link #script} walks the
 * Book's career pages with the player set up for each one; {@link #solo}
 * runs a live teaching with two quest NPCs spawned near the player.
 */
public final class AngelAudit {

    /** Drives the plan: (ticks to wait, shot label or null, server setup or null, client action). */
    @FunctionalInterface
    public interface Sink {
        /**
         * Each call adds one step to the plan; the plan is built in full before any step runs, so
         * every lambda here is deferred and must not rely on state read while the plan is being
         * built.
         */
        void step(int ticks, String label, Consumer<ServerPlayer> begin, Runnable end);
    }

    /**
     * Numbers the script's shot labels; script resets it to zero and name pre-increments it, so
     * the first label is angel_01_path_new.
     */
    private static int shots;
    /**
     * The same counter for solo's labels, kept apart so that both runs number from 01.
     */
    private static int soloShots;
    /**
     * Marks solo's NPCs so the lookup at 85 and the sweep at 191 find only entities this class
     * spawned.
     */
    private static final String SOLO_TAG = "cysator_audit_solo";

    private AngelAudit() {
    }

    /**
     * Called while the plan is being built, not when the step runs, so numbers follow the order of
     * the script's calls; for example, the third label built is angel_03_career_ranks.
     */
    private static String name(String what) {
        return String.format(Locale.ROOT, "angel_%02d_%s", ++shots, what);
    }

    private static String soloName(String what) {
        return String.format(Locale.ROOT, "solo_%02d_%s", ++soloShots, what);
    }

    /** Spawns a quest NPC ahead of the player, facing them, tagged for sweeping. */
    private static QuestNPCEntity soloNpc(ServerPlayer p, String id, double along, double aside) {
        // Returns null without spawning if the registry has no such type or if the created entity
        // is not a QuestNPCEntity.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
            ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc"));
        if (type == null || !(type.m_20615_(p.m_284548_()) instanceof QuestNPCEntity npc)) {
            return null;
        }
        // Flattens the look direction onto the horizontal plane so the NPC lands at the player's
        // height however far the player looks up or down.
        Vec3 look = p.m_20154_().m_82542_(1.0, 0.0, 1.0);
        // Looking straight up or down leaves a near-zero horizontal vector that cannot be
        // normalised, so a fixed direction is used in that case.
        look = look.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
        // Negating one horizontal component and swapping the two gives a horizontal vector at
        // right angles to look, so a negative aside puts the NPC on the opposite side from a
        // positive one.
        Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        // Krillin at (4.0, -2.5) and Yamcha at (5.0, 2.5) therefore stand a few paces ahead, on
        // either side of the player's line of sight.
        Vec3 at = p.m_20182_().m_82549_(look.m_82490_(along)).m_82549_(right.m_82490_(aside));
        npc.setNpcId(id);
        // Adding 180 degrees to the player's yaw turns the NPC to face the player; the same yaw is
        // then applied through the two following calls as well.
        npc.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, p.m_146908_() + 180.0F, 0.0F);
        npc.m_5616_(p.m_146908_() + 180.0F);
        npc.m_5618_(p.m_146908_() + 180.0F);
        // The home position is set to the spawn point so the NPC keeps to where it was placed.
        npc.setHomePosition(at.f_82479_, at.f_82481_);
        npc.m_21557_(true);
        npc.m_20049_(SOLO_TAG);
        p.m_284548_().m_7967_(npc);
        return npc;
    }

    /**
     * Finds a tagged NPC by id within 64 blocks of the player, returning null if it is missing or
     * has wandered further away.
     */
    private static QuestNPCEntity soloNpc(ServerPlayer p, String id) {
        for (QuestNPCEntity npc : p.m_284548_().m_6443_(QuestNPCEntity.class,
            p.m_20191_().m_82400_(64.0), e -> e.m_19880_().contains(SOLO_TAG))) {
            if (id.equals(npc.getNpcId())) {
                return npc;
            }
        }
        return null;
    }

    /** Walks the player round the NPC, lets the lesson run, lands eight blows and returns home. */
    private static void soloCourse(ServerPlayer p, QuestNPCEntity npc) {
        // The position is captured before the walk so the player can be put back there at the end.
        Vec3 home = p.m_20182_();
        // Four blocks out, a sixth of a circle per step.
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 3.0;
            p.m_7678_(npc.m_20185_() + 4.0 * Math.cos(angle), npc.m_20186_(),
                npc.m_20189_() + 4.0 * Math.sin(angle), p.m_146908_(), p.m_146909_());
            AngelTeaching.stepForTest(p.f_8924_);
        }
        // Ninety more ticks with the player standing still give the lesson time to run.
        for (int i = 0; i < 90; i++) {
            AngelTeaching.stepForTest(p.f_8924_);
        }
        // The blows are landed only after the lesson ticks, and one further tick lets the teaching
        // register them before the player goes home.
        AngelTeaching.blowsForTest(p, 8);
        AngelTeaching.stepForTest(p.f_8924_);
        p.m_7678_(home.f_82479_, home.f_82480_, home.f_82481_, p.m_146908_(), p.m_146909_());
    }

    /**
     * The live teaching run: two quest NPCs are spawned near the player,
     * each is offered a teaching and taught, and the Book's pages and the
     * world are shot along the way.
     */
    public static void solo(Sink s) {
        // Resetting here restarts the labels at solo_01 each time a plan is built.
        soloShots = 0;
        // A fresh character on the Path, with two quest NPCs a few paces ahead.
        s.step(40, null, p -> {
            com.cysator.dev.AuditServer.character(p, "saiyan", "male", 0);
            com.cysator.dev.AuditServer.stage(p);
            // Ops the player.
            p.f_8924_.m_6846_().m_5749_(p.m_36316_());
            // Stage 7 at rank 1 is also the setup the script uses for its teaching pages.
            at(p, 7, 1);
            // Clears any teaching left from an earlier run before the NPCs are spawned.
            AngelTeaching.clear();
            soloNpc(p, "krillin", 4.0, -2.5);
            soloNpc(p, "yamcha", 5.0, 2.5);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            // Sets the option to 70 and closes any open screen so every run starts from the same
            // view.
            mc.f_91066_.m_231837_().m_231514_(70);
            mc.m_91152_(null);
        });
        s.step(30, soloName("world_before"), null, () -> hud(true));

        // Open the Book on the teaching page.
        s.step(26, null, p -> open(p, 3), () -> hud(false));
        // page only acts once the Angel Path screen is open, which is why the open step before it
        // waits 26 ticks.
        s.step(10, soloName("page_list"), null, () -> page(3, 1));
        // Offer the teaching to Krillin.
        s.step(14, null, p -> {
            QuestNPCEntity krillin = soloNpc(p, "krillin");
            // A missing NPC is logged like a refusal; a null result from offer means the teaching
            // was accepted.
            Component said = krillin == null ? Component.m_237113_("no Krillin")
                : AngelTeaching.offer(p, krillin.m_19879_());
            if (said != null) {
                CysaTor.LOGGER.warn("[Audit] The solo teaching was refused: {}", said.getString());
            }
        }, () -> hud(false));
        s.step(14, soloName("page_course"), null, () -> page(3, 0));

        // Close the screen and shoot the world.
        s.step(8, null, null, () -> {
            hud(true);
            Minecraft.m_91087_().m_91152_(null);
        });
        s.step(30, soloName("world_lesson"), null, () -> hud(true));
        // Run the course with Krillin.
        s.step(10, null, p -> soloCourse(p, soloNpc(p, "krillin")), () -> hud(true));
        s.step(30, soloName("card_lesson"), null, () -> hud(true));

        // Reopen the teaching page once the course is done.
        s.step(4, null, p -> open(p, 3), () -> hud(false));
        s.step(12, soloName("page_done"), null, () -> page(3, 0));
        // Yamcha next: offered and taught from close by.
        s.step(8, null, p -> {
            QuestNPCEntity yamcha = soloNpc(p, "yamcha");
            if (yamcha != null) {
                // Three blocks off the NPC along one axis puts the player close by before the
                // offer, since soloCourse only moves the player afterwards.
                p.m_7678_(yamcha.m_20185_(), yamcha.m_20186_(), yamcha.m_20189_() - 3.0,
                    p.m_146908_(), p.m_146909_());
                Component said = AngelTeaching.offer(p, yamcha.m_19879_());
                if (said != null) {
                    CysaTor.LOGGER.warn("[Audit] The second solo teaching was refused: {}", said.getString());
                }
                soloCourse(p, yamcha);
            }
        }, () -> hud(false));

        // The career page, then back to the teaching page.
        s.step(30, null, p -> open(p, 1), () -> hud(false));
        s.step(12, soloName("career_asks"), null, () -> page(1, 2));
        // A short turn to another page and back, so the next shot is taken after the page is shown
        // again.
        s.step(4, null, null, () -> page(3, 0));
        s.step(10, soloName("page_numbers"), null, () -> page(3, 0));

        // Put it back so the solo teaching leaves no trace behind it.
        s.step(10, null, p -> {
            // Ends any teaching still running before the stage, career and NPCs are reset.
            AngelTeaching.clear();
            com.cysator.dev.AuditServer.pathStage(p, 0);
            AngelCareer.erase(p);
            // The sweep uses 96 blocks, wider than the 64-block lookup, so NPCs that moved further
            // away are still removed.
            for (QuestNPCEntity npc : p.m_284548_().m_6443_(QuestNPCEntity.class,
                p.m_20191_().m_82400_(96.0), e -> e.m_19880_().contains(SOLO_TAG))) {
                npc.m_146870_();
            }
            // The path's persisted record goes too.
            CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
            persisted.m_128473_("cysator_angel_path");
            p.getPersistentData().m_128365_("PlayerPersisted", persisted);
            // Attire is synced last, after the persisted path record is gone.
            AngelAttire.sync(p);
            CysaTor.LOGGER.info("[Audit] The solo teaching is put back ({} shots).", soloShots);
        }, () -> {
            hud(true);
            Minecraft.m_91087_().m_91152_(null);
        });
    }

    /** Sets the GUI scale the way the options screen would. */
    private static void scale(int guiScale) {
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale);
        // Applying the new option is what makes the screen lay itself out again at the chosen
        // scale.
        mc.m_5741_();
    }

    /** Turns the open Angel Path screen to a page and entry. */
    private static void page(int page, int entry) {
        // This does nothing if another screen, or none, is open, so a step that fires too soon
        // leaves its shot on the previous page.
        if (Minecraft.m_91087_().f_91080_ instanceof AngelPathScreen screen) {
            screen.showForAudit(page, entry);
        }
    }

    /**
     * Resets the player to a known state: path stage, an erased career, no attire and, when rank
     * is above zero, that rank. Rank 0 leaves the career as it was after being erased.
     */
    private static void at(ServerPlayer p, int stage, int rank) {
        com.cysator.dev.AuditServer.pathStage(p, stage);
        AngelCareer.erase(p);
        CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        // Removing the key and writing the tag back matches what the cleanup steps do with the
        // path record.
        persisted.m_128473_("cysator_angel_attire"); // each setup starts without attire
        p.getPersistentData().m_128365_("PlayerPersisted", persisted);
        if (rank > 0) {
            AngelCareer.setRank(p, rank);
        }
        AngelAttire.sync(p);
    }

    /** Opens the Book on the given page and sends the path state. */
    private static void open(ServerPlayer p, int firstPage) {
        // The Book is sent before the path state, so the screen opens on firstPage and then
        // receives the state it draws.
        AngelService.send(p, null, firstPage, false);
        AngelPath.sendState(p, true, null);
    }

    /** Shows or hides the HUD. */
    private static void hud(boolean visible) {
        // The option stores the opposite, so true here clears it and shows the HUD.
        Minecraft.m_91087_().f_91066_.f_92062_ = !visible;
    }

    /** Sets the player up, opens the Book on a page, and shoots each named entry in order. */
    private static void group(Sink s, Consumer<ServerPlayer> setup, int page, String[] names, int[] entries) {
        // One 26-tick step runs the setup and opens the Book, giving the screen time to arrive
        // before the first shot.
        s.step(26, null, p -> {
            setup.accept(p);
            open(p, page);
        }, () -> hud(false));
        // names and entries are paired by index, and entries must be at least as long as names;
        // each shot waits 8 ticks after turning the page.
        for (int i = 0; i < names.length; i++) {
            int entry = entries[i];
            // entry is copied into a local variable because the lambda runs later and cannot
            // capture the changing loop index.
            s.step(8, name(names[i]), null, () -> page(page, entry));
        }
    }

    /** Waits the given ticks with the HUD shown and no screen open. */
    private static void settle(Sink s, int ticks) {
        s.step(ticks, null, null, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.m_91152_(null);
        });
    }

    public static void script(Sink s) {
        // Each script run restarts the labels at angel_01.
        shots = 0;

        // A fresh character at the start of the Path.
        s.step(40, null, p -> {
            com.cysator.dev.AuditServer.character(p, "saiyan", "male", 0);
            com.cysator.dev.AuditServer.stage(p);
            // Ops the player.
            p.f_8924_.m_6846_().m_5749_(p.m_36316_());
            // Stage 0 at rank 0 gives a player on the Path with no career.
            at(p, 0, 0);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
            mc.m_91152_(null);
        });
        // Every group passes its own at call, so one group's lessons, dishes and inventory are
        // reset before the next group's pages are shot.
        group(s, p -> at(p, 0, 0), 0, new String[]{"path_new"}, new int[]{0});
        group(s, p -> at(p, 3, 0), 0, new String[]{"path_stage3"}, new int[]{2});
        // Career ranks with two lessons learned and one dish in the ledger.
        group(s, p -> {
            at(p, 7, 0);
            for (int universe : new int[]{1, 2}) {
                Lessons.setLearned(p, universe, true);
            }
            AngelCareer.addDish(p, "minecraft:bread");
        }, 1, new String[]{"career_ranks"}, new int[]{1});
        // A post held and a visit reported.
        group(s, p -> {
            at(p, 7, 2);
            AngelCareer.setPost(p, 6, System.currentTimeMillis());
            AngelCareer.addVisit(p);
        }, 1, new String[]{"career_post", "career_report"}, new int[]{4, 5});
        // The Arts, with cooldowns cleared.
        group(s, p -> {
            at(p, 7, 3);
            Lessons.setLearned(p, 12, true);
            Lessons.setLearned(p, 6, true);
            StaffRules.clearCooldowns(p);
        }, 2, new String[]{"arts_step", "arts_moment", "arts_staff"}, new int[]{0, 3, 5});
        // Teaching, with some taught and one student on record.
        group(s, p -> {
            at(p, 7, 1);
            AngelCareer.addTaught(p, 4);
            AngelCareer.addStudent(p, "00000000-0000-0000-0000-000000000001");
        }, 3, new String[]{"teaching_idle", "teaching_nobody"}, new int[]{0, 1});
        // The table: nine dishes known and food in the inventory.
        group(s, p -> {
            at(p, 7, 0);
            for (int i = 0; i < 9; i++) {
                AngelCareer.addDish(p, "audit:dish_" + i);
            }
            // The inventory is emptied first so only these four stacks show on the table page.
            p.m_150109_().m_6211_();
            p.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 4));
            p.m_150109_().m_36054_(new ItemStack(Items.f_42580_, 3));
            p.m_150109_().m_36054_(new ItemStack(Items.f_42674_, 2));
            p.m_150109_().m_36054_(new ItemStack(Items.f_42579_, 2));
        }, 4, new String[]{"table_favour", "table_food"}, new int[]{0, 1});
        // The ledger.
        group(s, p -> {
            // This group adds lessons to whatever at state the previous group left, since it does
            // not call at itself.
            Lessons.setLearned(p, 6, true);
            Lessons.setLearned(p, 12, true);
        }, 5, new String[]{"ledger_career", "ledger_angel"}, new int[]{0, 9});
        // After the last group the Book is still open; this long wait closes it and shows the HUD
        // before the world shots begin.
        settle(s, 500);

        // Reading: full energy and a tagged zombie ahead to read.
        s.step(10, null, p -> {
            at(p, 7, 3);
            p.m_150109_().m_6211_();
            StaffRules.clearCooldowns(p);
            // Energy is filled only if the stats capability is present; otherwise the reading runs
            // with whatever energy the player has.
            StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(AngelAudit::fillEnergy);
            Vec3 look = p.m_20154_().m_82542_(1.0, 0.0, 1.0);
            look = look.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
            // The zombie is placed six blocks along the same flattened look direction used for the
            // NPCs and tagged so the final sweep can find it.
            Zombie zombie = (Zombie) EntityType.f_20501_.m_20615_(p.m_284548_());
            if (zombie != null) {
                Vec3 at = p.m_20182_().m_82549_(look.m_82490_(6.0));
                zombie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
                zombie.m_21557_(true);
                zombie.m_20254_(0);
                zombie.m_20049_("cysator_audit_angel");
                p.m_284548_().m_7967_(zombie);
            }
        }, () -> {
            hud(true);
            Minecraft.m_91087_().m_91152_(null);
        });
        // Reading is used in its own step after the zombie has been spawned, and the shot waits 20
        // ticks more.
        s.step(8, null, p -> AngelArts.use(p, AngelArts.Art.READING), () -> hud(true));
        s.step(20, name("reading_hud"), null, () -> hud(true));

        // A promotion, for the rank notice.
        s.step(20, null, p -> {
            at(p, 7, 0);
            // The promotion is attempted after lessons 1 to 3 are learned and three dishes are
            // added; if it is refused, notice_rank shows no notice.
            Lessons.setLearned(p, 1, true);
            Lessons.setLearned(p, 2, true);
            Lessons.setLearned(p, 3, true);
            for (int i = 0; i < 3; i++) {
                AngelCareer.addDish(p, "audit:card_" + i);
            }
            AngelService.promote(p);
        }, () -> {
            hud(true);
            Minecraft.m_91087_().m_91152_(null);
        });
        s.step(50, name("notice_rank"), null, () -> hud(true));

        // The attire, seen from the front.
        s.step(10, null, p -> {
            at(p, 7, 3);
            AngelAttire.unlock(p);
            AngelAttire.sync(p);
        }, () -> {
            Minecraft mc = Minecraft.m_91087_();
            // The third-person front view with the HUD hidden frames the attire; the step after
            // the shot goes back to first person.
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.f_92062_ = true;
        });
        s.step(30, name("halo_front"), null, () -> hud(false));
        s.step(2, null, null, () -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.f_92062_ = false;
        });

        // The same pages again at other GUI scales.
        for (int guiScale : new int[]{2, 4}) {
            String suffix = "_s" + guiScale;
            s.step(6, null, null, () -> scale(guiScale));
            group(s, p -> at(p, 7, 0), 0, new String[]{"path" + suffix}, new int[]{4});
            group(s, p -> {
                at(p, 7, 2);
                AngelCareer.setPost(p, 6, System.currentTimeMillis());
            }, 1, new String[]{"career" + suffix}, new int[]{5});
            group(s, p -> {
                at(p, 7, 0);
                for (int i = 0; i < 9; i++) {
                    AngelCareer.addDish(p, "audit:dish_" + i);
                }
            }, 4, new String[]{"table" + suffix}, new int[]{0});
        }

        // Put everything back.
        s.step(10, null, p -> {
            com.cysator.dev.AuditServer.pathStage(p, 0);
            AngelCareer.erase(p);
            AngelArts.clear();
            // Lessons 1 to 12 are cleared, except universe 7, which is left as it was.
            for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
                if (universe != 7) {
                    Lessons.setLearned(p, universe, false);
                }
            }
            p.m_150109_().m_6211_();
            // Only zombies carrying the audit tag within 32 blocks are removed.
            for (Zombie zombie : p.m_284548_().m_6443_(Zombie.class,
                p.m_20191_().m_82400_(32.0), z -> z.m_19880_().contains("cysator_audit_angel"))) {
                zombie.m_146870_();
            }
            CompoundTag persisted = p.getPersistentData().m_128469_("PlayerPersisted");
            persisted.m_128473_("cysator_angel_path");
            p.getPersistentData().m_128365_("PlayerPersisted", persisted);
            AngelAttire.sync(p);
            CysaTor.LOGGER.info("[Audit] The Angel Path's career is put back ({} shots).", shots);
        }, () -> {
            scale(0);
            hud(true);
            Minecraft.m_91087_().m_91152_(null);
        });
    }

    /** Fills the player's energy to its maximum. */
    private static void fillEnergy(StatsData stats) {
        // Sets current energy directly to the value stats reports as the maximum.
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
    }
}
