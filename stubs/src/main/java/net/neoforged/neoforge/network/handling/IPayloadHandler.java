// Stand-in for the host (NeoForge 21.1): handles a payload that arrived.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
