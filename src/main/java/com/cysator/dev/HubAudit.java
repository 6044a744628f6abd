/*
 * Builds a fixed screenshot script for the Divine hub page and hands each step to a Sink, which
 * decides when and how the steps run. The steps set up a Saiyan in Universe 7 and reset the client
 * view. They then open the page at Kai rank 0, at Kai rank 4 with a moved balance and Angel rank
 * 2, and at GUI scales 2 and 4, before setting everything back.
 */
package com.cysator.dev;

import com.cysator.divine.DivineHub;
import com.cysator.divine.UniverseBalance;
import com.cysator.kai.KaiService;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/**
 * The screenshots of the Divine hub page, as a script of timed steps handed to a
 * {@link Sink}.
 */
public final class HubAudit {

    /**
     * Numbers shot names in the order they are built. With the steps shown, the names are
     * hub_01_unbegun, hub_02_kai, hub_03_s2 and hub_04_s4.
     */
    private static int shots;

    private HubAudit() {}

    private static String name(String what) {
        return String.format(Locale.ROOT, "hub_%02d_%s", ++shots, what);
    }

    /** Sets the GUI scale and resizes the display to it. */
    private static void scale(int guiScale) {
        var mc = Minecraft.m_91087_();
        mc.f_91066_.m_231928_().m_231514_(guiScale);
        mc.m_5741_();
    }

    private static void ask(ServerPlayer player) {
        DivineHub.send(player);
    }

    public static void script(Sink sink) {
        // Names are made while the script is assembled, not when a step runs, so this reset
        // restarts the numbering at 01 each time the script is built.
        shots = 0;

        // A fresh Saiyan in Universe 7, made an operator, with no Kai rank yet.
        sink.step(40, null, p -> {
            AuditServer.character(p, "saiyan", "male", 0);
            AuditServer.stage(p);
            p.f_8924_.m_6846_().m_5749_(p.m_36316_());
            KaiService.assign(p, 7, 0);
        }, () -> {
            // The HUD shown, first person, and no screen open.
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.m_91152_(null);
        });
        // Thirty ticks after the setup, the page is sent to the player and the shot hub_01_unbegun
        // is named.
        sink.step(30, name("unbegun"), HubAudit::ask, null);

        // Kai rank 4, the balance of Universe 7 moved both ways, and Angel rank 2.
        sink.step(10, null, p -> {
            KaiService.assign(p, 7, 4);
            var u = UniverseBalance.get(p.f_8924_);
            // Universe 7's balance gets +6.0 and then -3.0, so the page shows movement in both
            // directions.
            u.add(7, 6.0, "kai.garden", p.m_36316_().getName());
            u.add(7, -3.0, "destroyer.erasure", "Beerus");
            p.f_8924_.m_129892_().m_230957_(
                    p.m_20203_().m_81325_(4), "cysator test angel rank 2");
        }, () -> Minecraft.m_91087_().m_91152_(null));
        sink.step(30, name("kai"), HubAudit::ask, null);

        // The same page at GUI scales 2 and 4.
        for (int guiScale : new int[]{2, 4}) {
            sink.step(10, null, null, () -> {
                scale(guiScale);
                Minecraft.m_91087_().m_91152_(null);
            });
            sink.step(30, name("s" + guiScale), HubAudit::ask, null);
        }

        // Everything set back: Kai rank, Angel rank and the automatic GUI scale.
        sink.step(10, null, p -> {
            KaiService.assign(p, 7, 0);
            p.f_8924_.m_129892_().m_230957_(
                    p.m_20203_().m_81325_(4), "cysator test angel reset");
        }, () -> {
            scale(0);
            Minecraft.m_91087_().m_91152_(null);
        });
    }

    /** Takes one step: a wait in ticks, an optional shot name, server-side and client-side work. */
    @FunctionalInterface
    public interface Sink {
        /**
         * shot is null for steps that take no picture, and either setup or finish may be null.
         */
        void step(int ticks, String shot, Consumer<ServerPlayer> setup, Runnable finish);
    }
}
