/* Stand-in for the game mod DragonMineZ (com.dragonminez.client.gui.buttons), which cannot be had here:
   a button drawn from a texture with a text label, built with its Builder. */
package com.dragonminez.client.gui.buttons;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Builder setters store position, size (20 by 20 unless set), texture, message and press action,
 * and build() passes them to the constructor; in this stub textureCoords and textureSize ignore
 * their arguments.
 */
public class TexturedTextButton extends Button {
    private final ResourceLocation texture;

    protected TexturedTextButton(int x, int y, int width, int height, Component message, Button.OnPress onPress, ResourceLocation texture) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.texture = texture;
    }

    public ResourceLocation getTexture() { return texture; }

    public static class Builder {
        private int x, y, width = 20, height = 20;
        private Component message = Component.m_237119_();
        private Button.OnPress onPress = b -> { };
        private ResourceLocation texture;

        public Builder position(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder texture(ResourceLocation texture) { this.texture = texture; return this; }
        public Builder textureCoords(int u, int v, int hoverU, int hoverV) { return this; }
        public Builder textureSize(int width, int height) { return this; }
        public Builder message(Component message) { this.message = message; return this; }
        public Builder onPress(Button.OnPress onPress) { this.onPress = onPress; return this; }
        public TexturedTextButton build() { return new TexturedTextButton(x, y, width, height, message, onPress, texture); }
    }
}
