/*
 * Runs a self-test of the HUD's notice lane, its two packets, the top-of-screen placement rule,
 * the action-bar plate, quest-card folding and chip layout, and logs one summary line. run calls
 * each check in turn, and every check appends a readable message to one shared problems list
 * whenever an expectation fails. A check never throws on a failed expectation; it only adds to the
 * list. On the client distribution only, ClientPart also checks which screens hide the HUD and
 * which language keys are missing. An empty list logs at info level; otherwise every message is
 * joined into one error line.
 */
package com.cysator.dev;

import com.cysator.CysaTor;
import com.cysator.client.hud.HudGate;
import com.cysator.client.hud.TopRule;
import com.cysator.client.notify.ActionBarFit;
import com.cysator.client.notify.ChatNotices;
import com.cysator.client.notify.ChipFlow;
import com.cysator.client.notify.NoticeQueue;
import com.cysator.client.notify.QuestBurst;
import com.cysator.net.HudLookS2CPacket;
import com.cysator.net.UltraNoticeS2CPacket;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Self-test of the notice lane, its packets and the top's rule. */
public final class HudChecks {
    /**
     * Holds only static checks, so nothing may create an instance.
     */
    private HudChecks() {}

    /**
     * Entry point of the test; it returns nothing and reports only through the log.
     */
    public static void run() {
        // Shared by every check and by ClientPart; its order follows the order of the calls below.
        List<String> problems = new ArrayList<>();
        // One try covers all checks, so a runtime exception in one check skips every check after
        // it and is recorded as a single problem.
        try {
            merge(problems);
            cap(problems);
            order(problems);
            expiry(problems);
            packets(problems);
            topRule(problems);
            actionBar(problems);
            questBurst(problems);
            chips(problems);
            fold(problems);
            hold(problems);
        } catch (RuntimeException error) {
            problems.add("the test itself failed: " + error);
        }
        // The client half is run only on the client distribution, where its screen classes and
        // I18n can be loaded.
        boolean client = FMLEnvironment.dist == Dist.CLIENT;
        // Stays empty on a server, so the summary then leaves out the client checks.
        String menus = "";
        if (client) {
            try {
                // Returns the client part of the summary text, which is appended to checks below.
                menus = ClientPart.check(problems);
            } catch (Throwable error) {
                // Catches Throwable, not just exceptions, so an Error raised while the client part
                // runs is logged as a problem instead of ending run.
                problems.add("the client part failed: " + error);
            }
        }
        // Fixed description of what was checked; it is logged whether the checks pass or fail.
        String checks = "notice lane rules (merge, cap of 3 shown and 12 waiting, order, expiry), packets "
                + "81 and 82, the top's rule (80 placings"
                + " clear of DragonMineZ' bars, the pop-ups and the right column), the action-bar plate (never"
                + " under the right column), one card for a quest's last blow, a chip too wide for its card"
                + " wraps inside it (512 mixes of chips: none past the card, none on another), one card for one"
                + " blow (boss, objective, quest and saga in six orders; a second push of one event merges),"
                + " cards wait while a menu covers the view (no clock runs)" + menus;
        // Pass or fail is decided only by whether any check added a message.
        if (problems.isEmpty()) {
            CysaTor.LOGGER.info("[SelfTest] Hud: {} - all as meant.", checks);
        } else {
            // All problems go onto one line, separated by semicolons.
            CysaTor.LOGGER.error("[SelfTest] Hud ({}): {}", checks, String.join("; ", problems));
        }
    }

    /**
     * The action-bar plate, with and without the right column: it never reaches under the column.
     */
    private static void actionBar(List<String> problems) {
        // Each screen width is tried both with and without the right column, for lines from 40 to
        // 400 wide in steps of 30.
        for (int screen : new int[]{427, 480, 640, 854, 1280}) {
            for (boolean column : new boolean[]{false, true}) {
                // With the column, the plate must stop left of it: at 427 wide the pin is 427 -
                // 156 - 4 = 267 and the limit is 266, the value the fixed checks below use.
                int pin = column ? screen - 156 - 4 : screen;
                // The plate may touch the limit but must not go past it; the check on right below
                // allows limit + 1 as the exclusive end.
                int limit = pin - 1;
                for (int line = 40; line <= 400; line += 30) {
                    String where = "action bar, screen " + screen + (column ? " with" : " without")
                            + " the column, a line " + line + " wide: ";
                    // When the plate can stay centred, its margin must be between 3 and 8, and its
                    // right edge is rebuilt as the centre minus half the plate's full width plus
                    // that width.
                    if (ActionBarFit.centredFits(screen, line, limit)) {
                        int margin = ActionBarFit.centredMargin(screen, line, limit);
                        // Integer division matches the centring arithmetic: a 100 line with margin
                        // 5 at 427 wide gives 213 - 55 + 110 = 268.
                        int right = screen / 2 - (line + margin * 2) / 2 + line + margin * 2;
                        expect(problems, margin >= 3 && margin <= 8, where + "margin " + margin);
                        expect(problems, right <= limit + 1, where + "the centred plate ends at " + right + ", past " + limit);
                    } else {
                        // Too wide to centre: the plate wraps into the room left of the column
                        int room = ActionBarFit.room(limit);
                        // The wrapped plate is the line, or the room if that is smaller, plus 12
                        // for its frame.
                        int plate = Math.min(line, room) + 12;
                        int place = ActionBarFit.left(screen, plate, limit);
                        // Wrapping off-centre is only accepted when the column is present; without
                        // it every tested line must fit centred.
                        expect(problems, column, where + "taken off Minecraft's hands although nothing stands in its way");
                        expect(problems, place >= 0 && place + plate <= limit,
                                where + "the wrapped plate stands " + place + " to " + (place + plate) + ", past " + limit);
                    }
                }
            }
        }
        // A long line and a short one at 427 wide with the tracker
        expect(problems, !ActionBarFit.centredFits(427, 350, 266),
                "action bar: the long line of the audit is left centred under the tracker");
        // At 427 wide with the limit at 266, the room left of the tracker must be exactly 250.
        expect(problems, ActionBarFit.room(266) == 250,
                "action bar: the room left of the tracker at 427 wide is " + ActionBarFit.room(266));
        // A 90-wide line at the same width still fits centred, so it is left to the usual centred
        // drawing.
        expect(problems, ActionBarFit.centredFits(427, 90, 266),
                "action bar: a short line is not left to Minecraft");
        // A plate 122 wide must stand at x 144, so that it ends at 266, right against the limit.
        expect(problems, ActionBarFit.left(427, 122, 266) == 144,
                "action bar: a plate 122 wide stands at " + ActionBarFit.left(427, 122, 266)
                        + " at 427 wide, not against the tracker's gap (144)");
    }

    /**
     * One card for a quest's last blow: the last objective and the quest's end share one card.
     */
    private static void questBurst(List<String> problems) {
        // Each QuestBurst keeps state from earlier key calls, so the calls below depend on their
        // order and on their rising times.
        QuestBurst gate = new QuestBurst();
        // key takes a voice number, the text and a time; here 1 is an objective and 2 a quest's
        // end, 50 apart.
        String last = gate.key(1, "Defeat Saibamen (6/6)", 1000);
        // Arriving 50 after the last objective, the quest's end must reuse the same key.
        String ended = gate.key(2, "Kill the Saibamen is complete. Claim your reward!", 1050);
        expect(problems, last.equals(ended), "quest cards: the quest's end after its last objective is a second card");

        // 'Quest started' is its own event
        String started = gate.key(0, "Nappa and Vegeta", 1100);
        // Voice 0 must not join the card of the quest that has just ended.
        expect(problems, !started.equals(ended), "quest cards: 'Quest started' takes the 'Quest complete' card over");

        // A new quest is its own event: not the old card
        String next = gate.key(1, "Reach level 20 (1/1)", 1200);
        // An objective after a quest's end must get a fresh key even though it comes only 100
        // later.
        expect(problems, !next.equals(ended), "quest cards: an objective after a quest's end reuses that quest's card");

        // An objective long after another starts a card of its own; the blow that follows shares it
        String later = gate.key(1, "Defeat Nappa (1/1)", 3701);
        // 2501 after the previous objective is too late to share its card.
        expect(problems, !later.equals(next), "quest cards: an objective long after another reuses its card");
        // 199 and then 60 later: both must reuse the key from 3701.
        String second = gate.key(1, "Defeat Vegeta (1/1)", 3900);
        String done = gate.key(2, "Nappa and Vegeta is complete. Claim your reward!", 3960);
        expect(problems, later.equals(second) && second.equals(done),
                "quest cards: two objectives and the quest's end of one blow are not one card");

        // A repeated invite keeps one card
        String invite = gate.key(0, "Dev invited you to a quest party", 9000);
        // The same invite 500 later must produce the same key.
        expect(problems, invite.equals(gate.key(0, "Dev invited you to a quest party", 9500)),
                "quest cards: a repeated invite is two cards");

        // In the lane, the quest's end takes the objective's card over
        NoticeQueue<String> lane = new NoticeQueue<>();
        // Uses a fresh QuestBurst so the state above cannot affect the keys in the lane.
        QuestBurst volley = new QuestBurst();
        // Both pushes last 4600; the end comes 30 after the objective with the same key, so the
        // lane must replace the card's notice, not add a second card.
        lane.push(volley.key(1, "a", 0), "objective", 4600, 0);
        // Each tick shows the card pushed just before it; the check needs one card shown, none
        // waiting and the notice "complete".
        lane.tick(0);
        lane.push(volley.key(2, "b", 30), "complete", 4600, 30);
        lane.tick(30);
        expect(problems, lane.shown().size() == 1 && lane.waiting() == 0
                        && "complete".equals(lane.shown().get(0).notice()),
                "quest cards: the lane shows " + lane.shown().size() + " cards and keeps " + lane.waiting()
                        + " waiting for one last blow");
    }

    /**
     * The chip plate: a chip wider than the card it is told on stands inside it. 512 mixes of
     * chips stay inside the room, under the height told and apart from each other.
     */
    private static void chips(List<String> problems) {
        // Inner width of the card used for every chip layout below.
        int inner = 115;
        // A chip wider than the room must wrap; a short one must not.
        expect(problems, ChipFlow.wraps(190, inner), "chips: a chip 190 wide is not wrapped in a room of " + inner);
        expect(problems, !ChipFlow.wraps(48, inner), "chips: a short chip is wrapped");

        // A chip as wide as the text room over two lines stands at the left edge, inside the room
        int[][] alone = ChipFlow.place(new int[][]{{ChipFlow.textRoom(inner), 2}}, inner);
        // A chip as wide as the text room must start at x 0, fit the room and be 18 tall, and the
        // total height must equal that one chip's height.
        expect(problems, alone[0][0] == 0 && alone[0][2] <= inner && alone[0][3] == 18
                        && alone[1][3] == alone[0][3],
                "chips: a wrapped chip stands " + alone[0][0] + " + " + alone[0][2] + " wide, " + alone[0][3]
                        + " tall in a room of " + inner);

        // 8 widths over three nested loops give 8 × 8 × 8 = 512 layouts.
        int[] widths = {12, 40, 48, 70, 73, 78, 100, 107};
        for (int i : widths) {
            for (int j : widths) {
                for (int k : widths) {
                    // The middle chip's second field is 2 only when the first chip is wider than
                    // 90, which mixes the second value across the layouts.
                    int[][] chips = {{i, 1}, {j, i > 90 ? 2 : 1}, {k, 1}};
                    int[][] at = ChipFlow.place(chips, inner);
                    for (int c = 0; c < 3; c++) {
                        expect(problems, at[c][0] >= 0 && at[c][0] + at[c][2] <= inner,
                                "chips " + i + "/" + j + "/" + k + ": chip " + c + " reaches to "
                                        + (at[c][0] + at[c][2]) + ", past the room (" + inner + ")");
                        // at[3][3] is the total height told; no chip may end below it.
                        expect(problems, at[c][1] + at[c][3] <= at[3][3],
                                "chips " + i + "/" + j + "/" + k + ": chip " + c
                                        + " reaches under the height told");
                        // Each chip is compared only with the chips before it, so each pair is
                        // tested once.
                        for (int d = 0; d < c; d++) {
                            // Rectangles are passed as left, top, right and bottom, built from x
                            // plus width and y plus height.
                            expect(problems, !TopRule.overlap(at[c][0], at[c][1], at[c][0] + at[c][2],
                                            at[c][1] + at[c][3], at[d][0], at[d][1], at[d][0] + at[d][2],
                                            at[d][1] + at[d][3]),
                                    "chips " + i + "/" + j + "/" + k + ": chip " + c + " lies on chip " + d);
                        }
                    }
                }
            }
        }
        // A chip that cannot break is cut down to the room it has
        int[][] tiny = ChipFlow.place(new int[][]{{400, 1}}, inner);
        // A 400-wide chip that cannot break must be given exactly the room's width of 115.
        expect(problems, tiny[0][2] == inner,
                "chips: an unbreakable chip is " + tiny[0][2] + " wide in a room of " + inner);
    }

    /**
     * The fold: one card per event, whatever order its voices arrive in, and cards broken where
     * the event ends.
     */
    private static void fold(List<String> problems) {
        // Voice numbers as used by QuestBurst.key and by the boolean arrays indexed below.
        int obj = 1;
        int done = 2;
        int boss = 3;
        int saga = 4;
        // Six arrival orders; every voice within one order must land on the first voice's card.
        int[][] orders = {
                {boss, obj, done, saga}, {obj, done, boss, saga}, {obj, boss, done, saga},
                {saga, boss}, {done, saga, boss}, {boss, done}
        };
        for (int[] order : orders) {
            // A new QuestBurst for each order, so no order sees keys from the one before.
            QuestBurst gate = new QuestBurst();
            String key = null;
            // Voices arrive 700 apart from 5000, so an order of four spans 2100.
            long at = 5000;
            for (int voice : order) {
                // The text is empty here, so only the voice and the time can decide the key.
                String held = gate.key(voice, "", at);
                // The first voice's key is the one every later voice in the order must match.
                if (key == null) {
                    key = held;
                }
                expect(problems, held.equals(key),
                        "one blow: voice " + voice + " of the order " + Arrays.toString(order) + " got a card of its own");
                at += 700;
            }
        }

        // The fold breaks off after a saga's end
        QuestBurst gate = new QuestBurst();
        // An objective 500 after a saga's end must get a new key.
        String ending = gate.key(saga, "", 0);
        expect(problems, !ending.equals(gate.key(obj, "", 500)),
                "one blow: an objective after a saga's end took that saga's card");

        // ... and at a second boss
        gate = new QuestBurst();
        // A second boss 900 after the first must not share the first boss's card.
        String held = gate.key(boss, "", 0);
        expect(problems, !held.equals(gate.key(boss, "", 900)),
                "one blow: a second boss's fall took the first one's card");

        // A quest's end within the fold's time joins the card; a saga's end long after does not
        gate = new QuestBurst();
        // A quest's end 4999 after a boss must join it; a saga's end at 10005 must not.
        String blow = gate.key(boss, "", 0);
        expect(problems, blow.equals(gate.key(done, "", 4999)),
                "one blow: a quest's end within the fold's time is a second card");
        expect(problems, !blow.equals(gate.key(saga, "", 10005)),
                "one blow: a saga's end long after joined an old card");

        // What the card says with all the voices in it: the strongest leads
        boolean[] all = new boolean[5];
        // Index 0 is not used; the arrays are sized 5 so voices 1 to 4 can index them directly.
        all[obj] = all[done] = all[boss] = all[saga] = true;
        // With all four voices present the saga must lead, with chips for the boss and the quest's
        // end but none for the objective or the lead itself.
        expect(problems, QuestBurst.lead(all) == saga
                        && QuestBurst.chip(saga, boss, all) && QuestBurst.chip(saga, done, all)
                        && !QuestBurst.chip(saga, obj, all) && !QuestBurst.chip(saga, saga, all),
                "one blow: a saga's last boss is not 'Saga complete' with the chips 'boss defeated' and 'quest complete'");

        // A quest's end alone keeps 'Quest complete', but the boss that ended it is named
        boolean[] quest = new boolean[5];
        // Without a saga the quest's end leads over the boss, and the boss still gets a chip.
        quest[obj] = quest[done] = quest[boss] = true;
        expect(problems, QuestBurst.lead(quest) == done && QuestBurst.chip(done, boss, quest)
                        && !QuestBurst.chip(done, obj, quest),
                "one blow: a boss that ends a quest is not 'Quest complete' with the chip 'boss defeated'");

        // And a boss alone leads its own card
        boolean[] lone = new boolean[5];
        // A boss by itself leads, and no chip is claimed for a quest's end that is absent.
        lone[boss] = true;
        expect(problems, QuestBurst.lead(lone) == boss && !QuestBurst.chip(boss, done, lone),
                "one blow: a boss alone does not lead its own card");

        // And the card it folds into is one: the second push takes the first one over, not its place
        NoticeQueue<String> lane = new NoticeQueue<>();
        // Two pushes of one key before any tick, then a third at 40 after it is shown: the check
        // needs one card with a repeats count of 2.
        lane.push("journal_rank:4", "Skyfarer", 6500, 0);
        // The first push counts no repeat, so these three pushes must give exactly two repeats.
        lane.push("journal_rank:4", "Skyfarer", 6500, 0);
        lane.tick(0);
        // Pushed after the card is shown, so this repeat must merge into a card already on screen.
        lane.push("journal_rank:4", "Skyfarer", 6500, 40);
        lane.tick(40);
        // Later checks below still rely on this lane holding one card.
        expect(problems, lane.shown().size() == 1 && lane.waiting() == 0 && lane.shown().get(0).repeats() == 2,
                "one event: a rank told three times holds " + lane.shown().size() + " cards and "
                        + lane.waiting() + " waiting");

        // Dropping a card by its key sends it off; an unknown key drops nothing
        expect(problems, lane.drop("journal_rank:4", 100) && lane.shown().get(0).leaving(100)
                        && !lane.drop("nothing", 100),
                "one event: a card did not make room for its banner");
    }

    /**
     * While a menu covers the view the lane holds: no waiting card is shown and no clock runs.
     */
    private static void hold(List<String> problems) {
        // The two-argument tick is the usual clock; tick(time, true) marks a menu over the view.
        NoticeQueue<String> lane = new NoticeQueue<>();
        // The card is shown at 0 and runs normally until 400.
        NoticeQueue.Entry<String> first = lane.push("a", "a", 1000, 0);
        lane.tick(0);
        lane.tick(400);
        // A menu covers the view from here
        lane.tick(400, true);
        // Pushed at 5000 under the menu; it must wait unshown, with shownAt still below 0.
        NoticeQueue.Entry<String> burst = lane.push("b", "b", 1000, 5000);
        // A repeat of the shown card still folds in under a menu; a new one waits
        NoticeQueue.Entry<String> folded = lane.push("a", "a again", 1000, 9000);
        // Large jumps under the menu must not run any card's time out.
        lane.tick(30000, true);
        lane.tick(60400, true);

        // Under the menu: one card shown, one waiting, and the waiting card never shown.
        expect(problems, lane.held() && lane.shown().size() == 1 && lane.waiting() == 1 && burst.shownAt() < 0,
                "hold: under a menu the lane shows " + lane.shown().size() + " and keeps " + lane.waiting()
                        + " waiting (1 and 1 were meant), or a card arrived was shown");
        expect(problems, folded == first && "a again".equals(first.notice()),
                "hold: a repeat under a menu did not take its card over");

        // After the menu the waiting card is shown with its whole time
        lane.tick(60400);
        // The waiting card starts its full 1000 only when shown at 60400.
        expect(problems, !lane.held() && lane.shown().size() == 2
                        && burst.shownAt() == 60400 && burst.endsAt() == 60400 + 1000,
                "hold: after the menu the card that arrived is shown at " + burst.shownAt()
                        + " until " + burst.endsAt());
        // The merged repeat had restarted first's time, and the menu froze it, so first also ends
        // at 60400 + 1000 and starts leaving exactly then.
        expect(problems, first.endsAt() == 60400 + 1000 && !first.leaving(60400 + 999)
                        && first.leaving(60400 + 1000),
                "hold: the card that was up ends at " + first.endsAt() + " (" + (60400 + 1000) + " was meant)");

        // A card shown before the menu keeps what it had left
        NoticeQueue<String> gate = new NoticeQueue<>();
        // Shown at 0 for 1000; the menu starts at 300, when 700 is left.
        NoticeQueue.Entry<String> card = gate.push("k", "k", 1000, 0);
        gate.tick(0);
        gate.tick(300, true);
        // 89700 under the menu must not use up the remaining 700.
        gate.tick(90000, true);
        expect(problems, gate.shown().size() == 1, "hold: a card ran out under a menu");
        gate.tick(90000);
        // After the menu the card must have 0.7 of its time left and end at 90000 + 700.
        expect(problems, Math.abs(card.remaining(90000) - 0.7F) < 0.001F && card.endsAt() == 90000 + 700,
                "hold: after the menu a card has " + card.remaining(90000) + " of its time left (0.7 was meant)");
        // The card is gone once its end plus 420 has passed: 90000 + 700 + 420.
        gate.tick(90000 + 420 + 700);
        expect(problems, gate.isEmpty(), "hold: a card did not go when its time had run out after the menu");
    }

    /**
     * Adds the message only when the condition fails; this is how every check reports.
     */
    private static void expect(List<String> problems, boolean ok, String message) {
        if (!ok) {
            problems.add(message);
        }
    }

    /**
     * Joins the keys of the shown cards in display order, with no separator, so three keys a, b
     * and c read "abc".
     */
    private static String keys(NoticeQueue<String> queue) {
        StringBuilder out = new StringBuilder();
        for (NoticeQueue.Entry<String> entry : queue.shown()) {
            out.append(entry.key());
        }
        return out.toString();
    }

    /** Same key: the card comes back with the new text and a time of its own, but keeps its place. */
    private static void merge(List<String> problems) {
        // The default constructor shows at most three cards, as cap checks below.
        NoticeQueue<String> queue = new NoticeQueue<>();
        NoticeQueue.Entry<String> card = queue.push("k", "one", 1000, 0);
        queue.tick(0);
        // A repeat at 400 of the card shown at 0 must return that same entry and leave one card
        // shown.
        NoticeQueue.Entry<String> again = queue.push("k", "two", 1000, 400);
        expect(problems, again == card && queue.shown().size() == 1, "merge: a repeat of a shown card made a second card");
        expect(problems, "two".equals(card.notice()) && card.repeats() == 1,
                "merge: the repeat did not take the card over (" + card.notice() + ", " + card.repeats() + ")");
        // Merging restarts the time: the card ends at 400 + 1000 and changedAt is 400, while
        // shownAt stays 0.
        expect(problems, card.endsAt() == 400 + 1000 && card.changedAt() == 400 && card.shownAt() == 0,
                "merge: the card's time did not start afresh (ends " + card.endsAt() + ")");

        // Notices without a key stand in their own right, however alike they are
        queue.push("", "x", 1000, 400);
        queue.push("", "y", 1000, 400);
        queue.tick(400);
        expect(problems, queue.shown().size() == 3, "merge: notices without a key merged (" + queue.shown().size() + " shown)");

        // A repeat of a card still waiting is the same card, and does not jump the queue
        NoticeQueue<String> narrow = new NoticeQueue<>(1);
        narrow.push("a", "1", 1000, 0);
        narrow.tick(0);
        NoticeQueue.Entry<String> behind = narrow.push("b", "2", 1000, 0);
        // A repeat of the waiting "b" must update the same entry and keep it waiting, not move it
        // ahead.
        NoticeQueue.Entry<String> behindAgain = narrow.push("b", "3", 1000, 10);
        expect(problems, behind == behindAgain && narrow.waiting() == 1 && "3".equals(behind.notice()),
                "merge: a repeat of a waiting card did not take it over");

        // A repeat that comes late, when the card is already leaving, is a card of its own again
        NoticeQueue<String> late = new NoticeQueue<>();
        // Shown at 0 for 1000; by 1100 it is past its end and leaving.
        NoticeQueue.Entry<String> gone = late.push("k", "one", 1000, 0);
        late.tick(0);
        // A repeat after the end must make a new card and leave the old card's text as it was.
        NoticeQueue.Entry<String> fresh = late.push("k", "again", 1000, 1100);
        late.tick(1100);
        expect(problems, fresh != gone && late.shown().size() == 2 && "one".equals(gone.notice()),
                "merge: a repeat revived a card that was leaving");
        // At 1000 + 420 the leaving card is removed, leaving only the fresh one.
        late.tick(1420);
        expect(problems, late.shown().size() == 1 && late.shown().get(0) == fresh,
                "merge: the card that was leaving did not go");
    }

    private static void cap(List<String> problems) {
        // Default lane: three shown and twelve waiting at most.
        NoticeQueue<String> queue = new NoticeQueue<>();
        for (int i = 0; i < 5; i++) {
            // All five pushes come at time 0, before any tick.
            queue.push("n" + i, "n" + i, 1000, 0);
        }
        queue.tick(0);
        expect(problems, queue.shown().size() == 3 && queue.waiting() == 2,
                "cap: " + queue.shown().size() + " shown, " + queue.waiting() + " waiting of five");

        // 20 more pushes would bring the waiting cards to 22; the cap must keep 12.
        for (int i = 5; i < 25; i++) {
            queue.push("n" + i, "n" + i, 1000, 0);
        }
        // Since n13, n14 and n15 come up next, the cap keeps the newest 12 (n13 to n24) and drops
        // the older ones.
        expect(problems, queue.waiting() == 12, "cap: " + queue.waiting() + " waiting, 12 is the most");

        // After the first three have gone, the next three move up: the ones from the back
        queue.tick(1420);
        expect(problems, "n13n14n15".equals(keys(queue)), "cap: after the first three, shown are " + keys(queue)
                + " (n13 n14 n15 were due)");
    }

    private static void order(List<String> problems) {
        // "a" lasts 500; "b" to "d" last 5000, so only "a" frees a slot early.
        NoticeQueue<String> queue = new NoticeQueue<>();
        queue.push("a", "a", 500, 0);
        queue.push("b", "b", 5000, 0);
        queue.push("c", "c", 5000, 0);
        NoticeQueue.Entry<String> last = queue.push("d", "d", 5000, 0);
        // With three slots, "d" waits at first.
        queue.tick(0);
        expect(problems, "abc".equals(keys(queue)), "order: first shown are " + keys(queue));

        // 'a' runs out: 'd' moves up after 'b' and 'c', and gets its whole time from then
        queue.tick(500 + 420);
        // The newcomer goes to the end of the shown list, not into the slot "a" left.
        expect(problems, "bcd".equals(keys(queue)), "order: after the first has gone, shown are " + keys(queue)
                + " (b c d: the newcomer at the end)");
        expect(problems, last.shownAt() == 500 + 420 && last.endsAt() == last.shownAt() + 5000,
                "order: a card's time did not start when it was shown (shown " + last.shownAt()
                        + ", ends " + last.endsAt() + ")");
    }

    private static void expiry(List<String> problems) {
        // Single card of 500, used to check remaining, leaving and removal times.
        NoticeQueue<String> queue = new NoticeQueue<>();
        NoticeQueue.Entry<String> card = queue.push("a", "a", 500, 0);
        // Before any tick the card is not shown, so its time counts as full (1.0) and it is not
        // leaving.
        expect(problems, card.shownAt() < 0 && card.remaining(100) == 1.0F && !card.leaving(100),
                "expiry: a waiting card's time is running");

        queue.tick(0);
        // Shown at 0 for 500, at 250 the remaining fraction must be 0.5.
        expect(problems, Math.abs(card.remaining(250) - 0.5F) < 0.001F, "expiry: half-way a card has "
                + card.remaining(250) + " of its time left");
        // Leaving starts exactly at the end time of 500, not one step before it.
        expect(problems, !card.leaving(499) && card.leaving(500), "expiry: a card is not leaving exactly when its time has run out");

        // Gone once it has left, and not before
        queue.tick(500 + 419);
        expect(problems, queue.shown().size() == 1, "expiry: a leaving card was dropped before it had left");
        // At 500 + 420 the card must be gone and the lane empty.
        queue.tick(500 + 420);
        expect(problems, queue.isEmpty(), "expiry: a card that has left is still there");
    }

    /** Packet 81 and packet 82 read back what was written. */
    private static void packets(List<String> problems) {
        // Nine chips are written; only six are expected back, so the read keeps the first six.
        List<Component> chips = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            chips.add(Component.m_237113_("+" + i + " TP"));
        }
        // An 80-character key is written and must read back as 64 characters.
        UltraNoticeS2CPacket sent = new UltraNoticeS2CPacket("k".repeat(80), 0xFFD35A, 0,
                Component.m_237113_("Head"), Component.m_237113_("Line"), chips, 0.5F, 1);
        // Each packet uses its own unpooled buffer, so its readable bytes after decoding show that
        // the encoded form was read to the end.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(buffer);
        // The buffer constructor decodes from where encode left the buffer.
        UltraNoticeS2CPacket read = new UltraNoticeS2CPacket(buffer);
        // Checks every field, that chip index 5 is "+5 TP" so the order is kept, and that no bytes
        // are left over.
        expect(problems, read.key().length() == 64 && read.accent() == 0xFFD35A && read.seal() == 0
                        && "Head".equals(read.head().getString()) && "Line".equals(read.line().getString())
                        && read.chips().size() == 6 && "+5 TP".equals(read.chips().get(5).getString())
                        && read.progress() == 0.5F && read.weight() == 1 && buffer.readableBytes() == 0,
                "packet 81 did not read back what was written");

        // A 300-character text must read back as 160 characters.
        HudLookS2CPacket look = new HudLookS2CPacket(1, "x".repeat(300));
        FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
        look.encode(bytes);
        HudLookS2CPacket back = new HudLookS2CPacket(bytes);
        // Zero readable bytes left means decode consumed exactly what encode wrote.
        expect(problems, back.action() == 1 && back.what().length() == 160
                        && bytes.readableBytes() == 0,
                "packet 82 did not read back what was written");
    }

    /**
     * Where the top's stacks go: clear of DragonMineZ' bars and of the pop-ups, at every width of
     * screen, with or without the right column.
     */
    private static void topRule(List<String> problems) {
        // 427 is a screen at GUI scale 3; 1280 is a wide one
        int[] widths = {427, 480, 640, 854, 1280};
        // Plate widths and heights tried at every screen width.
        int[][] sizes = {{170, 29}, {236, 28}, {200, 43}, {264, 61}};
        for (int screen : widths) {
            // The bar scale follows the screen up to 2.25: at 427 it is 213.5 / 184, about 1.16.
            float barScale = Math.min(2.25F, screen * 0.5F / 184.0F);
            // At 427 this gives a right edge of 201 and a bottom of 45; at 1280 the scale caps at
            // 2.25, giving 390 and 86.
            int dmzRight = (int) Math.ceil(173.0F * barScale);
            // Both bar edges are rounded up, so the area kept free never falls short by a
            // fraction.
            int dmzBottom = (int) Math.ceil(38.0F * barScale);
            // Zero or two pop-ups, each taking 32 down the right 160 of the screen.
            for (int toasts : new int[]{0, 2}) {
                // Integer.MAX_VALUE stands for no column; otherwise the column starts 156 left of
                // the right edge.
                for (int column : new int[]{Integer.MAX_VALUE, screen - 156}) {
                    for (int[] size : sizes) {
                        // slot returns the plate's x and y; its arguments are the screen width,
                        // plate size, top margin 4, bar edges, pop-up count and column x.
                        int[] slot = TopRule.slot(screen, size[0], size[1], 4, dmzRight, dmzBottom,
                                toasts, column);
                        String where = "top rule: a " + size[0] + " x " + size[1] + " plate on a screen "
                                + screen + " wide (" + toasts + " pop-ups, column " + (column < screen
                                        ? "at " + column : "none") + ") stands at " + slot[0] + ", " + slot[1];
                        // Right and bottom are exclusive ends built from the slot plus the plate's
                        // size.
                        int right = slot[0] + size[0];
                        int bottom = slot[1] + size[1];
                        // 4 is the top margin passed to slot.
                        expect(problems, slot[1] >= 4, where + " - above the top row");
                        expect(problems, !TopRule.overlap(slot[0], slot[1], right, bottom, 0, 0, dmzRight, dmzBottom),
                                where + " - on DragonMineZ' bars");
                        expect(problems, toasts == 0 || !TopRule.overlap(slot[0], slot[1], right, bottom,
                                        screen - 160, 0, screen, toasts * 32),
                                where + " - on the pop-ups");
                        // The column counts from 36 down
                        if (column < screen && TopRule.overlap(slot[0], slot[1], right, bottom,
                                column, 36, screen, 100_000)) {
                            // On the column only if it cannot fit beside it; then it stands centred
                            // below the bars
                            boolean tooWide = (column - 3 - 1 - 4) < size[0];
                            // Only when the gap before the column, less 3 + 1 + 4, is narrower
                            // than the plate may it overlap the column, and then it must be
                            // centred and at least 2 below the bars.
                            expect(problems, tooWide && slot[0] == (screen - size[0]) / 2
                                            && slot[1] >= dmzBottom + 2,
                                    where + " - on the right column although it fits beside it");
                        }
                    }
                }
            }
        }
        // The target panel at GUI scale 3 goes below the bars
        int[] trackerBox = TopRule.slot(427, 170, 29, 4, 201, 45, 0, 271);
        // At 427 wide the bars end at 201 and 45, so the panel moves below them to y 47, two under
        // their bottom.
        expect(problems, trackerBox[0] == 97 && trackerBox[1] == 47,
                "top rule: the target panel at GUI scale 3 stands at " + trackerBox[0] + ", " + trackerBox[1]
                        + " (97, 47 was meant)");
        // On a wide screen it stays in the top row
        int[] days = TopRule.slot(1280, 170, 29, 4, 390, 86, 0, 1124);
        // At 1280 wide it stays centred in the top row: (1280 - 170) / 2 = 555, at y 4.
        expect(problems, days[0] == 555 && days[1] == 4,
                "top rule: the target panel on a wide screen stands at " + days[0] + ", " + days[1] + " (555, 4 was meant)");
        // An event's tracker in the gap on a screen 640 wide
        int[] gloss = TopRule.slot(640, 236, 160, 28, 4, 301, 67, 0, 484);
        // Width 173 is checked along with the position, so the tracker must be narrowed to fit the
        // gap.
        expect(problems, gloss[0] == 304 && gloss[1] == 4 && gloss[2] == 173,
                "top rule: an event's tracker on a screen 640 wide stands at " + gloss[0] + ", " + gloss[1]
                        + ", " + gloss[2] + " wide (304, 4, 173 was meant)");
        // Where a banner's band starts, on a narrow screen and on a wide one
        int banner = TopRule.band(427, 300, 35, 7, 201, 45, 0);
        // On the wide screen the band must start at 155.
        int wideBanner = TopRule.band(1280, 300, 155, 7, 390, 86, 0);
        // Both results are checked in one expectation, so the message reports both.
        expect(problems, banner == 47 && wideBanner == 155,
                "top rule: a banner starts at " + banner + " (47 was meant) and at " + wideBanner
                        + " on a wide screen (155 was meant)");
    }

    /** The half that needs the client. */
    private static final class ClientPart {
        /**
         * Loads the class without initialising it and compares HudGate.isMenu with whether the HUD
         * should hide.
         */
        private static void menu(List<String> problems, String name, boolean under) {
            try {
                // Passing false means the class's static initialisers are not run just to test it.
                Class<?> type = Class.forName(name, false, ClientPart.class.getClassLoader());
                // A screen that hides the HUD when it should not, or the reverse, is a problem.
                if (HudGate.isMenu(type) != under) {
                    problems.add("HUD gate: " + name + (under ? " should hide the HUD" : " should not hide the HUD"));
                }
            } catch (ClassNotFoundException | LinkageError error) {
                // A missing class or a class that fails to link is recorded, not thrown, so the
                // rest of the client check still runs.
                problems.add("HUD gate: no class " + name);
            }
        }

        /**
         * Checks ten screens and a list of language keys, and returns the part of the summary text
         * that describes them.
         */
        static String check(List<String> problems) {
            // Screens the HUD hides under, then screens it stays over
            menu(problems, "com.dragonminez.client.gui.character.CharacterStatsScreen", true);
            menu(problems, "com.dragonminez.client.gui.quest.QuestNPCDialogueScreen", true);
            menu(problems, "com.dragonminez.client.gui.character.minigames.ControlGameScreen", true);
            menu(problems, "com.butterjaffa.noeabosses.client.GalaxyMapScreen", true);
            menu(problems, "com.cysator.client.TravelScreen", true);
            menu(problems, "com.cysator.client.journal.JournalScreen", true);
            menu(problems, "com.dragonminez.client.gui.UtilityMenuScreen", false);
            menu(problems, "net.minecraft.client.gui.screens.ChatScreen", false);
            menu(problems, "net.minecraft.client.gui.screens.PauseScreen", false);
            menu(problems, "net.minecraft.client.gui.screens.inventory.InventoryScreen", false);

            // A mutable copy, because the chat notices' heads and keys are added to it below.
            List<String> lookups = new ArrayList<>(List.of(
                    "hud.cysator.tracker.kit.more", "hud.cysator.tracker.kit.not_started",
                    "hud.cysator.tracker.kit.accept", "hud.cysator.tracker.kit.level", "hud.cysator.tracker.kit.you",
                    "hud.cysator.tracker.kit.biome", "hud.cysator.tracker.kit.now", "hud.cysator.tracker.kit.now_far",
                    "hud.cysator.tracker.next_story", "hud.cysator.tracker.story", "hud.cysator.tracker.side",
                    "hud.cysator.tracker.dimension", "hud.cysator.tracker.biome_ok", "hud.cysator.tracker.in_dimension",
                    "hud.cysator.angel_grace.window", "hud.cysator.time_skip.window", "hud.cysator.timer.seconds",
                    "hud.cysator.notice.setting", "hud.cysator.notice.boss_down", "hud.cysator.notice.boss_of", "hud.cysator.notice.saga_done",
                    "hud.cysator.notice.saga_quests", "hud.cysator.notice.fold.boss", "hud.cysator.notice.ball", "hud.cysator.notice.ball_line",
                    "hud.cysator.notice.balls_all", "hud.cysator.notice.balls_all_line",
                    "hud.cysator.notice.balls_count", "hud.cysator.notice.scan_one", "hud.cysator.notice.scan_some",
                    "hud.cysator.notice.sample.merge_head", "hud.cysator.notice.sample.merge_line",
                    "hud.cysator.notice.sample.saga", "hud.cysator.notice.sample.boss",
                    "hud.cysator.option.set", "hud.cysator.option.kit",
                    "hud.cysator.option.menus", "hud.cysator.option.notices",
                    "hud.cysator.option.chat", "hud.cysator.option.banners",
                    "hud.cysator.option.actionbar",
                    "event.cysator.hud.cleared", "event.cysator.hud.over", "event.cysator.hud.reward",
                    "event.cysator.withdrew", "hud.cysator.arrival.header",
                    "hud.cysator.arrival.universe", "hud.cysator.arrival.first",
                    "notice.cysator.arena", "notice.cysator.arena.setup_failed",
                    "notice.cysator.arena.mode_unfinished",
                    "notice.cysator.arena.lobby_cleared", "notice.cysator.arena.party_entered",
                    "notice.cysator.arena.party_taken", "notice.cysator.arena.turned_down",
                    "notice.cysator.arena.waiting", "notice.cysator.arena.team_open",
                    "notice.cysator.arena.tournament_open",
                    "notice.cysator.arena.ended_away", "notice.cysator.arena.won",
                    "notice.cysator.arena.won.line", "notice.cysator.tournament",
                    "notice.cysator.tournament.no_ring", "notice.cysator.tournament.left",
                    "notice.cysator.tournament.out", "notice.cysator.tournament.out.line",
                    "notice.cysator.tournament.watching", "notice.cysator.tournament.queued",
                    "notice.cysator.purchase_failed", "notice.cysator.purchase_failed.line",
                    "notice.cysator.divine_way", "notice.cysator.divine_way.line"));
            // Plus the heads and keys of the chat notices
            lookups.addAll(ChatNotices.heads());
            // The count in the returned summary includes these added keys.
            lookups.addAll(ChatNotices.keys());
            // Every key that I18n does not report as present is collected in order.
            List<String> gaps = new ArrayList<>();
            for (String key : lookups) {
                // A false result marks the key as missing from the loaded language.
                if (!I18n.m_118936_(key)) {
                    gaps.add(key);
                }
            }
            // All missing keys go into one problem line, with their count.
            if (!gaps.isEmpty()) {
                problems.add(gaps.size() + " texts are not in the language file"
                        + " (merge tools/lang/ui_hud.json and lane_fix4.json): " + String.join(", ", gaps));
            }
            // The screen count of 10 is written in and must follow the menu calls above; the text
            // count comes from the list itself.
            return ", the screens the HUD hides under (10), " + lookups.size() + " texts";
        }
    }
}
