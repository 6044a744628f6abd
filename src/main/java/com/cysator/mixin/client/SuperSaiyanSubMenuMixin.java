/*
 * Post-processes the list returned by RadialForms.superForms. Each form group head whose
 * lowercased group is a key of SUB_MENUS is rebuilt so the listed variant forms leave the group
 * and are attached to their parent form through a FormWithSubMenuNode. A rebuild flattens the
 * head's children, finds the parent and its variants, swaps the parent for the combined node, and
 * caps the result again with a MoreNode when it exceeds DMZ_CAP. Heads with no mapping, a missing
 * parent or no variants stay as they were.
 */
package com.cysator.mixin.client;

import com.cysator.client.radial.FormWithSubMenuNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.FormGroupHeadNode;
import com.dragonminez.client.gui.radial.nodes.FormSelectNode;
import com.dragonminez.client.gui.radial.nodes.MoreNode;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Folds selected form variants of a form group under their parent form as a sub-menu in the radial wheel.
 */
@Mixin(targets = "com.dragonminez.client.gui.radial.nodes.RadialForms", remap = false)
public abstract class SuperSaiyanSubMenuMixin {

    /** The parent form of a group and the forms that fold under it. */
    private record SubMenu(String parent, Set<String> under) {}

    /**
     * Keys and form ids are all lowercase because group() and form() lowercase their values before
     * any comparison.
     */
    private static final Map<String, SubMenu> SUB_MENUS = Map.of(
            "supersaiyan", new SubMenu("supersaiyan4", Set.of("supersaiyan4fp", "supersaiyan4lb")),
            "evolutionforms", new SubMenu("fifth", Set.of("fifthfullpower")),
            "bioevolution", new SubMenu("ultraperfect", Set.of("hyperperfect")));

    /** Entries shown on one wheel before the rest is folded into a MoreNode. */
    private static final int DMZ_CAP = 5;

    /**
     * Works on the static superForms return value; require = 0 lets loading continue if the method
     * is absent.
     */
    @Inject(method = "superForms", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void cysator$ssj4SubMenu(StatsData stats, CallbackInfoReturnable<List<RadialNode>> cir) {
        List<RadialNode> nodes = cir.getReturnValue();
        if (nodes == null || stats == null) return;
        List<RadialNode> rebuilt = new ArrayList<>(nodes.size());
        boolean changed = false;
        for (RadialNode node : nodes) {
            // Only group heads are looked up. group() takes a FormSelectNode, which the language
            // allows here only because FormGroupHeadNode is one.
            SubMenu menu = node instanceof FormGroupHeadNode head ? SUB_MENUS.get(group(head)) : null;
            RadialNode replaced = menu != null
                    ? cysator$regroup((FormGroupHeadNode) node, group((FormGroupHeadNode) node), menu, stats)
                    : null;
            // The list keeps its order: a rebuilt head takes the original head's position.
            rebuilt.add(replaced != null ? replaced : node);
            changed |= replaced != null;
        }
        // Only replace the list when a group was actually regrouped.
        if (changed) cir.setReturnValue(rebuilt);
    }

    /** Rebuilds a group head with the sub-menu forms folded under their parent; null when there is nothing to fold. */
    private static RadialNode cysator$regroup(FormGroupHeadNode head, String group,
                                                SubMenu menu, StatsData stats) {
        List<RadialNode> forms = new ArrayList<>();
        // Children are flattened first so forms that sat behind a MoreNode are found too; the cap
        // is applied again further down.
        flatten(head.children(stats), forms);
        FormSelectNode parent = null;
        List<RadialNode> sub = new ArrayList<>();
        for (RadialNode n : forms) {
            String form = form(n);
            // form() returns null for group heads, stacked nodes and non-select nodes, so those
            // never match. If the parent form appears twice, the last one found wins.
            if (menu.parent().equals(form)) parent = (FormSelectNode) n;
            else if (form != null && menu.under().contains(form)) sub.add(n);
        }
        // Nothing changes unless both the parent and at least one variant are present. For
        // example, supersaiyan4 without supersaiyan4fp or supersaiyan4lb makes this return null.
        if (parent == null || sub.isEmpty()) return null;
        List<RadialNode> rest = new ArrayList<>();
        for (RadialNode n : forms) {
            String form = form(n);
            // The identity check puts the combined node exactly where the parent stood; variants
            // are dropped and every other node keeps its order.
            if (n == parent) {
                FormSelectNodeFieldsAccessor p = (FormSelectNodeFieldsAccessor) parent;
                // The new node takes its race from the parent select node and its group from the
                // head.
                rest.add(new FormWithSubMenuNode(p.cysator$race(), group, menu.parent(), sub));
            } else if (!(form != null && menu.under().contains(form))) {
                rest.add(n);
            }
        }
        // Too many entries: keep the first ones and put everything behind a "more" node.
        if (rest.size() > DMZ_CAP) {
            // With 7 entries and a cap of 5, the first 4 stay and a MoreNode fills the fifth slot.
            // That MoreNode gets a copy of all 7 entries, including the 4 already shown.
            List<RadialNode> capped = new ArrayList<>(rest.subList(0, DMZ_CAP - 1));
            capped.add(new MoreNode("superforms:" + group, new ArrayList<>(rest)));
            rest = capped;
        }
        FormSelectNodeFieldsAccessor h = (FormSelectNodeFieldsAccessor) head;
        // The rebuilt head keeps the original head's race and form but takes the rebuilt list as
        // its children.
        return new FormGroupHeadNode(h.cysator$race(), group, h.cysator$form(), false, rest);
    }

    /** Collects the nodes, unpacking the options of "more" nodes, without duplicates. */
    private static void flatten(List<RadialNode> in, List<RadialNode> out) {
        // Only one level of MoreNode is unpacked, so a MoreNode inside another MoreNode's options
        // is added as a plain node. Duplicates are judged with List.contains, which compares by
        // equals.
        for (RadialNode n : in) {
            if (n instanceof MoreNode more) {
                for (RadialNode o : more.options()) if (!out.contains(o)) out.add(o);
            } else if (!out.contains(n)) out.add(n);
        }
    }

    private static String group(FormSelectNode node) {
        String g = ((FormSelectNodeFieldsAccessor) node).cysator$group();
        // Lowercases with Locale.ROOT so matching does not depend on the default locale; a null
        // group stays null.
        return g == null ? null : g.toLowerCase(Locale.ROOT);
    }

    private static String form(RadialNode node) {
        // Only plain, non-stacked form select nodes yield a form id; group heads, stacked nodes
        // and other node types yield null.
        if (!(node instanceof FormSelectNode select) || node instanceof FormGroupHeadNode
                || ((FormSelectNodeFieldsAccessor) select).cysator$stack()) return null;
        String f = ((FormSelectNodeFieldsAccessor) select).cysator$form();
        return f == null ? null : f.toLowerCase(Locale.ROOT);
    }
}
