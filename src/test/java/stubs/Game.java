/*
 * Drives one player's game for the end-to-end tests. Either it loads stubs.Launcher in a new class
 * loader in this JVM and calls its run method with an input stream fed from a byte queue, or it
 * starts the launcher as a separate java process with the same arguments. type sends lines to the
 * queue or to the process's stdin, and everything the game prints builds up in one StringBuffer.
 * await searches that buffer from mark, the end of the previous match, so successive awaits
 * consume the output in order; screen, widget, click, consent and joinWithCode are all built on
 * type and await.
 */
package stubs;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A player's game started through the launcher's own code, driven by typed lines: in this JVM
 * with a class loader of its own (so each player has its own game), or as a process.
 */
final class Game implements AutoCloseable {
    /**
     * The project.dir system property, defaulting to two directories up, locates target/classes
     * and target/classpath.txt.
     */
    static final Path ROOT = Path.of(System.getProperty("project.dir", "../..")).toAbsolutePath();

    final String name;
    final Path dir;
    /**
     * StringBuffer methods are synchronized; await also locks it while matching, so a write cannot
     * change it in the middle of a search.
     */
    private final StringBuffer out = new StringBuffer();
    /**
     * Bytes typed for an in-JVM game, taken one at a time by its input stream.
     */
    private final LinkedBlockingQueue<Byte> in = new LinkedBlockingQueue<>();
    /**
     * Set only by process; null means the game runs in this JVM.
     */
    private Process process;
    /**
     * Offset in out just after the last match; it only moves forward.
     */
    private int mark;

    private Game(String name, Path dir) {
        this.name = name;
        this.dir = dir;
    }

    static List<String> classpath() throws IOException {
        List<String> cp = new ArrayList<>(List.of(ROOT.resolve("target/classes").toString()));
        // target/classpath.txt holds one line of entries split by the platform path separator,
        // added after the project's own classes.
        cp.addAll(List.of(Files.readString(ROOT.resolve("target/classpath.txt")).trim().split(java.io.File.pathSeparator)));
        return cp;
    }

    private String[] args(int adminPort, int stunPort) {
        return new String[] {"--username", name, "--gameDir", dir.toString(), "--adminPort", "" + adminPort,
            "--stunPort", "" + stunPort};
    }

    /** Starts the game in this JVM. */
    static Game start(Path base, String name, int adminPort, int stunPort) throws Exception {
        Game g = new Game(name, base.resolve(name));
        List<URL> urls = new ArrayList<>();
        for (String entry : classpath()) urls.add(Path.of(entry).toUri().toURL());
        // The parent is the platform loader, not this test's loader, so the launcher and the mod's
        // classes are loaded again from the URLs and each game gets its own copies of their static
        // state.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        InputStream input = new InputStream() {
            @Override
            public int read() {
                try {
                    // take blocks until a byte is typed, and the mask maps it to 0 to 255 so a
                    // byte is never read as -1, end of stream.
                    return g.in.take() & 0xFF;
                } catch (InterruptedException e) {
                    // An interrupted wait is reported as end of stream.
                    return -1;
                }
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // Blocks for one byte, then keeps taking only while more are already queued, so a
                // typed line comes back whole without waiting for len bytes.
                int n = 0;
                do {
                    b[off + n++] = (byte) read();
                } while (n < len && !g.in.isEmpty());
                return n;
            }
        };
        // Called through reflection because Launcher belongs to the other loader; start returns
        // once run does. Output goes through an auto-flushing UTF-8 PrintStream onto the sink.
        loader.loadClass("stubs.Launcher").getMethod("run", String[].class, InputStream.class, PrintStream.class, Runnable.class)
                .invoke(null, g.args(adminPort, stunPort), input, new PrintStream(g.sink(), true, StandardCharsets.UTF_8),
                        (Runnable) () -> { });
        return g;
    }

    /** Starts the game as a process of its own, as stubs/run.sh does. */
    static Game process(Path base, String name, int adminPort, int stunPort) throws Exception {
        Game g = new Game(name, base.resolve(name));
        // Uses the java binary of the running JVM with the same classpath, starting stubs.Launcher
        // as its main class.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", String.join(java.io.File.pathSeparator, classpath()), "stubs.Launcher"));
        cmd.addAll(List.of(g.args(adminPort, stunPort)));
        // Error output is merged into standard output so both reach out.
        g.process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread t = new Thread(() -> {
            try {
                // A daemon thread copies the process's output into the buffer until that stream
                // ends.
                g.process.getInputStream().transferTo(g.sink());
            } catch (IOException e) {
                // process ended
            }
        });
        t.setDaemon(true);
        t.start();
        return g;
    }

    private OutputStream sink() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // Each write is decoded as UTF-8 and appended to the shared buffer.
                out.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        };
    }

    /** A mod jar: a fabric.mod.json with the id, and size random bytes. */
    static Path jar(Path mods, String name, String id, int size) throws IOException {
        Files.createDirectories(mods);
        Path jar = mods.resolve(name);
        byte[] payload = new byte[size];
        // Seeding with size makes the payload the same for the same size, so a given jar's bytes
        // and hash repeat.
        new Random(size).nextBytes(payload);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"id\":\"" + id + "\"}").getBytes());
            zip.putNextEntry(new ZipEntry("payload.bin"));
            zip.write(payload);
        }
        return jar;
    }

    void type(String... lines) throws IOException {
        for (String line : lines) {
            // A newline ends each line, for the launcher to read line by line.
            byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
            if (process != null) {
                process.getOutputStream().write(bytes);
                // Flushed so the process sees each line right away.
                process.getOutputStream().flush();
            } else {
                for (byte b : bytes) in.add(b);
            }
        }
    }

    /** Waits for the pattern in what was printed since the last match. */
    MatchResult await(String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        // Up to 600 tries 100 ms apart, about 60 s, before failing.
        for (int i = 0; i < 600; i++) {
            synchronized (out) {
                Matcher m = p.matcher(out);
                // Searching from mark skips output already matched; moving mark to the match end
                // stops the next await from matching the same text again.
                if (m.find(mark)) {
                    mark = m.end();
                    return m.toMatchResult();
                }
            }
            Thread.sleep(100);
        }
        // The failure shows up to 4000 characters before mark and everything after it.
        fail("No \"" + regex + "\" from " + name + " in:\n" + out.substring(Math.max(0, mark - 4000)));
        return null;
    }

    /** The open screen as printed. */
    String screen() throws Exception {
        type("screen");
        // (?s) lets the dot cross lines, and the lazy .*? stops at the first "== end ==" after a
        // "== title ==" header.
        return await("(?s)== [^\n]* ==.*?== end ==").group();
    }

    /** Prints the screen until it shows the text. */
    String awaitScreen(String text) throws Exception {
        String s = "";
        // Up to 100 screen prints, 200 ms apart, each waiting for its own output.
        for (int i = 0; i < 100 && !s.contains(text); i++) {
            if (i > 0) Thread.sleep(200);
            s = screen();
        }
        if (!s.contains(text)) fail("No \"" + text + "\" on the screen of " + name + ":\n" + s);
        return s;
    }

    /** The number of the widget whose label starts with the text. */
    int widget(String label) throws Exception {
        // Matches lines like [3] button "Label...: the label is quoted literally and no closing
        // quote is required, so it matches as a prefix.
        Matcher m = Pattern.compile("\\[(\\d+)] \\w+ \"" + Pattern.quote(label)).matcher(screen());
        if (!m.find()) fail("No widget \"" + label + "\" for " + name);
        return Integer.parseInt(m.group(1));
    }

    void click(String label) throws Exception {
        type("click " + widget(label));
    }

    /** Reads both documents of the consent screen to the end and agrees. */
    Game consent() throws Exception {
        await("\\[screen] p2pshel: privacy and terms");
        // Each document needs a scroll to its end before Agree, widget 0, accepts a click, so the
        // pair is repeated for both documents.
        type("scroll -40", "click 0", "scroll -40", "click 0");
        await("\\[screen] Minecraft");
        return this;
    }

    /** Opens the multiplayer screen, the room list's code field, and joins with the code. */
    void joinWithCode(String code) throws Exception {
        type("multiplayer");
        await("\\[screen] Play Multiplayer");
        click("Room list");
        await("\\[screen] Public rooms");
        click("Join with code");
        await("\\[screen] Join a room");
        type("type 0 " + code, "click 1");
    }

    @Override
    public void close() throws IOException {
        // A process is killed, while an in-JVM game is told to quit through its input.
        if (process != null) process.destroy();
        else type("quit");
    }
}
