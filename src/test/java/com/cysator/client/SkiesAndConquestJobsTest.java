/*
 * Client jobs around a planet campaign and the skies: the plant key, the camera's
 * jolts, the claimed world's sky and monument, the world card, the prop renderer, and the skies of
 * the sanctuaries, Planet Vegeta and deep space. Driven as the game would: packets from the server,
 * ticks, held keys, and the Forge events the renderer posts (this host draws no world).
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.Play;
import com.cysator.UltraClientConfig;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.conquest.ConquestMarkers;
import com.cysator.client.conquest.ConquestPropRenderer;
import com.butterjaffa.noeabosses.client.DeepSpaceTargetHud;
import com.cysator.client.divine.DivineRealmSky;
import com.cysator.client.space.SpaceSky;
import com.cysator.client.space.SpaceVisuals;
import com.cysator.client.vegeta.VegetaSky;
import com.cysator.conquest.Conquest;
import com.cysator.conquest.ConquestEntities;
import com.cysator.conquest.ConquestPropEntity;
import com.cysator.divine.Domains;
import com.cysator.divine.Sanctuaries;
import com.cysator.net.ConquestFxS2CPacket;
import com.cysator.net.ConquestS2CPacket;
import com.cysator.net.ConquestSitesS2CPacket;
import com.cysator.net.ConquestWorldS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.vegeta.VegetaWorld;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SkiesAndConquestJobsTest {

    static Minecraft mc() {
        return Play.host().minecraft();
    }

    static void fromServer(Object packet) {
        UltraNetwork.toPlayer(Play.player(), packet);
        Play.run("tick");
        Play.run("tick");
    }

    /** A mission readout from the server: the given phase and objective. */
    static ConquestS2CPacket mission(int phase, int objective) {
        return new ConquestS2CPacket(phase, 77L, "Kanassa", 1, 7, 0, 0, false, 1, 3, 0, 2, objective, 0, 1,
                0, 0, 60, 0, "", "", 1000, 0, 0, 0, 0, "", 0xFF4040);
    }

    /** The player's world standing for the planet they stand on: claimed by "Dev", its standard at. */
    static ConquestWorldS2CPacket claimed(Vec3 at) {
        return new ConquestWorldS2CPacket(77L, "Kanassa", 7, 2, "Dev", 0xFF2020, 3, 0, true,
                at.f_82479_, at.f_82480_, at.f_82481_, 0);
    }

    /** Moves the player into a dimension and lets the client follow. */
    static void into(ResourceKey<Level> dimension, double x, double y, double z) {
        var p = Play.player();
        p.m_8999_(p.m_20194_().m_129880_(dimension), x, y, z, 0f, 0f);
        mc().m_91152_(null);
        Play.run("tick");
    }

    static ViewportEvent.ComputeFogColor fogOf(float r, float g, float b) {
        var event = new ViewportEvent.ComputeFogColor(mc().f_91063_, mc().f_91063_.m_109153_(), 0.0, r, g, b);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Sets a switch of the client config, as the options page does. */
    static void option(String path, boolean on) {
        Play.host();
        assertTrue(UltraClientConfig.setSwitch(path, on), path);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
    }

    @AfterEach
    void quiet() {
        mc().f_91066_.f_92095_.m_7249_(false);
        fromServer(mission(ConquestS2CPacket.CLEAR, 0));
        fromServer(new ConquestWorldS2CPacket(Long.MIN_VALUE, "", 0, 0, "", 0, 0, 0, false, 0, 0, 0, 0));
        fromServer(new ConquestSitesS2CPacket(1L, List.of()));
    }

    /** Holding Use beside the flag on the plant objective marks the player as planting on
     *  the server; letting go unmarks them. */
    @Test
    void holdingUseAtTheFlagPlantsIt() throws Exception {
        var at = Play.player().m_20182_();
        fromServer(new ConquestSitesS2CPacket(1L, List.of(new ConquestSitesS2CPacket.Site(ConquestSitesS2CPacket.FLAG,
                at.f_82479_ + 2, at.f_82480_, at.f_82481_, 2f, 0, false))));
        fromServer(mission(ConquestS2CPacket.UPDATE, 5));
        assertTrue(ConquestMarkers.flag() != null);
        var holding = Conquest.class.getDeclaredField("HOLDING");
        holding.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<UUID> planters = (Set<UUID>) holding.get(null);
        UUID me = Play.player().m_20148_();

        mc().f_91066_.f_92095_.m_7249_(true);
        Play.run("tick 2");
        assertTrue(planters.contains(me), "the server counts the player as planting");
        mc().f_91066_.f_92095_.m_7249_(false);
        Play.run("tick 2");
        assertFalse(planters.contains(me), "letting go stops it");
    }

    /** A champion's surge near the player jolts the camera and narrows the view; a fall
     *  slows the client's clock. */
    @Test
    void aSurgeJoltsTheCameraAndAFallSlowsTime() throws Exception {
        var at = Play.player().m_20182_();
        fromServer(new ConquestFxS2CPacket(ConquestFxS2CPacket.SURGE, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0));
        var camera = mc().f_91063_.m_109153_();
        var angles = new ViewportEvent.ComputeCameraAngles(mc().f_91063_, camera, 0.0, 0f, 0f, 0f);
        var fov = new ViewportEvent.ComputeFov(mc().f_91063_, camera, 0.0, 70.0, true);
        pause(30);
        MinecraftForge.EVENT_BUS.post(angles);
        MinecraftForge.EVENT_BUS.post(fov);
        assertTrue(angles.getRoll() != 0f || angles.getPitch() != 0f, "the camera wobbles");
        assertTrue(fov.getFOV() < 70.0, "the view narrows: " + fov.getFOV());

        fromServer(new ConquestFxS2CPacket(ConquestFxS2CPacket.CHAMPION_FALLS, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0));
        var timer = Minecraft.class.getDeclaredField("timer");
        timer.setAccessible(true);
        var pace = net.minecraft.client.Timer.class.getDeclaredField("msPerTick");
        pace.setAccessible(true);
        assertTrue(pace.getFloat(timer.get(mc())) > 50f, "the clock runs slow");
        pause(600);
        Play.run("tick");
        assertEquals(50f, pace.getFloat(timer.get(mc())), 0.01f, "and comes back");
    }

    /** With conquest.cameraShake off the same surge leaves the camera alone. */
    @Test
    void cameraShakeOffKeepsTheCameraStill() {
        option("conquest.cameraShake", false);
        try {
            pause(900); // earlier jolts have run out
            var at = Play.player().m_20182_();
            fromServer(new ConquestFxS2CPacket(ConquestFxS2CPacket.SURGE, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0));
            var angles = new ViewportEvent.ComputeCameraAngles(mc().f_91063_, mc().f_91063_.m_109153_(), 0.0, 0f, 0f, 0f);
            var fov = new ViewportEvent.ComputeFov(mc().f_91063_, mc().f_91063_.m_109153_(), 0.0, 70.0, true);
            MinecraftForge.EVENT_BUS.post(angles);
            MinecraftForge.EVENT_BUS.post(fov);
            assertEquals(0f, angles.getRoll());
            assertEquals(70.0, fov.getFOV());
        } finally {
            UltraClientConfig.setSwitch("conquest.cameraShake", true);
        }
    }

    /** On a claimed world the aurora fades in and the fog leans toward the holder's colour;
     *  with conquest.claimedSky off the fog is left alone. */
    @Test
    void aClaimedWorldTintsTheSky() {
        Play.away(() -> {
            into(DeepSpaceTravel.PLANET_SURFACE, 0.5, 80, 0.5);
            fromServer(claimed(new Vec3(40, 80, 40)));
            for (int i = 0; i < 8; i++) {
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, null,
                        new PoseStack(), new org.joml.Matrix4f(), 0, 0f, mc().f_91063_.m_109153_()));
                pause(60);
            }
            var fog = fogOf(0.5f, 0.5f, 0.5f);
            assertTrue(fog.getRed() > 0.5f && fog.getBlue() < 0.5f, "the fog leans red: " + fog.getRed() + "," + fog.getBlue());
            option("conquest.claimedSky", false);
            try {
                assertEquals(0.5f, fogOf(0.5f, 0.5f, 0.5f).getRed());
            } finally {
                UltraClientConfig.setSwitch("conquest.claimedSky", true);
            }
        });
    }

    /** Standing at the standard of a claimed world shows who claimed it and since when. */
    @Test
    void theMonumentPlateNamesTheHolder() {
        Play.away(() -> {
            into(DeepSpaceTravel.PLANET_SURFACE, 0.5, 80, 0.5);
            // The console shows the HUD only when it changes and the plate fades in on the wall clock, so
            // what the player sees is read from the tick that brings the packet on, for 60 ticks at most.
            UltraNetwork.toPlayer(Play.player(), claimed(Play.player().m_20182_().m_82520_(2, 0, 0)));
            String title = Component.m_237110_("hud.cysator.monument.claimed", "Dev").getString();
            String seen = "";
            for (int i = 0; i < 60 && !seen.contains(title); i++) {
                pause(50);
                seen += Play.run("tick");
            }
            assertTrue(seen.contains(title), seen);
            assertTrue(seen.contains(Component.m_237110_("hud.cysator.monument.since", 3, "Kanassa").getString()), seen);
        });
    }

    /** Noea's HUD draws its surface panel (private in DeepSpaceTargetHud), which ExpeditionPanelScaleMixin brackets. */
    static void surfacePanel(GuiGraphics g) throws Exception {
        Method draw = DeepSpaceTargetHud.class.getDeclaredMethod("drawSurfacePanel", GuiGraphics.class, Font.class);
        draw.setAccessible(true);
        draw.invoke(null, g, mc().f_91062_);
    }

    /** Noea's surface panel gives way to the world card; with worldCard off the panel is drawn
     *  (shrunk) and the pose is put back after it. */
    @Test
    void theWorldCardTakesThePanelsPlace() throws Exception {
        var g = new GuiGraphics(mc(), mc().m_91269_().m_110104_());
        String unnamed = Component.m_237115_("hud.cysator.worldcard.unnamed").getString();
        boolean shown = false;
        // The card fades in over a third of a second of frames.
        for (int frame = 0; frame < 12 && !shown; frame++) {
            GuiGraphics.beginFrame();
            surfacePanel(g);
            shown = GuiGraphics.currentFrame().stream().anyMatch(d -> d.text().equals(unnamed));
            pause(60);
        }
        assertTrue(shown, GuiGraphics.currentFrame().toString());

        option("conquest.worldCard", false);
        try {
            GuiGraphics.beginFrame();
            surfacePanel(g);
            assertFalse(GuiGraphics.currentFrame().stream().anyMatch(d -> d.text().equals(unnamed)), "no card");
            assertEquals(1f, g.m_280168_().m_85850_().m_252922_().m00(), 1e-4f);
        } finally {
            UltraClientConfig.setSwitch("conquest.worldCard", true);
        }
    }

    /** The conquest prop gets its own renderer, which builds its geometry. */
    @Test
    void conquestPropsAreDrawn() {
        var event = new EntityRenderersEvent.RegisterRenderers();
        ConquestPropRenderer.Registration.registerConquestRenderers(event);
        var renderer = event.getRenderers().get(ConquestEntities.prop()).m_174009_(EntityRendererProvider.Context.ofClient());
        assertInstanceOf(ConquestPropRenderer.class, renderer);
        var prop = new ConquestPropEntity(ConquestEntities.prop(), Play.player().m_9236_());
        prop.setKind(ConquestPropEntity.CAGE);
        int[] vertices = {0};
        VertexConsumer counter = new VertexConsumer() {
            @Override
            public void m_5752_() {
                vertices[0]++;
            }
        };
        MultiBufferSource buffers = type -> counter;
        ((ConquestPropRenderer) renderer).m_7392_(prop, 0f, 0f, new PoseStack(), buffers, 0xF000F0);
        assertTrue(vertices[0] > 24, "geometry built: " + vertices[0]);
    }

    /** A sanctuary has its own sky: the dome replaces the vanilla sky, the fog takes the
     *  domain's haze and is pushed out; divine.sanctuarySkies off gives the plain sky back. */
    @Test
    void aSanctuaryHasItsOwnSky() {
        var event = new RegisterDimensionSpecialEffectsEvent();
        DivineRealmSky.Registration.register(event);
        var sky = event.getEffects().get(new ResourceLocation("cysator", "divine_realms"));
        assertInstanceOf(DivineRealmSky.class, sky);
        var camera = mc().f_91063_.m_109153_();
        Vec3 before = camera.m_90583_();
        Play.away(() -> {
            into(Sanctuaries.DIMENSION, 4096, 80, 0);
            camera.setPosition(new Vec3(4096, 81.6, 0), false);
            try {
                int haze = DivineRealmSky.haze(Domains.of(1));
                assertNotEquals(0, haze, "a sky that is not black");
                var fog = fogOf(0f, 0f, 0f);
                assertEquals((haze >> 16 & 255) / 255f, fog.getRed(), 1e-4f);
                assertEquals((haze & 255) / 255f, fog.getBlue(), 1e-4f);
                var distance = new ViewportEvent.RenderFog(mc().f_91063_, camera, 0.0, FogRenderer.FogMode.FOG_TERRAIN, 20f, 90f);
                MinecraftForge.EVENT_BUS.post(distance);
                assertTrue(distance.isCanceled() && distance.getFarPlaneDistance() >= 520f);
                assertTrue(sky.renderSky(mc().f_91073_, 0, 0f, new PoseStack(), camera, new org.joml.Matrix4f(), false, () -> {}));

                option("divine.sanctuarySkies", false);
                try {
                    var plain = fogOf(0f, 0f, 0f);
                    assertEquals(0f, plain.getRed() + plain.getGreen() + plain.getBlue());
                    assertFalse(sky.renderSky(mc().f_91073_, 0, 0f, new PoseStack(), camera, new org.joml.Matrix4f(), false, () -> {}));
                } finally {
                    UltraClientConfig.setSwitch("divine.sanctuarySkies", true);
                }
            } finally {
                camera.setPosition(before, false);
            }
        });
    }

    /** Planet Vegeta has its own sky: the dome replaces the vanilla one and the fog takes its
     *  red horizon, which it does not do elsewhere. */
    @Test
    void vegetaHasItsOwnSky() {
        var event = new RegisterDimensionSpecialEffectsEvent();
        VegetaSky.Registration.register(event);
        var sky = event.getEffects().get(new ResourceLocation("cysator", "planet_vegeta"));
        assertInstanceOf(VegetaSky.class, sky);
        assertEquals(0f, fogOf(0f, 0f, 1f).getRed(), "not on Vegeta: untouched");
        Play.away(() -> {
            into(VegetaWorld.DIMENSION, 0.5, 90, 0.5);
            var fog = fogOf(0f, 0f, 1f);
            assertTrue(fog.getRed() > fog.getBlue(), "a red horizon: " + fog.getRed() + "," + fog.getBlue());
            assertTrue(sky.renderSky(mc().f_91073_, 0, 0f, new PoseStack(), mc().f_91063_.m_109153_(),
                    new org.joml.Matrix4f(), false, () -> {}));
        });
    }

    /** What the Noea look mixins hand over is drawn with the mod's shaders (the
     *  black hole, a body on the sky, the starfield), and each option gives Noea's own back. */
    @Test
    void spaceBodiesAndSkyAreTakenOver() {
        assertTrue(SpaceVisuals.blackHole(new PoseStack(), 4f, 10f, 42L, true), "NoeaBlackHoleLook cancels Noea's hole");
        assertEquals(1f, CinemaShaders.singularity.m_173356_("Flat").values()[0]);
        assertTrue(SpaceSky.draw(new PoseStack(), 1f), "NoeaCosmosSky cancels Noea's sky");
        assertEquals(1f, CinemaShaders.starfield.m_173356_("Visibility").values()[0]);

        try {
            option("space.upgradeSpaceVisuals", false);
            option("space.upgradeSkyBackground", false);
            assertFalse(SpaceVisuals.blackHole(new PoseStack(), 4f, 10f, 42L, true));
            assertFalse(SpaceSky.draw(new PoseStack(), 1f));
        } finally {
            UltraClientConfig.setSwitch("space.upgradeSpaceVisuals", true);
            UltraClientConfig.setSwitch("space.upgradeSkyBackground", true);
        }
    }
}
