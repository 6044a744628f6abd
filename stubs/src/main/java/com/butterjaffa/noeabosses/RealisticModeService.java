/* Stand-in for the Noea Bosses mod (com.butterjaffa.noeabosses), which cannot be had here: realistic mode, switched per server: on, it rescales the loaded DragonMineZ forms in place to their realistic multipliers, and the form skills' prices through RealisticFormEconomy; off, it puts them back. */
package com.butterjaffa.noeabosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;

import net.minecraft.server.MinecraftServer;

public final class RealisticModeService {
    private static final Map<MinecraftServer, Boolean> ENABLED = Collections.synchronizedMap(new WeakHashMap<>());
    /** The strength and defence multipliers of each rescaled form, and the prices of each repriced form skill, as they were. */
    private static final Map<FormConfig.FormData, Double[]> NORMAL_FORMS = new IdentityHashMap<>();
    private static final Map<List<Integer>, List<Integer>> NORMAL_PRICES = new IdentityHashMap<>();

    private RealisticModeService() {}

    public static boolean isEnabled(MinecraftServer server) { return Boolean.TRUE.equals(ENABLED.get(server)); }

    /** Switches the mode: the forms are put back, then, when on, rescaled; the number of forms rescaled comes back. */
    public static synchronized int setEnabled(MinecraftServer server, boolean on) {
        ENABLED.put(server, on);
        NORMAL_FORMS.forEach((form, normal) -> {
            form.setStrMultiplier(normal[0]);
            form.setDefMultiplier(normal[1]);
        });
        NORMAL_FORMS.clear();
        NORMAL_PRICES.forEach((prices, normal) -> { for (int i = 0; i < normal.size(); i++) prices.set(i, normal.get(i)); });
        NORMAL_PRICES.clear();
        if (!on) return 0;
        for (Map.Entry<String, Map<String, FormConfig>> race : ConfigManager.getAllForms().entrySet()) {
            race.getValue().forEach((group, forms) -> rescale(race.getKey(), group, forms));
        }
        ConfigManager.getAllStackForms().forEach((group, forms) -> rescale("", group, forms));
        boolean story = (Boolean) V1Config.value(V1Config.REALISM_STORY);
        for (String race : ConfigManager.getLoadedRaces()) {
            RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
            character.getFormSkillsCosts().forEach((skill, cost) -> {
                List<Integer> prices = cost.getPrices();
                if (prices == null) return;
                Integer[] realistic = RealisticFormEconomy.prices(race, skill, prices.toArray(new Integer[0]), true, story,
                        RealisticProgression.formPrice());
                NORMAL_PRICES.put(prices, new ArrayList<>(prices));
                for (int i = 0; i < prices.size() && i < realistic.length; i++) prices.set(i, realistic[i]);
            });
        }
        return NORMAL_FORMS.size();
    }

    /** Sets each form of a group to its realistic multiplier, where that is a number and not what it has. */
    private static void rescale(String race, String group, FormConfig forms) {
        if (forms.getForms() == null) return;
        forms.getForms().forEach((key, form) -> {
            double target = targetMultiplier(race, group, key, form.getName());
            if (!Double.isFinite(target) || Double.valueOf(target).equals(form.getStrMultiplier())
                    && Double.valueOf(target).equals(form.getDefMultiplier())) return;
            NORMAL_FORMS.put(form, new Double[] {form.getStrMultiplier(), form.getDefMultiplier()});
            form.setStrMultiplier(target);
            form.setDefMultiplier(target);
        });
    }

    /** The multiplier a form aims at under realistic mode: 50 times its stage within its group, squared (a race's first Super Saiyan x50). */
    public static double targetMultiplier(String race, String group, String key, String displayName) {
        FormConfig forms = race == null || race.isEmpty() ? ConfigManager.getAllStackForms().get(group) : ConfigManager.getFormGroup(race, group);
        int stage = forms == null || forms.getForms() == null ? 1 : Math.max(1, new ArrayList<>(forms.getForms().keySet()).indexOf(key) + 1);
        return 50.0 * stage * stage;
    }
}
