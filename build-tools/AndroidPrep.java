/*
 * Runs once per build and works in a fixed order. It reads the two AAR lists in the target dir and
 * unpacks each AAR, copying its jar classes into classes or test-classes. It collects resource
 * dirs and manifest packages from the runtime AARs, then runs aapt once to build resources.ap_ and
 * the R sources. Last, it writes the test properties that point at that package. aapt can only run
 * after every runtime AAR is unpacked, since it reads their res dirs and needs their packages for
 * --extra-packages.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling: unpacks the AARs that Maven resolved, puts their
 * classes beside the app's (test-only AARs beside the tests), links the app's and the libraries'
 * resources with Debian's aapt into one resource package, writes R for the app and every library
 * package, and writes Robolectric's test config.
 *
 * Arguments: project dir, target dir, framework-res.apk.
 */
public class AndroidPrep {
    static final String APP_PACKAGE = "brarevo.minecraft.modsforminecraftpe.world";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        String framework = args[2];
        List<Path> runtime = readList(target.resolve("aar-runtime.txt"));
        List<Path> test = readList(target.resolve("aar-test.txt"));
        // An AAR on both lists counts as runtime only, so its classes go to classes and are not
        // copied again into test-classes.
        test.removeAll(runtime);

        List<String> resDirs = new ArrayList<>();
        // Listed first so that when aapt finds the same resource in several -S dirs, the app's own
        // copy takes precedence over the libraries'.
        resDirs.add(base.resolve("src/main/res").toString());
        // The TreeSet drops duplicate packages and keeps them sorted, so the --extra-packages
        // argument is the same on every run.
        Set<String> packages = new TreeSet<>();
        for (Path aar : runtime) {
            Path dir = unpack(aar, target, target.resolve("classes"));
            // Every runtime AAR's package gets an R class, including the support libraries whose
            // res is left out below.
            packages.add(packageOf(dir));
            // The support libraries that material-dialogs brings clash with androidx's resources
            // of the same names: their R classes take androidx's ids instead of their own res.
            boolean support = aar.toString().contains(File.separator + "com" + File.separator + "android" + File.separator + "support" + File.separator);
            Path res = dir.resolve("res");
            // A missing or empty res dir is not passed, so aapt only gets -S dirs that hold
            // something.
            if (!support && Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                resDirs.add(res.toString());
            }
        }
        for (Path aar : test) {
            unpack(aar, target, target.resolve("test-classes"));
        }
        // aapt already writes R for the manifest's package, so it is dropped here in case an AAR
        // declares the same package.
        packages.remove(APP_PACKAGE);

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        // -f overwrites an old resources.ap_, -m makes package dirs under -J, and --extra-packages
        // writes the merged ids again into an R for each library package. -I gives aapt the
        // framework's android: resources to link against.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-F", apk.toString(), "-J", rDir.toString(), "-m",
                "--extra-packages", String.join(":", packages)));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // Assets are optional; -A is added only when the dir exists.
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build before
        // the test config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Written under generated-test-resources at the com/android/tools path where Robolectric
        // looks for its config.
        Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        // Points the tests at the package aapt just built, with APP_PACKAGE as the R package.
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", APP_PACKAGE);
        props.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
        try (OutputStream out = Files.newOutputStream(config)) {
            props.store(out, null);
        }
    }

    /**
     * Expects one line of paths joined by the platform path separator. A missing file or empty
     * entries give an empty list, so a build without AARs still runs.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (Files.exists(file)) {
            for (String s : new String(Files.readAllBytes(file)).trim().split(File.pathSeparator)) {
                if (!s.isEmpty()) out.add(Paths.get(s));
            }
        }
        return out;
    }

    /** Unpacks the AAR once, then copies the classes of classes.jar and libs/*.jar into classesDir. */
    static Path unpack(Path aar, Path target, Path classesDir) throws IOException {
        // For example, lib-1.0.aar is unpacked into target/aars/lib-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aars").resolve(name);
        // The marker is named after the classes dir, so an AAR already copied into classes still
        // copies its jars into test-classes. Once the marker exists, later builds skip both
        // extraction and copying.
        Path done = dir.resolve(".done-" + classesDir.getFileName());
        if (Files.exists(done)) return dir;
        extract(aar, dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                for (Path j : ds) jars.add(j);
            }
        }
        for (Path jar : jars) {
            extract(jar, classesDir);
        }
        // Created last, so a run that fails midway repeats the whole unpack on the next build.
        Files.createFile(done);
        return dir;
    }

    static void extract(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directories are made on demand by createDirectories below, and META-INF entries
                // are never copied.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = to.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the destination, such as ../x, is skipped.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // Later jars overwrite same-named files from earlier ones.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Takes the first package="..." in the AAR's manifest by regex, without parsing the XML; a
     * manifest with none stops the build.
     */
    static String packageOf(Path dir) throws IOException {
        String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8");
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) throw new IllegalStateException("no package in " + dir);
        return m.group(1);
    }
}
