/*
 * Sends the fighter roster, as eras holding families holding branches, together with a fighter id
 * to preselect, when the mode screen opens. encode writes a count followed by that many entries at
 * each of the three levels, and the buffer constructor rebuilds the same nesting. handle opens the
 * screen on the client only.
 */
package com.cysator.arena.v2.net;

import com.cysator.arena.v2.TenkaichiRoster;
import com.cysator.arena.v2.client.ModeScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Open-time payload: the rosters plus the fighter to pre-select. */
public record OpenS2CPacket(List<TenkaichiRoster.Era> eras, String preselect) {

    public OpenS2CPacket(FriendlyByteBuf buf) {
        this(readEras(buf), buf.m_130277_());
    }

    private static List<TenkaichiRoster.Era> readEras(FriendlyByteBuf buf) {
        // Each level begins with its count, which also sizes the list; zero eras gives an empty
        // list.
        int manyEras = buf.m_130242_();
        List<TenkaichiRoster.Era> eras = new ArrayList<>(manyEras);
        for (int e = 0; e < manyEras; e++) {
            String eraName = buf.m_130277_();
            int manyFamilies = buf.m_130242_();
            List<TenkaichiRoster.Family> families = new ArrayList<>(manyFamilies);
            for (int f = 0; f < manyFamilies; f++) {
                String id = buf.m_130277_();
                String name = buf.m_130277_();
                int manyBranches = buf.m_130242_();
                List<TenkaichiRoster.Branch> branches = new ArrayList<>(manyBranches);
                for (int b = 0; b < manyBranches; b++) {
                    // The first string read is the branch id and the second is its label, matching
                    // the order encode writes them.
                    branches.add(new TenkaichiRoster.Branch(buf.m_130277_(), buf.m_130277_()));
                }
                // List.copyOf makes each received list unmodifiable, so the screen cannot change
                // the decoded roster.
                families.add(new TenkaichiRoster.Family(id, name, List.copyOf(branches)));
            }
            eras.add(new TenkaichiRoster.Era(eraName, List.copyOf(families)));
        }
        return List.copyOf(eras);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(eras.size());
        for (TenkaichiRoster.Era era : eras) {
            buf.m_130070_(era.name());
            buf.m_130130_(era.families().size());
            for (TenkaichiRoster.Family family : era.families()) {
                buf.m_130070_(family.id());
                buf.m_130070_(family.name());
                buf.m_130130_(family.branches().size());
                for (TenkaichiRoster.Branch branch : family.branches()) {
                    buf.m_130070_(branch.id());
                    buf.m_130070_(branch.label());
                }
            }
        }
        // A null preselect is sent as empty, so the reader always gets a string.
        buf.m_130070_(preselect == null ? "" : preselect);
    }

    /** Flat list of every branch id across all eras and families. */
    public List<String> ids() {
        // Walks eras, then families, then branches in list order, so ids come out in roster order
        // and duplicates are kept.
        List<String> out = new ArrayList<>();
        for (TenkaichiRoster.Era era : eras) {
            for (TenkaichiRoster.Family family : era.families()) {
                for (TenkaichiRoster.Branch branch : family.branches()) out.add(branch.id());
            }
        }
        return out;
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor runs the screen code only on the client, so a dedicated server never loads
        // ModeScreen.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ModeScreen.open(eras, preselect)));
        context.setPacketHandled(true);
    }
}
