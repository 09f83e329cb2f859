/*
 * Turns the AAR dependencies listed by the build into plain class folders and compiled resources,
 * then links the app's resources into R sources and a resource archive for the tests. main reads
 * the main and test AAR lists and unpacks each AAR. For every main AAR with a res folder it runs
 * aapt2 compile into a .flata archive, and it does the same for the app's own res folder. All
 * these archives go into one aapt2 link command that is built up in a single argument list. Unpack
 * markers and cached archives under target/aars let a rerun skip finished work, while the app's
 * own archive is rebuilt on every run.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step of the project (run by exec-maven-plugin in generate-sources): Maven puts no AAR on a
 * class path and the AARs carry no R classes. This unpacks each AAR's classes into target/classes
 * (test-only AARs into target/test-classes), compiles every resource folder with aapt2, links them
 * with the app's manifest against Debian's framework-res.apk into R classes and a resource APK,
 * and writes the test_config.properties that Robolectric reads.
 * Usage: java build/AndroidResources.java BASEDIR FRAMEWORK_RES_APK
 */
public class AndroidResources {
    /** Resource folders for API levels above the framework we link against are left out. */
    private static final int MAX_API = 29;
    /**
     * Matches an API-level qualifier such as -v30 that ends at a dash or at the end of the folder
     * name. For values-v30 group 1 is 30; values-night-v29 gives 29, which passes MAX_API.
     */
    private static final Pattern API_QUALIFIER = Pattern.compile("-v(\\d+)(-|$)");
    /**
     * Takes the first package attribute of an AAR's manifest, which becomes one of the packages
     * link writes an R class for.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches only a macro element whose body has no nested tag; filter reuses its name and text
     * as a string resource.
     */
    private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    /**
     * args[0] is the project base directory and args[1] is the framework APK handed to link with
     * -I; a missing argument ends in an index exception.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        String framework = args[1];
        Path target = base.resolve("target");
        Path work = target.resolve("aars");
        Files.createDirectories(work);

        // Entries are separated by the platform path separator; a missing list file yields an
        // empty set, so no AAR of that kind is handled.
        Set<String> mainAars = readList(target.resolve("aars-main.txt"));
        Set<String> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists is handled only as a main AAR, so its classes are extracted once,
        // into target/classes.
        testAars.removeAll(mainAars);

        // The base link command; each -R archive and any --extra-packages are appended below in
        // order, and the app's own archive is appended last.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", framework,
                "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
                "--auto-add-overlay", "--java", target.resolve("generated-sources/r").toString(),
                "-o", target.resolve("resources.ap_").toString()));
        // Packages of the AARs that ship a non-empty R.txt; link writes an R class for each of
        // them besides the one for the manifest's package.
        List<String> extraPackages = new ArrayList<>();
        for (String aar : mainAars) {
            Path dir = unpack(aar, work, target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                link.add("-R");
                Path flata = work.resolve(dir.getFileName() + ".flata");
                // When the archive already exists, compile returns it without reading res, so the
                // filtered copy is made only when an archive has to be built.
                link.add(compile(Files.exists(flata) ? res : filter(res, dir.resolve("res-filtered")), flata).toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // A missing or empty R.txt means the AAR has no resources of its own, so no R class is
            // requested for its package.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                // A manifest without a package attribute adds nothing.
                if (m.find()) {
                    extraPackages.add(m.group(1));
                }
            }
        }
        // Test-only AARs contribute classes but nothing to the link.
        for (String aar : testAars) {
            unpack(aar, work, target.resolve("test-classes"));
        }
        Path appRes = base.resolve("src/main/res");
        Path appFlata = target.resolve("app-res.flata");
        // Deleting the archive first keeps compile from reusing it, so edits to src/main/res take
        // effect on every run.
        Files.deleteIfExists(appFlata);
        link.add("-R");
        link.add(compile(appRes, appFlata).toString());
        // Packages are joined by colons; for example, two AARs with packages a.b and c.d give
        // --extra-packages a.b:c.d.
        if (!extraPackages.isEmpty()) {
            link.add("--extra-packages");
            link.add(String.join(":", extraPackages));
        }
        // link writes its Java sources into this folder, which has to exist first.
        Files.createDirectories(target.resolve("generated-sources/r"));
        // A non-zero exit from aapt2 link throws in run, so the properties file below is not
        // written.
        run(link);

        // Placed under test-classes so that the file is on the test class path at
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.elteren.app\n");
    }

    /**
     * Uses an ordered set, so duplicates and blank entries are dropped and the file's order is
     * kept; that order is the order of the -R arguments.
     */
    private static Set<String> readList(Path file) throws IOException {
        Set<String> list = new LinkedHashSet<>();
        if (Files.exists(file)) {
            for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
                if (!s.isBlank()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    /** Unzips the AAR once, and its classes.jar and libs/*.jar into classesDir. */
    private static Path unpack(String aar, Path work, Path classesDir) throws IOException {
        // The unpack folder is the AAR file name without .aar; for example, /repo/core-1.0.aar
        // becomes target/aars/core-1.0.
        String name = Path.of(aar).getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve(name);
        // The marker depends on the target folder, for example .unpacked-classes. It is created
        // only after every jar has been extracted, so an interrupted run unpacks the AAR again.
        Path done = dir.resolve(".unpacked-" + classesDir.getFileName());
        if (Files.exists(done)) {
            return dir;
        }
        // unzip replaces files that already exist, so a repeat after an interrupted run overwrites
        // what that run left behind.
        unzip(Path.of(aar), dir);
        List<Path> jars = new ArrayList<>();
        jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (var s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // A listed jar that does not exist, such as a missing classes.jar, is skipped.
        for (Path jar : jars) {
            if (Files.exists(jar)) {
                unzip(jar, classesDir);
            }
        }
        Files.createFile(done);
        return dir;
    }

    /**
     * Extracts each entry of zip under into, replacing existing files.
     */
    private static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Because the path is normalized before the startsWith check, an entry whose ..
                // segments lead outside into is skipped.
                Path out = into.resolve(e.getName()).normalize();
                // META-INF entries such as jar manifests and signatures are left out, so the many
                // jars extracted into one folder do not overwrite each other's.
                if (!out.startsWith(into) || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are created because an archive may list a file before its
                    // directory entry, or without one.
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Compiles a resource folder. The archive is written under a temporary name, since a failed
     * compile leaves a partial one.
     */
    private static Path compile(Path res, Path flata) throws IOException, InterruptedException {
        // An existing archive is returned untouched; only a missing one is compiled.
        if (Files.exists(flata)) {
            return flata;
        }
        Path tmp = flata.resolveSibling(flata.getFileName() + ".tmp");
        // Removes a temporary file left by an earlier failed compile before aapt2 writes a new
        // one.
        Files.deleteIfExists(tmp);
        run(List.of("aapt2", "compile", "--dir", res.toString(), "-o", tmp.toString()));
        // The move is reached only after a successful compile, so flata exists only when it is
        // complete.
        Files.move(tmp, flata, StandardCopyOption.REPLACE_EXISTING);
        return flata;
    }

    /** Copies the resource folders that API 29 can hold, expanding macro values as text. */
    private static Path filter(Path res, Path filtered) throws IOException {
        // Walks only the direct subfolders of res, copying each folder's files into a folder of
        // the same name under filtered.
        try (var folders = Files.list(res)) {
            for (Path folder : (Iterable<Path>) folders::iterator) {
                Matcher m = API_QUALIFIER.matcher(folder.getFileName().toString());
                // For example, values-v31 is skipped (31 > 29), while values-v29 and values are
                // kept.
                if (m.find() && Integer.parseInt(m.group(1)) > MAX_API) {
                    continue;
                }
                Path outFolder = filtered.resolve(folder.getFileName().toString());
                Files.createDirectories(outFolder);
                try (var files = Files.list(folder)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Path out = outFolder.resolve(file.getFileName().toString());
                        // Macros are rewritten only in values folders; files in other folders are
                        // copied byte for byte.
                        if (folder.getFileName().toString().startsWith("values")) {
                            String xml = Files.readString(file, StandardCharsets.UTF_8);
                            // Each macro becomes a string with the same name and text; for
                            // example, <macro name="m">x</macro> turns into <string
                            // name="m">x</string>.
                            Files.writeString(out, MACRO.matcher(xml).replaceAll("<string name=\"$1\">$2</string>"));
                        } else {
                            Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * The child shares this process's standard streams, so the tool's output shows in the build
     * log; the call blocks until the child exits.
     */
    private static void run(List<String> command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).inheritIO().start();
        // Any non-zero exit throws with the full command line, which stops main.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }
}
