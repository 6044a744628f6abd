/*
 * Builds a client-side editor screen for one saga's quest chain and sends the user's add, copy,
 * move, remove and put-back requests to the server. The list shows the quests in chain order, read
 * from SagaClient's cached list. m_7856_ rebuilds the rows and buttons from that cache each time
 * it runs, and locks buttons according to the quest in selected. Server replies come back through
 * list, quest, impact and problems. The openNew and openQuest flags carry intent across that round
 * trip, so the quest editor opens only for replies this screen asked for.
 */
package com.cysator.client.utilities.saga;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.SagaDataS2CPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A saga's chain - its quest list in order, side quests included. */
@OnlyIn(Dist.CLIENT)
public class SagaChainScreen extends SagaScreen {
    /**
     * Only the id is kept, and the saga is looked up again on each use, so every read sees the
     * latest cached copy.
     */
    private final String sagaId;
    /**
     * File names in the same order as the list rows, so a clicked row index maps straight to a
     * file; m_7856_ refills it.
     */
    private final List<String> files = new ArrayList<>();
    private UltraList list;
    /**
     * The selected quest's file name; an empty string means nothing is selected, and current()
     * then returns null.
     */
    private String selected = "";
    /**
     * Set when an add or copy prompt is confirmed; list() uses it up once the reply names a focus
     * file, then asks for that quest.
     */
    private boolean openNew;
    /**
     * Guards quest(), so a quest reply opens the editor only after this screen requested it;
     * problems() clears it together with openNew.
     */
    private boolean openQuest;

    public SagaChainScreen(Screen parent, String sagaId) {
        super(Component.m_237115_("gui.cysator.saga_editor.title"), parent);
        this.sagaId = sagaId;
    }

    private JsonObject saga() {
        // Looked up fresh on every call; the result may be null once the saga is gone, and
        // m_7856_, firstChange and subtitle check for that.
        return SagaNames.saga(SagaClient.list(), sagaId);
    }

    private JsonObject current() {
        // Null when nothing is selected; every button action checks this before it sends anything.
        return selected.isEmpty() ? null : SagaNames.questFile(saga(), selected);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(480, 310);
        JsonObject saga = saga();
        if (saga == null) {
            // The saga is no longer known - go back to the parent screen.
            Minecraft.m_91087_().m_91152_(parent);
            return;
        }
        // Cleared before refilling, so indices in files match the rows rebuilt below.
        files.clear();
        List<UltraList.Row> rows = new ArrayList<>();
        // Stays -1 when selected is empty or no longer in the chain.
        int pick = -1;
        // Detail text is fitted 20 units narrower than the list's own width of w - 24.
        int rowWidth = w - 24 - 20;
        for (JsonElement element : SagaNames.array(saga, "quests")) {
            JsonObject quest = element.getAsJsonObject();
            String file = SagaNames.text(quest, "file");
            // Taken before the add, so pick equals the index this file is about to get.
            if (file.equals(selected)) pick = files.size();
            files.add(file);
            // Rows whose quest has edited set to true get a distinct colour; all other rows are
            // drawn in plain white.
            rows.add(new UltraList.Row(Component.m_237113_(SagaNames.stepped(saga, quest)),
                    detail(saga, quest, rowWidth),
                    quest.has("edited") && quest.get("edited").getAsBoolean() ? 0xFFFFD35A : 0xFFFFFFFF,
                    false));
        }
        // Layout runs bottom up. For example, with h at 310, buttonsY is top + 282, row1 is top +
        // 258 and listBottom is top + 230. That gives a list height of 188, enough for seven full
        // 24-high rows.
        int buttonsY = top + h - 28;
        int row1 = buttonsY - 24;
        int listBottom = row1 - 24 - 4;
        // A row click stores that row's file and calls m_232761_; every selection change in this
        // screen ends with that call.
        list = new UltraList(left + 12, top + 42, w - 24, listBottom - (top + 42), 24, index -> {
            selected = files.get(index);
            m_232761_();
        });
        list.setRows(rows);
        list.select(pick);
        JsonObject quest = current();
        // -1 when nothing is selected; it is only read in the branch where quest is not null.
        int index = files.indexOf(selected);
        boolean keptInOrder = quest != null && quest.has("fixed") && quest.get("fixed").getAsBoolean();
        Component needOne = Component.m_237115_("gui.cysator.saga_editor.pick_a_quest");
        int x = left + 12;
        Component editText = Component.m_237115_("gui.cysator.saga_editor.change_quest");
        int editWidth = buttonWidth(f_96547_, editText);
        // Edit is added through m_142416_ with an explicit width and the accent look. It and the
        // other buttons are kept in locals so they can be locked below.
        UltraButton edit = m_142416_(new UltraButton(x, row1, editWidth, 18,
                editText, UltraUi.Look.ACCENT, this::edit));
        x += editWidth + 6;
        boolean chainEmpty = files.isEmpty();
        // With an empty chain, the add button's label switches to add_first and it takes the
        // accent look.
        Component addText = Component.m_237115_(chainEmpty
                ? "gui.cysator.saga_editor.add_first" : "gui.cysator.saga_editor.add_after");
        UltraButton add = button(x, row1, addText,
                chainEmpty ? UltraUi.Look.ACCENT : UltraUi.Look.NORMAL, () -> ask("chain"));
        x += buttonWidth(f_96547_, addText) + 6;
        Component sideText = Component.m_237115_("gui.cysator.saga_editor.add_side");
        UltraButton side = button(x, row1, sideText, UltraUi.Look.NORMAL, () -> ask("side"));
        x += buttonWidth(f_96547_, sideText) + 6;
        Component copyText = Component.m_237115_("gui.cysator.saga_editor.duplicate");
        UltraButton dup = button(x, row1, copyText, UltraUi.Look.NORMAL, this::duplicate);
        // x is reset for the bottom row, which starts again at the list's left edge.
        x = left + 12;
        Component back = Component.m_237115_("gui.cysator.saga_editor.back");
        button(x, buttonsY, back, UltraUi.Look.NORMAL, this::m_7379_);
        x += buttonWidth(f_96547_, back) + 6;
        Component up = Component.m_237115_("gui.cysator.saga_editor.move_up");
        UltraButton moveUp = button(x, buttonsY, up, UltraUi.Look.NORMAL, () -> move("up"));
        x += buttonWidth(f_96547_, up) + 6;
        Component down = Component.m_237115_("gui.cysator.saga_editor.move_down");
        UltraButton moveDown = button(x, buttonsY, down, UltraUi.Look.NORMAL, () -> move("down"));
        x += buttonWidth(f_96547_, down) + 6;
        Component revertText = Component.m_237115_("gui.cysator.saga_editor.put_back_quest");
        UltraButton revert = button(x, buttonsY, revertText, UltraUi.Look.NORMAL, this::putBack);
        Component removeText = Component.m_237115_("gui.cysator.saga_editor.remove_quest");
        // Right-aligned at left + w - 12 - width, so its right edge lines up with the list's right
        // edge at left + 12 + (w - 24).
        UltraButton remove = m_142416_(new UltraButton(
                left + w - 12 - buttonWidth(f_96547_, removeText), buttonsY, buttonWidth(f_96547_, removeText), 18,
                removeText, UltraUi.Look.DANGER, this::remove));
        if (quest == null) {
            // With no quest selected, every button that acts on a selection shows the pick_a_quest
            // reason.
            for (UltraButton needsOne : List.of(edit, side, dup, revert, moveUp, moveDown, remove)) {
                needsOne.locked(needOne);
            }
            // An empty chain is its own answer: the add button leads.
            if (!chainEmpty) add.locked(needOne);
        } else {
            Component firstOrLast = Component.m_237115_("gui.cysator.saga_editor.why.dmz_keeps");
            // A quest with fixed set cannot be moved or removed, but edit, duplicate and put back
            // stay open for it.
            if (keptInOrder) {
                moveUp.locked(firstOrLast);
                moveDown.locked(firstOrLast);
                remove.locked(firstOrLast);
            } else {
                // Index 0 locks move up and the last index locks move down; a one-quest chain
                // locks both.
                if (index <= 0) moveUp.locked(Component.m_237115_("gui.cysator.saga_editor.why.first"));
                if (index >= files.size() - 1) {
                    moveDown.locked(Component.m_237115_("gui.cysator.saga_editor.why.last"));
                }
            }
            // Put back is offered only for quests marked edited.
            if (!quest.has("edited") || !quest.get("edited").getAsBoolean()) {
                revert.locked(Component.m_237115_("gui.cysator.saga_editor.why.put_back_quest"));
            }
        }
    }

    /** A row's detail line: level, what unlocks it, the first goal, then the first pay. */
    private Component detail(JsonObject saga, JsonObject quest, int width) {
        // Parts are collected in display order, and SagaNames.fitted trims them to the width.
        List<String> bits = new ArrayList<>();
        int level = SagaNames.whole(quest, "level");
        // A level of zero or less is left out.
        if (level > 0) {
            bits.add(Component.m_237110_("gui.cysator.saga_editor.row.level",
                    new Object[]{SagaNames.number(level)}).getString());
        }
        JsonArray locks = SagaNames.array(quest, "locks");
        // Each lock is read as a pair: a saga id, then a quest number within that saga. No locks
        // means the quest is free.
        if (locks.isEmpty()) {
            bits.add(Component.m_237115_("gui.cysator.saga_editor.row.free").getString());
        } else if (locks.size() == 1) {
            JsonArray lock = locks.get(0).getAsJsonArray();
            JsonObject earlier = SagaNames.saga(SagaClient.list(), lock.get(0).getAsString());
            JsonObject step = SagaNames.quest(earlier, lock.get(1).getAsInt());
            // If the earlier step can't be found, the missing_quest text is shown instead of a
            // name.
            String earlierName = step == null
                    ? Component.m_237115_("gui.cysator.saga_editor.missing_quest").getString()
                    : SagaNames.questName(step);
            // The saga name is prefixed only when the lock points to another saga and that saga is
            // in the cached list.
            if (earlier != null && !sagaId.equals(lock.get(0).getAsString())) {
                earlierName = SagaNames.sagaName(earlier) + ": " + earlierName;
            }
            bits.add(Component.m_237110_("gui.cysator.saga_editor.row.after_one",
                    new Object[]{earlierName}).getString());
        } else {
            // With several locks, only the count is shown, worded as any or all depending on the
            // quest's any flag.
            boolean anyOne = quest.has("any") && quest.get("any").getAsBoolean();
            bits.add(Component.m_237110_(anyOne ? "gui.cysator.saga_editor.row.after_any"
                            : "gui.cysator.saga_editor.row.after_all",
                    new Object[]{Integer.valueOf(locks.size())}).getString());
        }
        JsonArray requirements = SagaNames.array(quest, "goals");
        if (!requirements.isEmpty()) {
            String one = goal(requirements.get(0).getAsJsonObject());
            // For example, three goals show the first goal's sentence followed by the more text
            // with 2.
            if (requirements.size() > 1) {
                one += "  " + Component.m_237110_("gui.cysator.saga_editor.row.more",
                        new Object[]{Integer.valueOf(requirements.size() - 1)}).getString();
            }
            bits.add(one);
        }
        JsonArray rewards = SagaNames.array(quest, "pays");
        if (!rewards.isEmpty()) {
            String one = pay(rewards.get(0).getAsJsonObject());
            if (rewards.size() > 1) {
                one += "  " + Component.m_237110_("gui.cysator.saga_editor.row.more",
                        new Object[]{Integer.valueOf(rewards.size() - 1)}).getString();
            }
            bits.add(one);
        }
        return SagaNames.fitted(f_96547_, bits, width);
    }

    /** One goal as a sentence. */
    public static String goal(JsonObject goal) {
        String what = SagaNames.text(goal, "what");
        // Raised to at least 1, so a missing or zero count reads as one.
        int count = Math.max(1, SagaNames.whole(goal, "count"));
        return switch (SagaNames.text(goal, "kind")) {
            case "KILL" -> Component.m_237110_("gui.cysator.saga_editor.goal.kill",
                    new Object[]{SagaNames.fighter(what), count}).getString();
            case "TALK_TO" -> Component.m_237110_("gui.cysator.saga_editor.goal.talk",
                    new Object[]{SagaNames.person(what)}).getString();
            case "ITEM" -> Component.m_237110_("gui.cysator.saga_editor.goal.item",
                    new Object[]{SagaNames.item(what), count}).getString();
            case "DIMENSION" -> Component.m_237110_("gui.cysator.saga_editor.goal.visit",
                    new Object[]{SagaNames.place(what)}).getString();
            // Unknown kinds pass a key built from the lowercased kind, together with the
            // goal.other text, to m_264568_.
            default -> Component.m_264568_(
                    "gui.cysator.saga_editor.kind." + SagaNames.text(goal, "kind").toLowerCase(Locale.ROOT),
                    Component.m_237115_("gui.cysator.saga_editor.goal.other").getString()).getString();
        };
    }

    /** One pay as a sentence. */
    public static String pay(JsonObject pay) {
        String what = SagaNames.text(pay, "what");
        // Read as a long only when count is a primitive, otherwise 0. TPS shows the amount as is,
        // while ITEM shows at least 1.
        long amount = pay.has("count") && pay.get("count").isJsonPrimitive()
                ? pay.get("count").getAsLong() : 0L;
        return switch (SagaNames.text(pay, "kind")) {
            case "TPS" -> Component.m_237110_("gui.cysator.saga_editor.pay.tp",
                    new Object[]{SagaNames.number(amount)}).getString();
            case "ITEM" -> Component.m_237110_("gui.cysator.saga_editor.pay.item",
                    new Object[]{SagaNames.item(what), Math.max(1L, amount)}).getString();
            default -> Component.m_264568_(
                    "gui.cysator.saga_editor.paykind." + SagaNames.text(pay, "kind").toLowerCase(Locale.ROOT),
                    Component.m_237115_("gui.cysator.saga_editor.pay.other").getString()).getString();
        };
    }

    // Buttons and packets.

    public void select(String file) {
        selected = file;
        m_232761_();
    }

    public void edit() {
        JsonObject quest = current();
        if (quest == null) return;
        // Set before the request, so quest() accepts the reply.
        openQuest = true;
        SagaClient.request(1, sagaId, selected, "");
    }

    /** Ask for a new quest's name, then ask the server to add it next to the selected quest. */
    private void ask(String mode) {
        JsonObject after = current();
        // Once the chain has quests, a new one needs a selected quest to hang on.
        if (after == null && !files.isEmpty()) return;
        // An empty afterFile is sent when the chain is empty, meaning the new quest is the first.
        String afterFile = after == null ? "" : selected;
        // Any mode other than chain gets the side wording here, while mode itself is sent to the
        // server unchanged.
        boolean chain = "chain".equals(mode);
        Component hint = after == null ? Component.m_237115_("gui.cysator.saga_editor.add_note_first")
                : Component.m_237115_(chain ? "gui.cysator.saga_editor.add_note_chain"
                : "gui.cysator.saga_editor.add_note_side");
        // When this would be the saga's first change, the first_change_short note is appended to
        // the hint.
        if (firstChange()) {
            hint = hint.m_6881_().m_130946_(" ")
                    .m_7220_(Component.m_237115_("gui.cysator.saga_editor.first_change_short"));
        }
        Minecraft.m_91087_().m_91152_(new SagaPromptScreen(this,
                Component.m_237115_(after != null && !chain ? "gui.cysator.saga_editor.add_side"
                        : after == null ? "gui.cysator.saga_editor.add_first" : "gui.cysator.saga_editor.add_after"),
                Component.m_237115_("gui.cysator.saga_editor.new_quest_ask"), hint,
                Component.m_237115_("gui.cysator.saga_editor.new_quest_name").getString(), 80, name -> {
                    // Set only when the prompt is confirmed, so cancelling leaves openNew false.
                    openNew = true;
                    JsonObject payload = new JsonObject();
                    payload.addProperty("mode", mode);
                    payload.addProperty("name", name);
                    // The name and mode travel as a JSON string, keyed to the quest the new one
                    // follows.
                    SagaClient.request(3, sagaId, afterFile, payload.toString());
                }));
    }

    private void duplicate() {
        JsonObject original = current();
        if (original == null) return;
        // Captured now because selected can change while the prompt is open; the request then
        // still names the quest that was copied.
        String file = selected;
        Minecraft.m_91087_().m_91152_(new SagaPromptScreen(this,
                Component.m_237115_("gui.cysator.saga_editor.duplicate"),
                Component.m_237115_("gui.cysator.saga_editor.copy_ask"),
                Component.m_237115_("gui.cysator.saga_editor.copy_note"),
                Component.m_237110_("gui.cysator.saga_editor.copy_name",
                        new Object[]{SagaNames.questName(original)}).getString(),
                80, name -> {
                    openNew = true;
                    JsonObject payload = new JsonObject();
                    payload.addProperty("name", name);
                    SagaClient.request(4, sagaId, file, payload.toString());
                }));
    }

    private void move(String direction) {
        if (current() == null) return;
        // The direction string, up or down, is sent as is.
        SagaClient.request(7, sagaId, selected, direction);
    }

    /** Asks the server what depends on the quest; impact() then confirms the removal. */
    public void remove() {
        if (current() == null) return;
        SagaClient.request(5, sagaId, selected, "");
    }

    private void putBack() {
        JsonObject quest = current();
        if (quest == null) return;
        // Captured for the same reason as in duplicate: the confirm callback runs later.
        String file = selected;
        Minecraft.m_91087_().m_91152_(new SagaConfirmScreen(this,
                Component.m_237115_("gui.cysator.saga_editor.put_back_quest"),
                Component.m_237110_("gui.cysator.saga_editor.put_back_quest_ask",
                        new Object[]{SagaNames.questName(quest)}),
                List.of(), Component.m_237115_("gui.cysator.saga_editor.put_back_yes"),
                UltraUi.Look.DANGER, () -> SagaClient.request(11, sagaId, file, "")));
    }

    private boolean firstChange() {
        JsonObject saga = saga();
        // True only when the saga's owner is not own and the saga is not yet marked edited, that
        // is, the first change to such a saga.
        return saga != null && !"own".equals(SagaNames.text(saga, "owner"))
                && (!saga.has("edited") || !saga.get("edited").getAsBoolean());
    }

    // Reactions to the server.

    @Override
    public void problems(List<SagaDataS2CPacket.Line> lines) {
        // Both flags are cleared on an error reply, so a later unrelated reply cannot open an
        // editor.
        openNew = false;
        openQuest = false;
        super.problems(lines);
    }

    @Override
    public void list(JsonObject payload, Component done) {
        if (done != null) say(done);
        // Any earlier problem lines are dropped once a list reply arrives.
        problems = List.of();
        // A focus file is taken only when it belongs to this saga; that is how a new or copied
        // quest becomes selected.
        if (payload.has("focusFile") && payload.has("focusSaga")
                && sagaId.equals(payload.get("focusSaga").getAsString())) {
            selected = payload.get("focusFile").getAsString();
            if (openNew) {
                // The quest you just added opens straight away.
                openNew = false;
                openQuest = true;
                SagaClient.request(1, sagaId, selected, "");
            }
        } else if (!files.contains(selected)) {
            selected = "";
        }
        m_232761_();
    }

    @Override
    public void quest(JsonObject payload) {
        // Replies that weren't requested, or that belong to another saga, are ignored.
        if (!openQuest || !sagaId.equals(SagaNames.text(payload, "saga"))) return;
        openQuest = false;
        Minecraft.m_91087_().m_91152_(new SagaQuestScreen(this, sagaId,
                SagaNames.text(payload, "file"), payload.getAsJsonObject("quest")));
    }

    @Override
    public void impact(JsonObject payload) {
        JsonObject quest = current();
        // Ignored if the selection changed since remove() sent its request, so the confirmation
        // always names the quest it removes.
        if (quest == null || !selected.equals(SagaNames.text(payload, "file"))) return;
        List<String> warnings = new ArrayList<>();
        for (JsonElement e : SagaNames.array(payload, "dependents")) {
            JsonObject dependent = e.getAsJsonObject();
            String title = SagaNames.shown(SagaNames.text(dependent, "title"));
            // Blank titles are shown as a dash, so each warning line has visible text.
            if (title.isEmpty()) title = "-";
            boolean side = dependent.has("side") && dependent.get("side").getAsBoolean();
            // Side-quest dependents get the impact_side line and skip the saga prefix below.
            if (side) {
                warnings.add(Component.m_237110_("gui.cysator.saga_editor.impact_side",
                        new Object[]{title}).getString());
                continue;
            }
            JsonObject saga = SagaNames.saga(SagaClient.list(), SagaNames.text(dependent, "saga"));
            // Dependents in another known saga are prefixed with that saga's name.
            warnings.add(saga != null && !sagaId.equals(SagaNames.text(dependent, "saga"))
                    ? SagaNames.sagaName(saga) + ": " + title : title);
        }
        List<String> notes = new ArrayList<>();
        for (JsonElement e : SagaNames.array(payload, "keyed")) {
            // Each keyed entry is a string used to pick a translated keyed_line note.
            notes.add(Component.m_237110_("gui.cysator.saga_editor.keyed_line",
                    new Object[]{Component.m_237115_("gui.cysator.saga_editor.keyed." + e.getAsString())
                            .getString()}).getString());
        }
        // A note about active players is added only when active is above zero.
        int playing = SagaNames.whole(payload, "active");
        if (playing > 0) {
            notes.add(Component.m_237110_("gui.cysator.saga_editor.active_line",
                    new Object[]{Integer.valueOf(playing)}).getString());
        }
        if (firstChange()) notes.add(Component.m_237115_("gui.cysator.saga_editor.first_change_short").getString());
        String file = selected;
        boolean keyed = !SagaNames.array(payload, "keyed").isEmpty();
        // With no dependents, the question says whether the quest is keyed. Otherwise it gives the
        // number of dependent quests.
        Component ask = warnings.isEmpty()
                ? Component.m_237110_(keyed ? "gui.cysator.saga_editor.remove_ask_keyed"
                : "gui.cysator.saga_editor.remove_ask_free", new Object[]{SagaNames.questName(quest)})
                : Component.m_237110_("gui.cysator.saga_editor.remove_ask_locked",
                new Object[]{SagaNames.questName(quest), Integer.valueOf(warnings.size())});
        Minecraft.m_91087_().m_91152_(new SagaConfirmScreen(this,
                Component.m_237115_("gui.cysator.saga_editor.remove_quest"), ask, warnings, notes,
                Component.m_237115_("gui.cysator.saga_editor.remove_yes"), UltraUi.Look.DANGER, () -> {
                    // The selection is cleared before the request, so the rebuild after the reply
                    // does not point at the removed file.
                    selected = "";
                    SagaClient.request(6, sagaId, file, "");
                }));
    }

    @Override
    protected Component subtitle() {
        JsonObject saga = saga();
        // With no saga this returns null. Otherwise it shows the saga name followed by a
        // translated owner label chosen by the owner text.
        return saga == null ? null : Component.m_237113_(SagaNames.sagaName(saga) + "  -  ")
                .m_7220_(Component.m_237115_("gui.cysator.saga_editor.owner." + SagaNames.text(saga, "owner")));
    }

    @Override
    protected void content(GuiGraphics graphics, int px, int py) {
        list.render(graphics, px, py);
        // top + h - 52 equals m_7856_'s row1, so the status line at row1 - 24 sits 4 units below
        // the list's bottom edge.
        int row1 = top + h - 52;
        status(graphics, left + 14, row1 - 24, w - 28);
        // The chain or empty note shows only when there are no problems and no message is showing,
        // or the message's time has passed.
        if (problems.isEmpty() && (message == null || Util.m_137550_() >= messageUntil)) {
            UltraUi.paragraph(graphics, f_96547_, Component.m_237115_(files.isEmpty()
                            ? "gui.cysator.saga_editor.empty_note" : "gui.cysator.saga_editor.chain_note"),
                    left + 14, row1 - 24, w - 28, row1 - 2, 0xFF95A1B8);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The superclass is asked first, so its widgets take a click before the list does; the
        // list gets coordinates converted by toUiX and toUiY.
        return super.m_6375_(mouseX, mouseY, button) || list.click(toUiX(mouseX), toUiY(mouseY));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        // Here the list goes first, so scrolling over it never reaches the superclass.
        return list.scroll(toUiX(mouseX), toUiY(mouseY), scrollY) || super.m_6050_(mouseX, mouseY, scrollY);
    }
}
