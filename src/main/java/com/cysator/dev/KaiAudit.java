/*
 * Builds the ordered steps of the Kai screenshot tour for a Sink, each step naming a numbered shot
 * or none, a server-side prepare and a client-side action. Server steps change the Kai rank with
 * KaiService.assign and usually push it with sendState, and the client steps that follow open a
 * screen or pick a tab through the showForAudit and chooseForAudit hooks. A static counter numbers
 * shots as the script is built, so the order of name() calls is the order of the numbers. The
 * ledgers are filled with fixed ids that the final teardown step removes again, and GUI scales 2
 * and 4 are swept twice by loops.
 */
package com.cysator.dev;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The Path of the Kai, walked scene by scene: every path rank, the Kai's Duties, the Universe Ledger, the
 * mentor, the creation, link and design screens, and the same screens again at GUI scales 2 and 4.
 */
public final class KaiAudit {

    /** The universe every scene is set in. */
    private static final int UNIVERSE = 7;
    /**
     * Counts name() calls; it is reset at the start of script() and read again by the teardown
     * log.
     */
    private static int shots;

    private KaiAudit() {
    }

    /**
     * Numbers the shot when the step is built, not when it runs; the first call after a reset
     * gives "kai_01_path_new", and past 99 the %02d field simply widens to three digits.
     */
    private static String name(String what) {
        return String.format(Locale.ROOT, "kai_%02d_%s", ++shots, what);
    }

    /**
     * Writes the scale into the options value and then resizes; the loops pass 2 and 4 and the
     * teardown passes 0.
     */
    private static void scale(int guiScale) {
        var mc = net.minecraft.client.Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale);
        mc.m_5741_(); // resize so the open screen lays out at the new scale
    }

    /**
     * Does nothing unless the open screen is a KaiMentorScreen, so a step that runs before the
     * mentor screen has opened leaves the shot unchanged.
     */
    private static void mentor(int which) {
        if (net.minecraft.client.Minecraft.m_91087_().f_91080_
                instanceof com.cysator.client.kai.KaiMentorScreen mentorScreen) {
            mentorScreen.showForAudit(which);
        }
    }

    /**
     * Like mentor(), it acts only when the open screen is a KaiScreen; tab 0 is used with the path
     * shots, 1 with duties and 2 with universe shots.
     */
    private static void page(int tab, int scroll) {
        if (net.minecraft.client.Minecraft.m_91087_().f_91080_
                instanceof com.cysator.client.kai.KaiScreen screen) {
            screen.showForAudit(tab, scroll);
        }
    }

    /**
     * One step: settle ticks, a shot name from name() or null, an optional server prepare and an
     * optional client action; this file passes null for either callback freely.
     */
    @FunctionalInterface
    public interface Sink {
        void step(int settleTicks, String shotName, Consumer<ServerPlayer> prepare, Runnable verify);
    }

    /**
     * Resetting the counter first makes a second run number its shots from 01 again instead of
     * continuing.
     */
    public static void script(Sink sink) {
        shots = 0;

        // The setup starts at rank 0 in UNIVERSE, with FIRST_PERSON, f_92062_ false and 70 on the
        // client, and any open screen closed.
        sink.step(40, null, p -> {
            AuditServer.character(p, "saiyan", "male", 0);
            AuditServer.stage(p);
            p.f_8924_.m_6846_().m_5749_(p.m_36316_());
            com.cysator.kai.KaiService.assign(p, UNIVERSE, 0);
        }, () -> {
            var mc = net.minecraft.client.Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.FIRST_PERSON);
            mc.f_91066_.m_231837_().m_231514_(70);
            mc.m_91152_(null);
        });

        // ── The path, all six ranks ──
        sink.step(30, name("path_new"), p -> com.cysator.kai.KaiService.openAt(p, UNIVERSE), null);
        // rank is copied into the final shown so the lambda can capture it; the loop makes six
        // shots, path_rank1 through path_rank6, each after assign and sendState.
        for (int rank = 1; rank <= 6; rank++) {
            final int shown = rank;
            sink.step(30, name("path_rank" + rank), p -> {
                com.cysator.kai.KaiService.assign(p, UNIVERSE, shown);
                com.cysator.kai.KaiService.sendState(p, true, null);
            }, null);
        }

        // ── The Kai's Duties at rank 4 ──
        sink.step(10, null, p -> {
            // Rank 4 is assigned and sent in its own no-shot step so the duties tab already shows
            // it when page(1, …) runs.
            com.cysator.kai.KaiService.assign(p, UNIVERSE, 4);
            com.cysator.kai.KaiService.sendState(p, true, null);
        }, null);
        sink.step(20, name("duties_sow"), null, () -> page(1, 0));
        sink.step(10, name("duties_guide"), null, () -> page(1, 5));
        sink.step(10, name("duties_rebuild"), null, () -> page(1, 6));

        // Each entry is written only if that many planets are known, so with one planet there is
        // only a spare and with none the ledger is unchanged; the spare ends 50 hours from now, 50
        // × 3,600,000 ms.
        sink.step(10, null, p -> {
            // a spare on the first known planet and an appeal on the second
            var seats = com.cysator.kai.KaiSeats.get(p.f_8924_);
            var planets = com.cysator.multiverse.Multiverse.get(p.f_8924_).known(UNIVERSE);
            if (planets.size() >= 1) seats.putSpare(planets.get(0).id(), new com.cysator.kai.KaiSeats.Spare(UNIVERSE, System.currentTimeMillis() + 50L * 3600_000L, p.m_20148_(), "Audit Kai", "Audit God", planets.get(0).name()));
            if (planets.size() >= 2) seats.putAppeal(planets.get(1).id(), new com.cysator.kai.KaiSeats.Appeal(UNIVERSE, p.m_20148_(), "Audit Kai", System.currentTimeMillis(), planets.get(1).name()));
            com.cysator.kai.KaiService.sendState(p, true, null);
        }, null);
        sink.step(20, name("universe_summary"), null, () -> page(2, 0));
        sink.step(10, name("universe_world"), null, () -> page(2, 1));
        sink.step(10, name("universe_world_asked"), null, () -> page(2, 2));

        // ── Rank 5: the player's own seat and the rank notice ──
        sink.step(14, null, p -> {
            // Rank 5 is sent before seat_yours, and the notice that follows names
            // KaiRank.of(5).title() and UNIVERSE.
            com.cysator.kai.KaiService.assign(p, UNIVERSE, 5);
            com.cysator.kai.KaiService.sendState(p, true, null);
        }, null);
        sink.step(20, name("seat_yours"), null, () -> page(2, 0));
        // The notice is sent from the server while the client closes its screen, and the shot is
        // taken 50 ticks later in the next step.
        sink.step(10, null,
                p -> com.cysator.net.UltraNoticeS2CPacket.send(p, "kai_rank", 15774619, 0,
                        net.minecraft.network.chat.Component.m_237115_("kai.cysator.notice.rank.head"),
                        net.minecraft.network.chat.Component.m_237110_("kai.cysator.notice.rank.line",
                                com.cysator.kai.KaiRank.of(5).title(),
                                net.minecraft.network.chat.Component.m_237110_("gui.cysator.multiverse.universe", UNIVERSE)),
                        1, -1.0f),
                () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(null));
        sink.step(50, name("notice_rank"), null, null);

        // ── The coat at rank 3, seen from the front with the HUD hidden ──
        sink.step(10, null, p -> com.cysator.kai.KaiService.assign(p, UNIVERSE, 3), () -> {
            // Rank 3 is assigned without sendState here; the camera and f_92062_ change here and
            // are put back two ticks after the coat_front shot.
            var mc = net.minecraft.client.Minecraft.m_91087_();
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
            mc.f_91066_.f_92062_ = true;
        });
        sink.step(30, name("coat_front"), null, null);
        sink.step(2, null, null, () -> {
            var mc = net.minecraft.client.Minecraft.m_91087_();
            mc.f_91066_.m_92157_(net.minecraft.client.CameraType.FIRST_PERSON);
            mc.f_91066_.f_92062_ = false;
        });

        // ── The Kai's Keeper NPC, placed four blocks ahead of the player ──
        sink.step(10, null, p -> {
            // m_82542_(1, 0, 1) zeroes the middle component; when the m_82556_ of what is left is
            // below 1e-6 the fixed (0, 0, 1) is used, otherwise m_82541_ is applied, and the
            // result is scaled by 4.0 before being added to m_20182_().
            Vec3 ahead = p.m_20154_().m_82542_(1, 0, 1);
            ahead = ahead.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : ahead.m_82541_();
            var keeper = com.cysator.kai.KaiKeepers.ensure(p.m_284548_(), UNIVERSE,
                    p.m_20182_().m_82549_(ahead.m_82490_(4.0)));
            // ensure may return null, in which case TestKit.own is skipped and the npc shot still
            // runs.
            if (keeper != null) com.cysator.command.test.TestKit.own(p, keeper);
        }, null);
        sink.step(40, name("npc"), null, null);

        // ── The path, duties and universe tabs at GUI scales 2 and 4 ──
        for (int guiScale : new int[]{2, 4}) {
            // Each pass sets the scale in the client action of its first step, so the three shots
            // of that pass are taken at that scale, with suffixes _s2 and _s4.
            final String shotTier = "_s" + guiScale;
            sink.step(10, null, p -> {
                com.cysator.kai.KaiService.assign(p, UNIVERSE, 4);
                com.cysator.kai.KaiService.sendState(p, true, null);
            }, () -> scale(guiScale));
            sink.step(24, name("path_rank4" + shotTier), null, () -> page(0, 4));
            sink.step(14, name("duties_ready" + shotTier), null, () -> page(1, 0));
            sink.step(14, name("universe" + shotTier), null, () -> page(2, 0));
        }

        // ── The mentor: a new seeker, then a rank-3 Kai and each of its topics ──
        sink.step(10, null, p -> {
            // The profile is erased at rank 0 before mentor_new so the mentor meets a new seeker;
            // the next step raises the rank to 3 and opens the mentor again.
            com.cysator.kai.KaiService.assign(p, UNIVERSE, 0);
            com.cysator.kai.KaiProfile.erase(p);
            com.cysator.kai.KaiMentors.open(p, UNIVERSE);
        }, null);
        sink.step(30, name("mentor_new"), null, null);
        sink.step(10, null, p -> {
            com.cysator.kai.KaiService.assign(p, UNIVERSE, 3);
            com.cysator.kai.KaiService.sendState(p, false, null);
            com.cysator.kai.KaiMentors.open(p, UNIVERSE);
        }, null);
        sink.step(30, name("mentor_greeting"), null, null);
        sink.step(8, name("mentor_teach"), null, () -> mentor(1));
        sink.step(8, name("mentor_duty"), null, () -> mentor(2));
        sink.step(8, name("mentor_universe"), null, () -> mentor(3));

        // ── The ledgers filled: one of each (former, pleas, work, sentence, link), energy and a cooldown ──
        sink.step(10, null, p -> {
            // Dates are built from one now: the former Kai spans three days ago to one day ago in
            // 86,400,000 ms days, and the sentence falls nine minutes ahead, 9 × 60,000 ms.
            com.cysator.kai.KaiService.assign(p, UNIVERSE, 4);
            var seats = com.cysator.kai.KaiSeats.get(p.f_8924_);
            long now = System.currentTimeMillis();
            seats.addFormer(new com.cysator.kai.KaiSeats.Former(UNIVERSE, "Audit Elder", now - 3L * 86_400_000L, now - 86_400_000L, 31, 1));
            seats.addPlea(new com.cysator.kai.KaiSeats.Plea(UNIVERSE, "Audit Kai", "Audit World", now - 2L * 86_400_000L, 1));
            seats.addPlea(new com.cysator.kai.KaiSeats.Plea(UNIVERSE, "Audit Kai", "Audit Moon", now - 86_400_000L, 3));
            // The ids -7777L and -7778L are removed again by removeWork and removeSentence in
            // teardown, and -7777L is also the id of the WorldView given to the design screen.
            seats.putWork(new com.cysator.kai.KaiSeats.Work(-7777L, UNIVERSE, p.m_20148_(), "Audit Kai", 4, 2, 0, now, 1, 2, "Audit World"));
            seats.putSentence(new com.cysator.kai.KaiSeats.Sentence(-7778L, UNIVERSE, "Audit Moon", now + 9L * 60_000L, "Audit God"));
            seats.putLink(new com.cysator.kai.KaiSeats.Link(UNIVERSE, p.m_20148_(), "Audit Kai", null, "Audit God", now));
            com.cysator.kai.KaiProfile.setEnergy(p, 70.0f, p.f_8924_.m_129783_().m_46467_());
            // 95,000 ms puts the cooldown 95 seconds ahead, so it is still running when the
            // creation shots are taken a few dozen ticks later.
            com.cysator.kai.KaiProfile.putLong(p, "cd_oasis", now + 95_000L); // the Oasis is on cooldown
            com.cysator.kai.KaiService.sendState(p, false, null);
        }, () -> net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiCreationScreen()));
        sink.step(24, name("creation_menu"), null, null);
        // The choice is made first and a new KaiCreationScreen is then built and set, so each shot
        // uses a fresh screen instead of the one already shown.
        sink.step(8, name("creation_oasis_resting"), null, () -> {
            com.cysator.client.kai.KaiCreationScreen.chooseForAudit("oasis");
            net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiCreationScreen());
        });
        sink.step(8, name("creation_glade_locked"), null, () -> {
            com.cysator.client.kai.KaiCreationScreen.chooseForAudit("glade");
            net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiCreationScreen());
        });
        sink.step(8, name("link_page"), null, () -> {
            com.cysator.client.kai.KaiLinkScreen.chooseForAudit(0, 0);
            net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiLinkScreen());
        });
        sink.step(8, name("link_potential"), null, () -> {
            com.cysator.client.kai.KaiLinkScreen.chooseForAudit(1, 0);
            net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiLinkScreen());
        });
        sink.step(8, name("link_message"), null, () -> {
            com.cysator.client.kai.KaiLinkScreen.chooseForAudit(4, 2);
            net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiLinkScreen());
        });
        // State is sent again here, with true after the earlier false, before the duties and
        // ledger pages are shot.
        sink.step(10, null, p -> com.cysator.kai.KaiService.sendState(p, true, null), null);
        sink.step(20, name("duties_requests"), null, () -> page(1, 0));
        // the Universe Ledger's pages with the filled ledgers
        sink.step(8, name("universe_balance"), null, () -> page(2, 1));
        sink.step(8, name("universe_mercy"), null, () -> page(2, 2));
        sink.step(8, name("universe_pleas"), null, () -> page(2, 3));
        sink.step(8, name("universe_works"), null, () -> page(2, 4));
        sink.step(8, name("universe_former"), null, () -> page(2, 5));
        sink.step(8, name("universe_sentences"), null, () -> page(2, 6));
        // When the client holds no Kai state yet, nothing is opened and design_choices is taken of
        // whatever is already on screen.
        sink.step(8, name("design_choices"), null, () -> {
            var st = com.cysator.client.kai.KaiClient.state();
            if (st != null) {
                com.cysator.client.kai.KaiDesignScreen.chooseForAudit(4, 2, 0);
                net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiDesignScreen(st,
                        new com.cysator.net.KaiStateS2CPacket.WorldView(-7777L, "Audit World", 1, 0, 0, 60, 40, 22, false)));
            }
        });
        sink.step(8, name("status_card"), null, () -> com.cysator.client.kai.KaiStatusScreen.show());
        // The admin view comes from the server through KaiAdmin.send, so its shot waits 20 ticks
        // in the step after.
        sink.step(10, null, p -> com.cysator.kai.KaiAdmin.send(p, true, null, false), null);
        sink.step(20, name("admin_page"), null, null);
        // The screen is closed before KaiDeepClient.touch so the hud_card shot sees the world with
        // no screen over it.
        sink.step(8, null, null, () -> {
            net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
            com.cysator.client.kai.KaiDeepClient.touch();
        });
        sink.step(20, name("hud_card"), null, null);

        // ── Mentor, creation, link, design, status and admin at GUI scales 2 and 4 ──
        for (int guiScale : new int[]{2, 4}) {
            // Repeats mentor, creation, link, design, status and admin at each scale; the design
            // screen here gets a longer world name than at the first pass.
            final String shotTier = "_s" + guiScale;
            sink.step(8, null, p -> com.cysator.kai.KaiMentors.open(p, UNIVERSE),
                    () -> scale(guiScale));
            sink.step(24, name("mentor" + shotTier), null, null);
            sink.step(8, name("creation" + shotTier), null, () -> {
                com.cysator.client.kai.KaiCreationScreen.chooseForAudit("meadow");
                net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiCreationScreen());
            });
            sink.step(8, name("link" + shotTier), null, () -> {
                com.cysator.client.kai.KaiLinkScreen.chooseForAudit(1, 0);
                net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiLinkScreen());
            });
            sink.step(8, name("design" + shotTier), null, () -> {
                var st = com.cysator.client.kai.KaiClient.state();
                if (st != null) {
                    com.cysator.client.kai.KaiDesignScreen.chooseForAudit(5, 2, 2);
                    net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.cysator.client.kai.KaiDesignScreen(st,
                            new com.cysator.net.KaiStateS2CPacket.WorldView(-7777L, "Audit World With A Long Name", 1, 0, 0, 60, 40, 22, false)));
                }
            });
            sink.step(8, name("status" + shotTier), null, () -> com.cysator.client.kai.KaiStatusScreen.show());
            sink.step(10, null, p -> com.cysator.kai.KaiAdmin.send(p, true, null, false), null);
            sink.step(20, name("admin" + shotTier), null, null);
        }

        // teardown: the path reset, the audit's ledger entries and Keeper NPCs removed
        sink.step(10, null, p -> {
            // The teardown resets the rank to 0, drops spares and appeals on every known planet of
            // UNIVERSE, removes the fixed -7777L and -7778L entries, erases the profile and
            // transient state, and removes every QuestNPCEntity within 32 of the player that
            // KaiKeepers.isKai accepts.
            com.cysator.kai.KaiService.assign(p, UNIVERSE, 0);
            var ledger = com.cysator.kai.KaiSeats.get(p.f_8924_);
            ledger.forget(p.m_20148_());
            for (var world : com.cysator.multiverse.Multiverse.get(p.f_8924_).known(UNIVERSE)) {
                ledger.removeSpare(world.id());
                ledger.removeAppeal(world.id());
            }
            ledger.forget(p.m_20148_());
            ledger.removeSentence(-7778L);
            ledger.removeWork(-7777L);
            com.cysator.kai.KaiProfile.erase(p);
            com.cysator.kai.KaiService.clearTransient(p.m_20148_());
            for (var kai : p.m_284548_().m_6443_(
                    com.dragonminez.common.init.entities.questnpc.QuestNPCEntity.class,
                    p.m_20191_().m_82400_(32), com.cysator.kai.KaiKeepers::isKai)) {
                kai.m_146870_();
            }
            // Since every name() call happens while the script is built, the count logged here is
            // the full tally of named shots, 57 for this script.
            com.cysator.CysaTor.LOGGER.info("[Audit] The Path of the Kai is put back ({} shots).", shots);
        }, () -> {
            scale(0);
            net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
        });
    }
}
