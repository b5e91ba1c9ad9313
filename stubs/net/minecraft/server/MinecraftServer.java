// Stand-in for the Minecraft server with the Fabric loader: starts each server entrypoint that a
// fabric.mod.json on the classpath names, then runs the given ticks and ends.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.util.Collections;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public class MinecraftServer {
    /** Arguments: ms per tick, tick count. */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = MinecraftServer.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject entrypoints = JsonParser.parseString(new String(url.openStream().readAllBytes()))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
            for (var name : entrypoints.getAsJsonArray("server")) {
                Class<?> mod = Class.forName(name.getAsString(), true, loader);
                ((DedicatedServerModInitializer) mod.getDeclaredConstructor().newInstance()).onInitializeServer();
            }
        }
        MinecraftServer server = new MinecraftServer();
        for (int i = 0; i < Integer.parseInt(args[1]); i++) {
            Thread.sleep(Long.parseLong(args[0]));
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }
}
