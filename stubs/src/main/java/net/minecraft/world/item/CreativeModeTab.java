// Stand-in for the host (Minecraft 1.21): a tab of the creative inventory.
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {}
}
