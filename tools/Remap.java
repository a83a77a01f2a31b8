// Build tool run by tools/prepare.sh: copies colorpicker 1.0.2's classes with the old support
// library's names turned into AndroidX ones, as Android's jetifier does.
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class Remap {
    /**
     * Old package prefixes in internal form, with slashes, each paired with its AndroidX one; for
     * example, android/support/v7/app/AppCompatActivity becomes
     * androidx/appcompat/app/AppCompatActivity.
     */
    private static final String[][] PREFIXES = {
            {"android/support/v7/app/", "androidx/appcompat/app/"},
            {"android/support/v4/graphics/", "androidx/core/graphics/"},
            {"android/support/v4/view/", "androidx/core/view/"},
            {"android/support/annotation/", "androidx/annotation/"}};

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // ClassRemapper calls this for each type name it meets, also inside descriptors.
                // The first matching prefix wins, and any other name is kept.
                for (String[] prefix : PREFIXES) {
                    if (name.startsWith(prefix[0])) return prefix[1] + name.substring(prefix[0].length());
                }
                return name;
            }
        };
        // args[0] is the jar to read; args[1] is the directory where the rewritten classes go, at
        // their jar paths.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Only classes are copied; other entries are dropped.
                if (!entry.getName().endsWith(".class")) continue;
                // Flags 0 keep the existing frames and stack sizes, which stay valid because only
                // names change.
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(in.readAllBytes()).accept(new ClassRemapper(writer, remapper), 0);
                Path out = Paths.get(args[1], entry.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, writer.toByteArray());
            }
        }
    }
}
