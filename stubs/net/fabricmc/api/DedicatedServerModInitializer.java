// Stand-in for the Fabric loader's server entrypoint type; the real one comes with the host.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
