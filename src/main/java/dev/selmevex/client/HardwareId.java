/*
 * Collects raw identifiers for this machine, tags each with its kind, hashes each to SHA-256 hex,
 * and keeps the result for the rest of the process. The operating system's machine id comes from
 * the Linux id files, or else from the Windows registry or macOS ioreg output read through a child
 * process. MAC addresses follow, from real six-byte non-zero adapters sorted by name. When neither
 * source yields anything, the host name, account and OS name stand in. hashes() is synchronized,
 * so the first caller builds the list and every later caller gets the same list.
 */
package dev.selmevex.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * This machine's hardware identifiers, each as a SHA-256 hex digest so the raw values never leave
 * the machine: the operating system's machine id first, then the network adapters' MAC addresses
 * in name order. The same machine gives the same list from run to run.
 */
public final class HardwareId {
    /**
     * Null until the first hashes() call; only touched inside the synchronized hashes(), so the
     * class lock guards it.
     */
    private static List<String> cached;

    private HardwareId() {
    }

    public static synchronized List<String> hashes() {
        if (cached == null) {
            List<String> raw = new ArrayList<>();
            String machine = machineId();
            // The kind prefix keeps a machine id and a MAC with the same text from hashing to the
            // same digest.
            if (machine != null) raw.add("machine:" + machine);
            raw.addAll(macAddresses());
            if (raw.isEmpty()) {
                // Nothing readable: the host name and account stand in for the machine.
                raw.add("host:" + hostName() + "/" + System.getProperty("user.name") + "/" + System.getProperty("os.name"));
            }
            // distinct() keeps the first of equal digests and the original order, so the machine
            // id stays first; two adapters with one MAC give one entry.
            cached = raw.stream().map(HardwareId::sha256).distinct().toList();
        }
        return cached;
    }

    private static String machineId() {
        // Files are tried in order; the first with non-blank trimmed content wins, and a missing
        // or unreadable file just moves on to the next.
        for (String file : new String[] {"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
            try {
                String id = Files.readString(Path.of(file)).trim();
                if (!id.isEmpty()) return id;
            } catch (IOException | RuntimeException e) {
                // not this system's file
            }
        }
        // With no os.name the empty default matches neither branch, so the result is null.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return field(run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid"), "MachineGuid");
        }
        if (os.contains("mac")) {
            return field(run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"), "IOPlatformUUID");
        }
        return null;
    }

    /** The last word on the first line that names the field, without quotes. */
    private static String field(String output, String name) {
        // Example: "    MachineGuid    REG_SZ    abc" splits to [MachineGuid, REG_SZ, abc] and
        // gives "abc"; "\"IOPlatformUUID\" = \"X\"" gives "X" once quotes go. Output of "" from a
        // failed run finds no line and gives null.
        for (String line : output.split("\n")) {
            if (line.contains(name)) {
                String[] words = line.trim().split("[\\s=]+");
                return words[words.length - 1].replace("\"", "");
            }
        }
        return null;
    }

    private static String run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Output is read to its end before waiting, so the process never stalls on a full
            // pipe; the exit status is not checked, only the text matters.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(5, TimeUnit.SECONDS);
            return out;
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers further up still see
            // it.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    private static List<String> macAddresses() {
        List<String> out = new ArrayList<>();
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Sorting by name makes the order the same from run to run whatever order the system
            // enumerates adapters in.
            all.sort((a, b) -> a.getName().compareTo(b.getName()));
            for (NetworkInterface ni : all) {
                byte[] mac = ni.getHardwareAddress();
                if (ni.isLoopback() || ni.isVirtual() || mac == null || mac.length != 6) continue;
                boolean zero = true;
                for (byte b : mac) zero &= b == 0;
                // An all-zero address identifies nothing and is left out; addresses already added
                // stay if a later adapter throws.
                if (!zero) out.add("mac:" + HexFormat.of().formatHex(mac));
            }
        } catch (SocketException | RuntimeException e) {
            // no adapters to read
        }
        return out;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // A fixed word keeps the fallback string well-formed when the name can't be resolved.
            return "unknown";
        }
    }

    private static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
