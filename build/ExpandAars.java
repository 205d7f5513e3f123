// Build step: expands each AAR that Maven copied into target/aars/<scope>/ onto the class path.
// compile/runtime AARs go to target/classes, test AARs to target/test-classes; res/ stays beside the AAR.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class ExpandAars {
    public static void main(String[] args) throws IOException {
        // The first argument is the Maven target directory; the aars folder is looked up inside
        // it.
        Path target = Paths.get(args[0]);
        Path aars = target.resolve("aars");
        if (!Files.isDirectory(aars)) return;
        try (DirectoryStream<Path> scopes = Files.newDirectoryStream(aars)) {
            for (Path scope : scopes) {
                if (!Files.isDirectory(scope)) continue;
                // A scope folder named "test" feeds test-classes, and any other name feeds
                // classes.
                Path classes = target.resolve(scope.getFileName().toString().equals("test") ? "test-classes" : "classes");
                try (DirectoryStream<Path> files = Files.newDirectoryStream(scope, "*.aar")) {
                    for (Path aar : files) expand(aar, classes);
                }
            }
        }
    }

    static void expand(Path aar, Path classes) throws IOException {
        String name = aar.getFileName().toString();
        // Drops the four-character ".aar" suffix, so "lib.aar" keeps its res files in the sibling
        // folder "lib".
        Path dir = aar.resolveSibling(name.substring(0, name.length() - 4));
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // Buffering the nested jar lets unjar close its own stream without closing the
                    // AAR stream, which still has entries to read.
                    unjar(new ByteArrayInputStream(in.readAllBytes()), classes);
                } else if (n.startsWith("res/")) {
                    // The entry keeps its full path, so "res/values/x.xml" lands at
                    // "lib/res/values/x.xml".
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void unjar(InputStream jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Only compiled classes go onto the class path; other jar entries are skipped.
                if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                Path out = classes.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // When two jars hold the same class, the one copied later replaces the earlier
                // file.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
