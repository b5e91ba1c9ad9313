/*
 * Checks a server mod that measures tick rate and posts a Discord message when it is low. Each
 * test calls startMod to reset shared state, write the config and run the mod's init. A
 * MockWebServer stands in for Discord. Ticks are then fired by hand through the tick event, and
 * the test sleeps so that background posts land before requests are counted.
 */
package com.example.fabrictps;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FabricTpsNotifierModTest {
    private final Path configFile = FabricLoader.getInstance().getConfigDir().resolve("fabrictps_config.json");
    private final MockWebServer discord = new MockWebServer();

    @AfterEach
    void tearDown() throws Exception {
        discord.shutdown();
    }

    /** Starts the mod alone, as the host does. */
    private void startMod(String config) throws Exception {
        // END_SERVER_TICK is static and shared by every test, so clearing its private listener
        // list drops instances from earlier startMod calls that would otherwise also tick and
        // post.
        Field listeners = Event.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(ServerTickEvents.END_SERVER_TICK)).clear();
        Files.deleteIfExists(configFile);
        if (config != null) {
            Files.writeString(configFile, config);
        }
        // The system property points the mod's Discord base URL at the mock server's port.
        System.setProperty("fabrictps.discordUrl", "http://127.0.0.1:" + discord.getPort());
        new FabricTpsNotifierMod().onInitializeServer();
    }

    /** A first tick, a few ms so the TPS is finite, then 100 ticks. */
    private void window() throws Exception {
        for (int i = 0; i <= 100; i++) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(new MinecraftServer());
            // Only the first tick waits, so elapsed time is nonzero and TPS is finite. The other
            // 100 run back to back, giving a very high TPS, for example about 100 ticks in 5 ms is
            // about 20000.
            Thread.sleep(i == 0 ? 5 : 0);
        }
    }

    private static String config(String token, String channel, double threshold) {
        return "{botToken: '" + token + "', channelId: '" + channel + "', tpsThreshold: " + threshold + "}";
    }

    @Test
    void serverStartCreatesOrKeepsConfig() throws Exception {
        startMod(null);
        assertEquals(JsonParser.parseString("{botToken: '', channelId: '', message: 'Server TPS is low: %.2f', tpsThreshold: 18.0, "
                + "cooldownSeconds: 300}"), JsonParser.parseString(Files.readString(configFile)));
        startMod(config("t", "1", 5));
        assertEquals(config("t", "1", 5), Files.readString(configFile));
        // An empty or broken file is kept and the defaults apply
        for (String kept : List.of("", "{")) {
            startMod(kept);
            window();
            assertEquals(kept, Files.readString(configFile));
        }
    }

    @Test
    void lowTpsPostsOnceWithinCooldown() throws Exception {
        // Left-out keys keep defaults; ticks don't wait for Discord's answer
        startMod(config("tok", "42", 1e9));
        window();
        window();
        discord.enqueue(new MockResponse());
        Thread.sleep(1000);
        assertEquals(1, discord.getRequestCount());
        var request = discord.takeRequest();
        assertEquals("/api/v9/channels/42/messages", request.getPath());
        assertEquals("Bot tok", request.getHeader("Authorization"));
        assertTrue(request.getBody().readUtf8().matches("\\{\\s*\"content\": \"Server TPS is low: \\d+\\.\\d\\d\"\\s*}"));
    }

    @Test
    void nothingPostedAtThresholdOrWithoutTokenOrChannel() throws Exception {
        // Each config fails one condition: a threshold of 0, an empty token or an empty channel.
        for (String config : List.of(config("tok", "42", 0), config("", "42", 1e9), config("tok", "", 1e9))) {
            startMod(config);
            window();
        }
        // A slow start isn't low TPS
        startMod(config("tok", "42", 1000));
        // If this 500 ms gap counted, 100 ticks over 0.5 s would be 200 TPS, below 1000, and a
        // post would follow.
        Thread.sleep(500);
        window();
        Thread.sleep(1000);
        assertEquals(0, discord.getRequestCount());
    }

    @Test
    void failingAnswerIsTriedTwiceAndLogged() throws Exception {
        // Two queued 500 responses and a count of 2 show one retry, then no more.
        discord.enqueue(new MockResponse().setResponseCode(500));
        discord.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        startMod(config("tok", "42", 1e9));
        var log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        window();
        Thread.sleep(1000);
        System.setErr(err);
        assertEquals(2, discord.getRequestCount());
        assertTrue(log.toString().contains("(attempt 2): 500 - Server Error\nDiscord response body: down"), log.toString());
    }
}
