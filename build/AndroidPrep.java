/*
 * All work happens in one pass of main, and its order matters. AARs are unpacked first because
 * their res directories feed the aapt link. R classes come after the link because they read the
 * R.txt it emits. unzip and jarsOf fill the shared classes tree, writeR turns R.txt rows into
 * Java, and deleteTree clears generated trees so output from an earlier run does not survive.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run with `java build/AndroidPrep.java BASEDIR TARGET FRAMEWORK_APK EXCLUDES`):
 * unpacks the AARs listed in TARGET/aars.txt and puts their classes in TARGET/classes, links the app's and
 * the libraries' resources with Debian's aapt into TARGET/resources.ap_, writes R for the app, for
 * com.melvinia.beacon.ui and for each library package, tells Robolectric where the resources are, and lays
 * TARGET/included-sources: links to every source below src/main/java and stubs that the exclusion list leaves in.
 */
public class AndroidPrep {
    static final String APP_PACKAGE = "com.torrovik.manager";
    static final String[] APP_R_PACKAGES = {APP_PACKAGE, "com.melvinia.beacon.ui"};

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        String framework = args[2];
        // A blank EXCLUDES argument gives an empty list, because the empty token left by splitting
        // is filtered out.
        List<String> excludes = Arrays.stream(args[3].trim().split("\\s+")).filter(s -> !s.isEmpty()).toList();

        Path classes = Files.createDirectories(target.resolve("classes"));
        Path aarDir = target.resolve("aars");
        List<Path> libraries = new ArrayList<>();
        // Entries are split on the platform path separator, as in a classpath; foo-1.2.aar unpacks
        // into aars/foo-1.2.
        for (String aar : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (aar.isBlank()) continue;
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarDir.resolve(name);
            // An unpacked AndroidManifest.xml marks the AAR as done, so later runs neither unzip
            // it again nor edit its resources a second time.
            if (!Files.exists(dir.resolve("AndroidManifest.xml"))) {
                unzip(Paths.get(aar), dir);
                rewriteResources(dir.resolve("res"));
            }
            // Jars are extracted on every run with existing files replaced, so a class found in
            // two jars comes from the one unpacked last.
            for (Path jar : jarsOf(dir)) unzip(jar, classes);
            libraries.add(dir);
        }

        Path res = base.resolve("src/main/res"), assets = base.resolve("src/main/assets");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path gen = target.resolve("generated-sources/r"), aaptOut = target.resolve("aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(aaptOut);
        // -m creates package directories under -J, and --output-text-symbols writes R.txt beside
        // them. --auto-add-overlay lets a later -S directory add resources that are absent from
        // earlier ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-F", target.resolve("resources.ap_").toString(),
                "-J", aaptOut.toString(), "--output-text-symbols", aaptOut.toString(),
                "--min-sdk-version", "21", "--target-sdk-version", "34"));
        // App resources go first because aapt gives the leftmost -S directory precedence, so they
        // win over same-named library resources.
        if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
        for (Path lib : libraries) if (Files.isDirectory(lib.resolve("res"))) cmd.addAll(List.of("-S", lib.resolve("res").toString()));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // A non-zero exit stops the build before any R is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Rows look like 'int id title 0x7f0b0001' or 'int[] styleable Box { 0x7f010001,
        // 0x7f010002 }'; the limit of 4 keeps the whole array text in the last field.
        List<String[]> symbols = Files.readAllLines(aaptOut.resolve("R.txt")).stream()
                .map(l -> l.split(" ", 4)).filter(a -> a.length == 4).toList();
        for (String pkg : APP_R_PACKAGES) writeR(gen, pkg, symbols, null);
        for (Path lib : libraries) {
            Path txt = lib.resolve("R.txt");
            String pkg = packageOf(lib.resolve("AndroidManifest.xml"));
            // A library whose package matches an app R package is skipped, because its R was
            // already written with every symbol.
            if (pkg == null || !Files.exists(txt) || Files.size(txt) == 0 || Arrays.asList(APP_R_PACKAGES).contains(pkg)) continue;
            Set<String> names = Files.readAllLines(txt).stream().map(l -> l.split(" ", 4))
                    .filter(a -> a.length == 4).map(a -> a[1] + "/" + a[2]).collect(Collectors.toSet());
            // The library's R.txt only picks names; the values come from this link, so library
            // code sees the same ids as resources.ap_.
            writeR(gen, pkg, symbols, names);
        }

        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools"));
        Files.writeString(config.resolve("test_config.properties"),
                "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                        + "\nandroid_custom_package=" + APP_PACKAGE + "\n");

        Path included = target.resolve("included-sources");
        deleteTree(included);
        List<PathMatcher> matchers = excludes.stream().map(g -> FileSystems.getDefault().getPathMatcher("glob:" + g)).toList();
        for (Path root : List.of(base.resolve("src/main/java"), base.resolve("stubs"))) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : files.filter(Files::isRegularFile).toList()) {
                    String n = f.getFileName().toString();
                    if (!n.endsWith(".java") && !n.endsWith(".kt")) continue;
                    Path rel = root.relativize(f);
                    if (matchers.stream().anyMatch(m -> m.matches(rel))) continue;
                    Path link = included.resolve(rel);
                    Files.createDirectories(link.getParent());
                    // Two files at the same relative path under both roots, neither of them
                    // excluded, make this throw FileAlreadyExistsException.
                    Files.createSymbolicLink(link, f.toAbsolutePath());
                }
            }
        }
    }

    /** Writes R for one package: every symbol of the link, or only those the library's own R.txt names. */
    static void writeR(Path gen, String pkg, List<String[]> symbols, Set<String> only) throws IOException {
        // TreeMap sorts the nested classes by type; rows within a type keep their R.txt order.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String[] s : symbols) {
            String type = s[1], name = s[2];
            // A styleable row is also kept when its name up to the first underscore is a listed
            // styleable, e.g. Box_android_text is kept for styleable/Box.
            if (only != null && !only.contains(type + "/" + name)
                    && !(type.equals("styleable") && only.contains("styleable/" + name.replaceAll("_.*", "")))) continue;
            String value = s[0].equals("int[]") ? "{ " + s[3].replaceAll("[{}]", "").trim() + " }" : s[3];
            types.computeIfAbsent(type, t -> new StringBuilder())
                    .append("    public static final ").append(s[0]).append(' ').append(name).append(" = ").append(value).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((t, body) -> out.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
        out.append("}\n");
        Path dir = Files.createDirectories(gen.resolve(pkg.replace('.', '/')));
        Files.writeString(dir.resolve("R.java"), out);
    }

    /** What aapt v1 can't read in newer library resources, rewritten in the unpacked copy. */
    static void rewriteResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(x -> x.toString().endsWith(".xml")).toList()) {
                String xml = Files.readString(f);
                // Drops format from <attr> entries that name an android: attribute, in either
                // order, e.g. <attr format="dimension" name="android:minHeight" becomes <attr
                // name="android:minHeight".
                String fixed = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                        .replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                if (!fixed.equals(xml)) Files.writeString(f, fixed);
            }
        }
    }

    static String packageOf(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." in the raw text; a missing file or attribute gives null,
        // and main then skips that library's R.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static List<Path> jarsOf(Path aar) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
        if (Files.isDirectory(aar.resolve("libs")))
            try (Stream<Path> s = Files.list(aar.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).forEach(jars::add); }
        return jars;
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                // Entries whose normalized path falls outside the target are skipped, as are the
                // jar manifest and the .SF, .RSA and .DSA signature files.
                if (!out.startsWith(into) || e.getName().matches("META-INF/(MANIFEST.MF|.*\\.(SF|RSA|DSA))")) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts a/b/c before a/b, so each directory is already empty when it is
            // deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x);
        }
    }
}
