/* Stand-in for Minecraft Forge (net.minecraftforge.network), which cannot be had here: opens a menu on the server and,
 * through the client connection (NetworkRegistry's delivery), the same menu with its screen on the one client. */
package net.minecraftforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class NetworkHooks {
    private static final Map<MenuType<?>, IContainerFactory<?>> FACTORIES = new WeakHashMap<>();
    private static int nextContainerId;

    /** Called by IForgeMenuType.create: the factory that reads a menu type's extra data on the client. */
    public static synchronized void rememberFactory(MenuType<?> type, IContainerFactory<?> factory) {
        FACTORIES.put(type, factory);
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> { });
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        // Ids come from one counter shared by all players, cycling 1 to 100, not from each
        // player's own counter as in Forge.
        int id = nextContainerId = nextContainerId % 100 + 1;
        AbstractContainerMenu menu = containerSupplier.m_7208_(id, player.m_150109_(), player);
        if (menu == null) return;
        ByteBuf raw = Unpooled.buffer();
        extraDataWriter.accept(new FriendlyByteBuf(raw));
        // Unlike Forge, the extra data's size is not checked, and no menu init or open event
        // follows setting the menu.
        player.f_36096_ = menu;
        Component title = containerSupplier.m_5446_();
        MenuType<?> type = menu.m_6772_();
        if (NetworkRegistry.getConnectedPlayer() != player) return;
        NetworkRegistry.deliver(() -> openOnClient(type, id, title, raw));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void openOnClient(MenuType type, int id, Component title, ByteBuf raw) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc == null ? null : mc.f_91074_;
        if (player == null) return;
        IContainerFactory<?> factory;
        synchronized (NetworkHooks.class) {
            factory = FACTORIES.get(type);
        }
        AbstractContainerMenu menu = factory != null ? factory.create(id, player.m_150109_(), new FriendlyByteBuf(raw))
                : type.m_39985_(id, player.m_150109_());
        Screen screen = MenuScreens.create(type, menu, player.m_150109_(), title);
        player.f_36096_ = menu;
        if (screen != null) mc.m_91152_(screen);
    }
}
