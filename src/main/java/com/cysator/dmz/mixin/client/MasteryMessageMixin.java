/*
 * Replaces the message shown when mastery blocks the next transformation, so that it names the
 * required forms. The HEAD injection runs a chain of guards: form mode must be selected, the next
 * form must be mastery-blocked, there must be a next candidate with a non-empty requisite, and at
 * least one requisite entry must parse. If any guard fails, the method returns and DMZ shows its
 * own message. Once all pass, it builds translated names with requisiteName, sends the new message
 * to the player and cancels the original.
 */
package com.cysator.dmz.mixin.client;

import com.dragonminez.client.events.ClientStatsEvents;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 下一形态被专精阻挡时，改为显示一条说明所需前置形态名字的提示，
 * 并取消 DMZ 原本的提示；无法解析前置形态时保留原提示。
 */
@Mixin(value = ClientStatsEvents.class, remap = false)
public abstract class MasteryMessageMixin {

    @Inject(method = "notifyMasteryBlocked", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void cysator$nameTheRequisite(StatsData data,
                                                  com.dragonminez.common.stats.character.Character character,
                                                  LocalPlayer player, CallbackInfo callback) {
        if (data.getStatus().getSelectedAction() != ActionMode.FORM) return;
        if (!TransformationsHelper.isNextFormMasteryBlocked(data)) return;

        FormConfig.FormData next = TransformationsHelper.getNextFormCandidate(data);
        if (next == null) return;
        String req = next.getFormRequisite();
        if (req == null || req.isEmpty()) return;

        String raceKey = character.getRaceName();
        Component nameText = requisiteName(raceKey, req, next.getFormRequisiteType());
        // A null here means no requisite entry had a valid "group.form" shape. In that case the
        // original message is kept, so the player is never left without a hint.
        if (nameText == null) return;

        // The active form's group is preferred. Without an active form, the selected group is used
        // to build the next form's translation key.
        String groupName = character.hasActiveForm() ? character.getActiveFormGroup() : character.getSelectedFormGroup();
        Component nextName = Component.m_237115_("race.dragonminez." + raceKey + ".form." + groupName + "." + next.getName());
        int threshold = next.getUnlockOnMastery();
        // The arguments go in the order threshold, requisite names, next form name, so the
        // placeholders in the translation must follow that order.
        Component message = Component.m_237110_("message.cysator.form.no_mastery_on",
                new Object[]{threshold, nameText, nextName});
        player.m_5661_(message, true);
        callback.cancel();
    }

    /**
     * 把逗号分隔的 "组.形态" 列表解析成翻译后的形态名；类型为 "any" 时用 "或" 连接，
     * 否则用 "和" 连接。没有有效条目时返回 null。
     */
    private static Component requisiteName(String raceKey, String csv, String type) {
        // Any type other than "any", null included, selects the "and" joiner; the comparison
        // ignores case.
        String join = "any".equalsIgnoreCase(type) ? "message.cysator.form.requisite_or"
                : "message.cysator.form.requisite_and";
        Component result = null;
        for (String token : csv.split(",")) {
            String ref = token.trim();
            int dot = ref.indexOf('.');
            // Entries with no dot, a leading dot or a trailing dot are skipped. For example,
            // "ssj.ssj2" gives group ssj and form ssj2, "a.b.c" gives group a and form b.c, and
            // both "ssj." and "ssj" are dropped.
            if (dot <= 0 || dot >= ref.length() - 1) continue;
            String group = ref.substring(0, dot);
            String formId = ref.substring(dot + 1);
            Component name = Component.m_237115_("race.dragonminez." + raceKey + ".form." + group + "." + formId);
            // The first valid name is used as is, and each later one is appended after the joiner
            // text. With the type "any", entries A, B and C read as A or B or C.
            result = (result == null) ? name
                    : result.m_6881_().m_7220_(Component.m_237115_(join)).m_7220_(name);
        }
        return result;
    }
}
