/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: the ledger of god-ki form variants per race, group and form. */
package com.butterjaffa.noeabosses;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GodKiVariantLedger {
    /** The look of a variant: seven colours and a particle pattern. */
    public record VisualProfile(int hair, int eyes, int inner, int outer, int crown, int outlinePrimary,
                                int outlineSecondary, String particlePattern) {}

    /** One variant, keyed race/group/form. */
    public record Entry(String race, String group, String form, String name, String identity, String source,
                        VisualProfile visuals) {}

    private static final Map<String, Entry> ENTRIES = build();

    private GodKiVariantLedger() {}

    private static Map<String, Entry> build() {
        Map<String, Entry> entries = new LinkedHashMap<>();
        inspired(entries, "saiyan", "godforms", "ssgss", "Super Saiyan Blue", "noea_ssgss", "Noea",
                p(0x3FA9F5, 0x3FA9F5, 0x9FE8FF, 0x1F6FD0, 0xFFFFFF, 0x0F4FA0, 0x9FE8FF, "saiyan_blue"));
        inspired(entries, "saiyan", "godforms", "ssg", "Super Saiyan God", "noea_ssg", "Noea",
                p(0xD0304A, 0xD0304A, 0xFF9F5F, 0xE04A3A, 0xFFD0A0, 0xA02030, 0xFFB080, "saiyan_god"));
        return Collections.unmodifiableMap(entries);
    }

    private static void inspired(Map<String, Entry> entries, String race, String group, String form, String name,
                                 String identity, String source, VisualProfile visuals) {
        entries.put(race + '/' + group + '/' + form, new Entry(race, group, form, name, identity, source, visuals));
    }

    private static VisualProfile p(int hair, int eyes, int inner, int outer, int crown, int outlinePrimary,
                                   int outlineSecondary, String particlePattern) {
        return new VisualProfile(hair, eyes, inner, outer, crown, outlinePrimary, outlineSecondary, particlePattern);
    }

    public static Map<String, Entry> entries() { return ENTRIES; }

    public static Entry entry(String race, String group, String form) { return ENTRIES.get(race + '/' + group + '/' + form); }
}
