/*
 * Stand-in launcher for the p2pshel mod: does the game's part and no more. No registry serves the
 * game, so this starts the stand-ins in stubs/ (the game client, its integrated server, Fabric
 * Loader and Fabric API), loads the mod through fabric.mod.json with its mixins applied (see
 * MixinService), and lets a person play by typed lines (see Lines). It also starts the admin and
 * STUN stand-ins when they are not yet listening.
 *
 *   --username NAME   the player (an offline account; the UUID comes from the name)
 *   --gameDir DIR     the game directory (default run/NAME)
 *   --adminPort N     the admin stand-in's port (default 5007)
 *   --stunPort N      the STUN stand-in's port (default 3478)
 */
package stubs;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.TitleScreen;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        run(args, System.in, System.out, () -> System.exit(0));
    }

    /**
     * Loads the game as Fabric Loader does, through a class loader of its own to which the mixin
     * configs that the mods name are applied, and starts it there (play).
     */
    public static void run(String[] args, InputStream in, PrintStream out, Runnable exit) throws Exception {
        URL[] classpath;
        if (Launcher.class.getClassLoader() instanceof URLClassLoader own) {
            classpath = own.getURLs();
        } else {
            String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
            classpath = new URL[entries.length];
            for (int i = 0; i < entries.length; i++) classpath[i] = Path.of(entries[i]).toUri().toURL();
        }
        ClassLoader game = MixinService.start(classpath, FabricLoader.getInstance().getMixinConfigs());
        game.loadClass(Launcher.class.getName())
                .getMethod("play", String[].class, InputStream.class, PrintStream.class, Runnable.class)
                .invoke(null, args, in, out, exit);
    }

    /**
     * Starts the game and returns: a client thread ticks it, a reader thread runs each line of in
     * on the client thread. exit runs once the game has stopped.
     */
    public static void play(String[] args, InputStream in, PrintStream out, Runnable exit) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        String name = opt.getOrDefault("username", "Player");
        Path gameDir = Path.of(opt.getOrDefault("gameDir", "run/" + name)).toAbsolutePath();
        int adminPort = Integer.parseInt(opt.getOrDefault("adminPort", "5007"));
        int stunPort = Integer.parseInt(opt.getOrDefault("stunPort", "3478"));

        Files.createDirectories(gameDir);
        FabricLoader.getInstance().setGameDir(gameDir);
        startServers(adminPort, stunPort, out);
        configure(gameDir, adminPort, stunPort);

        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Minecraft mc = new Minecraft(new User(name, uuid, "offline"), out, exit);
        mc.print("[game] " + name + " (" + uuid + "), game directory " + gameDir);
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
        mc.gui.setScreen(new TitleScreen());

        Thread client = new Thread(() -> {
            while (mc.isRunning()) {
                long start = System.nanoTime();
                mc.tick();
                long left = 50 - (System.nanoTime() - start) / 1_000_000;
                try {
                    if (left > 0) Thread.sleep(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Render thread");
        client.start();

        Lines lines = new Lines(mc, commands, gameDir);
        Thread reader = new Thread(() -> read(mc, lines, in), "Typed lines");
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs each line on the client thread, one after the other; at the end of input the game goes on. */
    private static void read(Minecraft mc, Lines lines, InputStream in) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while (mc.isRunning() && (line = r.readLine()) != null) {
                String l = line;
                CompletableFuture<Void> done = new CompletableFuture<>();
                mc.execute(() -> {
                    try {
                        lines.run(l);
                    } finally {
                        done.complete(null);
                    }
                });
                while (mc.isRunning()) {
                    try {
                        done.get(200, TimeUnit.MILLISECONDS);
                        break;
                    } catch (TimeoutException e) {
                        // still running
                    }
                }
            }
        } catch (Exception e) {
            // end of input
        }
    }

    /** Points the player's config at the stand-ins on this machine. */
    private static void configure(Path gameDir, int adminPort, int stunPort) throws IOException {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("selmevex").resolve("selmevex.properties");
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                p.load(r);
            }
        }
        p.setProperty("adminUrl", "http://127.0.0.1:" + adminPort);
        p.setProperty("stunServers", "127.0.0.1:" + stunPort);
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file)) {
            p.store(w, "P2P Connect settings. stunServers: comma separated host:port");
        }
    }

    /** Starts the admin and STUN stand-ins as processes of their own when nothing answers yet. */
    private static void startServers(int adminPort, int stunPort, PrintStream out) throws IOException, InterruptedException {
        if (!adminListening(adminPort)) {
            spawn("stubs.AdminServer", adminPort, out);
            for (int i = 0; i < 100 && !adminListening(adminPort); i++) Thread.sleep(100);
        }
        if (!StunServer.answers(stunPort)) {
            spawn("stubs.StunServer", stunPort, out);
            for (int i = 0; i < 100 && !StunServer.answers(stunPort); i++) Thread.sleep(100);
        }
    }

    private static boolean adminListening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void spawn(String mainClass, int port, PrintStream out) throws IOException {
        Path log = Path.of("run", mainClass.substring(6).toLowerCase() + ".log").toAbsolutePath();
        Files.createDirectories(log.getParent());
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass, Integer.toString(port))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()))
                .start();
        out.println("[game] started " + mainClass + " on port " + port + " (its output: " + log + ")");
    }
}
