/*
 * Prepares Android resources and library classes so the app can be compiled and tested with
 * Robolectric outside the Android build. main unpacks each AAR through unpack and unzip, patches
 * its res folder with rewriteResources, then runs aapt once over the app's and libraries'
 * resources. The aapt text symbols feed libraryR, which writes an R per library package using the
 * app's final ids. The order matters: the per-library R files can only be written after aapt has
 * produced the merged symbol table.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's source launcher:
 * unpacks the AAR dependencies (classes into target/classes or target/test-classes, res into target/aar),
 * compiles the app's and the libraries' resources with aapt, writes R for the app and for each library,
 * and writes Robolectric's test_config.properties.
 *
 * Arguments: basedir aapt framework-res.apk aars-main.txt aars-test.txt
 */
public class AndroidPrep {
    static final String APP_PACKAGE = "com.alteren.osmobile";
    static final String EXTRA_PACKAGES = "com.alteren.osmobile.microcity";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String aapt = args[1];
        String frameworkRes = args[2];
        Path target = base.resolve("target");
        Path aarDir = target.resolve("aar");
        // Old unpacked AARs and generated R sources are removed first, so resources or R classes
        // from a dependency that was since dropped cannot leak into this build.
        deleteTree(aarDir);
        deleteTree(target.resolve("generated-sources/r"));

        List<Path> mainAars = readList(Paths.get(args[3]));
        Set<Path> testOnly = new LinkedHashSet<>(readList(Paths.get(args[4])));
        // An AAR on both lists is unpacked only once, into target/classes, so test-classes never
        // gets a second copy of it.
        testOnly.removeAll(mainAars);

        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> libraries = new LinkedHashMap<>();
        for (Path aar : mainAars) {
            Path out = unpack(aar, aarDir, target.resolve("classes"));
            Path res = out.resolve("res");
            if (Files.isDirectory(res)) {
                rewriteResources(res);
                resDirs.add(res);
            }
            String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
            // Only libraries with a manifest package and a non-empty R.txt get their own R later;
            // an AAR without resources is skipped.
            if (pkg != null && Files.exists(out.resolve("R.txt")) && Files.size(out.resolve("R.txt")) > 0) {
                libraries.put(pkg, out.resolve("R.txt"));
            }
        }
        for (Path aar : testOnly) {
            unpack(aar, aarDir, target.resolve("test-classes"));
        }

        Path genR = target.resolve("generated-sources/r");
        Path symbols = target.resolve("aapt");
        Files.createDirectories(genR);
        Files.createDirectories(symbols);
        // -m makes aapt write R.java under package folders in -J, and --auto-add-overlay lets the
        // later -S folders add resources the app does not define. The app's res comes first, ahead
        // of every library folder.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "--custom-package", APP_PACKAGE, "--extra-packages", EXTRA_PACKAGES,
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // The merged text symbols land in target/aapt/R.txt and the compiled resources in
        // target/resources.ap_; both paths are used again below.
        cmd.addAll(List.of("-J", genR.toString(), "--output-text-symbols", symbols.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Keys look like "int id foo" and values like "0x7f0a0001", so a library symbol is
        // resolved to the app's final id by the same three words.
        Map<String, String> values = readSymbols(symbols.resolve("R.txt"));
        for (Map.Entry<String, Path> lib : libraries.entrySet()) {
            String pkg = lib.getKey();
            Path dir = genR.resolve(pkg.replace('.', '/'));
            // A library whose package already has an R, hand-written under src/main/java or
            // written by aapt for the app or extra package, keeps it; writing a second one would
            // give a duplicate class.
            if (Files.exists(base.resolve("src/main/java").resolve(pkg.replace('.', '/')).resolve("R.java"))
                    || Files.exists(dir.resolve("R.java"))) {
                continue;
            }
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("R.java"), libraryR(pkg, lib.getValue(), values));
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The assets entry is written even when src/main/assets does not exist; the path is given
        // as it stands.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Reads one line of paths joined by the platform's path separator (":" on Unix, ";" on
     * Windows); a missing file or blank pieces give no entries.
     */
    static List<Path> readList(Path file) throws IOException {
        if (!Files.exists(file)) {
            return new ArrayList<>();
        }
        String text = Files.readString(file).trim();
        List<Path> list = new ArrayList<>();
        for (String s : text.split(File.pathSeparator)) {
            if (!s.isBlank()) {
                list.add(Paths.get(s.trim()));
            }
        }
        return list;
    }

    /** Unzips one AAR into aarDir/name and copies the classes of its jars into classesDir. */
    static Path unpack(Path aar, Path aarDir, Path classesDir) throws IOException {
        // The AAR is unpacked to aarDir/name with ".aar" cut off, for example lib-1.0.aar to
        // aarDir/lib-1.0, so two AARs with the same file name would share one folder.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path out = aarDir.resolve(name);
        unzip(Files.newInputStream(aar), out, n -> true);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) {
            jars.add(out.resolve("classes.jar"));
        }
        if (Files.isDirectory(out.resolve("libs"))) {
            try (Stream<Path> s = Files.list(out.resolve("libs"))) {
                s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // Jar manifests, signature files, module-info classes and multi-release copies are
            // left out, so the merged classes folder holds plain classes only.
            unzip(Files.newInputStream(jar), classesDir, n -> !(n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)") || n.endsWith("module-info.class")
                    || n.startsWith("META-INF/versions/")));
        }
        return out;
    }

    interface NameFilter {
        boolean accept(String name);
    }

    /**
     * Each accepted entry is copied from the current position of the zip stream, and an existing
     * file is replaced, so a later jar wins when two define the same class.
     */
    static void unzip(InputStream in, Path dest, NameFilter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!filter.accept(e.getName())) {
                    continue;
                }
                // After normalizing, an entry such as "../x" would point outside dest; such
                // entries are skipped instead of written.
                Path f = dest.resolve(e.getName()).normalize();
                if (!f.startsWith(dest)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(f);
                } else {
                    Files.createDirectories(f.getParent());
                    Files.copy(zip, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites library resources that aapt 1 can't read (aapt2-era constructs). */
    static void rewriteResources(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) {
            dirs = s.filter(Files::isDirectory).collect(Collectors.toList());
        }
        // Matches an API qualifier such as "-v31" in "values-v31" or "values-night-v30"; group 1
        // is the number and it must end the name or be followed by another qualifier.
        Pattern api = Pattern.compile("-v(\\d+)(-|$)");
        for (Path dir : dirs) {
            Matcher m = api.matcher(dir.getFileName().toString());
            // Folders for API 30 and up are deleted outright: values-v31 goes, drawable-v21 stays
            // and is patched below.
            if (m.find() && Integer.parseInt(m.group(1)) >= 30) {
                deleteTree(dir);
                continue;
            }
            boolean values = dir.getFileName().toString().startsWith("values");
            try (Stream<Path> s = Files.list(dir)) {
                for (Path f : s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String xml = Files.readString(f, StandardCharsets.UTF_8);
                    String fixed = xml;
                    if (values) {
                        // Turns a bare id tag into the item form, for example <id name="x"/> into
                        // <item type="id" name="x"/>.
                        fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        // Strips format from attributes that redeclare an android: attribute,
                        // whether format comes before or after the name.
                        fixed = fixed.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                        // A dimen whose text ends in "%", such as 50%, is rewritten as a fraction
                        // item.
                        fixed = fixed.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                    } else {
                        // In layout and other non-values files each "@id/" reference becomes
                        // "@+id/", so aapt creates the id if no values file declares it.
                        fixed = fixed.replace("\"@id/", "\"@+id/");
                    }
                    // Files are only rewritten when a replacement changed something, so untouched
                    // files keep their timestamps.
                    if (!fixed.equals(xml)) {
                        Files.writeString(f, fixed, StandardCharsets.UTF_8);
                    }
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) {
            return null;
        }
        // Takes the first package="..." attribute in the file; a manifest without one gives null,
        // and main then writes no R for that library.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** "type name" -> value, from aapt's text symbols ("int id foo 0x7f0a0001"). */
    static Map<String, String> readSymbols(Path file) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            // The limit of 4 keeps an array value such as "{ 0x7f010001, 0x7f010002 }" whole in
            // the last part even though it holds spaces.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) {
                map.put(parts[0] + " " + parts[1] + " " + parts[2], parts[3]);
            }
        }
        return map;
    }

    /** An R holding the library's own symbols (its R.txt) with the final values of the app's table. */
    static String libraryR(String pkg, Path libSymbols, Map<String, String> values) throws IOException {
        // A TreeMap sorts the nested classes by type name, so the generated source is the same on
        // every run.
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : Files.readAllLines(libSymbols)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 3) {
                continue;
            }
            String kind = parts[0], type = parts[1], name = parts[2];
            String value = values.get(kind + " " + type + " " + name);
            if (value == null) {
                // A symbol the app's table lacks still gets a field, 0 or an empty array, so
                // library code that refers to it still compiles.
                value = kind.equals("int[]") ? "{ }" : "0";
            }
            if (kind.equals("int[]")) {
                // Array values are turned into Java initializers, for example "{ 0x1, 0x2 }"
                // becomes "new int[] { 0x1, 0x2 }".
                value = "new int[] " + value;
            }
            classes.computeIfAbsent(type, t -> new StringBuilder())
                    .append("    public static final ").append(kind).append(' ').append(name)
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
            sb.append("  public static final class ").append(c.getKey()).append(" {\n")
                    .append(c.getValue()).append("  }\n");
        }
        return sb.append("}\n").toString();
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // Paths are sorted in reverse so each file and subfolder is deleted before the folder
            // that holds it, since a folder must be empty to be deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}
