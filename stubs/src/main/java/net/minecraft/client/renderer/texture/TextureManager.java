// Stand-in for the host (Minecraft 1.21): the client's textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Unknown ids give null here; the game instead registers a new SimpleTexture for them.
 */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(ResourceLocation id) {
        AbstractTexture t = textures.remove(id);
        if (t != null) t.close();
    }

    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }

    public int size() {
        return textures.size();
    }
}
