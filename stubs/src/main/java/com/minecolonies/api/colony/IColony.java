// Stand-in for MineColonies: a colony: its id, name, centre (the town hall) and team colour.
package com.minecolonies.api.colony;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;

public interface IColony {
    int getID();

    String getName();

    BlockPos getCenter();

    ChatFormatting getTeamColonyColor();
}
