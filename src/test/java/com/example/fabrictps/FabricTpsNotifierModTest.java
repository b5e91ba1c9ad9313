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

    /** Starts the mod as the host does, alone: the listeners of earlier mods are dropped. */
    private void startMod(String config) throws Exception {
        Field listeners = Event.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(ServerTickEvents.END_SERVER_TICK)).clear();
        Files.deleteIfExists(configFile);
        if (config != null) {
            Files.writeString(configFile, config);
        }
        System.setProperty("fabrictps.discordUrl", "http://127.0.0.1:" + discord.getPort());
        new FabricTpsNotifierMod().onInitializeServer();
    }

    /** One 100-tick window; a few ms pass first, so the TPS is finite. */
    private void window() throws Exception {
        Thread.sleep(5);
        for (int i = 0; i < 100; i++) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(new MinecraftServer());
        }
    }

    private static String config(String token, String channel, double threshold) {
        return "{botToken: '" + token + "', channelId: '" + channel + "', message: 'TPS %.2f', tpsThreshold: " + threshold
                + ", cooldownSeconds: 300}";
    }

    @Test
    void serverStartCreatesOrKeepsConfig() throws Exception {
        startMod(null);
        assertEquals(JsonParser.parseString("{botToken: '', channelId: '', message: 'Server TPS is low: %.2f', tpsThreshold: 18.0, "
                + "cooldownSeconds: 300}"), JsonParser.parseString(Files.readString(configFile)));
        startMod(config("t", "1", 5));
        assertEquals(config("t", "1", 5), Files.readString(configFile));
        // An empty file stays empty and the defaults apply
        startMod("");
        window();
        assertEquals("", Files.readString(configFile));
    }

    @Test
    void lowTpsPostsOnceWithinCooldown() throws Exception {
        discord.enqueue(new MockResponse());
        startMod(config("tok", "42", 1e9));
        window();
        window();
        assertEquals(1, discord.getRequestCount());
        var request = discord.takeRequest();
        assertEquals("/api/v9/channels/42/messages", request.getPath());
        assertEquals("Bot tok", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        assertTrue(body.matches("\\{\\s*\"content\": \"TPS \\d+\\.\\d\\d\"\\s*}"), body);
    }

    @Test
    void nothingPostedAtThresholdOrWithoutTokenOrChannel() throws Exception {
        for (String config : List.of(config("tok", "42", 0), config("", "42", 1e9), config("tok", "", 1e9))) {
            startMod(config);
            window();
        }
        assertEquals(0, discord.getRequestCount());
    }

    @Test
    void failingAnswerIsTriedTwiceAndLogged() throws Exception {
        discord.enqueue(new MockResponse().setResponseCode(500));
        discord.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        discord.enqueue(new MockResponse());
        startMod(config("tok", "42", 1e9));
        var log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        window();
        System.setErr(err);
        assertEquals(2, discord.getRequestCount());
        assertTrue(log.toString().contains("(attempt 2): 500 - Server Error\nDiscord response body: down"), log.toString());
    }
}
