/*
 * Works as one ordered pass whose steps share only files under target. Each AAR is unpacked and
 * rewritten once, and its res folder and R.txt are collected for later steps. The ids in R.java
 * become a generated public.xml, so aapt must run after that file exists. aapt's R.txt then feeds
 * both the id check and the library R classes, so neither step can move before aapt. Any aapt
 * failure or id mismatch throws and stops the build before the library R classes are written.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by Maven as `java AndroidResources.java <basedir> <target>`): unpacks the AARs that
 * target/aars holds, puts their jars into target/classes, rewrites their resources into a form that
 * Debian's aapt (Android 10) reads, pins the app's resources to the ids of src/main/java/.../R.java,
 * runs aapt, checks R.java against aapt's R.txt, writes the R classes of the libraries and the
 * Robolectric test_config.properties.
 */
public class AndroidResources {
    static final String APP_PACKAGE = "ir.brivato.seyad";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project base and args[1] the build output directory; a missing argument
        // throws ArrayIndexOutOfBoundsException.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path classes = target.resolve("classes");
        Files.createDirectories(classes);
        List<Path> libRes = new ArrayList<>();
        Map<String, Path> libRtxt = new TreeMap<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting fixes the order of the -S folders handed to aapt and the order in which
            // library R.txt files are read, so reruns see the same sequence.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            // The .done marker is written only after unzip, jar extraction and rewrite all
            // succeed, so a failed run repeats the whole unpack; deleting the AAR's directory
            // forces it again.
            if (!Files.exists(dir.resolve(".done"))) {
                unzip(aar, dir, null);
                // META-INF entries of the library jars are dropped so that no jar's manifest or
                // signature files land in target/classes.
                for (Path jar : jarsOf(dir)) unzip(jar, classes, n -> !n.startsWith("META-INF/"));
                if (Files.isDirectory(dir.resolve("res"))) rewriteLibraryRes(dir.resolve("res"));
                Files.writeString(dir.resolve(".done"), "");
            }
            // Collected on every run, including when the unpack was skipped, so aapt always
            // receives every library res folder.
            if (Files.isDirectory(dir.resolve("res"))) libRes.add(dir.resolve("res"));
            Path rtxt = dir.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                // matchFirst returns null when the manifest has no package attribute, and the next
                // line then skips the library.
                String pkg = matchFirst(Files.readString(dir.resolve("AndroidManifest.xml")), "package=\"([^\"]+)\"");
                // Keyed "package|aar name" in a TreeMap, so AARs sharing a package stay separate;
                // merge keeps the first path if a key repeats. The app's own package is excluded
                // because its R.java is not generated here.
                if (pkg != null && !pkg.equals(APP_PACKAGE)) libRtxt.merge(pkg + "|" + name, rtxt, (a, b) -> a);
            }
        }

        // The app's own R.java is the source of the ids: pin every resource res/ defines to it.
        Path rJava = base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java");
        // Holds only decimal int fields of non-styleable classes.
        Map<String, Map<String, Integer>> appIds = parseRJava(Files.readString(rJava));
        Path res = base.resolve("src/main/res");
        Map<String, String> defined = definedResources(res);
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Map<String, Integer>> t : appIds.entrySet()) {
            for (Map.Entry<String, Integer> e : t.getValue().entrySet()) {
                String type = t.getKey(), n = e.getKey();
                // Ids are always declared with an item so the public entry has something to bind
                // to; other types get a public entry only when res defines them.
                if (type.equals("id")) pub.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
                else if (!defined.containsKey(type + "/" + n)) continue;
                else n = defined.get(type + "/" + n);
                // Prints the id as eight hex digits, e.g. 2131034112 becomes 0x7f050000.
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, n, e.getValue()));
            }
        }
        pub.append("</resources>\n");
        Path pubRes = target.resolve("res-public");
        Files.createDirectories(pubRes.resolve("values"));
        Files.writeString(pubRes.resolve("values/public.xml"), pub.toString());

        Path aaptOut = target.resolve("aapt");
        Files.createDirectories(aaptOut);
        // --non-constant-id makes the generated R fields non-final, and -m puts that R.java under
        // its package directory inside -J.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "--min-sdk-version", "24", "--target-sdk-version", "34",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", res.toString(), "-S", pubRes.toString()));
        // Library folders are appended after the app's res and the public folder, in the sorted
        // AAR order.
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.addAll(List.of("-J", aaptOut.toString(), "--output-text-symbols", aaptOut.toString(),
                "-F", target.resolve("app.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO lets aapt's messages appear in the build log; a non-zero exit stops everything
        // after this point.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // R.txt of aapt against R.java: every resource both name must carry the same id.
        Map<String, String> rtxt = new LinkedHashMap<>();
        for (String line : Files.readAllLines(aaptOut.resolve("R.txt"))) {
            // An R.txt line has four fields: "int id foo 0x7f080001" gives type id, name foo and
            // value 0x7f080001; styleable arrays keep their whole brace list in the fourth field
            // because of the limit.
            String[] f = line.split(" ", 4);
            if (f.length == 4) rtxt.put(f[1] + "/" + f[2], line);
        }
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> t : appIds.entrySet()) {
            for (Map.Entry<String, Integer> e : t.getValue().entrySet()) {
                String line = rtxt.get(t.getKey() + "/" + e.getKey());
                // A field of R.java that aapt did not produce is not treated as an error.
                if (line == null) continue;
                // Integer.decode reads the 0x hex that aapt writes; R.java's decimal value is
                // compared to it as int.
                int got = Integer.decode(line.split(" ", 4)[3].trim());
                if (got != e.getValue()) wrong.add(t.getKey() + "/" + e.getKey() + " R.java " + e.getValue() + " aapt " + got);
            }
        }
        // Every mismatch is collected first, so one failure reports all of them.
        if (!wrong.isEmpty()) throw new IllegalStateException("R.java and aapt disagree:\n" + String.join("\n", wrong));

        // One R class per library package, its names from the library's R.txt, its ids from aapt's.
        Path gen = target.resolve("generated-sources/r");
        Map<String, TreeMap<String, List<String>>> byPkg = new TreeMap<>();
        for (Map.Entry<String, Path> e : libRtxt.entrySet()) {
            // Drops the "|aar name" part, so AARs of the same package merge into one R class.
            String pkg = e.getKey().split("\\|")[0];
            TreeMap<String, List<String>> types = byPkg.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(e.getValue())) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                // Library names are looked up in aapt's table so that the values match the
                // packaged resources, not the library's own R.txt.
                String app = rtxt.get(f[1] + "/" + f[2]);
                // android:lStar was stripped for aapt; its index falls back to the library's lStar.
                if (app == null && f[2].endsWith("_android_lStar")) {
                    String own = rtxt.get(f[1] + "/" + f[2].replace("_android_lStar", "_lStar"));
                    // Renames the field in the copied line, e.g. "int styleable Foo_lStar 3"
                    // becomes "int styleable Foo_android_lStar 3".
                    if (own != null) app = own.replace("_lStar ", "_android_lStar ");
                }
                if (app == null) continue;
                String[] a = app.split(" ", 4);
                // An array line such as "{ 0x7f010001, 0x7f010002 }" becomes "{0x7f010001,
                // 0x7f010002};" and stays non-final; int values become final constants.
                String decl = a[0].equals("int[]")
                        ? "public static int[] " + a[2] + " = " + a[3].trim().replace(" }", "};").replace("{ ", "{")
                        : "public static final int " + a[2] + " = " + a[3].trim() + ";";
                List<String> l = types.computeIfAbsent(f[1], k -> new ArrayList<>());
                // Several AARs of one package can list the same entry, so identical declarations
                // are added once.
                if (!l.contains(decl)) l.add(decl);
            }
        }
        for (Map.Entry<String, TreeMap<String, List<String>>> e : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, List<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String d : t.getValue()) sb.append("    ").append(d).append('\n');
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            // Unchanged files are not rewritten, so their modification time stays as it was.
            if (!Files.exists(out) || !Files.readString(out).equals(sb.toString())) Files.writeString(out, sb.toString());
        }

        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Paths are absolute so that the tests find the packaged resources wherever they run from.
        Files.writeString(cfg, "android_resource_apk=" + target.resolve("app.ap_").toAbsolutePath() + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets").toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar comes first, then every jar in libs in listing order; an AAR with neither
        // yields an empty list.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(j -> j.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // A null keep predicate keeps every file entry.
                if (e.isDirectory() || (keep != null && !keep.test(e.getName()))) continue;
                Path out = dest.resolve(e.getName()).normalize();
                // An entry whose normalised path leaves dest, such as "../x", is skipped.
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes and overwrites a file from an earlier run.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String matchFirst(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        // Only the first match counts, and the pattern must have a capture group, since group 1 is
        // returned.
        return m.find() ? m.group(1) : null;
    }

    /** Rewrites what aapt 1 (Android 10) cannot read in a library's res folder. */
    static void rewriteLibraryRes(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        for (Path d : dirs) {
            Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(d.getFileName().toString());
            // Removes whole qualifier folders at API 31 or higher, e.g. values-v31 or
            // drawable-night-v33, while drawable-v24 stays.
            if (v.find() && Integer.parseInt(v.group(1)) >= 31) deleteTree(d);
        }
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // Macros from every file go into one map, so a macro can be used in a file other than the
        // one defining it.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : xmls) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : xmls) {
            String s = Files.readString(f), o = s;
            s = s.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            m.appendTail(sb);
            s = sb.toString();
            s = s.replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
            s = s.replaceAll("\\s*<item name=\"android:lStar\"[^>]*>[^<]*</item>", "");
            s = s.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
            s = s.replaceAll("<id name=", "<item type=\"id\" name=");
            // Redeclared android: attributes lose their format in both attribute orders, so only
            // the reference to the framework attribute remains.
            s = s.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            s = s.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // A dimen ending in % becomes a fraction item, e.g. dimen x with 50% becomes an item
            // of type dimen, format fraction, holding 50%.
            s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // Only layout folders get @id/ turned into @+id/, so those ids are declared where they
            // are used.
            if (f.getParent().getFileName().toString().startsWith("layout")) s = s.replace("\"@id/", "\"@+id/");
            // Files are written only when a rule changed something.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static void deleteTree(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse order deletes children before their parent folders, which must be empty to
            // delete.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /** type -> name -> id of every int field in R.java (styleable arrays left out). */
    static Map<String, Map<String, Integer>> parseRJava(String src) {
        Map<String, Map<String, Integer>> out = new TreeMap<>();
        String type = null;
        for (String line : src.split("\n")) {
            // Each class header sets the type for the fields that follow until the next header.
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            // The pattern accepts only non-final decimal fields, so a hex literal or a final field
            // is not read.
            Matcher f = Pattern.compile("public static int (\\w+) = (-?\\d+);").matcher(line);
            if (f.find() && type != null && !type.equals("styleable"))
                out.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), Integer.parseInt(f.group(2)));
        }
        return out;
    }

    /** "type/java_name" -> name of every resource that a res folder defines (files and values). */
    static Map<String, String> definedResources(Path res) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (!Files.isDirectory(res)) return out;
        Pattern value = Pattern.compile("<(color|string|style|dimen|bool|integer|array|string-array|integer-array|attr|item type=\"(\\w+)\")[^>]*?name=\"([^\"]+)\"");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The folder's type is the part before the first dash, e.g. drawable-hdpi gives
                // drawable.
                String dir = f.getParent().getFileName().toString().split("-")[0];
                if (!dir.equals("values")) {
                    // Strips from the first dot, so bg.9.png and bg.xml both give bg.
                    String n = f.getFileName().toString().replaceFirst("\\..*$", "");
                    out.put(dir + "/" + n, n);
                    continue;
                }
                Matcher m = value.matcher(Files.readString(f));
                while (m.find()) {
                    // An item's type attribute wins over the tag; string-array and integer-array
                    // both count as array.
                    String t = m.group(2) != null ? m.group(2) : m.group(1).replace("string-array", "array").replace("integer-array", "array");
                    // Dots become underscores in the key only, e.g. Theme.App gives key
                    // style/Theme_App with value Theme.App.
                    out.put(t + "/" + m.group(3).replace('.', '_'), m.group(3));
                }
            }
        }
        return out;
    }
}
