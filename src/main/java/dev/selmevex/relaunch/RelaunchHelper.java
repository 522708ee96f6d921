package dev.selmevex.relaunch;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Runs <b>outside</b> the game JVM, waits for the game process to exit,
 * performs the file operations, then optionally relaunches the game.
 *
 * <p>Usage: {@code java RelaunchHelper <pid> <opsFile> [<cmdFile> <workDir>]}
 *
 * <p>Ops file lines: {@code MOVE<TAB>src<TAB>dst}.
 */
public final class RelaunchHelper {
    private RelaunchHelper() {}

    public static void main(String[] args) throws Exception {
        long pid = Long.parseLong(args[0]);
        Path opsFile = Path.of(args[1]);

        log("waiting for pid " + pid);
        // If the process has already exited, no handle is found and the file operations start at
        // once.
        ProcessHandle.of(pid).ifPresent(h -> h.onExit().join());
        Thread.sleep(1500); // let the OS release jar/directory handles

        // Operations run in file order; lines not exactly MOVE, source and destination separated
        // by tabs are skipped.
        for (String line : Files.readAllLines(opsFile, StandardCharsets.UTF_8)) {
            String[] p = line.split("\t");
            if (p.length == 3 && p[0].equals("MOVE")) move(Path.of(p[1]), Path.of(p[2]));
        }
        Files.deleteIfExists(opsFile);

        if (args.length >= 4) {
            Path cmdFile = Path.of(args[2]);
            List<String> cmd = Files.readAllLines(cmdFile, StandardCharsets.UTF_8);
            // The command file is removed before launching, so each relaunch command is used only
            // once.
            Files.deleteIfExists(cmdFile);
            log("relaunching: " + cmd.get(0));
            // The relaunched game's output is discarded.
            new ProcessBuilder(cmd)
                    .directory(new File(args[3]))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        }
        log("done");
    }

    private static void move(Path from, Path to) throws InterruptedException {
        // Up to 20 attempts 500 ms apart (about 10 s of waiting); after that the move is dropped
        // without failing. A missing source counts as done.
        for (int i = 0; i < 20; i++) {
            try {
                if (!Files.exists(from)) return;
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
                log("moved " + from + " -> " + to);
                return;
            } catch (IOException e) {
                log("retry move " + from + ": " + e);
                Thread.sleep(500);
            }
        }
    }

    private static void log(String s) {
        System.out.println("[selmevex-helper] " + s);
    }
}
