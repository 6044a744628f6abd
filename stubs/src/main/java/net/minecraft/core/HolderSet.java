/* Stand-in for Minecraft (net.minecraft.core), which cannot be had here: registries that hold values by id and give them back. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/** A fixed list of holders. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();

    Holder<T> get(int i);

    @SafeVarargs
    static <T> HolderSet<T> m_205809_(Holder<T>... holders) {
        List<Holder<T>> list = List.of(holders);
        return new HolderSet<T>() {
            @Override public int size() { return list.size(); }
            @Override public Holder<T> get(int i) { return list.get(i); }
            @Override public Iterator<Holder<T>> iterator() { return list.iterator(); }
        };
    }
}
