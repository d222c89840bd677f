// Stand-in for MineColonies: what it knows of one claimed chunk: the colony that owns it.
package com.minecolonies.api.colony.claim;

public interface IChunkClaimData {
    int getOwningColony();
}
