// Stand-in for the host (Minecraft 1.21): the colour, underline and click and hover actions of chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer color, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, null, null);

    public Style withColor(ChatFormatting format) {
        return new Style(format.getColor(), underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(boolean on) {
        return new Style(color, on, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent click) {
        return new Style(color, underlined, click, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hover) {
        return new Style(color, underlined, clickEvent, hover);
    }

    public Style applyFormat(ChatFormatting format) {
        return format.isColor() ? withColor(format) : format == ChatFormatting.UNDERLINE ? withUnderlined(true) : this;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
