// Stand-in for the host (Minecraft 1.21): a player's inventory; slots 0 to 8 are the hotbar.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOTS = 36;

    private final ItemStack[] items = new ItemStack[SLOTS];
    public ItemStack offhand = ItemStack.EMPTY;
    public int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    public ItemStack getSelected() { return items[selected]; }

    /** Puts the stack in the first empty slot, hotbar first; false when the inventory is full. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < SLOTS; i++) {
            if (items[i].isEmpty()) {
                items[i] = stack;
                return true;
            }
        }
        return false;
    }

    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        offhand = ItemStack.EMPTY;
    }
}
