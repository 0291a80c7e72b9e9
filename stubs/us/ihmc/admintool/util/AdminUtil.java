// Stand-in for an outside library that no registry serves.
package us.ihmc.admintool.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarFile;

public class AdminUtil {
    /** The Implementation-Version of the jar's manifest. */
    public static String getVersion(String jar) throws IOException {
        try (JarFile f = new JarFile(jar)) {
            return f.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
    }

    /** The main class name and the bytes of the jar. */
    public static Object[] getGui(String jar, String mainClass) throws IOException {
        return new Object[] {mainClass, Files.readAllBytes(Paths.get(jar))};
    }
}
