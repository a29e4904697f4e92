/*
 * Stand-in for the Immersion UHL effect file. The data is plain text, one effect per line as
 * "name=milliseconds"; an effect's index is its line number among the effects, from 0.
 */
package com.immersion.uhl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class IVTBuffer {

    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<Long> durations = new ArrayList<Long>();

    /**
     * Empty data gives a buffer with no effects; a malformed line throws a RuntimeException.
     */
    public IVTBuffer(byte[] ivtData) {
        for (String line : new String(ivtData, StandardCharsets.UTF_8).split("\n")) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            int eq = line.lastIndexOf('=');
            names.add(line.substring(0, eq).trim());
            durations.add(Long.parseLong(line.substring(eq + 1).trim()));
        }
    }

    /**
     * Throws RuntimeException when the buffer has no effect of that name.
     */
    public int getEffectIndexFromName(String name) {
        int index = names.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("No effect named " + name);
        }
        return index;
    }

    long getDuration(int effectIndex) {
        return durations.get(effectIndex);
    }
}
