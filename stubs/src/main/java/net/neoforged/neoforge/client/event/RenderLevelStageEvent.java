// Stand-in for the host (NeoForge 21.1): posted at a stage of drawing the level, with the camera
// and the matrices it was drawn with.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    public enum Stage { AFTER_WEATHER }

    private final Stage stage;
    private final Matrix4f modelView, projection;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, Matrix4f modelView, Matrix4f projection, Camera camera) {
        this.stage = stage;
        this.modelView = modelView;
        this.projection = projection;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }

    public Matrix4f getModelViewMatrix() { return modelView; }

    public Matrix4f getProjectionMatrix() { return projection; }

    public Camera getCamera() { return camera; }
}
