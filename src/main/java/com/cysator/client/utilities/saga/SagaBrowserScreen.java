/*
 * Lists the sagas from the latest saga data in SagaClient and lets the user pick one. Its back,
 * new, put back, delete and open buttons lock with a reason depending on the picked saga's owner
 * and canRestore flag. Setup rereads SagaClient.list() and rebuilds the list and buttons every
 * time, and keeping the selection as an id rather than a row index lets it survive those rebuilds.
 * Requests go out through SagaClient.request with numeric codes; the reply arrives in list(),
 * which either opens a just-made saga or shows the result and rebuilds.
 */
package com.cysator.client.utilities.saga;

import com.cysator.client.ui.UltraButton;
import com.cysator.client.ui.UltraList;
import com.cysator.client.ui.UltraUi;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Every saga the server lists, with a button that opens it in the chain editor and
 * the controls that make a new one, put one back or delete one.
 */
@OnlyIn(Dist.CLIENT)
public class SagaBrowserScreen extends SagaScreen {

    /**
     * Saga ids in row order, so an index from the list callback maps back to an id.
     */
    private final List<String> ids = new ArrayList<>();
    private UltraList list;
    /**
     * An empty string means nothing is picked, and current() relies on that.
     */
    private String selected = "";
    /**
     * Only the first setup sends the request; later rebuilds reuse whatever SagaClient.list()
     * already holds.
     */
    private boolean asked;

    public SagaBrowserScreen(Screen parent) {
        super(Component.m_237115_("gui.cysator.saga_editor.title"), parent);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        place(470, 300);

        if (!asked) {
            asked = true;
            SagaClient.ask();
        }
        JsonObject data = SagaClient.list();

        ids.clear();
        List<UltraList.Row> rows = new ArrayList<>();
        int keep = -1;
        // Width for the fitted detail line under each name: the list width (w - 24) less 20.
        int note = w - 24 - 20;
        for (JsonElement e : SagaNames.array(data, "sagas")) {
            JsonObject saga = e.getAsJsonObject();
            String id = SagaNames.text(saga, "id");
            // Records the previously picked id's new row index so the highlight survives the
            // rebuild; it stays -1 if that saga is no longer listed.
            if (id.equals(selected)) keep = ids.size();
            ids.add(id);

            List<String> line = new ArrayList<>();
            int quests = SagaNames.array(saga, "quests").size();
            line.add(Component.m_237110_("gui.cysator.saga_editor.quest_count", quests).getString());
            line.add(Component.m_237115_("gui.cysator.saga_editor.owner." + SagaNames.text(saga, "owner")).getString());
            // The edited flag is optional; a missing key counts as false.
            if (saga.has("edited") && saga.get("edited").getAsBoolean()) {
                line.add(Component.m_237115_("gui.cysator.saga_editor.changed_by_you").getString());
            }
            rows.add(new UltraList.Row(Component.m_237113_(SagaNames.sagaName(saga)),
                    SagaNames.fitted(f_96547_, line, note), 0xFFFFFFFF, false));
        }

        // Layout runs upward from the bottom: buttons 28 units above the panel bottom, status 24
        // above them, 46 units of info text above that, and the list fills from top + 42 down to 6
        // units above the info text. content() repeats these numbers, so change both together.
        int buttons_y = top + h - 28;
        int status_y = buttons_y - 24;
        int info_y = status_y - 46;
        int list_h = info_y - 6 - (top + 42);
        // Rows are 24 units tall. Picking one stores its id and rebuilds the screen so the buttons
        // re-check their locks.
        list = new UltraList(left + 12, top + 42, w - 24, list_h, 24, i -> {
            selected = ids.get(i);
            m_232761_();
        });
        list.setRows(rows);
        list.select(keep);

        // Read once here for all the lock checks below; current() looks the saga up again in the
        // latest data on every call.
        JsonObject current = current();
        int x = left + 12;
        Component back = Component.m_237115_("gui.cysator.saga_editor.back");
        button(x, buttons_y, back, UltraUi.Look.NORMAL, this::m_7379_);
        // Buttons run left to right, each advanced by its own width plus a 6-unit gap.
        x += buttonWidth(f_96547_, back) + 6;

        Component make = Component.m_237115_("gui.cysator.saga_editor.new_saga");
        button(x, buttons_y, make, UltraUi.Look.NORMAL, this::makeSaga);
        x += buttonWidth(f_96547_, make) + 6;

        Component put_back = Component.m_237115_("gui.cysator.saga_editor.put_back_saga");
        UltraButton restore = button(x, buttons_y, put_back, UltraUi.Look.NORMAL, this::restore);
        // Put back stays locked, with a reason, when nothing is picked, when the saga is owned
        // here, or when the data lacks a true canRestore.
        if (current == null) {
            restore.locked(Component.m_237115_("gui.cysator.saga_editor.pick_a_saga"));
        } else if ("own".equals(SagaNames.text(current, "owner"))) {
            restore.locked(Component.m_237115_("gui.cysator.saga_editor.why.put_back_own"));
        } else if (!current.has("canRestore") || !current.get("canRestore").getAsBoolean()) {
            restore.locked(Component.m_237115_("gui.cysator.saga_editor.why.put_back_none"));
        }
        x += buttonWidth(f_96547_, put_back) + 6;

        Component delete = Component.m_237115_("gui.cysator.saga_editor.delete_saga");
        // Only sagas owned here can be deleted; the locked button says why.
        UltraButton dead = button(x, buttons_y, delete, UltraUi.Look.DANGER, this::delete);
        if (current == null) {
            dead.locked(Component.m_237115_("gui.cysator.saga_editor.pick_a_saga"));
        } else if (!"own".equals(SagaNames.text(current, "owner"))) {
            dead.locked(Component.m_237115_("gui.cysator.saga_editor.why.delete_theirs"));
        }

        Component open = Component.m_237115_("gui.cysator.saga_editor.open");
        int ow = buttonWidth(f_96547_, open);
        // Placed right-aligned at the panel's right margin instead of following the left-to-right
        // run.
        UltraButton edit = m_142416_(new UltraButton(left + w - 12 - ow, buttons_y, ow, 18, open,
                UltraUi.Look.ACCENT, this::open));
        if (current == null) edit.locked(Component.m_237115_("gui.cysator.saga_editor.pick_a_saga"));
    }

    private JsonObject current() {
        // Returns null when nothing is picked; otherwise it searches the latest data by id, so it
        // reflects server changes after each reply.
        return selected.isEmpty() ? null : SagaNames.saga(SagaClient.list(), selected);
    }

    public void select(String id) {
        // Rebuilds so the list highlight and button locks follow the new id.
        selected = id;
        m_232761_();
    }

    public void open() {
        // Does nothing unless the current id resolves in the data; the chain screen gets this
        // screen as its parent and the saga id.
        if (current() == null) return;
        Minecraft.m_91087_().m_91152_(new SagaChainScreen(this, selected));
    }

    public void makeSaga() {
        Minecraft.m_91087_().m_91152_(new SagaPromptScreen(this,
                Component.m_237115_("gui.cysator.saga_editor.new_saga_title"),
                Component.m_237115_("gui.cysator.saga_editor.new_saga_ask"),
                Component.m_237115_("gui.cysator.saga_editor.new_saga_note"), "", 48,
                name -> {
            // Once the server reports the new saga, list() opens it in the editor.
            pendingOpen = true;
            // The name is sent with code 8 and empty id fields, since the saga has no id until the
            // server makes one.
            SagaClient.request(8, "", "", name);
        }));
    }

    /**
     * Set by the new-saga prompt and cleared only by a reply carrying focusSaga; replies without
     * that key are handled normally and leave it set.
     */
    private boolean pendingOpen;

    /** Asks before deleting the selected saga. */
    private void delete() {
        JsonObject saga = current();
        if (saga == null) return;
        // Captured now so the confirm action acts on this saga even if the selection changes while
        // the dialog is open.
        String id = selected;

        Minecraft.m_91087_().m_91152_(new SagaConfirmScreen(this,
                Component.m_237115_("gui.cysator.saga_editor.delete_saga"),
                Component.m_237110_("gui.cysator.saga_editor.delete_saga_ask",
                        SagaNames.sagaName(saga), SagaNames.array(saga, "quests").size()),
                List.of(Component.m_237115_("gui.cysator.saga_editor.delete_saga_kept").getString()),
                Component.m_237115_("gui.cysator.saga_editor.delete_saga"),
                UltraUi.Look.DANGER, () -> {
            // The selection is cleared before the request, so the rebuild after the reply does not
            // look for the deleted saga.
            selected = "";
            SagaClient.request(9, id, "", "");
        }));
    }

    /** Asks before putting the selected saga back. */
    private void restore() {
        JsonObject saga = current();
        if (saga == null) return;
        String id = selected;

        Minecraft.m_91087_().m_91152_(new SagaConfirmScreen(this,
                Component.m_237115_("gui.cysator.saga_editor.put_back_saga"),
                Component.m_237110_("gui.cysator.saga_editor.put_back_ask", SagaNames.sagaName(saga)),
                List.of(Component.m_237115_("gui.cysator.saga_editor.put_back_kept").getString()),
                Component.m_237115_("gui.cysator.saga_editor.put_back_yes"),
                UltraUi.Look.DANGER, () -> SagaClient.request(10, id, "", "")));
    }

    @Override
    public void list(JsonObject data, Component result) {
        // A reply naming focusSaga while a new saga is pending selects that saga and opens it in
        // the chain editor at once, without showing the result.
        if (pendingOpen && data.has("focusSaga")) {
            pendingOpen = false;
            selected = data.get("focusSaga").getAsString();
            m_232761_();
            open();
            return;
        }
        // A null result means there is no message to show; the list is still rebuilt from the new
        // data.
        if (result != null) say(result);
        problems = List.of();
        m_232761_();
    }

    @Override
    protected Component subtitle() {
        return Component.m_237115_("gui.cysator.saga_editor.sub");
    }

    @Override
    protected void content(GuiGraphics g, int mx, int my) {
        list.render(g, mx, my);

        int buttons_y = top + h - 28;
        int status_y = buttons_y - 24;
        int info_y = status_y - 46;
        JsonObject current = current();
        Component note;
        // Without a sagas key no reply has arrived yet, so the loading note shows, and an empty
        // reply gets its own note. Otherwise the note depends on the pick, with the owner value
        // appended to the translation key.
        if (SagaClient.list().has("sagas") && ids.isEmpty()) note = Component.m_237115_("gui.cysator.saga_editor.no_sagas");
        else if (!SagaClient.list().has("sagas")) note = Component.m_237115_("gui.cysator.saga_editor.loading");
        else if (current == null) {
            note = Component.m_237115_("gui.cysator.saga_editor.pick_note");
        } else {
            note = Component.m_237115_("gui.cysator.saga_editor.owner_note." + SagaNames.text(current, "owner"));
        }
        UltraUi.paragraph(g, f_96547_, note, left + 14, info_y, w - 28, info_y + 44, 0xFF95A1B8);
        status(g, left + 14, status_y, w - 28);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Other widgets get the click first; the list receives UI-space coordinates because it was
        // laid out in them.
        return super.m_6375_(mouseX, mouseY, button) || list.click(toUiX(mouseX), toUiY(mouseY));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The list takes the wheel when the mouse is over it; otherwise the event passes to super.
        return list.scroll(toUiX(mouseX), toUiY(mouseY), delta) || super.m_6050_(mouseX, mouseY, delta);
    }
}
