package unnamed;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 接收並分配收到的資料封包。
 */
public class PacketReceiver implements Runnable {

    private int port;
    private String localIp;

    private ArrayList cardInfoListeners = new ArrayList();
    private ArrayList timerListeners = new ArrayList();
    private ArrayList dataListeners = new ArrayList();
    private ArrayList logoListeners = new ArrayList();
    private ArrayList newDataListeners = new ArrayList();
    private ArrayList wifiInfoListeners = new ArrayList();
    private ArrayList passwordListeners = new ArrayList();
    private ArrayList opModeListeners = new ArrayList();
    private ArrayList responseListeners = new ArrayList();

    private volatile Thread thread;
    private DatagramSocket socket;
    private long writeStart;

    /**
     * Each bit records that a listener of a given kind was once added. Removing a timer listener
     * clears bit 0x0001 even if other timer listeners remain.
     */
    private int flags = 0;

    /**
     * Construct a PacketReceiver listening on the
     * specified UDP port.
     *
     * @param port The UDP port to listen on.
     */
    public PacketReceiver(int port) throws SocketException {
        // The socket binds and the receive thread starts inside the constructor. Packets may
        // therefore be dispatched before any listener has been added.
        this.port = port;
        try {
            socket = new DatagramSocket(port);
            thread = new Thread(this);
            thread.start();
        } catch (SocketException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The thread's main routine that just
     * receives incoming data from the socket
     * connected on the port passed to the class
     * constructor.
     */
    public void run() {
        // stop() nulls thread, which ends this loop. socket.close() then unblocks receive() with
        // an IOException, which is ignored.
        while (Thread.currentThread() == thread) {
            // A new buffer is allocated for every packet. Packet objects are built from
            // dp.getData() and may be kept after dispatch returns.
            byte buf[] = new byte[Protocol.packetSize];
            DatagramPacket pack = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(pack);
                dispatch(pack);
            } catch (IOException ex) {

            }
        }
    }

    private synchronized void setFlag(boolean on, int flag) {
        if (on) flags |= flag;
        else flags &= ~flag;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Add a TimerListener, which will be notified
     * whenever any packet is received.
     *
     * @param listener The object to notify.
     */
    public void addTimerListener(TimerListener listener) {
        synchronized (timerListeners) {
            timerListeners.add(listener);
            setFlag(true, 0x0001);
        }
    }

    /**
     * Remove a TimerListener.
     *
     * @param listener The object to remove.
     */
    public void removeTimerListener(TimerListener listener) {
        synchronized (timerListeners) {
            timerListeners.remove(listener);
            setFlag(false, 0x0001);
        }
    }

    /**
     * Add a CardInfoListener, which will receive
     * notifications when a CardInfo packet
     * is received.
     *
     * @param listener The object to notify.
     */
    public void addCardInfoListener(CardInfoListener listener) {
        synchronized (cardInfoListeners) {
            cardInfoListeners.add(listener);
            setFlag(true, 0x0002);
        }
    }

    /**
     * Add a PacketHandler that will receive callbacks
     * whenever a valid DataPacket is received.
     *
     * @param listener The object to notify.
     */
    public void addDataListener(PacketHandler listener) {
        DXTdebug.debug_trace("QRV: addDataPacketListener:" + listener);
        synchronized (dataListeners) {
            dataListeners.add(listener);
            setFlag(true, 0x0020);
        }
    }

    /**
     * Add a LogoListener that will receive
     * notifications when a LogoPacket is received.
     *
     * @param listener The object that will receive callbacks
     *                 when logo messages are received.
     */
    public void addLogoListener(LogoListener listener) {
        synchronized (logoListeners) {
            logoListeners.add(listener);
            setFlag(true, 0x0200);
        }
    }

    /**
     * Add a NewDataListener that will receive
     * notifications when a new-data-in-card message
     * from another address is received.
     *
     * @param listener The object to receive callbacks
     *                 when new data is reported.
     */
    public void addNewDataListener(NewDataListener listener) {
        synchronized (newDataListeners) {
            newDataListeners.add(listener);
            setFlag(true, 0x0040);
        }
    }

    /**
     * Add a WifiInfoListener that will receive
     * notifications when the WiFi net connection
     * information is received
     */
    public void addWifiInfoListener(WifiInfoListener listener) {
        synchronized (wifiInfoListeners) {
            wifiInfoListeners.add(listener);
            setFlag(true, 0x0080);
        }
    }

    /**
     * Add a PasswordListener that will receive
     * callbacks when a new WiFi Password
     * is received.
     */
    public void addPasswordListener(PasswordListener listener) {
        synchronized (passwordListeners) {
            passwordListeners.add(listener);
            setFlag(true, 0x0100);
        }
    }

    /**
     * Add an OpModeListener that will receive
     * callbacks when a WiFi op mode changed
     * packet is received.
     */
    public void addOpModeListener(OpModeListener listener) {
        synchronized (opModeListeners) {
            opModeListeners.add(listener);
            setFlag(true, 0x0400);
        }
    }

    /**
     * Add a ResponseListener that will receive
     * callbacks when a response packet is
     * received.
     *
     * @param listener The object to receive callbacks.
     */
    public void addResponseListener(ResponseListener listener) {
        synchronized (responseListeners) {
            responseListeners.add(listener);
            setFlag(true, 0x0004);
        }
    }

    public void setLocalIp(String ip) {
        localIp = ip;
    }

    public String getLocalIp() {
        return localIp;
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public long getWriteStart() {
        return writeStart;
    }

    private void setWriteStart(long ws) {
        writeStart = ws;
    }

    /**
     * 停止
     */
    public void stop() {
        thread = null;
        try {
            socket.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on the receiver thread. Listeners are called while their list is locked, so a callback
     * that adds or removes a listener of the same kind on this thread throws
     * ConcurrentModificationException.
     */
    private void dispatch(DatagramPacket dp) {

        int cmd = Protocol.readCommandCode(dp);
        // Timer listeners fire for every packet, including unknown commands, and before any
        // type-specific listener.
        synchronized (timerListeners) {
            Iterator it = timerListeners.iterator();
            while (it.hasNext()) {
                TimerListener tl = (TimerListener) it.next();
                tl.onTick();
            }
        }
        switch (cmd) {
            case 9:     // new data in card
                DXTdebug.debug_trace("QRV: received NewDataInCard message");
                NewDataPacket ndp = new NewDataPacket(dp.getData(), dp.getLength());
                long ws = ndp.getDataId();
                DXTdebug.debug_newdataIn("NEW DATA IN, Wr Start Time is " + ws);
                // The write start is recorded even for our own announcement. Only listener
                // notification is skipped.
                setWriteStart(ws);
                // Announcements from localIp are not reported. If setLocalIp was never called,
                // localIp is null and equals() is false, so every announcement is reported.
                if (ndp.getIpAddress().equals(localIp)) {
                    DXTdebug.debug_newdataIn("equals(MyIpAddr)");
                } else {
                    synchronized (newDataListeners) {
                        Iterator it = newDataListeners.iterator();
                        while (it.hasNext()) {
                            NewDataListener ndl = (NewDataListener) it.next();
                            ndl.onNewData();
                        }
                    }
                }
                break;
            case 1:     // card info
                DXTdebug.debug_brian("CMD_CARD_INFO");
                CardInfoPacket cip = new CardInfoPacket(dp.getData(), dp.getLength());
                if (cip.isValid()) {
                    cip.logInfo(true);
                    synchronized (cardInfoListeners) {
                        Iterator it = cardInfoListeners.iterator();
                        while (it.hasNext()) {
                            CardInfoListener cil = (CardInfoListener) it.next();
                            cil.onCardInfo(cip);
                        }
                    }
                } else DXTdebug.debug_trace("QRV: 錯誤的CardInfo資料");
                break;
            case 4:     // data
                DataPacket dataPacket = new DataPacket(dp.getData(), dp.getLength());
                if (dataPacket.isValid()) {
                    dataPacket.logInfo(false);
                    synchronized (dataListeners) {
                        Iterator it = dataListeners.iterator();
                        while (it.hasNext()) {
                            PacketHandler ph = (PacketHandler) it.next();
                            ph.handle(dataPacket);
                        }
                    }
                } else DXTdebug.debug_trace("錯誤的Data資料");
                break;
            case 32:    // read logo status
                LogoPacket logoPacket = new LogoPacket(dp.getData(), dp.getLength());
                DXTdebug.debug_logodisplay("receive Read Logo Packet!!");
                if (logoPacket.isValid()) {
                    synchronized (logoListeners) {
                        Iterator it = logoListeners.iterator();
                        while (it.hasNext()) {
                            LogoListener ll = (LogoListener) it.next();
                            ll.onLogo(logoPacket);
                        }
                    }
                } else {
                    DXTdebug.debug_logodisplay("receive Read Logo Packet is not valid!!");
                }
                break;
            case 11:    // WiFi info
                DXTdebug.debug_autoConnect("received WiFiInfo message");
                // 回傳網路連線資訊
                ParsedWiFiInfoPacket wifiInfo = new ParsedWiFiInfoPacket(dp.getData(), dp.getLength());
                synchronized (wifiInfoListeners) {
                    Iterator it = wifiInfoListeners.iterator();
                    while (it.hasNext()) {
                        WifiInfoListener wil = (WifiInfoListener) it.next();
                        wil.onWifiInfo(wifiInfo);
                    }
                }
                break;
            case 17:    // WiFi password
                DXTdebug.debug_trace("QRV: received password type");
                WiFiInfoPacket wip = new WiFiInfoPacket(dp.getData(), dp.getLength());
                synchronized (passwordListeners) {
                    Iterator it = passwordListeners.iterator();
                    while (it.hasNext()) {
                        PasswordListener pl = (PasswordListener) it.next();
                        pl.onPassword(wip);
                    }
                }
                break;
            case 15:    // WiFi op mode changed
                DXTdebug.debug_trace("QRV: received WiFiOPModeChangedPacket");
                WiFiOpModeChangedPacket wopp = new WiFiOpModeChangedPacket(dp.getData(), dp.getLength());
                synchronized (opModeListeners) {
                    Iterator it = opModeListeners.iterator();
                    while (it.hasNext()) {
                        OpModeListener oml = (OpModeListener) it.next();
                        oml.onOpModeChanged(wopp);
                    }
                }
                break;
            // Commands 22, 5, 24 and 23 all go to the response listeners. The overload called is
            // chosen by packet type.
            case 22:
                CheckStatusPacket csp = new CheckStatusPacket(dp.getData(), dp.getLength());
                synchronized (responseListeners) {
                    Iterator it = responseListeners.iterator();
                    while (it.hasNext()) {
                        ResponseListener l = (ResponseListener) it.next();
                        l.onResponse(csp);
                    }
                }
                break;
            case 5:
                StatusPacket sp = new StatusPacket(dp.getData(), dp.getLength());
                synchronized (responseListeners) {
                    Iterator it = responseListeners.iterator();
                    while (it.hasNext()) {
                        ResponseListener l = (ResponseListener) it.next();
                        l.onResponse(sp);
                    }
                }
                break;
            case 24:
                ParamsPacket np = new ParamsPacket(dp.getData(), dp.getLength());
                synchronized (responseListeners) {
                    Iterator it = responseListeners.iterator();
                    while (it.hasNext()) {
                        ResponseListener l = (ResponseListener) it.next();
                        l.onResponse(np);
                    }
                }
                break;
            case 23:
                AckPacket ap = new AckPacket(dp.getData(), dp.getLength());
                synchronized (responseListeners) {
                    Iterator it = responseListeners.iterator();
                    while (it.hasNext()) {
                        ResponseListener l = (ResponseListener) it.next();
                        l.onResponse(ap);
                    }
                }
                break;
            default:

        }
    }

}
