import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * I/O utilities — resource loading, image loading, frame extraction, sine table.
 *
 * <p>{@code sintab.bin} is a 256-byte quarter sine table (decoded to Q16.16).</p>
 */
public final class AssetLoader {

    private static MIDlet midlet;

    public AssetLoader(MIDlet midlet) {
        AssetLoader.midlet = midlet;
    }

    /**
     * Read up to {@code len} bytes from {@code is} into {@code buf[off..off+len-1]}.
     * Keeps reading after partial reads until all bytes are obtained or EOF is reached.
     * Exceptions are discarded.
     */
    private static void readFully(InputStream is, byte[] buf, int off, int len) {
        try {
            while (len > 0) {
                int n = is.read(buf, off, len);
                if (n < 0) break;   // EOF
                off += n;
                len -= n;
            }
        } catch (Exception e) {}
    }

    /**
     * Read a resource file into a new byte array of {@code len} bytes.
     * Returns null if the resource cannot be read.
     */
    public static byte[] readResource(String path, int len) {
        try {
            InputStream is = midlet.getClass().getResourceAsStream(path);
            byte[] buf = new byte[len];
            // A short resource leaves the tail of buf zeroed rather than failing.
            readFully(is, buf, 0, len);
            is.close();
            return buf;
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decode 256-byte quarter sine table (2-byte LE samples) into a 512-entry Q16.16 full-cycle table. */
    public static int[] buildSineTable() {
        // Entries 0..255 are the positive half-cycle and 256..511 the negative half, so a full
        // period spans 512 entries.
        int[] table = new int[512];
        int idx = 0;
        byte[] half = readResource("/sintab.bin", 256);
        for (int q = 0; q < 2; q++) {   // phase: 0=positive half, 1=negative half
            int halfIdx = 0;
            int step = 2;
            int bp = 0;
            while (halfIdx < 256) {
                int sample;
                // The table holds only 64 two-byte samples before the peak; at the midpoint the
                // exact 1.0 is inserted and reading runs backwards through the same bytes for the
                // falling quarter.
                if (halfIdx == 128) {
                    sample = 0x10000;   // peak = 1.0 in Q16
                    step = -step;       // reverse direction for descending quarter
                } else {
                    // Little-endian 16-bit sample read from byte position bp; bp moves by 2 per
                    // entry, forward then backward.
                    sample = (half[bp + 0] & 0xFF) | ((half[bp + 1] & 0xFF) << 8);
                }
                if (q == 1) sample = -sample;
                table[idx++] = sample;
                halfIdx++;
                bp += step;
            }
        }
        // Frees the 256-byte source array before returning on low-memory devices.
        System.gc();
        return table;
    }

    /**
     * Copy frame {@code f} of a sprite blob into {@code frameBuf} at the offset stored
     * in the blob header, then decode the first {@code outCap} bytes of the buffer as an Image.
     */
    public static Image extractFrame(byte[] frameBuf, byte[] rawBall, int outCap, int f) {
        // Header bytes 4-5 give the per-frame length and bytes 0-1 the destination offset in
        // frameBuf, both little-endian; frames start after an 8-byte header. With frameLen 100 and
        // f 2, the copy starts at offset 208.
        int frameLen = (rawBall[4] & 0xFF) | ((rawBall[5] & 0xFF) << 8);
        int off = 8 + frameLen * f;
        int bx = (rawBall[0] & 0xFF) | ((rawBall[1] & 0xFF) << 8);
        System.arraycopy(rawBall, off, frameBuf, bx, frameLen);
        return Image.createImage(frameBuf, 0, outCap);
    }
}
