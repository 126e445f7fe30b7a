import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: writes the classes of each AAR (its classes.jar and libs/*.jar) into a class
 * folder, since Maven puts no AAR on a class path. Arguments: pairs of AAR folder and target.
 */
public class UnpackAars {

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path aars = Paths.get(args[i]);
            Path target = Paths.get(args[i + 1]);
            if (!Files.isDirectory(aars)) {
                continue;
            }
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(aars, "*.aar")) {
                for (Path aar : dir) {
                    unpackAar(aar, target);
                }
            }
        }
    }

    private static void unpackAar(Path aar, Path target) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        unpackJar(in, target);
                    }
                }
            }
        }
    }

    private static void unpackJar(InputStream jar, Path target) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                continue;
            }
            Path out = target.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            try (OutputStream os = Files.newOutputStream(out)) {
                in.transferTo(os);
            }
        }
    }
}
