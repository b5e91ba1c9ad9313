// Stand-in for the Fabric loader: only the config folder that the mod asks for, ./config.
package net.fabricmc.loader.api;

import java.io.File;
import java.nio.file.Path;

public class FabricLoader {
    public static FabricLoader getInstance() {
        return new FabricLoader();
    }

    public Path getConfigDir() {
        File dir = new File("config").getAbsoluteFile();
        dir.mkdirs();
        return dir.toPath();
    }
}
