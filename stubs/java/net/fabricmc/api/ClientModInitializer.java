// Plain stand-in for Fabric Loader's client entrypoint type; the launcher in stubs/ calls it.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
