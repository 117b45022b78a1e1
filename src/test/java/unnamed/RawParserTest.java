/*
 * Builds small TIFF-structured files in one 8 KiB buffer and checks which embedded JPEG preview
 * RawParser picks: its offset and length, byte order handling, priority between preview sources, a
 * maker-dependent strip case and a SubIFD loop. The helpers are called in order: header() sets the
 * byte order and starts the first IFD, ifd() starts another, and each tag() appends an entry to
 * the current IFD.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import de.waldheinz.fs.FsFile;

/** Tiny TIFF-based RAW files built in memory: header, IFDs of 12-byte entries, JPEG previews. */
public class RawParserTest {

    private final ByteBuffer raw = ByteBuffer.allocate(8192);
    /**
     * Offset of the IFD that tag() writes into, and how many entries it already holds.
     */
    private int ifd;
    private int entries;

    /** TIFF header whose first IFD is at 8. */
    private void header(ByteOrder order) {
        raw.order(order);
        raw.put(0, (byte) (order == ByteOrder.LITTLE_ENDIAN ? 'I' : 'M'));
        // Both bytes are the same letter, II or MM, as TIFF requires.
        raw.put(1, raw.get(0));
        // 42 is the TIFF magic number, written in the chosen byte order.
        raw.putShort(2, (short) 42);
        raw.putInt(4, 8);
        ifd(8);
    }

    private void ifd(int at) {
        ifd = at;
        entries = 0;
    }

    private void tag(int id, int type, int count, int value) {
        // Entries follow the 2-byte count at 12 bytes each, so the third one goes at ifd + 26.
        int e = ifd + 2 + 12 * entries++;
        // The count is rewritten on every call, so the IFD always lists every tag written so far.
        raw.putShort(ifd, (short) entries);
        raw.putShort(e, (short) id);
        raw.putShort(e + 2, (short) type);
        raw.putInt(e + 4, count);
        raw.putInt(e + 8, value);
    }

    /** JPEG interchange offset and length (tags 0x0201/0x0202), with a JPEG start at the offset. */
    private void jpeg(int offset, int length) {
        tag(0x0201, 4, 1, offset);
        tag(0x0202, 4, 1, length);
        raw.put(offset, (byte) 0xff).put(offset + 1, (byte) 0xd8);
    }

    private RawParser parse() throws Exception {
        // The file's read throws UnsupportedOperationException and its length is the buffer's 8192
        // bytes; the bytes themselves come from the buffer.
        return new RawParser(raw, new FsFile() {
            public long getLength() { return raw.capacity(); }
            public void read(long offset, ByteBuffer dest) { throw new UnsupportedOperationException(); }
            public void write(long offset, ByteBuffer src, boolean flush) { }
            public void flush() { }
        });
    }

    private void assertPreview(RawParser p, int offset, int length) {
        assertTrue(p.hasImage());
        assertEquals(offset, p.imageOffset);
        assertEquals(length, p.imageLength);
        assertEquals((short) 0xffd8, ByteBuffer.wrap(raw.array(), offset, 2).getShort());
    }

    @Test
    public void findsJpegInterchangePreviewInBothByteOrders() throws Exception {
        for (ByteOrder order : new ByteOrder[] {ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN}) {
            // Clears the bytes left by the previous byte order.
            java.util.Arrays.fill(raw.array(), (byte) 0);
            header(order);
            jpeg(1024, 700);
            RawParser p = parse();
            assertEquals("TIFF_SPEC", p.rawType);
            assertPreview(p, 1024, 700);
        }
    }

    @Test
    public void largerOfTwoPreviewsWins() throws Exception {
        header(ByteOrder.LITTLE_ENDIAN);
        jpeg(1024, 900);
        tag(0x8769, 4, 1, 512); // EXIF IFD holding a smaller thumbnail
        // A second IFD at 512 whose 100-byte preview must lose to the 900-byte one.
        ifd(512);
        jpeg(4096, 100);
        assertPreview(parse(), 1024, 900);
    }

    @Test
    public void previewTagTakesPriority() throws Exception {
        header(ByteOrder.LITTLE_ENDIAN);
        // Tag 0x002E with 300 bytes at offset 3000 wins over the 900-byte preview written after
        // it.
        tag(0x002E, 7, 300, 3000);
        jpeg(1024, 900);
        raw.put(3000, (byte) 0xff).put(3001, (byte) 0xd8);
        assertPreview(parse(), 3000, 300);
    }

    @Test
    public void stripsArePreviewOnlyForCanon() throws Exception {
        header(ByteOrder.LITTLE_ENDIAN);
        // Tag 0x010F points at a 6-byte maker string at 200; 0x0111 and 0x0117 give a 500-byte
        // strip at 2048 that starts like a JPEG.
        tag(0x010F, 2, 6, 200);
        tag(0x0111, 4, 1, 2048);
        tag(0x0117, 4, 1, 500);
        raw.put(2048, (byte) 0xff).put(2049, (byte) 0xd8);
        raw.position(200);
        raw.put("Nikon\0".getBytes());
        assertFalse(parse().hasImage());
        raw.position(200);
        // Only this second maker string makes the same strip count as the preview.
        raw.put("Canon\0".getBytes());
        assertPreview(parse(), 2048, 500);
    }

    @Test(timeout = 10000)
    public void subIfdListNamingAnIfdTwiceEnds() throws Exception {
        header(ByteOrder.LITTLE_ENDIAN);
        jpeg(1024, 700);
        tag(0x014A, 4, 2, 600); // SubIFDs: the first IFD itself, twice
        raw.putInt(600, 8).putInt(604, 8);
        assertPreview(parse(), 1024, 700);
    }

    @Test
    public void otherFilesHaveNoPreview() throws Exception {
        // Not a TIFF header, so no IFD is read.
        raw.put(0, (byte) 'P').put(1, (byte) 'K');
        assertFalse(parse().hasImage());
        assertTrue(RawParser.isRawFile("IMG_0001.cr2"));
        assertFalse(RawParser.isRawFile("IMG_0001.JPG"));
        // The extension is replaced by lowercase .jpg whatever the case of the input.
        assertEquals("IMG_0001.jpg", RawParser.toJpgName("IMG_0001.NEF"));
    }
}
