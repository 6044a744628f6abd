/*
 * Builds and keeps the floating text displays of each sanctuary. boardText and seatText compose
 * styled components from the seat holders, the domain palette and the ledger, and tendNow places
 * them through show. show finds tagged displays near a spot, discards the extras, and rewrites the
 * survivor only when its serialized text or position changed. Two static maps are shared across
 * calls: LAST throttles tend to one pass per 40 game ticks per universe, and SHOWN remembers the
 * last serialized text per universe and role. remove clears both maps and every tagged display
 * around the sanctuary, so the next pass rebuilds from scratch.
 */
package com.cysator.divine;

import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The floating text displays of a sanctuary: the board on its pedestal, and
 * the name above the god's seat.
 *
 * <p>The board lists the universe, its god and angel, the seat's holder, the
 * apprentices, the held seats of the other universes, and any live decree or
 * tournament points. The seat text names the universe and its holder.
 *
 * <p>Each display is tagged, so the ones made here can be found again, kept
 * to one per spot, and removed when the boards are turned off.
 */
public final class SanctuaryBoards {

  /** The tag carried by every display made here. */
  public static final String TAG = "cysator.seatboard";

  /** The furnished flag bit that marks the pedestal as built. */
  private static final int FURNISHED = 1;

  /** What each display last carried, so an unchanged one is not rebuilt. {@code universe/role}. */
  private static final Map<String, String> SHOWN = new ConcurrentHashMap<>();
  /** When each sanctuary was last looked after, so this never runs on every tick. */
  private static final Map<Integer, Long> LAST = new ConcurrentHashMap<>();

  /**
   * Palette in 0xRRGGBB: GOLD marks holders' names, MUTED the secondary lines and BODY the
   * ordinary lines.
   */
  private static final int GOLD = 0xFFD35A;
  private static final int MUTED = 0x95A1B8;
  private static final int BODY = 0xD5DCEC;

  private SanctuaryBoards() {}

  /**
   * Whether the boards are enabled. Off means no board, no pedestal, and any
   * displays already standing are removed.
   *
   * @return whether the boards and the seat's text should be there
   */
  public static boolean enabled() {
    return SparkingServerConfig.seatBoards();
  }

  /**
   * Where the board's floating text stands, above its pedestal.
   *
   * @param universe the universe the board reads
   * @return the text's centre
   */
  public static Vec3 boardAt(final int universe) {
    // Lifted 2.35 blocks so the text floats clear of the two blocks that pedestal stacks on this
    // spot.
    return Sanctuaries.place(universe, SanctuaryBuilder.spots(universe).board()).m_82520_(0.0D, 2.35D, 0.0D);
  }

  /**
   * Where the seat's text stands, above and behind the god's spot.
   *
   * @param universe the universe the seat belongs to
   * @return the text's centre
   */
  public static Vec3 seatAt(final int universe) {
    // Raised 7.45 blocks and moved 3 blocks towards negative z from the god's spot; the offset is
    // fixed in world axes, whichever way the seat faces.
    return Sanctuaries.place(universe, SanctuaryBuilder.spots(universe).god()).m_82520_(0.0D, 7.45D, -3.0D);
  }

  private static Style colour(final int rgb) {
    // Masks off any high byte, so only the 24-bit colour reaches TextColor.
    return Style.f_131099_.m_131148_(TextColor.m_131266_(rgb & 0xFFFFFF));
  }

  /**
   * A palette colour pushed a third of the way towards white, so it reads on
   * the dark background.
   *
   * @param rgb the chosen colour, {@code 0xRRGGBB}
   * @return the same colour, washed part-way towards white
   */
  private static int light(final int rgb) {
    // Each channel moves a third of its distance to 255 with integer division, so it never passes
    // 255. For GOLD 0xFFD35A, red stays 255, green becomes 211 + 44/3 = 225 and blue 90 + 165/3 =
    // 145, giving 0xFFE191; black becomes 0x555555.
    final int r = rgb >> 16 & 0xFF;
    final int g = rgb >> 8 & 0xFF;
    final int b = rgb & 0xFF;
    return (r + (255 - r) / 3 << 16) | (g + (255 - g) / 3 << 8) | (b + (255 - b) / 3);
  }

  /**
   * The board, as it stands now.
   *
   * @param server the server, read for the holders and the ledger
   * @param universe the universe the board reads
   * @return what is written on it
   */
  public static Component boardText(final MinecraftServer server, final int universe) {
    final Domains.Domain d = Domains.of(universe);
    final List<String> holders = DestroyerDomains.holders(server);
    // The holders list is indexed by universe number, so a universe past its end reads as vacant
    // rather than throwing.
    final String held = universe < holders.size() ? holders.get(universe) : "";
    // Both counts go straight into the apprentices line below, first and second in that order.
    final int[] covered = DestroyerDomains.apprentices(server, universe);

    final MutableComponent out = Component.m_237119_();
    out.m_7220_(Component.m_237110_("board.cysator.universe", universe)
        .m_130948_(colour(light(d.primary())).m_131136_(true)));
    out.m_130946_("\n").m_7220_(d.epithet().m_6881_().m_130948_(colour(MUTED)));

    // A bare newline before a newline-led line leaves one empty line between sections.
    out.m_130946_("\n");
    out.m_130946_("\n").m_7220_(Component.m_237110_("board.cysator.god",
        d.god().display().m_6881_().m_130948_(colour(light(d.primary()))))
        .m_130948_(colour(BODY)));
    out.m_130946_("\n").m_7220_(Component.m_237110_("board.cysator.angel",
        d.angel().display().m_6881_().m_130948_(colour(light(d.secondary()))))
        .m_130948_(colour(BODY)));

    out.m_130946_("\n");
    out.m_130946_("\n").m_7220_(held.isEmpty()
        ? Component.m_237115_("board.cysator.vacant").m_130948_(colour(MUTED))
        : Component.m_237110_("board.cysator.held", Component.m_237113_(held)
            .m_130948_(colour(GOLD).m_131136_(Boolean.valueOf(true)))).m_130948_(colour(BODY)));
    out.m_130946_("\n").m_7220_(Component.m_237110_("board.cysator.apprentices",
        covered[0], covered[1]).m_130948_(colour(BODY)));

    // Seats held among universes 1 to 12
    int gods = 0;
    // Both loops stop at the list's end as well as at 12, so a short holders list shortens the
    // count and the rows instead of throwing; index 0 is never read here.
    for (int u = 1; u <= 12 && u < holders.size(); u++) {
      if (!holders.get(u).isEmpty()) gods++;
    }
    out.m_130946_("\n");
    out.m_130946_("\n").m_7220_(Component.m_237110_("board.cysator.twelve", gods)
        .m_130948_(colour(MUTED)));
    // Only held seats get a row, so the number of rows matches the count shown just above.
    for (int u = 1; u <= 12 && u < holders.size(); u++) {
      if (holders.get(u).isEmpty()) continue;
      final Domains.Domain od = Domains.of(u);
      out.m_130946_("\n").m_7220_(Component.m_237110_("board.cysator.twelve_row", u,
          od.god().display().m_6881_().m_130948_(colour(light(od.primary()))),
          Component.m_237113_(holders.get(u)).m_130948_(colour(GOLD)))
          .m_130948_(colour(BODY)));
    }

    // ledgerLines builds its own component, so if it throws midway nothing partial is appended and
    // the rest of the board still shows.
    try {
      out.m_7220_(ledgerLines(server, universe));
    } catch (final RuntimeException ignored) {
      // The board is still shown without the ledger lines
    }
    return out;
  }

  /**
   * The universe's first live decree and its tournament points, each omitted
   * when there is nothing to show.
   */
  private static Component ledgerLines(final MinecraftServer server, final int universe) {
    final MutableComponent out = Component.m_237119_();
    // Only the first live decree for this universe is shown, because the loop breaks after
    // appending it.
    if (DestroyerOptions.decrees()) {
      final long now = System.currentTimeMillis();
      for (final DestroyerLedger.Decree d : DestroyerLedger.get(server).decrees()) {
        if (d.universe() != universe || !d.live()) continue;
        out.m_130946_("\n");
        // State 0 shows a countdown; every other state shows the standing message without a time.
        if (d.state() == 0) {
          // Minutes left, rounded up
          final long left = Math.max(1L, (d.until() - now + 59999L) / 60000L);
          out.m_7220_(Component.m_237110_("board.cysator.decree",
              Component.m_237113_(d.world()).m_130948_(colour(GOLD)), left).m_130948_(colour(0xFF8A7A)));
        } else {
          out.m_7220_(Component.m_237110_("board.cysator.decree_stands",
              Component.m_237113_(d.world()).m_130948_(colour(GOLD))).m_130948_(colour(0xFF8A7A)));
        }
        break;
      }
    }
    if (DestroyerOptions.tournament()) {
      final int pts = DestroyerTournament.points(server, universe);
      // A universe with no points gets no tournament line at all.
      if (pts > 0) {
        out.m_130946_("\n").m_7220_(Component.m_237110_("board.cysator.tournament",
            pts, DestroyerTournament.place(server, universe)).m_130948_(colour(MUTED)));
      }
    }
    return out;
  }

  /**
   * The seat's text: the universe and whoever holds the seat.
   *
   * @param server the server, read for the holder
   * @param universe the universe the seat belongs to
   * @return what is shown above it
   */
  public static Component seatText(final MinecraftServer server, final int universe) {
    final Domains.Domain d = Domains.of(universe);
    final List<String> holders = DestroyerDomains.holders(server);
    // Same lookup as the board, so a universe past the end of the list reads as vacant.
    final String held = universe < holders.size() ? holders.get(universe) : "";
    final MutableComponent out = Component.m_237119_();
    out.m_7220_(Component.m_237110_("board.cysator.seat", universe)
        .m_130948_(colour(light(d.primary()))));
    out.m_130946_("\n").m_7220_(held.isEmpty()
        ? Component.m_237115_("board.cysator.seat_vacant").m_130948_(colour(MUTED))
        : Component.m_237113_(held).m_130948_(colour(GOLD).m_131136_(true)));
    return out;
  }

  /** Whether the chunk at a point is loaded and its entities are loaded too. */
  private static boolean there(final ServerLevel realm, final Vec3 at) {
    // Flooring before the shift keeps negative coordinates in the right chunk: x = -0.5 floors to
    // -1, and -1 >> 4 is -1, where a plain cast would give 0. The chunk must already be present,
    // and its entities loaded, before any display is searched for or added.
    final int x = (int) Math.floor(at.f_82479_) >> 4;
    final int z = (int) Math.floor(at.f_82481_) >> 4;
    return realm.m_7726_().m_7131_(x, z) != null
        && realm.m_143319_(ChunkPos.m_45589_(x, z));
  }

  /**
   * Looks after one universe's boards, at most once every 40 ticks.
   *
   * @param realm the realm the sanctuaries stand in
   * @param universe the universe whose boards are maintained
   */
  public static void tend(final ServerLevel realm, final int universe) {
    if (!Domains.ours(universe) || !SanctuaryBuilder.built(realm, universe)) return;
    final long now = realm.m_46467_();
    final Long last = LAST.get(universe);
    // When game time falls below the stored mark the wait is skipped; otherwise, with last = 100,
    // a call at 130 returns and one at 140 proceeds.
    if (last != null && now >= last && now - last < 40L) return;
    tendNow(realm, universe);
  }

  /**
   * The same as {@link #tend}, without the interval check.
   *
   * @param realm the realm the sanctuaries stand in
   * @param universe the universe whose boards are maintained
   */
  public static void tendNow(final ServerLevel realm, final int universe) {
    if (!Domains.ours(universe) || !SanctuaryBuilder.built(realm, universe)) return;
    // The time is recorded before any work, so a pass that throws still waits out the 40 ticks
    // before tend retries.
    LAST.put(universe, realm.m_46467_());
    final Vec3 board = boardAt(universe);
    final Vec3 seat = seatAt(universe);
    // When disabled, null text reaches show, which removes the displays instead of writing them.
    final boolean show = enabled();
    try {
      if (there(realm, board)) {
        // The pedestal is built once, then marked as furnished
        if (show && (SanctuaryBuilder.furnished(realm, universe) & FURNISHED) == 0) {
          pedestal(realm, universe);
          // The bit is ORed in so the other bits of the furnished value survive; once set, the
          // pedestal is never placed again by this path.
          SanctuaryBuilder.furnished(realm, universe, SanctuaryBuilder.furnished(realm, universe) | FURNISHED);
        }
        // Called on every pass whose board chunk is present, whether or not the boards are
        // enabled.
        DestroyerRest.furnish(realm, universe);
        // Board and seat differ only in scale and line width, and each waits only on its own
        // chunk, so one can be kept while the other's chunk is not ready.
        show(realm, universe, "board", board, show ? boardText(realm.m_7654_(), universe) : null, 0.6f, 230);
      }
      if (there(realm, seat)) {
        show(realm, universe, "seat", seat, show ? seatText(realm.m_7654_(), universe) : null, 1.0f, 200);
      }
    } catch (final RuntimeException e) {
      CysaTor.LOGGER.error("[Sanctuary] The board of Universe {}'s seat could not be kept.", universe, e);
    }
  }

  /**
   * Builds the board's pedestal: a base block with a light on top, only where
   * there is air.
   *
   * <p>The blocks are taken from the lamp beside the arrival spot when that
   * lamp's chunk is loaded and its blocks fit, and otherwise fall back to the
   * defaults.
   *
   * @param realm the realm the sanctuaries stand in
   * @param universe the universe whose board is being furnished
   */
  private static void pedestal(final ServerLevel realm, final int universe) {
    final SanctuaryBuilder.Spots s = SanctuaryBuilder.spots(universe);
    final BlockPos at = BlockPos.m_274446_(Sanctuaries.place(universe, s.board()));
    // The lamp is looked for 7 blocks along x and 5 along z from the arrival spot, with its top 4
    // blocks higher.
    final BlockPos ground = BlockPos.m_274446_(Sanctuaries.place(universe, s.arrival())).m_7918_(7, 0, 5);

    BlockState base = Blocks.f_50734_.m_49966_();
    BlockState light = Blocks.f_50386_.m_49966_();
    // Only a chunk already present is read, so looking for the lamp never loads it; otherwise the
    // defaults stand.
    if (realm.m_7726_().m_7131_(ground.m_123341_() >> 4, ground.m_123343_() >> 4) != null) {
      final BlockState under = realm.m_8055_(ground);
      final BlockState beside = realm.m_8055_(ground.m_6630_(4));
      // A solid lamp base, and a light-emitting lamp top without fluid
      if (!under.m_60795_() && under.m_60804_(realm, ground)) base = under;
      if (beside.m_60791_() > 0 && beside.m_60819_().m_76178_()) light = beside;
    }
    // Each block goes only into air, so nothing already there is overwritten; flag 3 updates
    // neighbours and sends the change to clients.
    if (realm.m_8055_(at).m_60795_()) realm.m_7731_(at, base, 3);
    if (realm.m_8055_(at.m_7494_()).m_60795_()) realm.m_7731_(at.m_7494_(), light, 3);
    CysaTor.LOGGER.info("[Sanctuary] The board of Universe {}'s seat stands at {}.", universe, at.m_123344_());
  }

  /**
   * Wraps the values as a list of float tags, in order, the form the transformation fields take.
   */
  private static net.minecraft.nbt.ListTag floats(final float... v) {
    final net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
    for (final float f : v) list.add(net.minecraft.nbt.FloatTag.m_128566_(f));
    return list;
  }

  /**
   * Puts one text display up at a role's spot, or removes it.
   *
   * <p>Surplus copies at the spot are removed, and a display already carrying
   * the same text at the same place is left as it is.
   *
   * @param realm the realm the display stands in
   * @param universe the universe it belongs to
   * @param role {@code board} or {@code seat}
   * @param at where it stands
   * @param text what it carries, or null to remove it
   * @param scale how large it stands
   * @param width where its lines break, in pixels
   */
  private static void show(final ServerLevel realm, final int universe, final String role,
      final Vec3 at, final Component text, final float scale, final int width) {
    // The role tag keeps board and seat displays apart, since each search only spans 6 blocks
    // around its own spot.
    final String tag = TAG + "." + role;
    final List<Display.TextDisplay> held = realm.m_6443_(Display.TextDisplay.class,
        new net.minecraft.world.phys.AABB(at, at).m_82400_(6.0D),
        e -> e.m_19880_().contains(tag));
    final String key = universe + "/" + role;
    if (text == null) {
      // Every match is discarded and the remembered text dropped, so turning the boards back on
      // writes them afresh.
      for (final Display.TextDisplay e : held) e.m_146870_();
      SHOWN.remove(key);
      return;
    }
    // All but the first match are discarded, and that first one is reused.
    for (int i = 1; i < held.size(); i++) held.get(i).m_146870_();
    Display.TextDisplay e = held.isEmpty() ? null : held.get(0);
    final String now = Component.Serializer.m_130703_(text);
    // Skips when the serialized text equals what was last written and the display is within 0.1
    // blocks of the spot (squared distance under 0.01). SHOWN lives only in memory, so the first
    // pass after a restart always rewrites.
    if (e != null && now.equals(SHOWN.get(key)) && e.m_20182_().m_82557_(at) < 1.0E-2D) {
      return;
    }
    final boolean fresh = e == null;
    if (fresh) {
      e = EntityType.f_268607_.m_20615_(realm);
      // On failure SHOWN is left untouched, so the next pass tries again.
      if (e == null) return;
    }
    e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0f, 0.0f);
    final CompoundTag nbt = new CompoundTag();
    // The display's current data is saved, the text and look fields overwritten, and the result
    // loaded back, so fields not set here keep their values.
    e.m_20240_(nbt);
    nbt.m_128359_("text", now);
    nbt.m_128405_("line_width", width);
    // Translucent dark background, so it reads against whatever stands behind it
    nbt.m_128405_("background", 0xD00A0E18);
    nbt.m_128359_("billboard", "vertical");
    nbt.m_128359_("alignment", "center");
    nbt.m_128379_("shadow", true);
    nbt.m_128379_("see_through", false);
    nbt.m_128350_("view_range", 1.5f);
    final CompoundTag light = new CompoundTag();
    // Full sky and block light, so the text looks the same by night or in shade.
    light.m_128405_("sky", 15);
    light.m_128405_("block", 15);
    nbt.m_128365_("brightness", light);
    final CompoundTag transform = new CompoundTag();
    transform.m_128365_("translation", floats(0.0f, 0.0f, 0.0f));
    transform.m_128365_("left_rotation", floats(0.0f, 0.0f, 0.0f, 1.0f));
    transform.m_128365_("scale", floats(scale, scale, scale));
    transform.m_128365_("right_rotation", floats(0.0f, 0.0f, 0.0f, 1.0f));
    nbt.m_128365_("transformation", transform);
    e.m_20258_(nbt);
    // Only new displays are tagged and added to the level; a reused one already carries its tags.
    if (fresh) {
      e.m_20049_(TAG); // so {@link #remove} can find them
      e.m_20049_(TAG + "." + role);
      e.m_20049_(TAG + ".u" + universe);
      // If the level refuses the entity, SHOWN stays unset, so the next pass tries again.
      if (!realm.m_7967_(e)) {
        CysaTor.LOGGER.warn("[Sanctuary] The {} of Universe {}'s seat could not be put up.", role, universe);
        return;
      }
    }
    SHOWN.put(key, now);
  }

  /**
   * Removes a universe's boards.
   *
   * @param realm the realm the display stands in
   * @param universe the universe whose boards are removed
   */
  public static void remove(final ServerLevel realm, final int universe) {
    // Forgetting the throttle and both remembered texts makes the next tend run at once and
    // rewrite everything.
    LAST.remove(universe);
    SHOWN.remove(universe + "/board");
    SHOWN.remove(universe + "/seat");
    // Every display with the general tag within 200 blocks across and 400 up or down of the centre
    // is discarded, whatever role or universe tag it has.
    final Vec3 c = Vec3.m_82512_(Sanctuaries.centre(universe));
    for (final Display.TextDisplay e : realm.m_6443_(Display.TextDisplay.class,
        new net.minecraft.world.phys.AABB(c, c).m_82377_(200.0D, 400.0D, 200.0D),
        entity -> entity.m_19880_().contains(TAG))) {
      e.m_146870_();
    }
  }

  /**
   * For the admin command: how many displays stand at a role's spot, and what
   * the first one carries.
   *
   * @param realm the realm to inspect
   * @param universe the universe to inspect
   * @param role {@code board} or {@code seat}
   * @return a summary for the sender, or an empty string when none stands
   */
  public static String shown(final ServerLevel realm, final int universe, final String role) {
    // Any role other than seat is looked for at the board's spot, but the tag filter still uses
    // the role as given.
    final Vec3 at = "seat".equals(role) ? seatAt(universe) : boardAt(universe);
    final List<Display.TextDisplay> found = realm.m_6443_(Display.TextDisplay.class,
        new net.minecraft.world.phys.AABB(at, at).m_82400_(6.0D),
        e -> e.m_19880_().contains(TAG + "." + role));
    if (found.isEmpty()) return "";
    final CompoundTag nbt = new CompoundTag();
    found.get(0).m_20240_(nbt);
    // Two displays, for example, give 2x followed by the first one's text as stored in its data.
    return found.size() + "x " + nbt.m_128461_("text");
  }
}
