#!/bin/sh
# Makes a small FAT32 card image for the card stand-in (stubs/card/CardStandIn.java):
# folders DCIM/100PHOTO and MISC, two JPEG photos with an EXIF thumbnail, a RAW photo (TIFF with a
# JPEG preview), a video-named file and a text file. Needs mkfs.fat, mtools and a JDK (the photos are drawn by a throw-away Java program).
#   stubs/make-card-image.sh <file> [size in MiB, default 40]
set -eu
[ $# -ge 1 ] || { echo "usage: $0 <file> [MiB]" >&2; exit 2; }
img=$1
mib=${2:-40}
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

cat > "$tmp/Photo.java" <<'EOF'
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes args[0]: a 320x240 JPEG whose EXIF block (APP1) holds a 64x48 JPEG thumbnail, or with
 * "raw" a TIFF-based RAW file whose IFD0 points at a 160x120 JPEG preview after 4 KiB of data.
 */
public class Photo {
    public static void main(String[] args) throws Exception {
        Color color = new Color(Integer.parseInt(args[1], 16));
        if (args.length > 2) {
            byte[] preview = jpeg(160, 120, color);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            raw.write(new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0});
            short2(raw, 2);
            entry(raw, 0x0201, 4, 8 + 2 + 2 * 12 + 4 + 4096);
            entry(raw, 0x0202, 4, preview.length);
            int2(raw, 0);
            for (int i = 0; i < 4096; i++) {
                raw.write(i * 7);
            }
            raw.write(preview);
            try (FileOutputStream f = new FileOutputStream(args[0])) {
                f.write(raw.toByteArray());
            }
            return;
        }
        byte[] main = jpeg(320, 240, color);
        byte[] thumb = jpeg(64, 48, color);
        // TIFF (little-endian): empty IFD0 -> IFD1 with compression 6, thumbnail offset, length.
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        tiff.write(new byte[] {'I', 'I', 42, 0, 8, 0, 0, 0});
        short2(tiff, 0);
        int2(tiff, 14);
        short2(tiff, 3);
        entry(tiff, 0x0103, 3, 6);
        entry(tiff, 0x0201, 4, 14 + 2 + 3 * 12 + 4);
        entry(tiff, 0x0202, 4, thumb.length);
        int2(tiff, 0);
        tiff.write(thumb);
        byte[] t = tiff.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(main, 0, 2);
        out.write(0xff);
        out.write(0xe1);
        int len = 2 + 6 + t.length;
        out.write(len >> 8);
        out.write(len);
        out.write(new byte[] {'E', 'x', 'i', 'f', 0, 0});
        out.write(t);
        out.write(main, 2, main.length - 2);
        try (FileOutputStream f = new FileOutputStream(args[0])) {
            f.write(out.toByteArray());
        }
    }

    static byte[] jpeg(int w, int h, Color color) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    static void entry(ByteArrayOutputStream o, int tag, int type, int value) {
        short2(o, tag);
        short2(o, type);
        int2(o, 1);
        int2(o, value);
    }

    static void short2(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }

    static void int2(ByteArrayOutputStream o, int v) {
        short2(o, v);
        short2(o, v >> 16);
    }
}
EOF
java -Djava.awt.headless=true "$tmp/Photo.java" "$tmp/IMG_0001.JPG" 3366cc
java -Djava.awt.headless=true "$tmp/Photo.java" "$tmp/IMG_0002.JPG" cc6633
java -Djava.awt.headless=true "$tmp/Photo.java" "$tmp/IMG_0003.NEF" 33cc66 raw
head -c 300000 /dev/urandom > "$tmp/CLIP0001.MP4"
echo "A text file on the card." > "$tmp/README.TXT"

rm -f "$img"
truncate -s "${mib}M" "$img"
mkfs.fat -F 32 -s 1 -n WSDCARD "$img" >/dev/null
mmd -i "$img" ::/DCIM ::/DCIM/100PHOTO ::/MISC
mcopy -i "$img" "$tmp/IMG_0001.JPG" "$tmp/IMG_0002.JPG" "$tmp/IMG_0003.NEF" "$tmp/CLIP0001.MP4" ::/DCIM/100PHOTO/
mcopy -i "$img" "$tmp/README.TXT" ::/MISC/
