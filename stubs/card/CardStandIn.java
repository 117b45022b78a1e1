package card;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the Wi-Fi SD card's firmware (the real card cannot be had here). It serves a disk
 * image file as the card's sectors over UDP on 127.0.0.1:28000 only, and checks a login.
 *
 *   java stubs/card/CardStandIn.java <image> <user> <password>
 *
 * Tests use it in process: new CardStandIn(image, user, password).start() ... stop().
 *
 * The exchange (the contract the app's card library keeps). Every packet but discovery starts
 * with "FC1307", byte 6 = 1, byte 7 = command; numbers are big-endian unless said otherwise. The
 * card answers to the address and port a request came from (the app listens on 28001).
 *
 *  discovery  "WSD" (3 bytes)
 *     -> card info, command 1, 64 bytes: 14..17 card IPv4 (127.0.0.1), 18..23 MAC, 24..25
 *        interface "AP" (the card is the access point) or "ST" (it joined a network), 26..
 *        firmware "Ver 4.0.0" (zero-ended; major version above 3 means packets up to 8192
 *        bytes), 37..40 capacity in 512-byte sectors (little-endian), 41 = 1 writable, 42 length
 *        of the sub version, 43.. sub version, then a tag count and tags (type, length, value):
 *        with a logo, tag 3 (length 0: the card has a logo) and tag 4 (length 4: the logo's
 *        length in bytes).
 *  login      command 17 (0x11), 48 bytes: 14 user length, 15 password length, 16.. user,
 *             32.. password, checked against the user name and password of the card's Wi-Fi
 *             record (set from the command line)
 *     -> command 17, 48 bytes, 14: 0 accepted, 1 refused. Only a logged-in sender (address and
 *        port) may use the commands below.
 *  read       command 4, 52 bytes: 8..11 first sector, 12..13 sector count, 48..51 transfer id
 *     -> data packets, command 4, each: 8..11 its first sector, 12..13 its sector count, 14..15
 *        data offset (24), 16..17 data length (count * 512), 18..21 the request's transfer id,
 *        24.. the sectors; 15 sectors a packet (7704 bytes). No answer to a read past the end or
 *        from a sender not logged in. Lost packets are asked for again by a new read.
 *  write      command 5: 8..11 first sector, 12..13 sector count, 14..15 24, 16..17 data
 *             length, 18..19 offset of the packet in its write (sectors), 20..21 sequence,
 *             22..23 transfer id, 24.. data
 *     -> command 5, 48 bytes: 8..23 the write's bytes 8..23, 24..25 result: 0 written, 1
 *        refused (not logged in, past the end, or another phone holds the write session).
 *  Wi-Fi record: the card keeps one 464-byte record (the app's WiFiInfo layout: 0 mode, 1
 *     station count, 2/6 AP name/key lengths, 10..13 IP, 14/15 user/password lengths, 16
 *     channel, 17 maximum users, 64 AP name, 96 AP key, 32 user, 48 password, ...)
 *     query  command 11, 48 bytes -> command 11, 14.. the record (478 bytes)
 *     set    command 10, 512 bytes, 48.. the new record -> the same reply as a query
 *  mode       command 15, 48 bytes: 8..9 "AP" = join station entry 10 (the card becomes "ST"),
 *             else become its own access point ("AP") -> command 15, 48 bytes
 *  logo       command 32, 52 bytes: 8..11 a sector of the logo -> command 32, 48 + n bytes:
 *             8..11 that sector, 12..13 n, the logo bytes carried (up to 4096), 14..15 0,
 *             16.. the bytes from that sector on
 *  write session: one phone at a time may hold it; without a holder anyone logged in may write.
 *     start  command 22, 48 bytes -> command 22, 48 bytes, 12..13: 0 granted (also to the
 *            holder asking again), 1 another phone holds it
 *     time   command 23, 48 bytes, 8..15 the session's write start time (ms since 1970)
 *            -> command 23, 48 bytes, 12..13: 0
 *     end    command 24, 48 bytes -> command 24, 48 bytes; then every other logged-in phone gets
 *            new data, command 9, 48 bytes: 8..11 the writer's IPv4, 12..19 its write start time
 */
public class CardStandIn {
    public static final int PORT = 28000;
    static final int SECTOR = 512;
    static final int SECTORS_PER_PACKET = 15;

    private final File image;
    private final Set<SocketAddress> loggedIn = new HashSet<SocketAddress>();
    private SocketAddress sessionHolder;
    private long writeStart;
    private final byte[] wifi = new byte[464];
    private volatile byte[] logo;
    private RandomAccessFile disk;
    private DatagramSocket socket;
    private Thread thread;
    private volatile boolean apMode = true;
    private volatile int dropDataPackets;
    private volatile String joined;

    public CardStandIn(File image, String user, String password) {
        this.image = image;
        wifi[0] = 1;
        wifi[2] = (byte) "WSD-CARD".length();
        put("WSD-CARD", wifi, 64);
        wifi[6] = (byte) "12345678".length();
        put("12345678", wifi, 96);
        System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, wifi, 10, 4);
        wifi[14] = (byte) user.length();
        put(user, wifi, 32);
        wifi[15] = (byte) password.length();
        put(password, wifi, 48);
        wifi[16] = 6;
        wifi[17] = 5;
        put("KTC", wifi, 19);
        wifi[22] = 1;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/card/CardStandIn.java <image> <user> <password>");
            System.exit(2);
        }
        CardStandIn card = new CardStandIn(new File(args[0]), args[1], args[2]);
        card.start();
        System.out.println("card stand-in on 127.0.0.1:" + PORT + " serving " + args[0]);
        card.thread.join();
    }

    public synchronized void start() throws IOException {
        disk = new RandomAccessFile(image, "rw");
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        thread = new Thread(this::serve, "card stand-in");
        thread.start();
    }

    public synchronized void stop() {
        thread = null;
        if (socket != null) {
            socket.close();
        }
        try {
            if (disk != null) {
                disk.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Drops the next n data packets the card would send, so the reader must ask again. */
    public void dropDataPackets(int n) {
        dropDataPackets = n;
    }

    /** Reports the card as its own access point ("AP", the default) or as a station ("ST"). */
    public void setApMode(boolean ap) {
        apMode = ap;
        wifi[0] = (byte) (ap ? 1 : 0);
    }

    /** Gives the card one station entry (record bytes 1, 3, 7, 160 and 192). */
    public void setStation(String name, String key) {
        wifi[1] = 1;
        wifi[3] = (byte) name.length();
        put(name, wifi, 0xA0);
        wifi[7] = (byte) key.length();
        put(key, wifi, 0xC0);
    }

    /** The name of the station entry the card last joined; null when the entry asked for is missing. */
    public String joined() {
        return joined;
    }

    /** Gives the card a logo image (e.g. a PNG); its card info then says it has one. */
    public void setLogo(byte[] image) {
        logo = image;
    }

    private void serve() {
        byte[] buf = new byte[65536];
        while (Thread.currentThread() == thread) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                byte[] d = new byte[p.getLength()];
                System.arraycopy(buf, 0, d, 0, d.length);
                answer(d, p.getSocketAddress());
            } catch (IOException e) {
                if (Thread.currentThread() == thread) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized void answer(byte[] d, SocketAddress from) throws IOException {
        if (d.length == 3 && new String(d, 0, 3).equals("WSD")) {
            send(cardInfo(), from);
            return;
        }
        if (d.length < 8 || !new String(d, 0, 6).equals("FC1307")
                || (d[7] != 0x11 && !loggedIn.contains(from))) {
            return;
        }
        switch (d[7]) {
            case 0x11: {
                String u = new String(d, 16, d[14]);
                String pw = new String(d, 32, d[15]);
                boolean ok = u.equals(new String(wifi, 32, wifi[14])) && pw.equals(new String(wifi, 48, wifi[15]));
                if (ok) {
                    loggedIn.add(from);
                } else {
                    loggedIn.remove(from);
                }
                byte[] r = packet(17, 48);
                r[14] = (byte) (ok ? 0 : 1);
                send(r, from);
                break;
            }
            case 4:
                read(getInt(d, 8), getShort(d, 12), getInt(d, 48), from);
                break;
            case 10:
            case 11: {
                if (d[7] == 10) {
                    System.arraycopy(d, 48, wifi, 0, wifi.length);
                    apMode = wifi[0] == 1;
                }
                byte[] r = packet(11, 14 + wifi.length);
                System.arraycopy(wifi, 0, r, 14, wifi.length);
                send(r, from);
                break;
            }
            case 15:
                setApMode(!(d[8] == 'A' && d[9] == 'P'));
                if (!apMode) {
                    // entry n: name length at 3 + n, name at 160 + 96 n
                    joined = d[10] < wifi[1] ? new String(wifi, 0xA0 + 0x60 * d[10], wifi[3 + d[10]]) : null;
                }
                send(packet(15, 48), from);
                break;
            case 32: {
                byte[] l = logo;
                long at = getInt(d, 8) * SECTOR;
                int n = l == null || at >= l.length ? 0 : (int) Math.min(4096, l.length - at);
                byte[] r = packet(32, 48 + n);
                putInt(at / SECTOR, r, 8);
                putShort(n, r, 12);
                if (n > 0) {
                    System.arraycopy(l, (int) at, r, 16, n);
                }
                send(r, from);
                break;
            }
            case 5:
                write(d, from);
                break;
            case 22: {
                boolean granted = sessionHolder == null || sessionHolder.equals(from);
                if (granted) {
                    sessionHolder = from;
                }
                byte[] r = packet(22, 48);
                putShort(granted ? 0 : 1, r, 12);
                send(r, from);
                break;
            }
            case 23:
                writeStart = (getInt(d, 8) << 32) | getInt(d, 12);
                send(packet(23, 48), from);
                break;
            case 24:
                send(packet(24, 48), from);
                if (from.equals(sessionHolder)) {
                    sessionHolder = null;
                    byte[] n = packet(9, 48);
                    System.arraycopy(((InetSocketAddress) from).getAddress().getAddress(), 0, n, 8, 4);
                    putInt(writeStart >> 32, n, 12);
                    putInt(writeStart, n, 16);
                    for (SocketAddress phone : loggedIn) {
                        if (!phone.equals(from)) {
                            send(n, phone);
                        }
                    }
                }
                break;
            default:
        }
    }

    private byte[] cardInfo() throws IOException {
        byte[] r = packet(1, 64);
        byte[] ip = InetAddress.getLoopbackAddress().getAddress();
        System.arraycopy(ip, 0, r, 14, 4);
        byte[] mac = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
        System.arraycopy(mac, 0, r, 18, 6);
        put(apMode ? "AP" : "ST", r, 24);
        put("Ver 4.0.0", r, 26);
        long sectors = disk.length() / SECTOR;
        for (int i = 0; i < 4; i++) {
            r[37 + i] = (byte) (sectors >> (8 * i));
        }
        r[41] = 1;
        String sub = "1.0";
        r[42] = (byte) sub.length();
        put(sub, r, 43);
        byte[] l = logo;
        if (l != null) {
            int t = 43 + sub.length();
            r[t] = 2;
            r[t + 1] = 3;
            r[t + 3] = 4;
            r[t + 4] = 4;
            putInt(l.length, r, t + 5);
        }
        return r;
    }

    private void read(long lba, int count, long xid, SocketAddress to) throws IOException {
        long sectors = disk.length() / SECTOR;
        if (count <= 0 || lba + count > sectors) {
            return;
        }
        for (int done = 0; done < count; done += SECTORS_PER_PACKET) {
            int n = Math.min(SECTORS_PER_PACKET, count - done);
            byte[] r = packet(4, 24 + n * SECTOR);
            putInt(lba + done, r, 8);
            putShort(n, r, 12);
            putShort(24, r, 14);
            putShort(n * SECTOR, r, 16);
            putInt(xid, r, 18);
            disk.seek((lba + done) * SECTOR);
            disk.readFully(r, 24, n * SECTOR);
            if (dropDataPackets > 0) {
                dropDataPackets--;
                continue;
            }
            send(r, to);
        }
    }

    private void write(byte[] d, SocketAddress from) throws IOException {
        long lba = getInt(d, 8);
        int count = getShort(d, 12);
        int offset = getShort(d, 14);
        int length = getShort(d, 16);
        int result = 0;
        if ((sessionHolder != null && !sessionHolder.equals(from)) || length != count * SECTOR || offset + length > d.length
                || lba + count > disk.length() / SECTOR) {
            result = 1;
        } else {
            disk.seek(lba * SECTOR);
            disk.write(d, offset, length);
        }
        byte[] r = packet(5, 48);
        System.arraycopy(d, 8, r, 8, 16);
        putShort(result, r, 24);
        send(r, from);
    }

    private void send(byte[] r, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(r, r.length, to));
    }

    static byte[] packet(int cmd, int length) {
        byte[] r = new byte[length];
        put("FC1307", r, 0);
        r[6] = 1;
        r[7] = (byte) cmd;
        return r;
    }

    static void put(String s, byte[] r, int at) {
        byte[] b = s.getBytes();
        System.arraycopy(b, 0, r, at, b.length);
    }

    static long getInt(byte[] d, int at) {
        return ((d[at] & 0xffL) << 24) | ((d[at + 1] & 0xff) << 16) | ((d[at + 2] & 0xff) << 8) | (d[at + 3] & 0xff);
    }

    static int getShort(byte[] d, int at) {
        return ((d[at] & 0xff) << 8) | (d[at + 1] & 0xff);
    }

    static void putInt(long v, byte[] r, int at) {
        r[at] = (byte) (v >> 24);
        r[at + 1] = (byte) (v >> 16);
        r[at + 2] = (byte) (v >> 8);
        r[at + 3] = (byte) v;
    }

    static void putShort(int v, byte[] r, int at) {
        r[at] = (byte) (v >> 8);
        r[at + 1] = (byte) v;
    }
}
