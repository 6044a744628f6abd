/*
 * Queues a scripted walk through the story-quest editor on a Sink. Each step has a wait, an
 * optional shot name, an optional server-side setup and an optional client action. After a reset
 * step, every later action first checks that the current screen has the expected type. A step that
 * misses its page therefore makes the following actions do nothing, while their shots are still
 * named and taken. Quests of the gt_saga saga are chosen by index through fileAt(), and the final
 * step leaves no screen open.
 */
package com.cysator.dev;

import com.cysator.client.utilities.saga.SagaBrowserScreen;
import com.cysator.client.utilities.saga.SagaChainScreen;
import com.cysator.client.utilities.saga.SagaChoices;
import com.cysator.client.utilities.saga.SagaClient;
import com.cysator.client.utilities.saga.SagaNames;
import com.cysator.client.utilities.saga.SagaPickScreen;
import com.cysator.client.utilities.saga.SagaQuestScreen;
import com.google.gson.JsonArray;

import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The story-quest audit: walks the editor flow - the saga browser, the chain view, a quest's
 * tabs, the pickers, the remove confirm and the new-saga prompt - naming every shot for the
 * page it showed.
 */
public final class SagaAudit {

    private static final String SAGA = "gt_saga";
    /**
     * Reset to 0 at the start of script(). name() increments it while the steps are built, so the
     * shots run saga_01_list, saga_02_list_chosen, saga_03_chain and so on.
     */
    private static int shots;

    private SagaAudit() {
    }

    private static String name(String what) {
        return String.format(Locale.ROOT, "saga_%02d_%s", ++shots, what);
    }

    /** The file of the audit saga's quest at the given index, clamped to the last one. */
    private static String fileAt(int index) {
        // Reads the quests array of gt_saga from SagaClient.list(). With two quests, index 2
        // clamps to min(2, 1) = 1 and returns the second quest's file. With none, it returns the
        // empty string.
        JsonArray quests = SagaNames.array(
                SagaNames.saga(SagaClient.list(), SAGA), "quests");
        return quests.isEmpty() ? ""
                : SagaNames.text(quests.get(Math.min(index, quests.size() - 1)).getAsJsonObject(), "file");
    }

    private static void open(Screen screen) {
        Minecraft.m_91087_().m_91152_(screen);
    }

    public static void script(Sink s) {
        shots = 0;
        // The server side makes the audit player a male saiyan and stages it. The client side sets
        // first person and closes any screen, so every later shot starts from the same view.
        s.step(40, null, p -> {
            AuditServer.character(p, "saiyan", "male", 0);
            AuditServer.stage(p);
            // Op the audit player.
            p.f_8924_.m_6846_().m_5749_(p.m_36316_());
        }, () -> {
            Minecraft client = Minecraft.m_91087_();
            client.f_91066_.f_92062_ = false;
            client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            client.m_91152_(null);
        });

        // The saga list - everything below hangs off it.
        s.step(40, name("list"), null, () -> open(new SagaBrowserScreen(null)));
        s.step(12, name("list_chosen"), null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaBrowserScreen browser) {
                browser.select(SAGA);
            }
        });

        // The saga chain.
        s.step(12, name("chain"), null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaBrowserScreen browser) {
                browser.open();
            }
        });
        s.step(12, name("chain_chosen"), null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaChainScreen chain) {
                chain.select(fileAt(2));
            }
        });

        // A quest's tabs and pickers.
        s.step(30, name("quest_story"), null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaChainScreen chain) {
                chain.edit();
            }
        });
        s.step(12, name("quest_rules"), null, () -> SagaQuestScreen.showTab("rules"));
        // The picker takes the current screen as its first argument and a callback that ignores
        // the picked id, so nothing chosen in it is applied.
        s.step(14, name("lock_picker"), null, () -> open(new SagaPickScreen(
                Minecraft.m_91087_().f_91080_,
                Component.m_237115_("gui.cysator.saga_editor.pick_lock"),
                Component.m_237115_("gui.cysator.saga_editor.pick_lock_note"),
                SagaChoices.quests(SagaClient.list(), SAGA, 3, Set.of()), id -> {
                })));
        // Calls m_7379_ on the picker before the next tab switch. If the picker is not the current
        // screen, nothing is called.
        s.step(8, null, null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaPickScreen pick) {
                pick.m_7379_();
            }
        });
        s.step(8, name("quest_goals"), null, () -> SagaQuestScreen.showTab("goals"));
        s.step(14, name("fighter_picker"), null, () -> open(new SagaPickScreen(
                Minecraft.m_91087_().f_91080_,
                Component.m_237115_("gui.cysator.saga_editor.pick_fighter"),
                Component.m_237115_("gui.cysator.saga_editor.pick_fighter_note"),
                SagaChoices.fighters(null), id -> {
                })));
        s.step(8, null, null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaPickScreen pick) {
                pick.m_7379_();
            }
        });

        // Break the quest so the preview refuses it.
        s.step(8, null, null, SagaQuestScreen::auditBreak);
        s.step(30, name("refused"), null, () -> { /* the refusal is the screen */ });
        s.step(8, name("quest_pay"), null, () -> SagaQuestScreen.showTab("pay"));

        // The remove button, on the audit saga's second quest, shot at its confirm.
        s.step(8, null, null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaQuestScreen quest) {
                Minecraft.m_91087_().m_91152_(null);
                open(new SagaBrowserScreen(null));
            }
        });
        s.step(20, null, null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaBrowserScreen browser) {
                browser.select(SAGA);
                browser.open();
            }
        });
        // fileAt(1) is the second quest, or the only one. After remove(), the next step just waits
        // 20 and shoots remove_confirm, and no later step answers the confirm.
        s.step(8, null, null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaChainScreen chain) {
                chain.select(fileAt(1));
                chain.remove();
            }
        });
        s.step(20, name("remove_confirm"), null, () -> { /* the confirm card */ });

        // New saga - the name prompt, shot, then left without a confirm.
        s.step(8, null, null, () -> open(new SagaBrowserScreen(null)));
        s.step(12, null, null, () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof SagaBrowserScreen browser) {
                browser.makeSaga();
            }
        });
        s.step(12, name("new_saga"), null, () -> { /* the name prompt */ });

        s.step(10, null, null, () -> Minecraft.m_91087_().m_91152_(null));
    }

    /** A step sink. */
    @FunctionalInterface
    public interface Sink {
        /**
         * script() passes a null name for unphotographed steps, and null for setup or action where
         * that side has nothing to do.
         */
        void step(int wait, String name, Consumer<ServerPlayer> setup, Runnable action);
    }
}
