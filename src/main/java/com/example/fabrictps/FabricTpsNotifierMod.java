/*
 * Watches a dedicated server's tick rate and posts a Discord channel message when it runs low.
 * onInitializeServer loads the JSON config and registers onServerTick for the end of every server
 * tick. Every 100 counted ticks, onServerTick turns wall-clock time into ticks per second. If that
 * rate is under the threshold and the cooldown has passed, it formats the message and hands it to
 * sendDiscordMessage on a new thread, which posts it with up to two attempts.
 */
package com.example.fabrictps;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FabricTpsNotifierMod implements DedicatedServerModInitializer {
    private static final File CONFIG_FILE =
            new File(FabricLoader.getInstance().getConfigDir().toFile(),
                     "fabrictps_config.json");
    /**
     * The instance creator makes Gson build each ModConfig from defaultConfig() and then overwrite
     * only the fields present in the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(ModConfig.class, (InstanceCreator<ModConfig>) type -> ModConfig.defaultConfig()).create();
    private ModConfig config;

    private AtomicInteger tickCount = new AtomicInteger(0);
    private long lastTime;
    /**
     * Starting at zero means the first low reading passes the cooldown check at once.
     */
    private long lastNotificationTime = 0;

    private final OkHttpClient httpClient;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public FabricTpsNotifierMod() {
        // Initialize HTTP client
        this.httpClient = new OkHttpClient();
    }

    @Override
    public void onInitializeServer() {
        // Load or create config
        loadOrCreateConfig();
        // Register server tick event
        ServerTickEvents.END_SERVER_TICK.register(server -> onServerTick(server));
    }

    private void onServerTick(MinecraftServer server) {
        // The first tick starts the first window
        if (lastTime == 0) {
            // This tick only opens the window and is not counted, so each window measures ticks
            // after its start time.
            lastTime = System.currentTimeMillis();
            return;
        }
        int ticks = tickCount.incrementAndGet();
        if (ticks >= 100) {
            long now = System.currentTimeMillis();
            long deltaMs = now - lastTime;
            // Example: 100 ticks over 6250 ms gives 100 / 6.25 = 16.0 TPS, under the default 18.0,
            // so a notification is considered.
            double tps = ticks / (deltaMs / 1000.0);
            tickCount.set(0);
            lastTime = now;

            if (tps < config.tpsThreshold) {
                // Integer division truncates, so 299999 ms counts as 299 seconds and is still
                // suppressed by a 300-second cooldown.
                if ((now - lastNotificationTime) / 1000 >= config.cooldownSeconds) {
                    String content = String.format(config.message, tps);
                    // The HTTP call blocks, so it runs off the tick thread. The cooldown restarts
                    // whether or not the send later succeeds.
                    new Thread(() -> sendDiscordMessage(content)).start();
                    lastNotificationTime = now;
                }
            }
        }
    }

    private void loadOrCreateConfig() {
        if (CONFIG_FILE.exists()) {
            try (FileReader fr = new FileReader(CONFIG_FILE)) {
                config = GSON.fromJson(fr, ModConfig.class);
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                config = ModConfig.defaultConfig();
            }
            // An empty config file parses to null
            if (config == null) {
                config = ModConfig.defaultConfig();
            }
        } else {
            config = ModConfig.defaultConfig();
            // A missing file is created with the defaults so they can be edited. A write failure
            // is only logged, and the in-memory defaults stay in use.
            try (FileWriter fw = new FileWriter(CONFIG_FILE)) {
                fw.write(GSON.toJson(config));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendDiscordMessage(String content) {
        // The default token and channel are empty, so nothing is sent until both are configured.
        if (config.botToken == null || config.channelId == null ||
            config.botToken.isEmpty() || config.channelId.isEmpty()) {
            return;
        }
        // The base address can be replaced with the fabrictps.discordUrl system property, and it
        // defaults to the public Discord host.
        String url = System.getProperty("fabrictps.discordUrl", "https://discord.com") + "/api/v9/channels/" + config.channelId + "/messages";
        String payload = GSON.toJson(new DiscordMessage(content));

        RequestBody body = RequestBody.create(JSON, payload);
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bot " + config.botToken)
                .header("User-Agent", "Fabric-TPS-Notifier (github.com/example)")
                .post(body)
                .build();

        int maxAttempts = 2;
        // Attempts run back to back with no delay. A success returns at once. Non-success codes
        // and exceptions are logged, with the response body or stack trace only on the last
        // attempt.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    return; // Success
                } else {
                    System.err.println("Discord message failed (attempt " + attempt + "): " +
                            response.code() + " - " + response.message());
                    if (attempt == maxAttempts) {
                        String respBody = response.body() != null ? response.body().string() : "";
                        System.err.println("Discord response body: " + respBody);
                    }
                }
            } catch (Exception e) {
                System.err.println("Error sending Discord message (attempt " + attempt + ") at " + Instant.now() + ": " + e.getMessage());
                if (attempt == maxAttempts) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gson serializes this as a JSON object with a single content field, which is the body posted
     * to the channel.
     */
    static class DiscordMessage {
        final String content;
        DiscordMessage(String content) {
            this.content = content;
        }
    }
}
