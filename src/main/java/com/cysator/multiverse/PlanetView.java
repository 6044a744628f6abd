/*
 * Carries one planet's display data over the network as a fixed sequence of fields. write lays the
 * fields down and read takes them back in exactly the same order, so a field added, removed or
 * moved must change both methods together.
 */
package com.cysator.multiverse;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * One planet as the server sends it to the client, with an optional note.
 */
public record PlanetView(
    long id,
    int universe,
    String name,
    String generatedName,
    String type,
    int tier,
    int x,
    int y,
    int z,
    boolean canonical,
    boolean landable,
    boolean destroyed,
    boolean protectedWorld,
    boolean explored,
    String population,
    String sovereignty,
    int sovereigntyColour,
    String regrowth,
    Component note
) {
  /**
   * Reads one row in the order {@link #write} puts it down; the five flags share one byte.
   */
  public static PlanetView read(final FriendlyByteBuf buf) {
    // Must match write field for field. The limits passed to the string reads are the same ones
    // write clips each value to.
    final long id = buf.readLong();
    final int universe = buf.m_130242_();
    final String name = buf.m_130136_(96);
    final String generated = buf.m_130136_(96);
    final String type = buf.m_130136_(64);
    final int tier = buf.m_130242_();
    final int x = buf.readInt();
    final int y = buf.readInt();
    final int z = buf.readInt();
    // Bits 1, 2, 4, 8 and 16 hold canonical, landable, destroyed, protectedWorld and explored. For
    // example, 19 (16 + 2 + 1) means canonical, landable and explored.
    final int flags = buf.readByte();
    final String population = buf.m_130136_(96);
    final String sovereignty = buf.m_130136_(128);
    final int colour = buf.readInt();
    final String regrowth = buf.m_130136_(32);
    // The leading boolean says whether a note follows. Without it, the note stays null.
    final Component note = buf.readBoolean() ? buf.m_130238_() : null;

    return new PlanetView(
        id, universe, name, generated, type, tier, x, y, z,
        (flags & 1) != 0,
        (flags & 2) != 0,
        (flags & 4) != 0,
        (flags & 8) != 0,
        (flags & 16) != 0,
        population, sovereignty, colour, regrowth, note
    );
  }

  public void write(final FriendlyByteBuf buf) {
    buf.writeLong(this.id);
    buf.m_130130_(this.universe);
    // Each string is clipped to the same limit read uses for that field. A null value goes out as
    // an empty string, so read never gives null for these fields.
    buf.m_130072_(clip(this.name, 96), 96);
    buf.m_130072_(clip(this.generatedName, 96), 96);
    buf.m_130072_(clip(this.type, 64), 64);
    buf.m_130130_(this.tier);
    buf.writeInt(this.x);
    buf.writeInt(this.y);
    buf.writeInt(this.z);

    // Packs the five flags into the low five bits. A planet that is only destroyed sends 4.
    buf.writeByte(
        (this.canonical ? 1 : 0)
            | (this.landable ? 2 : 0)
            | (this.destroyed ? 4 : 0)
            | (this.protectedWorld ? 8 : 0)
            | (this.explored ? 16 : 0)
    );
    buf.m_130072_(clip(this.population, 96), 96);
    buf.m_130072_(clip(this.sovereignty, 128), 128);
    buf.writeInt(this.sovereigntyColour);
    buf.m_130072_(clip(this.regrowth, 32), 32);

    // The presence flag lets a null note round-trip as null.
    buf.writeBoolean(this.note != null);
    if (this.note != null) {
      buf.m_130083_(this.note);
    }
  }

  /**
   * Gives the empty string for null and the first max characters of a longer value, so
   * clip("Vegeta", 3) gives "Veg". A value within the limit comes back as given.
   */
  static String clip(final String value, final int max) {
    if (value == null) {
      return "";
    }
    return value.length() > max ? value.substring(0, max) : value;
  }
}
