/*
 * Reads four private FormSelectNode fields: cast a node to this interface and call the getters for
 * race, group, form and stack.
 */
package com.cysator.mixin.client;

import com.dragonminez.client.gui.radial.nodes.FormSelectNode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = FormSelectNode.class, remap = false)
public interface FormSelectNodeFieldsAccessor {
@Accessor(value = "race", remap = false)
String cysator$race();
@Accessor(value = "group", remap = false)
String cysator$group();
@Accessor(value = "form", remap = false)
String cysator$form();
@Accessor(value = "stack", remap = false)
boolean cysator$stack();
}
