/*
 * Lets the player browse the roster as eras, pages of family tiles and form chips, choose strength
 * and difficulty, and then start, surrender or leave a PvE match. The selection is kept as plain
 * indices into the era list. Every handler changes those indices and rebuilds the widgets, and
 * build lays the buttons out again from the indices and the latest server status. The tick hook
 * triggers a rebuild whenever a new status object arrives or the reload counter moves, and a
 * queued status restores its fighter, strength and difficulty once. The preview and the tile
 * portraits are released both when the screen closes and when it is removed.
 */
package com.cysator.arena.v2.client;

import com.cysator.arena.v2.Fighters;
import com.cysator.arena.v2.Match;
import com.cysator.arena.v2.Strength;
import com.cysator.arena.v2.TenkaichiRoster;
import com.cysator.arena.v2.net.ActionC2SPacket;
import com.cysator.arena.v2.net.StatusS2CPacket;
import com.cysator.arena.v2.net.V2Network;
import com.cysator.battlepower.BattlePower;
import com.cysator.client.ArenaLook;
import com.cysator.client.ui.UltraUi;
import com.dragonminez.common.quest.Difficulty;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The PvE picker: era and family tiles, form chips, strength and difficulty choices, and the start button. */
public final class PveScreen extends V4Screen {
    private static final int W = 345;
    private static final int H = 273;
    private static final int COLS = 4;
    private static final int ROWS = 3;
    private static final int PER_PAGE = COLS * ROWS;
    private static final int TEXT = -1250068;
    private static final int DIM = -6905672;
    private static final int GOLD = -669616;
    private static final int GREEN = -7545746;
    /**
     * Era, family and branch indices below point into this list; it is held as given and never
     * changed here.
     */
    private final List<TenkaichiRoster.Era> eras;
    private int era;
    private int page;
    /**
     * Index into the whole family list of the current era, not into the visible page; tile i on
     * page p has index p*12+i.
     */
    private int family;
    private int branch;
    private Strength strength = Strength.MATCHED;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final LivePreview preview = new LivePreview();
    private final TilePortraits portraits = new TilePortraits();
    /**
     * The status object build last read; tick compares it by identity so any newly received packet
     * triggers a rebuild.
     */
    private StatusS2CPacket shown;
    private int reloadsSeen = V2ClientReload.reloads();
    /**
     * Fighter id whose queued selection was already restored, so later rebuilds do not overwrite
     * choices the player makes afterwards.
     */
    private String restoredFor = "";
    /**
     * Key of the era and page whose portraits were last requested, so a rebuild on the same page
     * does not ask for them again.
     */
    private String pagedFor = "";

    private PveScreen(List<TenkaichiRoster.Era> eras) {
        super(Component.m_237113_("Fight the roster"), W, H);
        this.eras = eras;
    }

    public static void open(List<TenkaichiRoster.Era> eras) {
        Minecraft.m_91087_().m_91152_(new PveScreen(eras));
    }

    public static void open(List<TenkaichiRoster.Era> eras, String preselect) {
        PveScreen screen = new PveScreen(eras);
        // jumpTo runs before the screen is shown; form paging measures with the screen width,
        // which may not be set yet at this point.
        screen.jumpTo(preselect);
        Minecraft.m_91087_().m_91152_(screen);
    }

    /**
     * Flattens the era, family and branch walk to one ordered list of branch fighter ids:
     * eras in order, families in order, branches in order.
     */
    static List<String> flatten(List<TenkaichiRoster.Era> eras) {
        List<String> out = new ArrayList<>();
        for (TenkaichiRoster.Era e : eras) {
            for (TenkaichiRoster.Family f : e.families()) {
                for (TenkaichiRoster.Branch b : f.branches()) out.add(b.id());
            }
        }
        return out;
    }

    /**
     * Selects the era, family, form and page holding the given fighter. An id that is not
     * on the roster leaves the selection unchanged.
     */
    private void jumpTo(String fighterId) {
        // Scans in the same era, family and branch order as flatten and stops at the first match.
        for (int e = 0; e < eras.size(); e++) {
            List<TenkaichiRoster.Family> families = eras.get(e).families();
            for (int f = 0; f < families.size(); f++) {
                List<TenkaichiRoster.Branch> branches = families.get(f).branches();
                for (int b = 0; b < branches.size(); b++) {
                    if (branches.get(b).id().equals(fighterId)) {
                        era = e;
                        family = f;
                        branch = b;
                        // With 12 tiles per page, family 13 lands on page 1, as the second tile of
                        // that page.
                        page = f / PER_PAGE;
                        // Must come after family is set, because formPageOf measures the chips of
                        // the current family.
                        formPage = formPageOf(b);
                        return;
                    }
                }
            }
        }
    }

    private TenkaichiRoster.Era era() {
        return eras.isEmpty() ? new TenkaichiRoster.Era("", List.of()) : eras.get(era);
    }

    private TenkaichiRoster.Family family() {
        List<TenkaichiRoster.Family> families = era().families();
        // The index is clamped to the last family, so a stale index after a roster change still
        // picks a fighter rather than failing.
        return families.isEmpty() ? null : families.get(Math.min(family, families.size() - 1));
    }

    private TenkaichiRoster.Branch branch() {
        TenkaichiRoster.Family f = family();
        return f == null || f.branches().isEmpty()
                ? null
                : f.branches().get(Math.min(branch, f.branches().size() - 1));
    }

    private String picked() {
        TenkaichiRoster.Branch b = branch();
        return b == null ? "" : b.id();
    }

    private int pages() {
        // Rounds up, at least 1: 13 families give (13+11)/12 = 2 pages, and 0 families still give
        // 1 page so the label reads 1 / 1.
        return Math.max(1, (era().families().size() + PER_PAGE - 1) / PER_PAGE);
    }

    private int left() {
        // Centres the 345-wide pane; on a 400-wide screen this gives 200-172 = 28.
        return this.f_96543_ / 2 - 172;
    }

    private int top() {
        return this.f_96544_ / 2 - 136;
    }

    @Override
    protected void build() {
        int x = left();
        int y = top();
        shown = V2ClientState.last();
        reloadsSeen = V2ClientReload.reloads();
        // Only a queued status restores the picker, and only once per fighter id.
        if ("QUEUED".equals(shown.state())
                && !shown.fighterId().isEmpty() && !shown.fighterId().equals(restoredFor)) {
            restoredFor = shown.fighterId();
            jumpTo(shown.fighterId());
            strength = Strength.named(shown.strength());
            difficulty = Strength.difficultyNamed(shown.difficulty());
        }
        m_142416_(new V4Button(x + 8, y + 28, 12, 12, Component.m_237113_("<"), () -> turnEra(-1)));
        m_142416_(new V4Button(x + 156, y + 28, 12, 12, Component.m_237113_(">"), () -> turnEra(1)));
        List<TenkaichiRoster.Family> families = era().families();
        int first = page * PER_PAGE;
        List<String> faces = new java.util.ArrayList<>();
        // Stops at the page size or at the end of the list, so the last page may hold fewer tiles;
        // tile 5 sits in column 1, row 1, at x+49, y+104.
        for (int i = 0; i < PER_PAGE && first + i < families.size(); i++) {
            int index = first + i;
            TenkaichiRoster.Family f = families.get(index);
            // The first branch's id is the family's face; a family with no branches gets an empty
            // face.
            String face = f.branches().isEmpty() ? "" : f.branches().get(0).id();
            faces.add(face);
            m_142416_(new FamilyTile(x + 8 + i % COLS * 41, y + 55 + i / COLS * 49,
                    f.name(), face, portraits, () -> chooseFamily(index), () -> index == family));
        }
        String pageKey = era + "/" + page;
        // Portraits are requested only when the era or page actually changes, or after tick clears
        // pagedFor on a reload.
        if (!pageKey.equals(pagedFor)) {
            portraits.page(faces);
            pagedFor = pageKey;
        }
        m_142416_(new V4Button(x + 8, y + 232, 26, 17, Component.m_237113_("<"),
                () -> turnPage(-1), () -> false, () -> page <= 0));
        m_142416_(new V4Button(x + 140, y + 232, 26, 17, Component.m_237113_(">"),
                () -> turnPage(1), () -> false, () -> page >= pages() - 1));
        formChips(x, y);
        // The choice buttons start just past the wider of the two row labels, so both rows line
        // up.
        int bx = x + 177 + Math.max(f_96547_.m_92895_("Stats"), f_96547_.m_92895_("Difficulty")) + 5;
        int bw = x + 340 - bx;
        // Two buttons with a 2-pixel gap; the second takes the remainder, so with bw 101 they are
        // 49 and 50 wide and fill the row exactly.
        int half = (bw - 2) / 2;
        m_142416_(new V4Button(bx, y + 190, half, 14, Component.m_237113_("Matched"),
                () -> setStrength(Strength.MATCHED), () -> strength == Strength.MATCHED, () -> false)
                .tip(Component.m_237113_("Built from your own fight: health, defense and your hardest hit")));
        m_142416_(new V4Button(bx + half + 2, y + 190, bw - half - 2, 14, Component.m_237113_("Original"),
                () -> setStrength(Strength.ORIGINAL), () -> strength == Strength.ORIGINAL, () -> false)
                .tip(Component.m_237113_("The fighter's own numbers - No TP")));
        // Three buttons with two 2-pixel gaps; with bw 100, third is 32 and the last is 100-68 =
        // 32.
        int third = (bw - 4) / 3;
        m_142416_(new V4Button(bx, y + 206, third, 14, Component.m_237113_("Easy"),
                () -> setDifficulty(Difficulty.EASY), () -> difficulty == Difficulty.EASY, () -> false)
                .tip(Component.m_237113_("DMZ Easy: less health and damage - training, No TP")));
        m_142416_(new V4Button(bx + third + 2, y + 206, third, 14, Component.m_237113_("Normal"),
                () -> setDifficulty(Difficulty.NORMAL), () -> difficulty == Difficulty.NORMAL, () -> false)
                .tip(Component.m_237113_("DMZ Normal")));
        m_142416_(new V4Button(bx + 2 * (third + 2), y + 206, bw - 2 * (third + 2), 14, Component.m_237113_("Hard"),
                () -> setDifficulty(Difficulty.HARD), () -> difficulty == Difficulty.HARD, () -> false)
                .tip(Component.m_237113_("DMZ Hard: more health and damage, sharper AI - more TP")));
        String state = shown.state();
        String action;
        Runnable act;
        // Only a FREE status starts a fight; FIGHTING surrenders and every other state sends the
        // same leave action.
        if ("FIGHTING".equals(state)) {
            action = "Surrender";
            act = this::leave;
        } else if ("FREE".equals(state)) {
            action = "Start";
            act = this::start;
        } else {
            action = "Leave the line";
            act = this::leave;
        }
        m_142416_(new V4Button(x + 177, y + 233, 163, 16, Component.m_237113_(action), act,
                () -> true, () -> picked().isEmpty()));
        m_142416_(new V4Button(x + 177, y + 252, 163, 14, Component.m_237113_("Back"), this::back));
        // The preview follows the current pick on every rebuild, including the empty id when
        // nothing is picked.
        preview.show(picked());
    }

    /**
     * Page of the form row; it is clamped in formChips, so turnForms may push it past either end
     * safely.
     */
    private int formPage;

    /**
     * The form sub-row: one chip per branch, named by form, paged with arrows when the
     * chips outgrow the pane.
     */
    private void formChips(int x, int y) {
        TenkaichiRoster.Family f = family();
        if (f == null || f.branches().isEmpty()) return;
        int start = x + 177 + f_96547_.m_92895_("Form") + 5;
        int end = x + 340;
        List<List<Integer>> pages = formPages(f, end - start);
        if (pages.size() > 1) {
            // The two 14-pixel arrow slots are carved out of both ends, matching the 28 that
            // formPages subtracts.
            start += 14;
            end -= 14;
        }
        // Clamped here because a family change or a resize can leave the page count smaller than
        // the stored page.
        formPage = Math.max(0, Math.min(pages.size() - 1, formPage));
        int cx = start;
        // Each chip is its label width plus 8, with a 2-pixel gap, matching the sizes pack
        // assumed.
        for (int index : pages.get(formPage)) {
            TenkaichiRoster.Branch br = f.branches().get(index);
            int w = f_96547_.m_92895_(br.label()) + 8;
            m_142416_(new V4Button(cx, y + 147, w, 14, Component.m_237113_(br.label()),
                    () -> chooseBranch(index), () -> index == branch, () -> false)
                    .tip(Component.m_237113_(Fighters.nameOf(br.id()))));
            cx += w + 2;
        }
        if (pages.size() > 1) {
            m_142416_(new V4Button(start - 14, y + 147, 12, 14, Component.m_237113_("<"),
                    () -> turnForms(-1), () -> false, () -> formPage <= 0));
            m_142416_(new V4Button(end + 2, y + 147, 12, 14, Component.m_237113_(">"),
                    () -> turnForms(1), () -> false, () -> formPage >= pages.size() - 1));
        }
    }

    /** Packs the chips into pages; once paging is needed, room for the two arrows is taken off the width. */
    private List<List<Integer>> formPages(TenkaichiRoster.Family f, int width) {
        List<List<Integer>> pages = pack(f, width);
        // Repacking at the narrower width can split the chips into more pages, but never back into
        // one.
        if (pages.size() > 1) pages = pack(f, width - 28);
        return pages;
    }

    private List<List<Integer>> pack(TenkaichiRoster.Family f, int width) {
        List<List<Integer>> pages = new java.util.ArrayList<>();
        List<Integer> row = new java.util.ArrayList<>();
        int used = 0;
        for (int b = 0; b < f.branches().size(); b++) {
            int w = f_96547_.m_92895_(f.branches().get(b).label()) + 8;
            // A chip that does not fit starts a new page; the first chip on a page is always
            // placed, even if wider than the row.
            if (!row.isEmpty() && used + w > width) {
                pages.add(row);
                row = new java.util.ArrayList<>();
                used = 0;
            }
            row.add(b);
            // With width 100 and 30-wide chips, used goes 0, 32, 64, 96; the fourth chip would
            // need 126 and opens page 2.
            used += w + 2;
        }
        // The last row is always added, so a family always yields at least one page.
        pages.add(row);
        return pages;
    }

    /** The form page that holds the given branch. */
    private int formPageOf(int branchIndex) {
        TenkaichiRoster.Family f = family();
        if (f == null || f.branches().isEmpty()) return 0;
        // Recomputes the same width formChips uses, x+340 minus start, so both code paths produce
        // the same page split.
        int start = left() + 177 + f_96547_.m_92895_("Form") + 5;
        List<List<Integer>> pages = formPages(f, left() + 340 - start);
        for (int p = 0; p < pages.size(); p++) {
            if (pages.get(p).contains(branchIndex)) return p;
        }
        // A branch index not found on any page falls back to the first page.
        return 0;
    }

    private void turnForms(int by) {
        formPage += by;
        this.m_232761_();
    }

    private void turnEra(int by) {
        if (eras.isEmpty()) return;
        // Wraps around; with 3 eras, going back from era 0 gives era 2.
        era = Math.floorMod(era + by, eras.size());
        // The selection is reset because family and branch indices do not carry over between eras.
        page = 0;
        family = 0;
        branch = 0;
        formPage = 0;
        this.m_232761_();
    }

    private void turnPage(int by) {
        // Clamped to the valid pages; a press that would not move returns early and skips the
        // rebuild.
        int next = Math.max(0, Math.min(pages() - 1, page + by));
        if (next == page) return;
        page = next;
        this.m_232761_();
    }

    private void chooseFamily(int index) {
        family = index;
        // The first form of the new family is chosen and its first chip page is shown.
        branch = 0;
        formPage = 0;
        this.m_232761_();
    }

    private void chooseBranch(int index) {
        branch = index;
        this.m_232761_();
    }

    private void setStrength(Strength chosen) {
        strength = chosen;
        this.m_232761_();
    }

    private void setDifficulty(Difficulty chosen) {
        difficulty = chosen;
        this.m_232761_();
    }

    private void start() {
        String id = picked();
        if (id.isEmpty()) return;
        // The server receives only the fighter id and the two choices; the screen closes straight
        // away without waiting for a reply.
        V2Network.sendToServer(ActionC2SPacket.pveStart(id, strength, difficulty));
        this.m_7379_();
    }

    private void leave() {
        V2Network.sendToServer(ActionC2SPacket.leave());
        this.m_7379_();
    }

    private void back() {
        // Opening the mode screen replaces this one, so the release in m_7861_ covers this path.
        ModeScreen.open(eras);
    }

    @Override
    public void m_86600_() {
        preview.tick();
        // Compares by identity, so each newly received status rebuilds the buttons and the action
        // label.
        if (shown != V2ClientState.last()) this.m_232761_();
        if (reloadsSeen != V2ClientReload.reloads()) {
            // Clearing the key makes the next build request portraits again after a reload.
            pagedFor = "";
            this.m_232761_();
        }
    }

    @Override
    protected void draw(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int x = left();
        int y = top();
        V4Panel.draw(g, f_96547_, x, y, W, H, f_96539_);
        ArenaLook.label(g, era().name(), x + 88.0F, y + 30, 130, GOLD, true);
        g.m_280488_(f_96547_, ArenaLook.words("Era %s / %s",
                era + 1, Math.max(1, eras.size())), x + 8, y + 43, DIM);
        UltraUi.divider(g, x + 8, y + 204, 160);
        ArenaLook.label(g, ArenaLook.words("Page %s / %s",
                page + 1, pages()),
                x + 87.0F, y + 237, 100, DIM, true);
        V4Panel.box(g, x + 177, y + 28, x + 340, y + 144);
        if (preview.unavailable()) {
            ArenaLook.label(g, "Preview unavailable", x + 258.0F, y + 83, 150, DIM, true);
        } else {
            preview.render(g, x + 178, y + 29, x + 339, y + 143);
        }
        g.m_280488_(f_96547_, "Form", x + 177, y + 150, DIM);
        TenkaichiRoster.Family f = family();
        TenkaichiRoster.Branch b = branch();
        String id = picked();
        String title = f == null ? "" : b == null ? f.name() : f.name() + "  -  " + b.label();
        V4Panel.nameBar(g, f_96547_, x + 177, y + 164, x + 340, title);
        StatusS2CPacket status = V2ClientState.last();
        // Unless the original numbers are chosen, the player's own power is shown when the server
        // knows it; otherwise the fighter's power, never below 0.
        long worth = strength != Strength.ORIGINAL && status.myPower() > 0
                ? status.myPower() : Math.max(0L, BattlePower.of(id));
        String power = ArenaLook.words("BP %s", Text.compact(worth));
        g.m_280488_(f_96547_, power, x + 180, y + 179, TEXT);
        String reward = ArenaLook.words(
                Fighters.describeReward(id, Match.Kind.PVE_1V1, strength, difficulty));
        boolean paid = Fighters.reward(id, Match.Kind.PVE_1V1, strength, difficulty) > 0;
        // The reward line is right-aligned and scaled down to fit in the room the BP text leaves.
        int rewardRoom = 160 - f_96547_.m_92895_(power) - 8;
        // The scale never rises above 1; with 112 pixels of room and a 140-wide reward it is 0.8.
        float rewardScale = Math.min(1f, (float) rewardRoom / Math.max(1, f_96547_.m_92895_(reward)));
        g.m_280168_().m_85836_();
        // The origin sits at the pane's right edge and moves down 4*(1-scale) pixels, so a shrunk
        // line stays roughly centred on the BP line.
        g.m_280168_().m_252880_(x + 340.0F, y + 179.0F + 4f * (1f - rewardScale), 0.0F);
        g.m_280168_().m_85841_(rewardScale, rewardScale, 1f);
        // Drawing at minus the text width makes the line end at the right edge; it is green only
        // when the reward is above zero.
        g.m_280488_(f_96547_, reward, -f_96547_.m_92895_(reward), 0,
                paid ? GREEN : DIM);
        // Pops the pose pushed above so the scale does not leak into later drawing.
        g.m_280168_().m_85849_();
        g.m_280488_(f_96547_, "Stats", x + 177, y + 193, DIM);
        g.m_280488_(f_96547_, "Difficulty", x + 177, y + 209, DIM);
        ArenaLook.label(g, Text.standing(status), x + 258.0F, y + 224, 160, DIM, true);
        super.draw(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Preview and portrait resources are freed here on close and again in m_7861_ on removal,
        // so either way of leaving releases them.
        preview.close();
        portraits.release();
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        preview.close();
        portraits.release();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
