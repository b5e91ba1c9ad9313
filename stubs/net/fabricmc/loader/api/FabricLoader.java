// Stand-in for the Fabric loader: only the config folder that the mod asks for.
package net.fabricmc.loader.api;

import java.io.File;
import java.nio.file.Path;

public class FabricLoader {
    public static FabricLoader getInstance() {
        return new FabricLoader();
    }

    /** The folder config under the server's run folder, created when missing. */
    public Path getConfigDir() {
        File dir = new File("config").getAbsoluteFile();
        dir.mkdirs();
        return dir.toPath();
    }
}
