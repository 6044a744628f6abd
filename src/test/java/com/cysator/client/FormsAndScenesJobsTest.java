/*
 * The scene, form-look and outfit jobs, driven as the game drives them: packets from the
 * server through the mod's channel, ticks, Forge events posted as the game posts them, and, for the
 * jobs behind mixins, the woven target the mixin hooks.
 */
package com.cysator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.butterjaffa.noeabosses.client.FusionSceneClient;
import com.cysator.Play;
import com.cysator.UltraClientConfig;
import com.cysator.client.cutscene.EyeGlow;
import com.cysator.client.cutscene.Scene;
import com.cysator.client.cutscene.SceneActing;
import com.cysator.client.cutscene.SceneEyesLayer;
import com.cysator.client.cutscene.Stage;
import com.cysator.client.forms.FormParts;
import com.cysator.client.forms.FormPartsLayer;
import com.cysator.client.kai.KaiAttireClient;
import com.cysator.dev.SceneChecks;
import com.cysator.kai.KaiAttire;
import com.cysator.kai.KaiService;
import com.cysator.majin.AbsorptionRecorder;
import com.cysator.majin.AbsorptionState;
import com.cysator.majin.AbsorptionSync;
import com.cysator.net.TransformCutsceneS2CPacket;
import com.cysator.net.UltraNetwork;
import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.client.render.layer.DMZPlayerArmorLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Tests the jobs through the running client that Play hosts, so they share live game state. The
 * tests therefore put back what they change: they cancel scenes, turn off the fusion flag, restore
 * the resource manager and the config values, reset the Kai state and remove the absorption tag.
 * If a test left something behind, a later test would start with a scene, form or option already
 * in place.
 */
class FormsAndScenesJobsTest {

    /**
     * The client comes from Play's host on each call, so the result follows whatever instance the
     * host holds at that moment.
     */
    static Minecraft mc() {
        return Play.host().minecraft();
    }

    /**
     * Reads the field on each call rather than caching it, so every use sees the current local
     * player.
     */
    static LocalPlayer me() {
        return mc().f_91074_;
    }

    /** Starts a transformation scene for the player, as the server's TransformCutsceneS2CPacket does. */
    static Stage scene(String race, String group, String form, boolean first) {
        // Sends the packet to the server-side player through UltraNetwork, just as the server
        // would. The colour, the trailing flag and the two empty strings are passed as they stand.
        // The tick after it lets the client handle the packet before ownStage() is read, so the
        // returned stage is the one this packet started.
        UltraNetwork.toPlayer(Play.player(), new TransformCutsceneS2CPacket(me().m_19879_(), race, group, form,
                0xFFD700, first, false, "", ""));
        Play.run("tick");
        return TransformCutsceneClient.ownStage();
    }

    /** The scene lends the body's ki slot to its performance from the scenes' animation file, and gives it back. */
    @Test
    void aScenePerformanceTakesTheKiSlotAndGivesItBack() throws Exception {
        // Passing true as the fourth argument asks for the scene as a first transformation.
        Stage stage = scene("saiyan", "ssgrades", "supersaiyan", true);
        String act = stage.scene.animation();
        assertTrue(Scene.performanceKnown(act), act + " is in ultra_scenes.animation.json");
        // Checked straight after the tick. The slot already holds the act, while
        // SceneActing.performance is only asserted after the wait below.
        assertEquals(act, me().dragonminez$getCurrentPlayingAnimation(), "the ki slot plays the performance");
        assertEquals(1f, SceneActing.headWeight(me()), "SceneHeadMixin keeps the own head");
        // Waiting half a second of wall-clock time and then ticking once lets the check run that
        // fills SceneActing.performance. The stage's timing runs on real time, as the polling loop
        // in the next test also relies on.
        Thread.sleep(500);
        Play.run("tick");
        assertEquals(act, SceneActing.performance(me()), "past the check, the model is found playing it");
        // Cancelling by the player's m_19879_ value clears the performance and hands the slot
        // back. A handed-back slot holds the empty string, not null.
        TransformCutsceneClient.cancel(me().m_19879_());
        assertNull(SceneActing.performance(me()));
        assertEquals("", me().dragonminez$getCurrentPlayingAnimation(), "the slot is given back");
    }

    /** The stage lights the fighter's eyes, and the eyes layer DmzPlayerPartsLayerMixin adds draws them on the head. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void theStageLightsTheEyesAndTheLayerDrawsThem() throws Exception {
        // Uses the oozaru scene because it has an "eyes" mark. mark returns a negative value when
        // the mark is absent, and the assertion then fails with the scene's name as its message.
        Stage stage = scene("saiyan", "oozaru", "oozaru", true);
        int eyes = stage.scene.mark("eyes");
        assertTrue(eyes >= 0, stage.scene.name);
        while (stage.ms() < eyes + 400) Thread.sleep(20);
        // Posting the AFTER_PARTICLES stage event drives the stage for one frame, as the level
        // renderer would, and that is what sets EyeGlow for the player.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, null,
                new PoseStack(), new Matrix4f(), 0, 0f, mc().f_91063_.m_109153_()));
        assertNotNull(EyeGlow.of(me().m_19879_()), "the stage set the glow");

        // Builds a head bone with a single north-facing quad. Its corners run from (-4, 24, -4) to
        // (4, 32, -4) with normal (0, 0, -1), giving the layer a face to place the eyes on.
        GeoBone head = new GeoBone(null, "head");
        GeoVertex[] face = {new GeoVertex(new Vector3f(-4, 24, -4), 0, 0), new GeoVertex(new Vector3f(4, 24, -4), 0, 0),
            new GeoVertex(new Vector3f(4, 32, -4), 0, 0), new GeoVertex(new Vector3f(-4, 32, -4), 0, 0)};
        head.getCubes().add(new GeoCube(new GeoQuad[] {new GeoQuad(face, new Vector3f(0, 0, -1), Direction.NORTH)},
                Vec3.f_82478_, Vec3.f_82478_, new Vec3(8, 8, 8), 0, false));
        // A one-element array so the anonymous consumer can increment a counter captured from the
        // enclosing method. Each call to m_5752_ adds one.
        int[] vertices = {0};
        VertexConsumer count = new VertexConsumer() {
            @Override public void m_5752_() { vertices[0]++; }
        };
        // The renderer lambda returns null. renderForBone gets the head bone first, then render
        // runs. The buffer function returns the counting consumer for any render type, so any
        // vertex from either call raises the count.
        SceneEyesLayer layer = new SceneEyesLayer((GeoRenderer) () -> null);
        layer.renderForBone(new PoseStack(), me(), head, null, type -> count, null, 0f, 0, 0);
        layer.render(new PoseStack(), me(), null, null, type -> count, null, 0f, 0, 0);
        assertTrue(vertices[0] > 0, "the eyes were drawn");
        TransformCutsceneClient.cancel(me().m_19879_());
    }

    /** While a Noea fusion scene owns a camera held off the player, the first-person hand is not drawn. */
    @Test
    void theHandHidesUnderTheNoeaFusionCamera() throws Exception {
        // Waits up to 100 × 50 ms = 5 s for a scene left from another test to end. Otherwise that
        // scene's camera would cancel the hand and the first event would wrongly read as
        // cancelled.
        for (int i = 0; i < 100 && TransformCutsceneClient.playing(); i++) Thread.sleep(50);   // a scene's own camera hides the hand too
        var camera = mc().f_91063_.m_109153_();
        Vec3 was = camera.m_90583_();
        // Moves the camera off the player, offset by (0, 1, 5) from the point m_146892_ gives. The
        // first event then shows that this offset alone does not hide the hand.
        camera.setPosition(me().m_146892_().m_82520_(0, 1, 5), false);
        try {
            RenderHandEvent before = new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), null, 0, 0f, ItemStack.f_41583_);
            MinecraftForge.EVENT_BUS.post(before);
            // Only after the first post is the fusion flag turned on for the player's m_20148_
            // value, so the two events differ only in that flag.
            FusionSceneClient.set(me().m_20148_(), true);
            RenderHandEvent under = new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), null, 0, 0f, ItemStack.f_41583_);
            MinecraftForge.EVENT_BUS.post(under);
            assertFalse(before.isCanceled(), "a camera off the player alone keeps the hand");
            assertTrue(under.isCanceled());
        } finally {
            FusionSceneClient.set(me().m_20148_(), false);
            camera.setPosition(was, false);
        }
    }

    /** The scene self-check, run with the server-start self-test, reads the compositions through the client's checker. */
    @Test
    void theSceneSelfCheckReadsTheCompositionsThrough() {
        PrintStream err = System.err;
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Captures stderr, where SceneChecks.run writes its summary line. The finally restores the
        // old stream so later output is not swallowed.
        System.setErr(new PrintStream(copy, true, StandardCharsets.UTF_8));
        try {
            SceneChecks.run(Play.host().server());
        } finally {
            System.setErr(err);
        }
        // Takes the first line with the self-test marker. If there is none it becomes "", and the
        // assertion then fails and prints that empty line.
        String line = copy.toString(StandardCharsets.UTF_8).lines()
                .filter(l -> l.contains("[SelfTest] Transformation scenes")).findFirst().orElse("");
        assertTrue(line.contains("60 scenes read through") && line.contains("the same 8 times of 8"), line);
        // Only a run that reports an error also requires /cysator status to list the findings. A
        // clean run skips this check.
        if (line.contains("ERROR")) {
            assertTrue(Play.run("/cysator status").contains("Transformation scenes: ["), "the server-start run lists its findings");
        }
    }

    /** A form's parts come from form_parts/forms.json, read again after a resource reload, and the layer draws them in the form's colours. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void formPartsFollowTheTableAfterAReload() {
        var data = Play.character("saiyan");
        // The form must be active and synced to the client, because the table key
        // saiyan/ssgrades/supersaiyan is matched against it.
        data.getCharacter().setActiveForm("ssgrades", "supersaiyan");
        Play.sync();
        // Reads the parts once while the shipped resources are still in place, so what follows
        // tests a re-read after a reload rather than a first read.
        FormParts.of(me());
        ResourceManager shipped = mc().m_91098_();
        // One form with one part, "crest", and colour "a" = #12AB34. That colour is the one the
        // drawn bone must carry.
        String table = "{\"forms\":{\"saiyan/ssgrades/supersaiyan\":{\"parts\":[\"crest\"],\"a\":\"#12AB34\"}}}";
        mc().setResourceManager(new ResourceManager() {
            @Override public Optional<Resource> m_213713_(ResourceLocation at) {
                // Only the path is compared, so forms.json under any namespace gets the test
                // table. Every other lookup goes to the shipped manager.
                return at.m_135815_().equals("form_parts/forms.json")
                        ? Optional.of(new Resource(null, () -> new ByteArrayInputStream(table.getBytes(StandardCharsets.UTF_8))))
                        : shipped.m_213713_(at);
            }
            @Override public java.util.Set<String> getNamespaces() { return shipped.getNamespaces(); }
        });
        try {
            RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
            FormParts.Reload.registerFormPartsReload(reload);
            // Each registered listener is cast and reloaded against the swapped manager. A
            // listener of another kind would make the cast throw.
            reload.getListeners().forEach(l -> ((ResourceManagerReloadListener) l).onResourceManagerReload(mc().m_91098_()));

            // Bakes the tree body → part.crest → crest_a as FormParts.MODEL, so the layer has a
            // part bone with a child to draw.
            GeoBone body = new GeoBone(null, "body");
            GeoBone crest = new GeoBone(body, "part.crest");
            body.getChildBones().add(crest);
            crest.getChildBones().add(new GeoBone(crest, "crest_a"));
            GeckoLibCache.getBakedModels().put(FormParts.MODEL, new BakedGeoModel(List.of(body)));
            List<String> drawn = new ArrayList<>();
            DMZPlayerModel model = new DMZPlayerModel();
            GeoRenderer renderer = new GeoRenderer() {
                @Override public software.bernie.geckolib.model.GeoModel getGeoModel() { return model; }
                @Override public void renderRecursively(PoseStack pose, software.bernie.geckolib.core.animatable.GeoAnimatable a,
                        GeoBone bone, net.minecraft.client.renderer.RenderType type, net.minecraft.client.renderer.MultiBufferSource buffers,
                        VertexConsumer buffer, boolean again, float pt, int light, int overlay, float r, float g, float b, float alpha) {
                    // Records each bone it is asked to draw with its colour turned back to hex.
                    // For example, r = 18/255 gives Math.round(18.0) = 18 and prints as "12".
                    drawn.add(bone.getName() + String.format("#%02X%02X%02X", Math.round(r * 255), Math.round(g * 255), Math.round(b * 255)));
                }
            };
            new FormPartsLayer(renderer).renderForBone(new PoseStack(), me(), new GeoBone(null, "body"), null,
                    type -> new VertexConsumer() { }, null, 0f, 0, 0);
            // Only crest_a is drawn, in colour "a". Neither body nor the part.crest group bone
            // appears.
            assertEquals(List.of("crest_a#12AB34"), drawn);
        } finally {
            mc().setResourceManager(shipped);
            GeckoLibCache.getBakedModels().remove(FormParts.MODEL);
            data.getCharacter().clearActiveForm();
            Play.sync();
        }
    }

    /** With enlarging on, a small entity texture read through the resource manager comes out enlarged and is kept in hd_cache. */
    @Test
    @SuppressWarnings("unchecked")
    void aSmallEntityTextureIsEnlargedAndCached() throws Exception {
        // The finally sets the option to "never" afterwards.
        var mode = (ForgeConfigSpec.ConfigValue<String>) UltraClientConfig.SPEC.getValues().get("hd.enlargeSmallTextures");
        mode.set("always");
        try {
            BufferedImage small = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
            // Sets one opaque pixel per column along (x, x/2); x = 31 lands on row 15, so the line
            // spans the whole 32×16 image.
            for (int x = 0; x < 32; x++) small.setRGB(x, x / 2, 0xFFCC2222);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(small, "png", png);
            // A temporary folder laid out as a pack, so PathPackResources serves the PNG under the
            // dragonminez namespace.
            Path pack = Files.createTempDirectory("hd_probe");
            Path file = pack.resolve("assets/dragonminez/textures/entity/hd_probe.png");
            Files.createDirectories(file.getParent());
            Files.write(file, png.toByteArray());
            FallbackResourceManager resources = new FallbackResourceManager(PackType.CLIENT_RESOURCES, "dragonminez");
            resources.push(new PathPackResources("hd_probe", pack, false));
            // A client resource as FallbackResourceManager#getResource answers it, enlarged by HdResourceMixin.
            Optional<Resource> hd = resources.m_213713_(new ResourceLocation("dragonminez", "textures/entity/hd_probe.png"));
            BufferedImage big = ImageIO.read(hd.orElseThrow().m_215507_());
            // 256 × 128 is eight times 32 × 16 on each side.
            assertEquals(256, big.getWidth());
            assertEquals(128, big.getHeight());
            // The cache name is the SHA-1 hex of the original PNG bytes followed by "_v1.png".
            // Different input bytes give a different file.
            String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(png.toByteArray()));
            assertTrue(Files.isRegularFile(FMLPaths.GAMEDIR.get().resolve("cysator/hd_cache/" + key + "_v1.png")));
        } finally {
            mode.set("never");
        }
    }

    /** The Kai coat's state reaches the client, and the layer's recoloured trims texture is built. */
    @Test
    void theKaiCoatDyeReachesTheClient() {
        // Starts from a reset and rank 3 so the coat is worn. HUE_NEXT then changes its hue, and
        // the tick delivers the new state to the client.
        Play.run("/cysator test kai reset");
        Play.run("/cysator test kai rank 3");
        com.cysator.client.kai.KaiScreen.request(KaiService.Action.HUE_NEXT, 0);
        Play.run("tick");
        assertTrue(KaiAttire.worn(Play.player()));
        // The client's colour for the player's m_20148_ value must match the server's colour
        // exactly.
        assertEquals(KaiAttire.colour(Play.player()), KaiAttireClient.worn(me().m_20148_()));
        assertNotEquals(AngelAttireClient.FIXED, KaiAttireClient.trims(), "the trims were recoloured");
        Play.run("/cysator test kai reset");
    }

    /** An absorbed body's armour bones take the absorbed fighter's DragonMineZ chest piece. */
    @Test
    void anAbsorbedBodyWearsItsOutfit() throws Exception {
        Play.character("majin");
        // Clears any absorption tag left by an earlier run before recording a new one.
        Play.player().getPersistentData().m_128473_(AbsorptionState.TAG);
        Play.run("/cysator spawn saga_raditz");
        // Takes the first LivingEntity other than the player that the level query returns around
        // the player with a margin of 8.0. get(0) throws if the spawn produced none.
        LivingEntity raditz = Play.player().m_9236_().m_6443_(LivingEntity.class, Play.player().m_20191_().m_82400_(8.0),
                e -> e != Play.player()).get(0);
        // Records the absorption before m_146870_ is called on raditz, and the tick then brings
        // the state to the client.
        AbsorptionRecorder.record(Play.player(), raditz);
        raditz.m_146870_();
        Play.run("tick");
        try {
            // DMZPlayerArmorLayer#getArmorItemForBone finds nothing; AbsorbedPlayerArmorMixin answers the absorbed outfit.
            Method bone = DMZPlayerArmorLayer.class.getDeclaredMethod("getArmorItemForBone", GeoBone.class, AbstractClientPlayer.class);
            bone.setAccessible(true);
            // armorBody is the bone asked about. The expected chestplate shows that the absorbed
            // outfit is returned for it.
            ItemStack chest = (ItemStack) bone.invoke(new DMZPlayerArmorLayer(), new GeoBone(null, "armorBody"), me());
            assertEquals(new ResourceLocation("dragonminez", "raditz_armor_chestplate"), ForgeRegistries.ITEMS.getKey(chest.m_41720_()));
        } finally {
            // Removing the tag alone leaves the client's copy in place. The broadcast and tick
            // then carry the cleared state to the client.
            Play.player().getPersistentData().m_128473_(AbsorptionState.TAG);
            AbsorptionSync.broadcast(Play.player());
            Play.run("tick");
        }
    }
}
