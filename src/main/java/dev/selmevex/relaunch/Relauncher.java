package dev.selmevex.relaunch;

import dev.selmevex.Config;
import dev.selmevex.SelmeVexClient;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Coordinates restart-on-update without touching the running JVM:
 * <ol>
 *   <li>write an "ops" list and spawn {@link RelaunchHelper} in a <em>new</em>
 *       JVM, which waits for this process to exit,</li>
 *   <li>the helper then applies the ops and, if possible, relaunches the game.</li>
 * </ol>
 *
 * <p>The new game is launched <em>directly</em> with the current process's
 * command line, or as {@code JAVA JVM_ARGS -cp CP main-class mc-args}.
 */
public final class Relauncher {
    private Relauncher() {}

    /**
     * Spawns the helper which, once this JVM has exited, applies {@code ops} and
     * relaunches the game if a command line could be determined.
     *
     * @return {@code true} if the game will be relaunched; {@code false} if
     *         only the file operations will be applied.
     */
    public static boolean spawnHelper(List<String> ops) throws IOException {
        // Ops are written before the helper starts, because the helper reads the file immediately
        // after this JVM exits.
        Files.createDirectories(Config.DIR);
        Path opsFile = Config.DIR.resolve("pending-ops.txt");
        Files.write(opsFile, ops, StandardCharsets.UTF_8);

        List<String> helper = new ArrayList<>();
        helper.add(javaExecutable());
        helper.add("-cp");
        helper.add(ownClasspath());
        helper.add(RelaunchHelper.class.getName());
        // The helper waits on this pid, so file moves never overlap with the running game.
        helper.add(Long.toString(ProcessHandle.current().pid()));
        helper.add(opsFile.toString());

        // A null command means only two arguments are passed, which the helper treats as
        // apply-only with no relaunch.
        List<String> game = currentCommand();
        boolean relaunch = game != null;
        if (relaunch) {
            Path cmdFile = Config.DIR.resolve("relaunch-cmd.txt");
            Files.write(cmdFile, game, StandardCharsets.UTF_8);
            helper.add(cmdFile.toString());
            // The relaunched game starts in the same working directory as the current one.
            helper.add(System.getProperty("user.dir"));
        }

        // The helper's stdout and stderr go to a log file for later diagnosis.
        File log = Config.DIR.resolve("helper.log").toFile();
        // The log file is replaced on every spawn, so it holds only the latest helper run.
        new ProcessBuilder(helper).redirectErrorStream(true).redirectOutput(log).start();
        SelmeVexClient.LOG.info("Spawned relaunch helper (relaunch={})", relaunch);
        return relaunch;
    }

    private static String javaExecutable() {
        // Prefer javaw.exe, then java.exe, then java from the running JRE.
        Path bin = Path.of(System.getProperty("java.home"), "bin");
        for (String name : new String[] {"javaw.exe", "java.exe", "java"}) {
            Path p = bin.resolve(name);
            if (Files.isRegularFile(p)) return p.toString();
        }
        return "java";
    }

    private static String ownClasspath() {
        // The helper class is loaded from this mod's own paths. Startup fails with an exception if
        // the mod container is not found.
        return FabricLoader.getInstance().getModContainer(SelmeVexClient.MOD_ID)
                .map(c -> c.getOrigin().getPaths().stream()
                        .map(Path::toString)
                        .collect(Collectors.joining(File.pathSeparator)))
                .orElseThrow();
    }

    /**
     * The game's full command line as a single list, or {@code null} when a
     * direct relaunch would not work (known launchers, or a command line that
     * cannot be reconstructed reliably).
     */
    static List<String> currentCommand() {
        // Defaults to an empty string so the checks below never see null.
        String mainCmd = System.getProperty("sun.java.command", "");
        // Launcher fingerprints.
        if (mainCmd.contains("prismlauncher") || mainCmd.contains("multimc") || mainCmd.contains("polymc")) {
            return null;
        }

        // Prefer the exact command line of this process when the OS reports it.
        var info = ProcessHandle.current().info();
        Optional<String> cmd = info.command();
        Optional<String[]> args = info.arguments();
        // Used only when the OS reports both the executable and a non-empty argument list;
        // otherwise the command is rebuilt below.
        if (cmd.isPresent() && args.isPresent() && args.get().length > 0) {
            List<String> list = new ArrayList<>();
            list.add(cmd.get());
            list.addAll(Arrays.asList(args.get()));
            return list;
        }

        // sun.java.command is split on spaces, so paths with spaces cannot be
        // reconstructed reliably.
        String gameDir = FabricLoader.getInstance().getGameDir().toString();
        if (mainCmd.isBlank() || gameDir.contains(" ") || System.getProperty("user.dir").contains(" ")) {
            return null;
        }

        List<String> list = new ArrayList<>();
        list.add(javaExecutable());
        // These are the JVM options only; the main class and program arguments come from
        // sun.java.command.
        list.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        list.add("-cp");
        list.add(System.getProperty("java.class.path"));
        // For example, "Main --width 854" splits into three elements.
        list.addAll(Arrays.asList(mainCmd.split(" ")));
        return list;
    }
}
