package com.example.fabrictps;

public class ModConfig {
    public String botToken;
    public String channelId;
    public String message;
    public double tpsThreshold;
    public long cooldownSeconds;

    /**
     * Gson reads the file onto these values, so absent keys keep them.
     */
    public static ModConfig defaultConfig() {
        ModConfig c = new ModConfig();
        c.botToken = "";
        c.channelId = "";
        c.message = "Server TPS is low: %.2f";
        c.tpsThreshold = 18.0;
        c.cooldownSeconds = 300;
        return c;
    }
}
