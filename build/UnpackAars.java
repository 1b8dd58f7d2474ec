import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build step: Maven puts no AAR on a class path. Unzips each AAR copied under target/aar/main
 * (or target/aar/test), extracts its classes.jar and libs/*.jar into target/classes (or
 * target/test-classes) and its res/ into target/aar/exploded/NAME/res for aapt.
 * It also makes the folders that aapt writes to, which aapt does not create.
 * Usage: java build/UnpackAars.java TARGET_DIR
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path target = Paths.get(args[0]);
        Files.createDirectories(target.resolve("generated-sources/r"));
        Files.createDirectories(target.resolve("aapt"));
        unpack(target.resolve("aar/main"), target.resolve("classes"), target);
        unpack(target.resolve("aar/test"), target.resolve("test-classes"), target);
    }

    static void unpack(Path aars, Path classes, Path target) throws IOException {
        if (!Files.isDirectory(aars)) return;
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : dir) {
                // the main AARs also land in the test scope's copy: unpack them once, into classes
                if (classes.endsWith("test-classes") && Files.exists(target.resolve("aar/main").resolve(aar.getFileName()))) continue;
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path exploded = target.resolve("aar/exploded").resolve(name);
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            extractJar(zip, classes);
                        } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
                            Path out = exploded.resolve(n);
                            Files.createDirectories(out.getParent());
                            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static void extractJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(new FilterInputStream(in) {
            @Override public void close() { }
        });
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
