/*
 * Rewrites a jar so that every class reference under org/jetbrains/kotlin/com/intellij/ points to
 * com/intellij/ instead. It reads the path in the first argument and writes to the second. Class
 * files are parsed with ASM and passed through a ClassRemapper, which applies the anonymous
 * Remapper to each internal name. Every other entry is copied byte for byte under its own name.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/** Copies a compiler plugin built for kotlin-compiler-embeddable with com.intellij moved back. */
public class Relocate {
    public static void main(String[] args) throws Exception {
        String prefix = "org/jetbrains/kotlin/com/intellij/";
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Strips only the leading org/jetbrains/kotlin/, so
                // org/jetbrains/kotlin/com/intellij/psi/PsiFile becomes com/intellij/psi/PsiFile;
                // any other name comes back unchanged.
                return name.startsWith(prefix) ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // A fresh ZipEntry carries only the name, so entry times and other metadata from
                // the input are not carried over.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
    }
}
