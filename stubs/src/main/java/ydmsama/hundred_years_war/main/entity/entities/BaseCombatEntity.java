// Stand-in for Hundred Years War: a soldier, standing where it was raised, and the player it serves.
package ydmsama.hundred_years_war.main.entity.entities;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class BaseCombatEntity extends Entity {
    private final UUID owner;

    public BaseCombatEntity(Level level, UUID owner) {
        super(UUID.randomUUID(), level);
        this.owner = owner;
    }

    public UUID getOwnerUUID() { return owner; }
}
