/*
 * Encodes an 8-bit address and command as an NEC frame: alternating mark and space durations,
 * starting with a mark, in the form ConsumerIrManager.transmit takes.
 */
package dev.zenmevio.app;

/** NEC infrared encoder. Durations are microseconds. */
public class Nec {
    public static final int FREQ = 38000;
    private static final int MARK = 560;
    private static final int ZERO = 560;     // space after a 0 bit
    private static final int ONE  = 1690;    // space after a 1 bit

    /**
     * Writes one bit into out[i] and out[i + 1] as a fixed mark followed by a space whose length
     * carries the value.
     */
    private static void bit(int[] out, int i, boolean b) {
        out[i] = MARK;
        out[i + 1] = b ? ONE : ZERO;
    }

    /** Standard NEC frame: addr, ~addr, cmd, ~cmd, LSB first, 32 bits. */
    public static int[] frame(int addr, int cmd) {
        // Keeps only the low eight bits, so 256 encodes as 0.
        addr &= 0xFF; cmd &= 0xFF;
        // Holds 68 entries: the lead pair, 32 bit pairs and the closing pair.
        int[] out = new int[2 + 32 * 2 + 2];
        out[0] = 9000;   // lead
        out[1] = 4500;   // gap
        // Example: addr 1 gives na 0xFE, so the first address bit writes 560, 1690 and the first
        // inverse bit writes 560, 560.
        int na = (~addr) & 0xFF, nc = (~cmd) & 0xFF, idx = 2;
        for (int i = 0; i < 8; i++) { bit(out, idx, ((addr >> i) & 1) == 1); idx += 2; }
        for (int i = 0; i < 8; i++) { bit(out, idx, ((na >> i) & 1) == 1); idx += 2; }
        for (int i = 0; i < 8; i++) { bit(out, idx, ((cmd >> i) & 1) == 1); idx += 2; }
        for (int i = 0; i < 8; i++) { bit(out, idx, ((nc >> i) & 1) == 1); idx += 2; }
        out[idx] = MARK; out[idx + 1] = 40000;   // closing mark, then a trailing gap
        return out;
    }
}
