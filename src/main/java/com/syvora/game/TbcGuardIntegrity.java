package com.syvora.game;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Content integrity digest: {@code E = SHA-256( for each file: path || TAB ||
 * hex(sha256(content)) || LF)} over every file of the given roots, in sorted path order.
 * Directory roots (trailing '/') are walked recursively through a {@link Source}.
 */
public final class TbcGuardIntegrity {

    private TbcGuardIntegrity() {}

    /** The file-serving abstraction the digest is computed over. */
    public interface Source {
        /** Child names of a directory (may be empty), or null if not a directory. */
        String[] list(String dir) throws IOException;
        /** Open file content as a stream (caller closes). */
        InputStream open(String file) throws IOException;
    }

    public static final class Result {
        public final String root;   // hex SHA-256 over the manifest
        public final int files;
        public final String missing; // first dir root that yielded no files or first unreadable file, else ""
        Result(String root, int files, String missing) {
            this.root = root; this.files = files; this.missing = missing;
        }
    }

    /** Full walk of dir roots (dir path with a trailing '/') plus explicit file entries. */
    public static Result compute(Source src, List<String> roots) throws IOException {
        List<String> files = new ArrayList<>();
        String missingRoot = "";
        for (String r : roots) {
            if (r.endsWith("/")) {
                int before = files.size();
                walk(src, r.substring(0, r.length() - 1), files);
                // Only the first directory root that adds no files is kept. That includes a root
                // whose list() is null, i.e. not a directory.
                if (files.size() == before && missingRoot.isEmpty()) missingRoot = r;
            } else {
                files.add(r); // explicit file entry
            }
        }
        return hashFiles(src, files, missingRoot);
    }

    /** Explicit file list. */
    public static Result computeFiles(Source src, List<String> files) throws IOException {
        // Copied so that sorting never reorders the caller's list.
        return hashFiles(src, new ArrayList<>(files), "");
    }

    private static Result hashFiles(Source src, List<String> files, String firstMissingRoot)
            throws IOException {
        // The manifest digest depends on path order, so anything recomputing it must sort the same
        // way. This is UTF-16 code-unit order, not locale order: "Z.txt" sorts before "a.txt".
        Collections.sort(files); // UTF-16 code-unit order
        MessageDigest container = sha256();
        byte[] buf = new byte[65536];
        int counted = 0;
        String missing = firstMissingRoot;
        for (String path : files) {
            MessageDigest h = sha256();
            try (InputStream in = src.open(path)) {
                int n;
                while ((n = in.read(buf)) > 0) h.update(buf, 0, n);
            } catch (IOException vanished) {
                // unreadable file is skipped; the first one is reported
                if (missing.isEmpty()) missing = path;
                // A skipped file adds no manifest line and is not counted, so files can be smaller
                // than the list passed in.
                continue;
            }
            // Example line: "data/a.bin", a TAB, 64 lowercase hex characters, then LF, all encoded
            // as UTF-8.
            container.update((path + "\t" + hex(h.digest()) + "\n").getBytes(StandardCharsets.UTF_8));
            counted++;
        }
        // With no readable files, root is the SHA-256 of empty input and files is 0.
        return new Result(hex(container.digest()), counted, missing);
    }

    private static void walk(Source src, String dir, List<String> out) throws IOException {
        String[] entries = src.list(dir);
        if (entries == null) return;
        for (String entry : entries) {
            // An empty dir string comes from the root "/", so children are named bare with no
            // leading slash.
            String child = dir.isEmpty() ? entry : dir + "/" + entry;
            String[] grand = src.list(child);
            // A directory with zero children also lands in the probe branch. It is recorded only
            // if open() succeeds on it.
            if (grand != null && grand.length > 0) {
                walk(src, child, out); // non-empty dir
            } else {
                try {
                    src.open(child).close(); // probe: proves it's a file
                    out.add(child);
                } catch (IOException notAFile) {
                    // not openable as a file: skipped
                }
            }
        }
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        // Each byte becomes two lowercase hex digits, high nibble first; for example, 0x0f gives
        // "0f".
        for (byte b : d) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }
}
