/* Stand-in for Minecraft (net.minecraft.server.level), which cannot be had here: a kind of chunk ticket. */
package net.minecraft.server.level;

import java.util.Comparator;

import net.minecraft.core.BlockPos;

public class TicketType<T> {
    public static final TicketType<BlockPos> f_9447_ = new TicketType<>("portal", Comparator.comparingLong(BlockPos::m_121878_), 300);

    private final String name;
    /**
     * The game orders and expires tickets by these; this stub never reads them.
     */
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int timeout) { return new TicketType<>(name, comparator, timeout); }

    @Override public String toString() { return name; }
}
