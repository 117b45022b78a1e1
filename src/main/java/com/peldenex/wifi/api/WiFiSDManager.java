package com.peldenex.wifi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;

import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AckPacket;
import unnamed.ByteUtils;
import unnamed.CardInfoListener;
import unnamed.CardInfoPacket;
import unnamed.CheckStatusPacket;
import unnamed.DataPacket;
import unnamed.FatParameters;
import unnamed.FileLoadListener;
import unnamed.GetCardInfoPacket;
import unnamed.InitPacket;
import unnamed.LogoListener;
import unnamed.NewDataListener;
import unnamed.OpModeListener;
import unnamed.Packet;
import unnamed.PacketHandler;
import unnamed.PacketReceiver;
import unnamed.ParamsPacket;
import unnamed.ParsedWiFiInfoPacket;
import unnamed.PasswordListener;
import unnamed.Protocol;
import unnamed.RawParser;
import unnamed.ReadDataPacket;
import unnamed.ResetPacket;
import unnamed.ResponseListener;
import unnamed.SdDevice;
import unnamed.SdDeviceListener;
import unnamed.SetAddressPacket;
import unnamed.StatusPacket;
import unnamed.LogoPacket;
import unnamed.TimerListener;
import unnamed.WiFiInfoPacket;
import unnamed.WiFiOpModeChangedPacket;
import unnamed.WifiInfoListener;
import unnamed.WriteDataPacket;

/**
 * The card connection: finds the card (UDP discovery to port 28000, replies on 28001), logs in,
 * moves sectors over the card protocol and mounts the card's FAT or exFAT file system. Its thread
 * bodies are classes of their own in this package (ConnectThread, FileLoadJob and the like).
 */
public class WiFiSDManager implements CardInfoListener, PacketHandler, LogoListener, NewDataListener,
        WifiInfoListener, ResponseListener, OpModeListener, PasswordListener, TimerListener {

    /**
     * Reports whether a file entry can be streamed.
     */
    public interface VideoFileListener {
        void onStreamingModeCallback(FsDirectoryEntry streams, boolean isSupport);
    }

    /**
     * A write packet sent to the card and not yet acknowledged.
     */
    static class PendingWrite {
        final WriteDataPacket packet;
        /**
         * Set when the packet is built, just before its first send; processWriteQueue resets it on
         * each resend.
         */
        long sentTime;
        /**
         * Counts resends only. The write fails once this reaches the device's retry count.
         */
        int tries;

        PendingWrite(final WriteDataPacket packet) {
            this.packet = packet;
            this.sentTime = System.currentTimeMillis();
        }
    }

    static final int CARD_PORT = 28000;
    // Sectors asked for in one read request, and write packets in flight at once.
    private static final int READ_CHUNK = 128;
    private static final int WRITE_WINDOW = 8;
    // A read waits this long for its data packets before the missing sectors are asked again; a
    // write packet is sent again after the same time without acknowledgement.
    private static final long REPLY_WAIT = 500L;
    // Reads up to this many sectors are kept in dataMap; the map is halved when it grows past
    // CACHE_LIMIT sectors.
    private static final int CACHE_READ_LIMIT = 64;
    private static final int CACHE_LIMIT = 4096;

    /**
     * Static so readVolume, writeVolume and isDeviceReady can reach the card. closeDevice sets it
     * back to null.
     */
    static WiFiSDManager instance;

    // Sector cache: absolute LBA -> one sector with its last-use time.
    static final Map<Long, CacheInfo> dataMap = new ConcurrentHashMap<Long, CacheInfo>();
    /**
     * Also the monitor that runQueues waits on and that each job notifies when it ends.
     */
    static final AtomicBoolean dataSending = new AtomicBoolean(false);
    static final AtomicBoolean pendingDataSend = new AtomicBoolean(false);
    static final AtomicInteger idleCounter = new AtomicInteger(0);
    /**
     * Counted in 100 ms housekeeping ticks, so about 10 s.
     */
    static int idleLimit = 100;
    static long housekeepTicks = 0L;
    static final ReentrantLock commandLock = new ReentrantLock();
    static final Condition commandCondition = commandLock.newCondition();
    static final AtomicBoolean abortLoad = new AtomicBoolean(false);
    static final AtomicBoolean fileLoading = new AtomicBoolean(false);
    static final AtomicBoolean errorFlag = new AtomicBoolean(false);
    static final AtomicBoolean writeDateFlag = new AtomicBoolean(false);
    static final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    static String errorMessage = "";
    static FsDirectoryEntry loadingEntry;
    static long loadPosition = 0L;
    static volatile boolean rootReady = false;
    /**
     * LogoPacketConsumer sets it only while it is null; readLogo clears it before each seek.
     */
    static volatile LogoPacket logoPacket;
    static final Object logoLock = new Object();

    // Sector transport: one transfer at a time; the read in progress is described by the read*
    // fields, guarded by readState.
    private static final ReentrantLock transferLock = new ReentrantLock();
    private static final Object readState = new Object();
    private static ReadDataPacket readPacket;
    private static long readLba;
    private static int readCount;
    /**
     * Null while no read is running, and handleDataPacket drops every packet then.
     */
    private static byte[] readData;
    private static BitSet readMissing;
    /**
     * Every resend takes a new id, so all transfer ids from readFirstXid to readXid (16-bit,
     * wrapping) belong to the current read.
     */
    private static int readFirstXid;
    private static int readXid;
    /**
     * Keyed by the 16-bit packet sequence. The map is also the monitor writers wait on.
     */
    private static final Map<Integer, PendingWrite> pendingWrites = new HashMap<Integer, PendingWrite>();
    private static String writeError;
    private static int writeXid = 0;
    // First sector of the mounted volume: 0, or the first partition's start when sector 0 is an
    // MBR.
    static long partitionStart = 0L;

    volatile PacketReceiver receiver;
    volatile DatagramSocket socket;
    volatile SdDevice device;
    volatile boolean responseReceived = false;
    final AtomicBoolean timerRunning = new AtomicBoolean(false);
    Handler pollingHandler;
    int timeoutCount = 0;
    /**
     * Login attempts in connectDevice, each waiting up to 2 s.
     */
    int retries = 5;
    volatile boolean settingWiFiInfo = false;
    volatile boolean wifiInfoReceived = false;
    String lastScanPath = "";
    String folderName = "shareFolder";

    final ArrayList<SdDeviceListener> deviceListeners = new ArrayList<SdDeviceListener>();
    final ArrayList<FileLoadListener> fileLoadListeners = new ArrayList<FileLoadListener>();
    final ArrayList<VideoFileListener> videoFileListeners = new ArrayList<VideoFileListener>();
    final ArrayList<DataPacket> dataPackets = new ArrayList<DataPacket>();
    final ArrayList<LogoPacket> logoPackets = new ArrayList<LogoPacket>();
    final List<FsDirectoryEntry> directoryQueue = Collections.synchronizedList(new ArrayList<FsDirectoryEntry>());
    final List<FsDirectoryEntry> thumbnailQueue = Collections.synchronizedList(new ArrayList<FsDirectoryEntry>());
    final List<HashMap<String, Object>> fileLoadQueue = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());

    private final Context context;
    private Timer timer;
    private Thread connectThread;
    private Thread rootThread;
    private String username = "admin";
    private String password = "admin";
    private String myIp;
    private volatile boolean loggedIn = false;
    private volatile CardInfoPacket cardInfoPacket;
    private final LinkedBlockingQueue<WiFiInfoPacket> passwordReplies = new LinkedBlockingQueue<WiFiInfoPacket>();
    // Replies to the write-session commands; a reply nobody waits for is dropped by
    // processResponses.
    private final LinkedBlockingQueue<Packet> checkReplies = new LinkedBlockingQueue<Packet>();
    private final LinkedBlockingQueue<Packet> paramsReplies = new LinkedBlockingQueue<Packet>();
    private final LinkedBlockingQueue<Packet> ackReplies = new LinkedBlockingQueue<Packet>();
    /**
     * Non-zero while a command waits, which keeps processResponses from clearing the reply queues.
     */
    private final AtomicInteger commandsPending = new AtomicInteger(0);
    // Length of the phone file behind each file addFile made: the sector padding of its last
    // chunk is not written.
    private final Map<FsFile, Long> sourceLengths = new ConcurrentHashMap<FsFile, Long>();
    // Start of the last write session: this phone's, or another phone's from its new-data notice.
    private volatile long writeTime = 0L;
    private volatile boolean wifiInfoAsked = false;
    private volatile boolean polling = false;
    private volatile int logoLength = 0;
    private boolean logoRead = false;

    private WiFiSDManager(final Context context) {
        this.context = context;
    }

    /**
     * The one manager. The first call starts the housekeeping timer (receiver on port 28001,
     * discovery while no card is known) and the packet consumer threads.
     */
    public static synchronized WiFiSDManager getInstance(final Context context) {
        // Synchronized on the class, as closeDevice is when it clears instance, so a new manager
        // is built only after the old one has let go.
        if (instance == null) {
            instance = new WiFiSDManager(context);
            instance.startThreads();
        }
        return instance;
    }

    /**
     * All threads are daemons. The queue thread ends on its own once instance no longer points at
     * this manager.
     */
    private void startThreads() {
        final Thread dataThread = new DataPacketConsumer(this);
        dataThread.setDaemon(true);
        dataThread.start();
        final Thread statusThread = new LogoPacketConsumer(this);
        statusThread.setDaemon(true);
        statusThread.start();
        final Thread queueThread = new Thread(this::runQueues, "WSD queues");
        queueThread.setDaemon(true);
        queueThread.start();
        this.timer = new Timer("HouseKeepTimer", true);
        // First run at once, then every 100 ms; every tick-based count in this package assumes
        // that period.
        this.timer.schedule(new HouseKeepTimer(this), 0L, 100L);
    }

    public void addDeviceListener(final SdDeviceListener listener) {
        this.deviceListeners.add(listener);
    }

    public void addFileLoadListener(final FileLoadListener listener) {
        this.fileLoadListeners.add(listener);
    }

    public void addVideoFileListener(final VideoFileListener listener) {
        this.videoFileListeners.add(listener);
    }

    /**
     * Re-adds this manager's listeners to a new receiver from the old receiver's flag bits.
     */
    static void resumeListener(final WiFiSDManager manager, final int flags, final String localIp) {
        final PacketReceiver receiver = manager.receiver;
        receiver.setLocalIp(localIp);
        // Each bit re-adds one kind of listener; flags 0x0003, for example, re-adds only the timer
        // and card-info listeners.
        if ((flags & 0x0001) != 0) receiver.addTimerListener(manager);
        if ((flags & 0x0002) != 0) receiver.addCardInfoListener(manager);
        if ((flags & 0x0004) != 0) receiver.addResponseListener(manager);
        if ((flags & 0x0020) != 0) receiver.addDataListener(manager);
        if ((flags & 0x0040) != 0) receiver.addNewDataListener(manager);
        if ((flags & 0x0080) != 0) receiver.addWifiInfoListener(manager);
        if ((flags & 0x0100) != 0) receiver.addPasswordListener(manager);
        if ((flags & 0x0200) != 0) receiver.addLogoListener(manager);
        if ((flags & 0x0400) != 0) receiver.addOpModeListener(manager);
    }

    /**
     * Asks for the Wi-Fi network, so the card traffic goes over Wi-Fi while mobile data is the
     * default network (WifiNetworkCallback moves the receiver onto it).
     */
    public void enableWifiNetWork(final boolean enable) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service, no request is made and nothing is reported.
        if (connectivityManager == null) {
            return;
        }
        final NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        try {
            connectivityManager.requestNetwork(request, new WifiNetworkCallback(this, enable, connectivityManager));
        } catch (Exception ex) {
            DXTdebug.debug_exception("enableWifiNetWork: " + ex);
        }
    }

    /**
     * Sends the discovery packet ("WSD") to port 28000 at the address in the system property
     * wsd.discovery.address, by default the broadcast address.
     */
    void sendDiscovery() {
        final DatagramSocket datagramSocket = this.socket;
        // The socket exists only after the housekeeping timer's first tick.
        if (datagramSocket == null) {
            return;
        }
        try {
            final GetCardInfoPacket packet = new GetCardInfoPacket();
            final InetAddress address = InetAddress.getByName(System.getProperty("wsd.discovery.address", "255.255.255.255"));
            datagramSocket.send(new DatagramPacket(packet.getData(), packet.getLength(), address, CARD_PORT));
        } catch (IOException ex) {
            DXTdebug.debug_autoConnect("sendDiscovery: " + ex);
        }
    }

    /**
     * Sends a command to the card on its own thread (SendPacketThread), which retries a failed
     * send.
     */
    void sendPacket(final Packet packet) {
        // Dropped without notice while no card is known.
        if (this.device == null) {
            return;
        }
        // Each packet gets its own thread, so two packets sent back to back may leave in either
        // order.
        new SendPacketThread(this, packet).start();
    }

    private void send(final Packet packet) throws IOException {
        // The volatile fields are read once, so a concurrent closeDevice cannot null them between
        // the check and the send.
        final DatagramSocket datagramSocket = this.socket;
        final SdDevice sdDevice = this.device;
        if (datagramSocket == null || sdDevice == null) {
            throw new IOException("no card");
        }
        datagramSocket.send(new DatagramPacket(packet.getData(), packet.getLength(), sdDevice.getIp(), CARD_PORT));
    }

    // ---------------------------------------------------------------- card info and login

    @Override
    public void onCardInfo(final CardInfoPacket pack) {
        // Signalled for every card-info reply, including those from an already known card, since
        // that is what a polling round waits for.
        commandLock.lock();
        try {
            this.responseReceived = true;
            commandCondition.signalAll();
        } finally {
            commandLock.unlock();
        }
        // A known card is only refreshed, and that happens on the next housekeeping tick in
        // processCardInfo.
        if (this.device != null) {
            this.cardInfoPacket = pack;
            return;
        }
        final SdDevice sdDevice = new SdDevice();
        applyCardInfo(sdDevice, pack);
        final ReadDataPacket packet = new ReadDataPacket(false);
        // readPacket is shared by every read. Its maximum LBA is the last sector, capacity minus
        // 1.
        packet.setMaxLba(sdDevice.getCapacity() - 1);
        readPacket = packet;
        final PacketReceiver packetReceiver = this.receiver;
        if (this.myIp != null) {
            packetReceiver.setLocalIp(this.myIp);
        }
        packetReceiver.addTimerListener(this);
        packetReceiver.addDataListener(this);
        packetReceiver.addPasswordListener(this);
        packetReceiver.addResponseListener(this);
        packetReceiver.addWifiInfoListener(this);
        packetReceiver.addOpModeListener(this);
        packetReceiver.addLogoListener(this);
        packetReceiver.addNewDataListener(this);
        // The device is published only after the listeners are added, so nothing sees it before
        // its replies can arrive.
        this.device = sdDevice;
        DXTdebug.debug_brian("device found: " + sdDevice.getAddress());
        for (final SdDeviceListener sdDeviceListener : this.deviceListeners) {
            sdDeviceListener.onDeviceFound(sdDevice);
        }
    }

    /**
     * The card-info fields DxtWiFi's getters read: the MAC as device name, the firmware string as
     * ssid, the product string as firmware (sub) version, the "AP" interface as auto-reconnect.
     */
    private void applyCardInfo(final SdDevice sdDevice, final CardInfoPacket pack) {
        sdDevice.setAddress(pack.getIp());
        sdDevice.setDeviceName(pack.getMacAddress());
        sdDevice.setSsid(pack.getFirmwareVersion());
        sdDevice.setFirmwareVersion(pack.getProductName());
        sdDevice.setAutoReconnect("AP".equals(pack.getInterface()));
        sdDevice.setHighSpeed(pack.supportsHighSpeed());
        // Read as unsigned 32 bits: a raw value of 0xFFFFFFFF gives 4294967295 sectors, not -1.
        sdDevice.setSectorCount(pack.getSdCapacity() & 0xffffffffL);
        // Tag 4 is read only when hasTag3 is 1; otherwise logoLength is 0 and isSupportLogo is
        // false.
        this.logoLength = pack.hasTag3() == 1 ? pack.getTag4Value() : 0;
    }

    public void setUserAccount(final String user, final String pwd) {
        this.username = user;
        this.password = pwd;
        try {
            // An IOException here is only logged; username and password are already set above.
            Protocol.setUsername(user);
            Protocol.setPassword(pwd);
        } catch (IOException ex) {
            DXTdebug.debug_exception(ex.getMessage());
        }
    }

    public void authenticate(final String user, final String pwd) {
        new AuthenticateThread(this, user, pwd).start();
    }

    @Override
    public void onPassword(final WiFiInfoPacket ipack) {
        // Queued before the listeners run, so connectDevice's poll sees the reply.
        this.passwordReplies.offer(ipack);
        DXTdebug.debug_brian("login result: " + ipack.getStatus());
        for (final SdDeviceListener sdDeviceListener : this.deviceListeners) {
            sdDeviceListener.onAutehenticateResult(ipack.getStatus());
        }
    }

    /**
     * Logs in and mounts the card (MainMenu passes user, password and the phone folder). A call
     * while connecting or connected does nothing.
     */
    public synchronized void start(final String user, final String pwd, final String folder) throws IOException {
        setUserAccount(user, pwd);
        updateFolder(folder);
        if ((this.connectThread != null && this.connectThread.isAlive())
                || (this.device != null && this.device.fileSystem != null)) {
            return;
        }
        this.connectThread = new ConnectThread(this);
        this.connectThread.start();
    }

    /**
     * Logs in, reads the boot sector (following an MBR to its first partition) and builds the
     * file system: FAT here and in FatMountThread, exFAT in ExFatMountThread.
     */
    void connectDevice() {
        final SdDevice sdDevice = this.device;
        if (sdDevice == null) {
            return;
        }
        int status = -1;
        // Stale replies from an earlier login are dropped first. A null reply keeps status at -1
        // and tries again, while any status from 0 up ends the loop. Only 0 counts as logged in.
        // With 5 retries this waits up to about 10 s.
        this.passwordReplies.clear();
        for (int i = 0; i < this.retries && status < 0; i++) {
            authenticate(this.username, this.password);
            try {
                final WiFiInfoPacket reply = this.passwordReplies.poll(2L, TimeUnit.SECONDS);
                if (reply != null) {
                    status = reply.getStatus();
                }
            } catch (InterruptedException ex) {
                // On interrupt it returns without logging in and without reporting anything.
                return;
            }
        }
        if (status != 0) {
            DXTdebug.debug_exception("login failed: " + status);
            return;
        }
        this.loggedIn = true;
        // The logo is read at most once per manager, on its own thread.
        if (isSupportLogo() && !this.logoRead) {
            this.logoRead = true;
            new Thread(this::readLogo, "WSD logo").start();
        }
        try {
            final FatParameters layout = readLayout();
            sdDevice.reset();
            if (layout != null) {
                sdDevice.layout = layout;
            }
            if (layout != null && layout.isExFat()) {
                new ExFatMountThread(this).start();
            } else {
                sdDevice.constructFileSystem();
                new FatMountThread(this).start();
            }
        } catch (Exception ex) {
            DXTdebug.debug_exception("onDeviceError 5");
            for (final SdDeviceListener sdDeviceListener : this.deviceListeners) {
                sdDeviceListener.onDeviceError(101, ex.getMessage());
            }
        }
    }

    /**
     * Parses the boot sector; when sector 0 is an MBR instead, the volume starts at its first
     * partition.
     */
    private static FatParameters readLayout() throws IOException {
        // Reset first, because readVolume adds partitionStart to every offset.
        partitionStart = 0L;
        final byte[] sector = new byte[512];
        readVolume(0L, ByteBuffer.wrap(sector));
        FatParameters layout = FatParameters.parse(sector);
        // Tried only when sector 0 does not parse as a boot sector. An MBR ends in 0x55 0xAA, and
        // a nonzero type byte at 0x1c2 marks the first partition entry as in use. 0x1c6 holds that
        // entry's starting sector.
        if (layout == null && (sector[510] & 0xff) == 0x55 && (sector[511] & 0xff) == 0xaa && sector[0x1c2] != 0) {
            partitionStart = ByteUtils.readLittleEndianLong(sector, 0x1c6);
            DXTdebug.debug_trace("MBR, first partition at " + partitionStart);
            // Offset 0 now means the partition's first sector, since partitionStart has been set.
            readVolume(0L, ByteBuffer.wrap(sector));
            layout = FatParameters.parse(sector);
        }
        return layout;
    }

    public void updateFolder(final String folder) {
        this.folderName = folder;
    }

    public String getFolder() {
        return this.folderName;
    }

    public void setMyIp(final String ip) {
        this.myIp = ip;
        if (this.receiver != null) {
            this.receiver.setLocalIp(ip);
        }
    }

    public String getMyIp() {
        if (this.receiver != null && this.receiver.getLocalIp() != null) {
            return this.receiver.getLocalIp();
        }
        return this.myIp;
    }

    public FsDirectory getRootDirectory() throws IOException {
        final SdDevice sdDevice = this.device;
        if (sdDevice == null || sdDevice.fileSystem == null) {
            return null;
        }
        return sdDevice.fileSystem.getRoot();
    }

    /**
     * False until RootReadThread has read the root directory; the first call with a file system
     * starts it.
     */
    public boolean isRootDirectoryReady() {
        // At most one RootReadThread runs at a time, and none is started once rootReady is true.
        if (!rootReady && this.device != null && this.device.fileSystem != null
                && (this.rootThread == null || !this.rootThread.isAlive())) {
            this.rootThread = new RootReadThread(this);
            this.rootThread.start();
        }
        return rootReady;
    }

    /**
     * Stops the timer, the receiver and the card; a later getInstance builds a new manager.
     */
    public void closeDevice() {
        DXTdebug.debug_brian("closeDevice");
        if (this.timer != null) {
            this.timer.cancel();
        }
        final PacketReceiver packetReceiver = this.receiver;
        if (packetReceiver != null) {
            packetReceiver.stop();
        }
        this.polling = false;
        final SdDevice sdDevice = this.device;
        // Nulled before close and before the notifyAll calls below. A waiting read or write then
        // sees the card gone and fails instead of waiting out its retries.
        this.device = null;
        if (sdDevice != null) {
            try {
                sdDevice.close();
            } catch (IOException ex) {
                DXTdebug.debug_exception("closeDevice: " + ex.getMessage());
            }
        }
        synchronized (readState) {
            readState.notifyAll();
        }
        synchronized (pendingWrites) {
            pendingWrites.clear();
            pendingWrites.notifyAll();
        }
        synchronized (WiFiSDManager.class) {
            // Cleared only if no newer manager has taken the place.
            if (instance == this) {
                instance = null;
            }
        }
        // The static state is reset so the next manager starts without this card's sectors or
        // partition offset.
        dataMap.clear();
        rootReady = false;
        dataSending.set(false);
        partitionStart = 0L;
        housekeepTicks = 0L;
        logoPacket = null;
    }

    // ---------------------------------------------------------------- sector transport

    /**
     * Reads dest.remaining() bytes at byte offset devOffset of the volume into dest.
     */
    public static void readVolume(final long devOffset, final ByteBuffer dest) throws IOException {
        final WiFiSDManager manager = instance;
        if (manager == null) {
            throw new IOException("no card");
        }
        final int length = dest.remaining();
        if (length == 0) {
            return;
        }
        // Example: devOffset 1000 with 100 bytes gives skip 488 and (488 + 100 + 511) / 512 = 2
        // sectors, starting at sector 1 of the volume.
        final int skip = (int) (devOffset % 512);
        final int count = (skip + length + 511) / 512;
        // Only reads of up to 64 sectors go through the cache.
        final byte[] data = manager.readSectors(partitionStart + devOffset / 512, count, count <= CACHE_READ_LIMIT);
        // Advances dest's position by length.
        dest.put(data, skip, length);
    }

    /**
     * Streams length bytes from byte offset devOffset of the volume into dest, a chunk at a time,
     * without caching them.
     */
    public static void readVolumeTo(final SdDevice device, final OutputStream dest, long devOffset, long length) throws IOException {
        final WiFiSDManager manager = instance;
        if (manager == null) {
            throw new IOException("no card");
        }
        while (length > 0) {
            final int skip = (int) (devOffset % 512);
            // The first chunk is shortened by skip so that later chunks start on a sector
            // boundary. From offset 1000 it is 65536 - 488 = 65048 bytes, and the next chunk
            // starts at sector 129.
            final int bytes = (int) Math.min(length, READ_CHUNK * 512 - skip);
            final int count = (skip + bytes + 511) / 512;
            final byte[] data = manager.readSectors(partitionStart + devOffset / 512, count, false);
            dest.write(data, skip, bytes);
            devOffset += bytes;
            length -= bytes;
        }
    }

    /**
     * Writes src.remaining() bytes at byte offset devOffset of the volume; partly covered sectors
     * are read first. Returns when the card has acknowledged every packet.
     */
    public static void writeVolume(final long devOffset, final ByteBuffer src) throws IOException {
        final WiFiSDManager manager = instance;
        if (manager == null) {
            throw new IOException("no card");
        }
        final int length = src.remaining();
        if (length == 0) {
            return;
        }
        final long lba = partitionStart + devOffset / 512;
        final int skip = (int) (devOffset % 512);
        final int count = (skip + length + 511) / 512;
        final byte[] data = new byte[count * 512];
        if (skip != 0) {
            System.arraycopy(manager.readSectors(lba, 1, true), 0, data, 0, 512);
        }
        // The last sector is read only when it is partly covered and is not the sector the head
        // read already fetched. Example: offset 1000 with 100 bytes reads sectors 1 and 2, while
        // offset 10 with 20 bytes reads sector 0 once.
        if ((skip + length) % 512 != 0 && (count > 1 || skip == 0)) {
            System.arraycopy(manager.readSectors(lba + count - 1, 1, true), 0, data, (count - 1) * 512, 512);
        }
        // Consumes src up to its limit.
        src.get(data, skip, length);
        manager.writeBlocks(lba, data, count);
    }

    /**
     * count sectors from absolute sector lba, from dataMap where every sector of a request is
     * there, otherwise from the card in requests of up to READ_CHUNK sectors.
     */
    private byte[] readSectors(final long lba, final int count, final boolean cache) throws IOException {
        final SdDevice sdDevice = this.device;
        if (sdDevice == null) {
            throw new IOException("no card");
        }
        // Checked against absolute sectors, partitionStart included.
        if (lba + count > sdDevice.getCapacity()) {
            throw new IOException("read past the end of the card: " + lba + "+" + count);
        }
        final byte[] data = new byte[count * 512];
        for (int done = 0; done < count; done += READ_CHUNK) {
            final int n = Math.min(READ_CHUNK, count - done);
            // A chunk comes from the cache only when every one of its sectors is there; otherwise
            // the whole chunk is read from the card.
            if (cache && copyFromCache(lba + done, n, data, done * 512)) {
                continue;
            }
            final byte[] chunk = transfer(sdDevice, lba + done, n);
            System.arraycopy(chunk, 0, data, done * 512, chunk.length);
            if (cache) {
                putInCache(lba + done, chunk, n);
            }
        }
        return data;
    }

    private static boolean copyFromCache(final long lba, final int count, final byte[] data, final int offset) {
        // All or nothing: last-use times change only on a full hit.
        final CacheInfo[] found = new CacheInfo[count];
        for (int i = 0; i < count; i++) {
            found[i] = dataMap.get(lba + i);
            if (found[i] == null) {
                return false;
            }
        }
        final long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            found[i].setLastUsedTime(now);
            System.arraycopy(found[i].getByteBuffer().array(), 0, data, offset + i * 512, 512);
        }
        return true;
    }

    private static void putInCache(final long lba, final byte[] data, final int count) {
        // Past the limit, the older half by last use is dropped before adding. For example, 4090
        // cached sectors plus 64 new ones removes 2045.
        if (dataMap.size() + count > CACHE_LIMIT) {
            final ArrayList<Map.Entry<Long, CacheInfo>> entries = new ArrayList<Map.Entry<Long, CacheInfo>>(dataMap.entrySet());
            entries.sort((x, y) -> Long.compare(x.getValue().getLastUsedTime(), y.getValue().getLastUsedTime()));
            for (int i = 0; i < entries.size() / 2; i++) {
                dataMap.remove(entries.get(i).getKey());
            }
        }
        final long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            // Each sector gets its own array, because writeBlocks later copies into cached arrays
            // in place.
            final byte[] sector = new byte[512];
            System.arraycopy(data, i * 512, sector, 0, 512);
            dataMap.put(lba + i, new CacheInfo(now, ByteBuffer.wrap(sector)));
        }
    }

    /**
     * One read request: the card answers with data packets carrying the request's transfer id;
     * sectors still missing after REPLY_WAIT are asked again, up to the device's retry count.
     */
    private byte[] transfer(final SdDevice sdDevice, final long lba, final int count) throws IOException {
        // One transfer at a time, reads and writes alike, since the read fields describe a single
        // read.
        transferLock.lock();
        try {
            synchronized (readState) {
                readLba = lba;
                readCount = count;
                readData = new byte[count * 512];
                readMissing = new BitSet(count);
                readMissing.set(0, count);
                readFirstXid = -1;
            }
            for (int attempt = 0; ; attempt++) {
                final BitSet missing;
                synchronized (readState) {
                    // Requests are sent from a copy, so packets arriving meanwhile can clear bits
                    // without changing this loop.
                    missing = (BitSet) readMissing.clone();
                }
                // One request per run of missing sectors. Missing sectors 0-3 and 10-12 give
                // requests for 4 sectors at lba and 3 sectors at lba + 10.
                for (int start = missing.nextSetBit(0); start >= 0; start = missing.nextSetBit(start)) {
                    final int end = missing.nextClearBit(start);
                    synchronized (readState) {
                        // Every request takes a new transfer id. readFirstXid keeps the first one,
                        // so late answers to earlier requests of this read still count.
                        readPacket.advanceTransferId();
                        readPacket.setLba(lba + start);
                        readPacket.setCount(end - start);
                        readXid = readPacket.getTransferId();
                        if (readFirstXid < 0) {
                            readFirstXid = readXid;
                        }
                    }
                    send(readPacket);
                    start = end;
                }
                // One deadline per round, covering all of that round's requests.
                final long deadline = System.currentTimeMillis() + REPLY_WAIT;
                synchronized (readState) {
                    long wait;
                    while (!readMissing.isEmpty() && this.device == sdDevice
                            && (wait = deadline - System.currentTimeMillis()) > 0) {
                        try {
                            readState.wait(wait);
                        } catch (InterruptedException ex) {
                            throw new IOException("read interrupted");
                        }
                    }
                    if (readMissing.isEmpty()) {
                        return readData;
                    }
                }
                // Up to retry count + 1 rounds in all, ending early if the card changes.
                if (this.device != sdDevice || attempt >= sdDevice.getRetryCount()) {
                    DXTdebug.debug_exception("read failed at " + lba + ", " + count);
                    throw new IOException("error on reading SD data");
                }
                DXTdebug.debug_read("WSD: asking again for missing sectors at " + lba);
            }
        } finally {
            synchronized (readState) {
                // Cleared so packets arriving after the read has ended are dropped.
                readData = null;
            }
            transferLock.unlock();
        }
    }

    @Override
    public void handle(final DataPacket packet) {
        // Only queued here; DataPacketConsumer does the copy, so the caller never waits on
        // readState.
        synchronized (this.dataPackets) {
            this.dataPackets.add(packet);
            this.dataPackets.notify();
        }
    }

    /**
     * Copies a data packet of the read in progress into place; packets of other transfers are
     * dropped.
     */
    static void handleDataPacket(final WiFiSDManager manager, final DataPacket packet) {
        synchronized (readState) {
            if (readData == null || readFirstXid < 0) {
                return;
            }
            final int xid = packet.getTransferId();
            // Accepts ids from readFirstXid to readXid modulo 65536. With first 65534 and current
            // 1, id 65535 (distance 1 of 3) counts, while id 2 (distance 4) is dropped.
            if (((xid - readFirstXid) & 0xffff) > ((readXid - readFirstXid) & 0xffff)) {
                return;
            }
            // The packet's LBA is read as unsigned 32 bits.
            final long index = (packet.getLba() & 0xffffffffL) - readLba;
            final int count = packet.getCount();
            final int offset = packet.getDataOffset();
            // A packet must lie wholly inside this read and carry exactly count sectors that fit
            // within its own length.
            if (index < 0 || index + count > readCount || packet.getDataLength() != count * 512
                    || offset + count * 512 > packet.getLength()) {
                return;
            }
            System.arraycopy(packet.getData(), offset, readData, (int) index * 512, count * 512);
            readMissing.clear((int) index, (int) index + count);
            // Waiters are woken only when the read is complete; otherwise they wait out the
            // deadline.
            if (readMissing.isEmpty()) {
                readState.notifyAll();
            }
        }
    }

    /**
     * Sends count sectors from absolute sector lba as write packets, WRITE_WINDOW in flight; the
     * timer's processWriteQueue sends unacknowledged ones again.
     */
    private void writeBlocks(final long lba, final byte[] data, final int count) throws IOException {
        final SdDevice sdDevice = this.device;
        if (sdDevice == null) {
            throw new IOException("no card");
        }
        if (lba + count > sdDevice.getCapacity()) {
            throw new IOException("write past the end of the card: " + lba + "+" + count);
        }
        // Whole sectors after 24 bytes: a packetSize of 1048 gives 2 sectors per packet, and any
        // smaller size gives 1.
        final int perPacket = Math.max(1, (Protocol.packetSize - 24) / 512);
        transferLock.lock();
        try {
            final int xid;
            synchronized (pendingWrites) {
                // One 16-bit id per call, wrapping from 65535 to 0. Any error from an earlier call
                // is cleared.
                writeXid = (writeXid + 1) & 0xffff;
                xid = writeXid;
                writeError = null;
            }
            int next = 0;
            while (true) {
                synchronized (pendingWrites) {
                    while (next < count && pendingWrites.size() < WRITE_WINDOW) {
                        final int n = Math.min(perPacket, count - next);
                        final WriteDataPacket packet = new WriteDataPacket(ByteBuffer.wrap(data, next * 512, n * 512), lba + next, n, next, xid);
                        // Registered before sending, under the same lock onResponse takes, so even
                        // a fast acknowledgement finds its entry.
                        pendingWrites.put(WriteDataPacket.getSequence() & 0xffff, new PendingWrite(packet));
                        WriteDataPacket.incrementSequence();
                        send(packet);
                        next += n;
                    }
                    // Checked after each fill, so one refused or timed-out packet fails the whole
                    // call.
                    if (writeError != null || this.device != sdDevice) {
                        pendingWrites.clear();
                        throw new IOException(writeError != null ? writeError : "no card");
                    }
                    if (next >= count && pendingWrites.isEmpty()) {
                        break;
                    }
                    try {
                        // Woken by acknowledgements, by processWriteQueue giving up and by
                        // closeDevice; otherwise every 500 ms.
                        pendingWrites.wait(REPLY_WAIT);
                    } catch (InterruptedException ex) {
                        pendingWrites.clear();
                        throw new IOException("write interrupted");
                    }
                }
            }
        } finally {
            transferLock.unlock();
        }
        // The cache keeps what the card now holds.
        final long now = System.currentTimeMillis();
        // Only sectors already cached are updated, and only once every packet is acknowledged; new
        // sectors are not added.
        for (int i = 0; i < count; i++) {
            final CacheInfo cached = dataMap.get(lba + i);
            if (cached != null) {
                System.arraycopy(data, i * 512, cached.getByteBuffer().array(), 0, 512);
                cached.setLastUsedTime(now);
            }
        }
    }

    /**
     * The card's acknowledgement of a write packet (command 5): bytes 8..23 repeat the packet's
     * header, 24..25 hold the result (0 written).
     */
    @Override
    public void onResponse(final StatusPacket sp) {
        final byte[] data = sp.getData();
        final int sequence = ByteUtils.readBigEndianShort(data, 20);
        final int result = ByteUtils.readBigEndianShort(data, 24);
        synchronized (pendingWrites) {
            // An acknowledgement for an unknown or already removed sequence changes nothing, but
            // it still wakes the writer.
            if (pendingWrites.remove(sequence) != null && result != 0) {
                writeError = "write refused by the card: " + result;
            }
            pendingWrites.notifyAll();
        }
    }

    /**
     * The card's answer to a write-session request (command 22).
     */
    @Override
    public void onResponse(final CheckStatusPacket cp) {
        this.checkReplies.offer(cp);
    }

    /**
     * The card's answer to the end of a write session (command 24).
     */
    @Override
    public void onResponse(final ParamsPacket np) {
        this.paramsReplies.offer(np);
    }

    /**
     * The card's answer to the write start time (command 23).
     */
    @Override
    public void onResponse(final AckPacket ap) {
        this.ackReplies.offer(ap);
    }

    @Override
    public void onTick() {
        // A timer packet from the card resets the idle count, so a transfer the card is still
        // answering is not force-cleared.
        idleCounter.set(0);
    }

    // ---------------------------------------------------------------- housekeeping steps

    /**
     * Drops replies that came after their command gave up, so they cannot answer the next one.
     */
    void processResponses() {
        // While any command is waiting, late replies are kept for it.
        if (this.commandsPending.get() == 0) {
            this.checkReplies.clear();
            this.paramsReplies.clear();
            this.ackReplies.clear();
        }
    }

    /**
     * Sends again the write packets the card has not acknowledged in time; after the device's
     * retry count the write fails.
     */
    void processWriteQueue() {
        final SdDevice sdDevice = this.device;
        if (sdDevice == null) {
            return;
        }
        synchronized (pendingWrites) {
            final long now = System.currentTimeMillis();
            for (final PendingWrite pendingWrite : pendingWrites.values()) {
                // The timer ticks every 100 ms, so a resend comes 500 to about 600 ms after the
                // last send.
                if (now - pendingWrite.sentTime < REPLY_WAIT) {
                    continue;
                }
                // The first packet past the retry count fails the write; the others are not
                // checked on this tick.
                if (pendingWrite.tries >= sdDevice.getRetryCount()) {
                    writeError = "error on writing SD data";
                    pendingWrites.notifyAll();
                    return;
                }
                pendingWrite.tries++;
                pendingWrite.sentTime = now;
                try {
                    send(pendingWrite.packet);
                } catch (IOException ex) {
                    DXTdebug.debug_exception("write resend: " + ex);
                }
            }
        }
    }

    /**
     * A card-info reply that came while the card is known refreshes the device's fields.
     */
    void processCardInfo() {
        final CardInfoPacket pack = this.cardInfoPacket;
        final SdDevice sdDevice = this.device;
        if (pack == null || sdDevice == null) {
            return;
        }
        // Cleared first so each reply is applied only once.
        this.cardInfoPacket = null;
        applyCardInfo(sdDevice, pack);
    }

    /**
     * Advances the tick count while the card is known, so the timer's periodic Wi-Fi query runs.
     */
    void updateStatus() {
        housekeepTicks++;
    }

    /**
     * Starts the next discovery round while polling is on and the last round has ended.
     */
    void pollStatus() {
        // compareAndSet claims the round, so at most one PollingRoundThread runs at a time. That
        // thread clears timerRunning when it is done.
        if (this.polling && this.timerRunning.compareAndSet(false, true)) {
            new PollingRoundThread(this, "WSD polling").start();
        }
    }

    // ---------------------------------------------------------------- Wi-Fi settings, mode, logo

    /**
     * Asks the card for its Wi-Fi settings (QueryWiFiInfoThread); the reply comes through
     * onWiFiInfoReceived.
     */
    public void getWifiInfo() {
        // Set before the query goes out, so the reply reaches the listeners.
        this.wifiInfoAsked = true;
        new QueryWiFiInfoThread(this).start();
    }

    /**
     * Sends new Wi-Fi settings (SetWiFiInfoThread); the card answers with the settings it now
     * holds.
     */
    public void updateWiFiInfo(final WiFiInfo wifi) {
        this.wifiInfoAsked = true;
        new SetWiFiInfoThread(this, wifi).start();
    }

    /**
     * The card's Wi-Fi settings (command 11). A reply to the timer's periodic query only shows
     * the card still answers; one to getWifiInfo or updateWiFiInfo goes to the listeners.
     */
    @Override
    public void onWifiInfo(final ParsedWiFiInfoPacket pack) {
        this.wifiInfoReceived = true;
        this.settingWiFiInfo = false;
        // A reply without info still counts as received for the watchdog.
        if (!this.wifiInfoAsked || pack.getInfo() == null) {
            return;
        }
        this.wifiInfoAsked = false;
        for (final SdDeviceListener sdDeviceListener : this.deviceListeners) {
            sdDeviceListener.onWiFiInfoReceived(pack.getInfo());
        }
    }

    /**
     * Switches the card to its own access point (isEnabled false) or to joining the network of
     * its station entry wifiOpMode (SwapOpModeThread).
     */
    public void swapWiFiOPMode(final boolean isEnabled, final int wifiOpMode) {
        new SwapOpModeThread(this, isEnabled, wifiOpMode).start();
    }

    @Override
    public void onOpModeChanged(final WiFiOpModeChangedPacket pack) {
        for (final SdDeviceListener sdDeviceListener : this.deviceListeners) {
            sdDeviceListener.onWiFiOPModeChanged();
        }
    }

    /**
     * True when the card's info reported a logo (tag 3); tag 4 gives its length in bytes.
     */
    public boolean isSupportLogo() {
        return this.logoLength > 0;
    }

    @Override
    public void onLogo(final LogoPacket pack) {
        synchronized (this.logoPackets) {
            this.logoPackets.add(pack);
            this.logoPackets.notify();
        }
    }

    /**
     * Reads the logo a piece at a time: each seek (LogoSeekThread) to a sector of the logo is
     * answered with a logo packet (LogoPacketConsumer keeps it in logoPacket) carrying
     * getByteCount() bytes from that sector at byte 16. The whole logo goes to onDisplayLogo.
     */
    private void readLogo() {
        final SdDevice sdDevice = this.device;
        // Sized from the card's reported logo length.
        final byte[] logo = new byte[this.logoLength];
        int done = 0;
        int tries = 0;
        while (done < logo.length && sdDevice != null && this.device == sdDevice) {
            // Each piece starts on a whole sector: with 1024 bytes done, it asks for sector 2.
            final int lba = done / 512;
            // Cleared before the seek, since LogoPacketConsumer keeps a packet only while this is
            // null.
            logoPacket = null;
            new LogoSeekThread(this, lba).start();
            LogoPacket reply;
            synchronized (logoLock) {
                // Each seek waits up to 1 s.
                final long deadline = System.currentTimeMillis() + 1000L;
                long wait;
                while ((reply = logoPacket) == null && (wait = deadline - System.currentTimeMillis()) > 0) {
                    try {
                        logoLock.wait(wait);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
            if (reply == null || reply.getLba() != lba || reply.getByteCount() == 0) {
                // tries is never reset, so the retry count limits failures over the whole logo,
                // not per sector.
                if (++tries > sdDevice.getRetryCount()) {
                    DXTdebug.debug_logodisplay("logo not read at " + lba);
                    return;
                }
                continue;
            }
            // Bounded by the packet's byte count, the logo's remaining bytes and the bytes after
            // offset 16 of the packet.
            final int n = Math.min(reply.getByteCount(), Math.min(logo.length - done, reply.getLength() - 16));
            System.arraycopy(reply.getData(), 16, logo, done, n);
            done += n;
        }
        // Cleared so the consumer accepts packets again.
        logoPacket = null;
        DXTdebug.debug_logodisplay("logo read: " + done);
        // Also reached when the card changes mid-read, in which case it carries only the bytes
        // read so far.
        for (final SdDeviceListener sdDeviceListener : this.deviceListeners) {
            sdDeviceListener.onDisplayLogo(logo);
        }
    }

    /**
     * Discovery rounds (PollingRoundThread, started by pollStatus) while enabled; five rounds
     * without an answer report onNoReceivePacket(false).
     */
    public void enablePollingWSD(final boolean enable) {
        if (enable && this.pollingHandler == null) {
            this.pollingHandler = new WsdPollingHandler();
        }
        // Each enable or disable starts the timeout count afresh.
        this.timeoutCount = 0;
        this.polling = enable;
    }

    // ---------------------------------------------------------------- format

    /**
     * Formats the card as FAT32 (FormatThread), progress through onFormatResult.
     */
    public void formatSDCard() {
        new FormatThread(this).start();
    }

    /**
     * Drops the mounted file system and its cached sectors; the format writes the whole card from
     * sector 0.
     */
    void prepareFormat() {
        final SdDevice sdDevice = this.device;
        dataMap.clear();
        rootReady = false;
        partitionStart = 0L;
        if (sdDevice != null) {
            sdDevice.reset();
            sdDevice.exFat = false;
            sdDevice.clusterInfo = null;
        }
    }

    /**
     * Mounts the formatted card again (FormatRemountThread: log in, read the new boot sector, build
     * FAT32).
     */
    void finishFormat() {
        this.connectThread = new FormatRemountThread(this);
        this.connectThread.start();
    }

    static boolean isDeviceReady() {
        final WiFiSDManager manager = instance;
        // Ready means a card is known and the login succeeded.
        return manager != null && manager.device != null && manager.loggedIn;
    }

    /**
     * Writes buf (position to limit) at sector lba of the card.
     */
    static void writeSectors(final int lba, final ByteBuffer buf, final int sectorSize) throws IOException {
        // lba counts sectors of sectorSize bytes, so sector 8192 at 512 bytes is byte 4194304.
        // writeVolume then adds partitionStart.
        writeVolume((long) lba * sectorSize, buf);
    }

    /**
     * This phone changed the card (format, delete): the root is read again before it is reported
     * ready.
     */
    static void onCardModified() {
        rootReady = false;
    }

    // ---------------------------------------------------------------- card files

    /**
     * Queues a folder for DirectoryJob, which reports it through onDirectoryReady.
     */
    public void getDirectory(final FsDirectoryEntry target) {
        this.directoryQueue.add(target);
        // Flags that work is queued; runQueues clears it once every queue is empty.
        pendingDataSend.set(true);
    }

    /**
     * Drops a folder that is still waiting in the queue; one being read goes on.
     */
    public void cancelDirectoryReading(final FsDirectoryEntry directory) {
        synchronized (this.directoryQueue) {
            // Index 0 is left to the check below, since it may be the folder being read.
            for (int i = this.directoryQueue.size() - 1; i > 0; i--) {
                if (this.directoryQueue.get(i) == directory) {
                    this.directoryQueue.remove(i);
                }
            }
            // The head is removed only while no job is running.
            if (!dataSending.get() && !this.directoryQueue.isEmpty() && this.directoryQueue.get(0) == directory) {
                this.directoryQueue.remove(0);
            }
        }
    }

    public void loadThumb(final FsDirectoryEntry file) {
        this.thumbnailQueue.add(file);
        pendingDataSend.set(true);
    }

    /**
     * Runs the queued card jobs one at a time (DirectoryJob folders, FileLoadJob file copies,
     * ThumbnailJob thumbnails): a job starts when dataSending is clear, and ends by clearing it.
     */
    private void runQueues() {
        // Ends once closeDevice or a new manager has replaced instance.
        while (instance == this) {
            synchronized (dataSending) {
                try {
                    dataSending.wait(100L);
                } catch (InterruptedException ex) {
                    return;
                }
            }
            if (dataSending.get() || this.device == null || this.device.fileSystem == null) {
                continue;
            }
            final Thread job;
            // Folders go first, then file copies, then thumbnails.
            if (!this.directoryQueue.isEmpty()) {
                job = new DirectoryJob(this);
            } else if (!this.fileLoadQueue.isEmpty()) {
                job = new FileLoadJob(this);
            } else if (!this.thumbnailQueue.isEmpty()) {
                job = new ThumbnailJob(this);
            } else {
                pendingDataSend.set(false);
                continue;
            }
            idleCounter.set(0);
            // Set before start so the next pass does not start a second job; the job clears it
            // when done.
            dataSending.set(true);
            job.start();
        }
    }

    /**
     * The thumbnail of an image from its first bytes: the JPEG thumbnail in its EXIF block, or
     * else the whole image once all of it is there, scaled to fit width x height. A result with
     * findDone false asks ThumbnailJob for more bytes.
     */
    static ThumbnailInfo buildThumbnail(final WiFiSDManager manager, final FsDirectoryEntry entry,
            final ByteArrayOutputStream data, final int width, final int height) throws IOException {
        final byte[] bytes = data.toByteArray();
        final int size = bytes.length;
        final long length = entry.getFile().getLength();
        // Only data starting with the JPEG marker 0xFF 0xD8 is searched, and only its first 64
        // bytes are searched for the EXIF block.
        final int exif = (size > 4 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) ? ImageHelper.searchExif(bytes, Math.min(size, 64)) : -1;
        if (exif >= 4) {
            // The two bytes before exif hold the block's big-endian length, counted from those
            // bytes. Exif at 6 with length 0x1000 ends at 4 + 4096 = 4100.
            final int exifEnd = exif - 2 + (((bytes[exif - 2] & 0xff) << 8) | (bytes[exif - 1] & 0xff));
            // A block reaching past the bytes read asks for more data, unless the whole file has
            // been read.
            if (exifEnd > size && size < length) {
                return new ThumbnailInfo(null, false);
            }
            final int end = Math.min(exifEnd, size);
            final int start = ImageHelper.searchThumbnailFFD8(bytes, exif + 8, end);
            final int stop = start < 0 ? -1 : ImageHelper.searchFFD9(bytes, start + 2, end + 1);
            if (stop > 0) {
                // Decodes from the embedded start marker through both end-marker bytes.
                final Bitmap thumb = BitmapFactory.decodeByteArray(bytes, start, stop + 2 - start);
                if (thumb != null) {
                    return new ThumbnailInfo(scale(thumb, width, height), true);
                }
            }
        }
        // Without a usable EXIF thumbnail, the whole file is needed.
        if (size < length) {
            return new ThumbnailInfo(null, false);
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, size, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles while the halved size still covers the target. A 4000x3000 image for 80x80 gets
        // 32 and decodes at about 125x93.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        final Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, size, options);
        return new ThumbnailInfo(image == null ? null : scale(image, width, height), true);
    }

    private static Bitmap scale(final Bitmap bitmap, final int width, final int height) {
        // Fits the image inside width x height, keeping the aspect ratio and never enlarging:
        // 125x93 into 80x80 becomes 80x60.
        final float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (ratio >= 1.0f) {
            return bitmap;
        }
        // At least 1 pixel on each side.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    /**
     * Queues a photo for FileLoadJob, which copies it into the phone folder and reports
     * onFileLoaded.
     */
    public void loadImage(final FsDirectoryEntry imageFile, final int windowWidth, final int windowHeight) {
        DXTdebug.debug_trace("WSD: loadImage " + imageFile.getName() + " for " + windowWidth + "x" + windowHeight);
        queueFileLoad(imageFile);
    }

    public void loadFile(final FsDirectoryEntry file, final long size) {
        DXTdebug.debug_trace("WSD: loadFile " + file.getName() + ", size " + size);
        queueFileLoad(file);
    }

    private void queueFileLoad(final FsDirectoryEntry file) {
        final HashMap<String, Object> load = new HashMap<String, Object>();
        load.put("file", file);
        this.fileLoadQueue.add(load);
        pendingDataSend.set(true);
    }

    /**
     * Stops the copy of this file if FileLoadJob is at it (reported as "Cancel"), or drops it from
     * the queue.
     */
    public void cancelFileLoading(final FsDirectoryEntry file) {
        if (fileLoading.get() && loadingEntry == file) {
            // cancelFlag makes the copy report "Cancel", and abortLoad stops its read loop.
            cancelFlag.set(true);
            abortLoad.set(true);
            return;
        }
        synchronized (this.fileLoadQueue) {
            for (int i = this.fileLoadQueue.size() - 1; i >= 0; i--) {
                // The head stays while a copy runs, since it may be the one in progress.
                if (this.fileLoadQueue.get(i).get("file") == file && (i > 0 || !fileLoading.get())) {
                    this.fileLoadQueue.remove(i);
                }
            }
        }
    }

    /**
     * Writes length bytes of the file from offset to outputStream, reporting onFileLoading per
     * chunk and onFileLoaded at the end. A RAW file is written as its embedded JPEG preview, its
     * progress counted in the RAW file's bytes, as LoadingDialog counts it.
     */
    public void writeFileTo(final OutputStream outputStream, final FsDirectoryEntry file, long offset, long length) throws IOException {
        final FsFile fsFile = file.getFile();
        long reportedLength = length;
        if (RawParser.isRawFile(file.getName())) {
            reportedLength = fsFile.getLength();
            // The parser gets at most the first 256 KiB.
            final ByteBuffer head = ByteBuffer.allocate((int) Math.min(fsFile.getLength(), 256 * 1024));
            fsFile.read(0L, head);
            final RawParser parser = new RawParser(head, fsFile);
            if (parser.isCiff()) {
                final ByteBuffer tail = ByteBuffer.allocate((int) (fsFile.getLength() - parser.tailOffset));
                fsFile.read(parser.tailOffset, tail);
                parser.parseTail(parser.tailOffset, tail);
            }
            if (!parser.hasImage()) {
                throw new IOException("no JPEG preview in " + file.getName());
            }
            // Offset and length are read as unsigned 32 bits.
            offset = parser.imageOffset & 0xffffffffL;
            length = parser.imageLength & 0xffffffffL;
        }
        long done = 0L;
        while (done < length) {
            // Read and written in 1 MiB chunks, with one progress report per chunk.
            final int chunk = (int) Math.min(1048576L, length - done);
            final ByteBuffer buffer = ByteBuffer.allocate(chunk);
            fsFile.read(offset + done, buffer);
            outputStream.write(buffer.array(), 0, chunk);
            done += chunk;
            for (final FileLoadListener fileLoadListener : this.fileLoadListeners) {
                // Progress is scaled to the reported length. A 20000000-byte RAW file with a
                // 2000000-byte preview reports 10485760 after the first MiB.
                fileLoadListener.onFileLoading(file, Math.round((double) done * reportedLength / length), (float) done / length);
            }
        }
        for (final FileLoadListener fileLoadListener : this.fileLoadListeners) {
            fileLoadListener.onFileLoaded(file, null, null);
        }
    }

    /**
     * The same for a file named by its path from the root, e.g. "/DCIM/100PHOTO/IMG_0001.JPG".
     */
    public void writeFileTo(final OutputStream outputStream, final String path, final long serialNumber) throws IOException {
        DXTdebug.debug_trace("WSD: writeFileTo " + path + ", request " + serialNumber);
        FsDirectory directory = getRootDirectory();
        FsDirectoryEntry entry = null;
        for (final String name : path.split("/")) {
            // Empty names from a leading or doubled slash are skipped. A file in the middle of the
            // path leaves directory null, and the next name then fails.
            if (name.isEmpty()) {
                continue;
            }
            if (directory == null || (entry = directory.getEntry(name)) == null) {
                throw new IOException("no such file: " + path);
            }
            directory = entry.isDirectory() ? entry.getDirectory() : null;
        }
        if (entry == null || !entry.isFile()) {
            throw new IOException("not a file: " + path);
        }
        writeFileTo(outputStream, entry, 0L, entry.getFile().getLength());
    }

    /**
     * Asks the card for the write session (command 22); false when another phone holds it.
     */
    public static boolean startWriteData() {
        final WiFiSDManager manager = instance;
        if (manager == null) {
            return false;
        }
        final Packet reply = manager.command(new ResetPacket(), manager.checkReplies);
        return reply != null && ((CheckStatusPacket) reply).isSuccess();
    }

    /**
     * Ends the write session (command 24); the card then tells the other phones of new data.
     */
    public static void stopWriteData() {
        final WiFiSDManager manager = instance;
        if (manager != null) {
            manager.command(new InitPacket(), manager.paramsReplies);
        }
    }

    /**
     * Sends a command and waits for its reply (1 s), sending it again up to the device's retry
     * count; null when the card does not answer.
     */
    private Packet command(final Packet packet, final LinkedBlockingQueue<Packet> replies) {
        final SdDevice sdDevice = this.device;
        if (sdDevice == null) {
            return null;
        }
        // One command per reply queue at a time; commandsPending keeps processResponses from
        // clearing the queue meanwhile.
        synchronized (replies) {
            replies.clear();
            this.commandsPending.incrementAndGet();
            try {
                // Up to retry count + 1 sends, each waiting 1 s.
                for (int i = 0; i <= sdDevice.getRetryCount(); i++) {
                    send(packet);
                    final Packet reply = replies.poll(1L, TimeUnit.SECONDS);
                    if (reply != null) {
                        return reply;
                    }
                }
            } catch (Exception ex) {
                DXTdebug.debug_exception("command: " + ex);
            } finally {
                this.commandsPending.decrementAndGet();
            }
        }
        return null;
    }

    /**
     * Re-reads the card's file system state before a write, unless new data already did.
     */
    public void checkPreWriteStatus() throws IOException {
        final SdDevice sdDevice = this.device;
        if (sdDevice == null || sdDevice.fileSystem == null) {
            return;
        }
        dataMap.clear();
        sdDevice.fileSystem.reset();
    }

    /**
     * The start time of this phone's writes, given to the card (command 23) for its new-data
     * notice to the other phones.
     */
    public void setWriteFileStartTime(final long time) {
        this.writeTime = time;
        command(new SetAddressPacket(time), this.ackReplies);
    }

    public long getWriteTime() {
        return this.writeTime;
    }

    public void setWriteTime(final long time) {
        this.writeTime = time;
    }

    public FsDirectoryEntry addDirectory(final FsDirectory parent, final String dirName) throws IOException {
        return parent.addDirectory(dirName);
    }

    /**
     * Adds an empty file entry for the phone file outputPath; its data comes with writeDataToFile.
     */
    public FsDirectoryEntry addFile(final FsDirectory parent, final String targetFileName, final File outputPath) throws IOException {
        DXTdebug.debug_write("WSD: addFile " + targetFileName + " from " + outputPath);
        final FsDirectoryEntry entry = parent.addFile(targetFileName);
        // The length is recorded when the entry is made; later changes to the phone file are not
        // seen.
        sourceLengths.put(entry.getFile(), outputPath.length());
        return entry;
    }

    public void writeDataToFile(final FsFile outputFile, final long offset, final ByteBuffer buf) throws IOException {
        final Long length = sourceLengths.get(outputFile);
        // Example: a 1300-byte source in a 1536-byte chunk at offset 0 is cut to 1300 bytes, and a
        // chunk starting past the end writes nothing.
        if (length != null && offset + buf.remaining() > length) {
            buf.limit(buf.position() + (int) Math.max(0L, length - offset));
        }
        new FileWriteThread(this, outputFile, offset, buf).start();
    }

    public void removeEntry(final FsDirectoryEntry entry) {
        try {
            entry.getParent().remove(entry.getName());
        } catch (IOException ex) {
            DXTdebug.debug_exception("removeEntry: " + ex.getMessage());
        }
    }

    public void deleteFile(final FsDirectoryEntry fileDir) {
        new DeleteFileThread(this, fileDir).start();
    }

    /**
     * Drops the cached card sectors.
     */
    public void clearBuffer() {
        dataMap.clear();
    }

    /**
     * What a file of this name and length takes: its directory entries, its clusters, and the
     * entries one cluster of a directory holds.
     */
    public FileSizeInfo calculateFileUseSize(final String path, final long fileSize) {
        final SdDevice sdDevice = this.device;
        // Without a card, one cluster counts as 512 bytes.
        final int clusterBytes = (sdDevice == null ? 1 : Math.max(1, sdDevice.layout.sectorsPerCluster)) * 512;
        final String name = path.substring(path.lastIndexOf('/') + 1);
        final int entries;
        if (sdDevice != null && sdDevice.exFat) {
            // exFAT uses file and stream entries plus one name entry per 15 characters, so a
            // 20-character name takes 4.
            entries = 2 + (name.length() + 14) / 15;
        } else if (name.matches("[A-Z0-9_$~!#%&'(){}^@`-]{1,8}(\\.[A-Z0-9_$~!#%&'(){}^@`-]{1,3})?")) {
            entries = 1;
        } else {
            entries = 1 + (name.length() + 12) / 13;
        }
        // Clusters round up: 100000 bytes in 32 KiB clusters take 4, and a 32 KiB cluster holds
        // 32768 / 32 = 1024 entries.
        return new FileSizeInfo(entries, (int) ((fileSize + clusterBytes - 1) / clusterBytes), clusterBytes / 32);
    }

    /**
     * Free clusters on the card.
     */
    public long getFreeSize() {
        final SdDevice sdDevice = this.device;
        try {
            if (sdDevice != null && sdDevice.fileSystem != null) {
                // A count of clusters, not bytes.
                return sdDevice.fileSystem.getFreeClusterCnt();
            }
        } catch (IOException ex) {
            DXTdebug.debug_exception("getFreeSize: " + ex.getMessage());
        }
        return 0L;
    }

    /**
     * Another phone ended a write session: a file copy in progress stops ("WriteDate"), the
     * writer's start time is kept, and the card is read again on its own thread.
     */
    @Override
    public void onNewData() {
        if (fileLoading.get()) {
            writeDateFlag.set(true);
            abortLoad.set(true);
        }
        this.writeTime = this.receiver.getWriteStart();
        DXTdebug.debug_newdataIn("new data since " + this.writeTime);
        // Runs on its own thread, so onNewData returns at once.
        new Thread(this::reloadFileSystem, "WSD new data").start();
    }

    /**
     * Drops what is cached and builds the file system again (FAT: FatReloadThread, exFAT:
     * ExFatReloadThread), then tells the listeners the card's data changed.
     */
    private void reloadFileSystem() {
        final SdDevice sdDevice = this.device;
        if (sdDevice == null || sdDevice.fileSystem == null) {
            return;
        }
        dataMap.clear();
        rootReady = false;
        try {
            // The exFAT flag and the layout are kept across the reset.
            final boolean exFat = sdDevice.exFat;
            final FatParameters layout = sdDevice.layout;
            sdDevice.reset();
            sdDevice.layout = layout;
            final Thread build;
            if (exFat) {
                build = new ExFatReloadThread(this);
            } else {
                sdDevice.constructFileSystem();
                build = new FatReloadThread(this);
            }
            build.start();
            // Waits for the build, so onSDDataUpdated always comes after it.
            build.join();
        } catch (Exception ex) {
            DXTdebug.debug_exception("reload: " + ex);
            for (final SdDeviceListener sdDeviceListener : this.deviceListeners) {
                sdDeviceListener.onDeviceError(101, ex.getMessage());
            }
            return;
        }
        for (final SdDeviceListener sdDeviceListener : this.deviceListeners) {
            sdDeviceListener.onSDDataUpdated();
        }
    }

    /**
     * Reports the newest file written since the last write time (FindNewFileThread →
     * onFileLoading).
     */
    public void loadNewShotImage(final int windowWidth, final int windowHeight) {
        new FindNewFileThread(this).start();
    }

    /**
     * Reports the folder holding the newest file written since the last write time
     * (ScanNewFileThread → onScanNewFile).
     */
    public void loadNewReceiveFile() {
        new ScanNewFileThread(this).start();
    }

    /**
     * The newest file under dir modified since the write time (FAT keeps times to 2 s), or null.
     */
    static FsDirectoryEntry findNewFile(final WiFiSDManager manager, final FsDirectory dir) throws IOException {
        FsDirectoryEntry newest = null;
        for (final FsDirectoryEntry entry : dir) {
            FsDirectoryEntry found = null;
            if (entry.isDirectory()) {
                // Dot entries are skipped so the walk does not climb back into the folder itself
                // or its parent.
                if (!".".equals(entry.getName()) && !"..".equals(entry.getName())) {
                    found = findNewFile(manager, entry.getDirectory());
                }
            } else if (entry.getLastModified() >= manager.writeTime - 2000L) {
                found = entry;
            }
            // Ties keep the first entry found.
            if (found != null && (newest == null || found.getLastModified() > newest.getLastModified())) {
                newest = found;
            }
        }
        return newest;
    }

    /**
     * The folder of the newest file since the write time (its path kept in lastScanPath), or null.
     */
    static FsDirectory scanNewFile(final WiFiSDManager manager, final FsDirectory dir) throws IOException {
        final FsDirectoryEntry newest = findNewFile(manager, dir);
        if (newest == null) {
            return null;
        }
        manager.lastScanPath = newest.getParent().getPath();
        return newest.getParent();
    }

    /**
     * True when both folders hold the same names, kinds and lengths.
     */
    public boolean compareDirectory(final FsDirectory ver1, final FsDirectory ver2) {
        try {
            final HashMap<String, Long> first = new HashMap<String, Long>();
            for (final FsDirectoryEntry entry : ver1) {
                first.put(entry.getName(), entry.isFile() ? entry.getFile().getLength() : -1L);
            }
            int count = 0;
            for (final FsDirectoryEntry entry : ver2) {
                final Long length = first.get(entry.getName());
                // Folders compare as -1, so a folder and a file of the same name differ. The Long
                // is unboxed, so values rather than objects are compared.
                if (length == null || length != (entry.isFile() ? entry.getFile().getLength() : -1L)) {
                    return false;
                }
                count++;
            }
            // If every ver2 name was found and the counts are equal, ver1 has no extra names.
            return count == first.size();
        } catch (IOException ex) {
            DXTdebug.debug_exception("compareDirectory: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Tells the video listeners whether the file is a video type that can be streamed.
     */
    public void checkVideoStreamability(final FsDirectoryEntry fileToLoad) {
        final boolean streamable = fileToLoad.isFile() && DxtWiFi.isSupportedStreamingVideo(fileToLoad.getName());
        for (final VideoFileListener videoFileListener : this.videoFileListeners) {
            videoFileListener.onStreamingModeCallback(fileToLoad, streamable);
        }
    }
}
