// Stand-in for the Godot engine (org.godotengine.godot), which is not rebuilt here: see README.
package org.godotengine.godot.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads the "_cl_" file of an export: a 4-byte little-endian argument count, then per argument a
 *  4-byte little-endian byte length and that many UTF-8 bytes. A truncated stream throws. */
public final class CommandLineFileParser {
    public static final CommandLineFileParser INSTANCE = new CommandLineFileParser();

    private CommandLineFileParser() {}

    public List<String> parseCommandLine(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int count = Integer.reverseBytes(data.readInt());
        List<String> args = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] arg = new byte[Integer.reverseBytes(data.readInt())];
            data.readFully(arg);
            args.add(new String(arg, StandardCharsets.UTF_8));
        }
        return args;
    }
}
