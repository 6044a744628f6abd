/*
 * Redirects the Collections.unmodifiableMap call inside GodKiVariantLedger.build. Just before the
 * ledger map is sealed, extra God Ki variants are written into the still-mutable map, and the same
 * unmodifiable wrapper is then returned. Every entry goes through ours, which calls the ledger's
 * own inspired only when the race/group/form key is absent, so a form the ledger already defines
 * keeps its original entry. A fixed list of forms across many races is added first. Whatever
 * RaceExtraForms.godKi supplies follows, each entry with a visual profile made through the
 * ledger's p.
 */
package com.cysator.mixin;

import com.butterjaffa.noeabosses.GodKiVariantLedger;
import com.cysator.form.RaceExtraForms;

import java.util.Collections;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Adds our forms to the God Ki variant ledger before it is sealed, skipping
 * any entry the ledger already holds.
 */
@Mixin(value = GodKiVariantLedger.class, remap = false)
public abstract class NoeaGodKiLedgerMixin {

    @Shadow
    private static void inspired(Map<String, GodKiVariantLedger.Entry> entries, String race, String group,
                                 String form, String name, String identity, String source,
                                 GodKiVariantLedger.VisualProfile visuals) {
        throw new AssertionError();
    }

    @Shadow
    private static GodKiVariantLedger.VisualProfile p(int hair, int eyes, int inner, int outer, int crown,
                                                      int outlinePrimary, int outlineSecondary, String particlePattern) {
        throw new AssertionError();
    }

    /**
     * Guards every addition. The key joins race, group and form with '/', e.g.
     * saiyan/supersaiyan/supersaiyan5 for the third entry below. inspired is called only when the
     * map lacks that key, so an entry the ledger built itself is never overwritten.
     */
    private static void ours(Map<String, GodKiVariantLedger.Entry> entries, String race, String group, String form,
                             String name, String identity, String source, GodKiVariantLedger.VisualProfile visuals) {
        if (!entries.containsKey(race + '/' + group + '/' + form)) {
            inspired(entries, race, group, form, name, identity, source, visuals);
        }
    }

    /**
     * Takes the map argument meant for unmodifiableMap, which is still mutable at that point, so
     * entries can be added before wrapping. With require = 0, build stays unchanged if the call is
     * not found.
     */
    @Redirect(method = "build", at = @At(value = "INVOKE",
            target = "Ljava/util/Collections;unmodifiableMap(Ljava/util/Map;)Ljava/util/Map;"), require = 0, remap = false)
    private static Map<String, GodKiVariantLedger.Entry> cysator$addOurForms(Map<String, GodKiVariantLedger.Entry> entries) {
        // Each call gives race, group, form key, display name, identity and source label. It then
        // gives the seven int colours in p's parameter order (hair, eyes, inner, outer, crown,
        // primary and secondary outline) and a particle pattern name.
        ours(entries, "saiyan", "supersaiyan", "supersaiyan4fp", "Super Saiyan 4 Full Power Blue",
                "cysator_ssj4_full_power_blue", "DMZ Ultra - SSJ4 Full Power composed with Blue",
                p(4578809, 16777215, 1490927, 7269375, 15990783, 2806256, 11139071, "saiyan_daima_blue"));
        ours(entries, "saiyan", "supersaiyan", "supersaiyan4lb", "Super Saiyan 4 Limit Breaker Blue",
                "cysator_ssj4_limit_breaker_blue", "DMZ Ultra - SSJ4 Limit Breaker composed with Blue",
                p(4524053, 16777215, 16717391, 16746190, 16777215, 16724573, 16752090, "saiyan_limit_breaker"));
        ours(entries, "saiyan", "supersaiyan", "supersaiyan5", "Super Saiyan 5 Divine",
                "cysator_ssj5_divine", "DMZ Ultra - Dragon Ball AF's Super Saiyan 5 with God Ki",
                p(15001836, 16765773, 14872560, 7269375, 16777215, 14606056, 16777215, "saiyan_beyond_god"));
        ours(entries, "saiyan", "legendaryforms", "ssjlegendary3", "Controlled Berserk 3",
                "cysator_controlled_berserk_3", "DMZ Ultra - Legendary Super Saiyan 3 in controlled berserk",
                p(10419795, 13172688, 3794538, 9187071, 15192575, 6484611, 14862591, "saiyan_controlled"));
        ours(entries, "saiyan", "legendaryforms", "ssjlegendary4", "Berserk Super Saiyan 4",
                "cysator_berserk_ssj4", "DMZ Ultra - Legendary Super Saiyan 4 in berserk rage",
                p(10419795, 16777215, 16717391, 9187071, 15192575, 16724573, 14862591, "saiyan_rage"));
        // These taimujin entries pair with NoeaGodKiRacesMixin, which adds taimujin to the races
        // the registry reads as God Ki races.
        ours(entries, "taimujin", "base", "base", "Taimu-jin Beyond God",
                "cysator_taimujin_beyond_god", "DMZ Ultra - Hit's race tempered with God Ki",
                p(14268671, 16770977, 10185727, 16765514, 16777215, 11563263, 16770977, "saiyan_beyond_god"));
        ours(entries, "taimujin", "taimujinforms", "chronofocus", "Divine Chrono Focus",
                "cysator_divine_chrono_focus", "DMZ Ultra - Chrono Focus composed with God Ki",
                p(12815349, 16756981, 11563263, 16743410, 16777215, 11563263, 16766970, "saiyan_controlled"));
        ours(entries, "taimujin", "taimujinforms", "timebreaker", "Divine Time Breaker",
                "cysator_divine_time_breaker", "DMZ Ultra - Time Breaker composed with God Ki",
                p(10120152, 13171455, 7333887, 10185727, 16777215, 7333887, 14744831, "saiyan_flare"));
        ours(entries, "taimujin", "taimujinforms", "eternalassassin", "Divine Eternal Assassin",
                "cysator_divine_eternal_assassin", "DMZ Ultra - Eternal Assassin composed with God Ki",
                p(5978790, 16771494, 16763200, 5978790, 16774084, 16763200, 16774084, "saiyan_limit_breaker"));
        ours(entries, "angel", "base", "base", "Angel Beyond God",
                "cysator_angel_beyond_god", "DMZ Ultra - an Angel tempered with God Ki",
                p(16054015, 15129855, 12165887, 10475775, 16777215, 12165887, 15267583, "saiyan_beyond_god"));
        ours(entries, "angel", "angelforms", "haloawakening", "Divine Halo Awakening",
                "cysator_divine_halo_awakening", "DMZ Ultra - Halo Awakening composed with God Ki",
                p(16054015, 14077183, 10475775, 13154559, 16777215, 10475775, 15398143, "saiyan_controlled"));
        ours(entries, "angel", "angelforms", "attendant", "Divine Attendant",
                "cysator_divine_attendant", "DMZ Ultra - Attendant's Poise composed with God Ki",
                p(16316671, 14735103, 12165887, 10475775, 16777215, 12165887, 16777215, "saiyan_flare"));
        ours(entries, "angel", "angelforms", "celestialguide", "Divine Celestial Guide",
                "cysator_divine_celestial_guide", "DMZ Ultra - Celestial Guide composed with God Ki",
                p(16777215, 15788799, 9423103, 12165887, 16777215, 9423103, 16777215, "saiyan_daima_blue"));
        // From here on there is one entry per further race, and each faces the same absent-key
        // check, so a key the ledger already holds is left as it is.
        ours(entries, "human", "superforms", "supernova", "Supernova Beyond God",
                "cysator_supernova_god", "DMZ Ultra - Supernova composed with God Ki",
                p(16774872, 16771494, 16763200, 16738883, 16777215, 16763200, 16774872, "saiyan_flare"));
        ours(entries, "namekian", "superforms", "dragonclan", "Dragon Clan Divine",
                "cysator_dragon_clan_god", "DMZ Ultra - Dragon Clan composed with God Ki",
                p(10289080, 16765514, 3793530, 16765514, 16777215, 3793530, 15925232, "saiyan_beyond_god"));
        ours(entries, "frostdemon", "evolutionforms", "fifthfullpower", "Fifth Full Power Divine",
                "cysator_fifth_full_power_god", "DMZ Ultra - Fifth Full Power composed with God Ki",
                p(13081599, 16722474, 10112511, 16727406, 16777215, 10112511, 16766970, "saiyan_dark_flare"));
        ours(entries, "bioandroid", "bioevolution", "hyperperfect", "Hyper Perfect Divine",
                "cysator_hyper_perfect_god", "DMZ Ultra - Hyper Perfect composed with God Ki",
                p(16770667, 5953535, 5953535, 16765514, 16777215, 5953535, 16770667, "saiyan_limit_breaker"));
        ours(entries, "majin", "pureforms", "primalmajin", "Primal Majin Divine",
                "cysator_primal_majin_god", "DMZ Ultra - Primal Majin composed with God Ki",
                p(16751587, 16726638, 16740304, 16765514, 16777215, 16740304, 16771062, "saiyan_rage"));
        ours(entries, "majin", "mimicforms", "supermajin", "Super Majin Divine",
                "cysator_super_majin_god", "DMZ Ultra - Super Majin composed with God Ki",
                p(16751587, 16726638, 16740304, 16774312, 16777215, 16774312, 16758527, "saiyan_rage"));
        ours(entries, "majin", "mimicforms", "extrasupermajin", "Extra Super Majin Divine",
                "cysator_extra_super_majin_god", "DMZ Ultra - Extra Super Majin composed with God Ki",
                p(16747007, 16726638, 16740304, 16774312, 16777215, 16747007, 16777215, "saiyan_flare"));
        ours(entries, "alien", "alienforms", "nebula", "Nebula Divine",
                "cysator_nebula_god", "DMZ Ultra - Nebula composed with God Ki",
                p(12109055, 16769681, 7044095, 12951800, 16777215, 9403391, 14866687, "saiyan_daima_blue"));
        ours(entries, "sphinxian", "sphinxianforms", "divinebeast", "Divine Beast Beyond God",
                "cysator_divine_beast_god", "DMZ Ultra - Divine Beast composed with God Ki",
                p(16771494, 4449921, 16765514, 14692607, 16777215, 16765514, 14692607, "saiyan_beyond_god"));
        ours(entries, "demon", "demonforms", "abyssalsovereign", "Abyssal Sovereign Divine",
                "cysator_abyssal_sovereign_god", "DMZ Ultra - Abyssal Sovereign composed with God Ki",
                p(16726586, 16726586, 9047838, 16738883, 16766935, 16726586, 1181194, "saiyan_berserk"));

        // God Ki variants declared by the extra race forms.
        for (RaceExtraForms.GodKi g : RaceExtraForms.godKi()) {
            // colors() must hold at least seven values, read as c[0] to c[6] in p's parameter
            // order. A shorter array throws ArrayIndexOutOfBoundsException out of build, since
            // nothing here catches it.
            final int[] c = g.colors();
            // The source label is derived from the name, so a form named Example Form gets the
            // source "DMZ Ultra - Example Form"; the identity comes straight from g.identity().
            ours(entries, g.race(), g.group(), g.form(), g.name(), g.identity(), "DMZ Ultra - " + g.name(),
                    p(c[0], c[1], c[2], c[3], c[4], c[5], c[6], g.pattern()));
        }
        // Performs the wrap the redirected call would have made, now over the enlarged map, so
        // build still returns an unmodifiable view.
        return Collections.unmodifiableMap(entries);
    }
}
