/*
 * A card reached over Wi-Fi and exposed as a BlockDevice. Reads and writes are checked against
 * sectorCount × sectorSize and then handed to WiFiSDManager. The class also holds connection
 * settings and file system state. constructFileSystem loads a FileSystem through FatLoader and
 * marks the device mounted, reset drops the file system and layout, and init records the exFAT
 * layout. close only sets a flag, after which reads, writes, size queries and sync throw
 * IllegalStateException.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.WiFiSDManager;

import de.waldheinz.fs.FileSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class SdDevice implements BlockDevice
{
    private String address;

    private String deviceName;

    private String password;

    private String ssid;

    private String firmwareVersion;

    private long sectorCount;

    private boolean closed;

    private int retryCount = 4;

    private boolean autoReconnect = true;

    private boolean highSpeed = false;

    private boolean fsInfoLoaded = false;

    /**
     * Fixed at 512 bytes, with no setter, so every byte size here is the sector count × 512.
     */
    private int sectorSize = 512;

    private boolean mounted = false;

    public boolean exFat;

    /**
     * The exFAT layout, set by init(); null on FAT.
     */
    public FatParameters clusterInfo;

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }

    public InetAddress resolveAddress()
    {
        InetAddress ia = null;
        try {
            ia = InetAddress.getByName(address);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ia;
    }

    public InetAddress getIp()
    {
        return resolveAddress();
    }

    public boolean isMounted()
    {
        return mounted;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }

    public String getSsid()
    {
        return ssid;
    }

    public void setFirmwareVersion(String firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public void setAutoReconnect(boolean autoReconnect)
    {
        this.autoReconnect = autoReconnect;
    }

    public boolean isAutoReconnect()
    {
        return autoReconnect;
    }

    public void setHighSpeed(boolean highSpeed)
    {
        this.highSpeed = highSpeed;
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setSectorCount(long sectorCount)
    {
        this.sectorCount = sectorCount;
    }

    /**
     * Returns the raw sector count.
     */
    public long getSectorCount()
    {
        return sectorCount;
    }

    public long getSizeInBytes()
    {
        ensureOpen();
        // Multiplied as long. For example, 1,000,000 sectors × 512 = 512,000,000 bytes.
        return sectorCount * sectorSize;
    }

    @Override
    public void read(long devOffset, ByteBuffer dest) throws IOException
    {
        ensureOpen();

        // read bounds only the start offset, and only once a file system is built. readTo and
        // write check the end of the range instead.
        if (this.fileSystem != null) {
            if (devOffset > getSizeInBytes()) throw new IllegalArgumentException();
        }
        WiFiSDManager.readVolume(devOffset, dest);
    }

    @Override
    public void readTo(OutputStream dest, long devOffset, long length)
            throws IOException
    {
        ensureOpen();
        // The whole range must fit. With a size of 1024, offset 512 plus length 600 is rejected.
        if (devOffset + length > getSizeInBytes()) throw new IllegalArgumentException();
        WiFiSDManager.readVolumeTo(this, dest, devOffset, length);
    }

    @Override
    public void write(long devOffset, ByteBuffer src) throws IOException
    {
        ensureOpen();
        if ((devOffset + src.remaining()) > getSizeInBytes())
            throw new IllegalArgumentException(
                    "offset=" + devOffset + ", length=" + src.remaining() +
                            ", size=" + getSizeInBytes());
        WiFiSDManager.writeVolume(devOffset, src);
    }

    public void close() throws IOException
    {
        // Only the flag is set here, with no call to WiFiSDManager.
        this.closed = true;
    }

    private void ensureOpen()
    {
        if (closed) throw new IllegalStateException("device already closed");
    }

    /**
     * Clearing fsInfoLoaded makes the next constructFileSystem fetch the free-cluster data again.
     * An IOException from resetting the old file system is only printed, so the fields below are
     * cleared either way.
     */
    public void reset()
    {
        this.mode = 0;
        this.fsInfoLoaded = false;

        try {
            if (this.fileSystem != null) {
                resetFileSystem();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.fileSystem = null;
        this.exFatMounted = false;
        this.mounted = false;

        // A fresh, unparsed layout with format -1.
        this.layout = new FatParameters();
    }

    /**
     * Called once an exFAT file system is built: its layout gives the cluster size, and
     * exFatMounted marks the device as exFAT.
     */
    public void init()
    {
        // Shares the layout object rather than copying it. A later reset replaces layout, but
        // clusterInfo still points to the old object.
        this.clusterInfo = this.layout;
        this.exFatMounted = true;
    }

    /**
     * The card's size in sectors, as the card reports it.
     */
    public long getCapacity()
    {
        return sectorCount;
    }

    @Override
    public int getSectorSize()
    {
        return sectorSize;
    }

    /**
     * Writes reach the card acknowledged as they are made; what the file system still holds is
     * flushed to it.
     */
    public void sync() throws IOException
    {
        ensureOpen();
        if (this.fileSystem != null) {
            this.fileSystem.flush();
        }
    }

    public void resetFileSystem()
            throws IOException
    {
        DXTdebug.debug_trace("running...");
        this.fileSystem.reset();
    }

    public void mount()
            throws IOException
    {
        // Sets the flag only. No I/O happens here.
        this.mounted = true;
    }

    public void constructFileSystem()
            throws IOException
    {
        DXTdebug.debug_trace("DXT: constructFileSystem start!");
        try {
            // isReadOnly always returns false, so the file system is always loaded writable.
            this.fileSystem = FatLoader.loadFileSystem(this, isReadOnly());

            // The free cluster count and next free cluster are fetched once per device until
            // reset. Their return values aren't used here.
            if (this.fsInfoLoaded == false) {
                DXTdebug.debug_newdataIn("Get FSI Info");
                this.fileSystem.getFreeClusterCnt();
                this.fileSystem.getNextFreeCluster();
                this.fsInfoLoaded = true;
                DXTdebug.debug_newdataIn("Get FSI Info Done");
            }
            this.mounted = true;

        } catch (Exception e) {
            DXTdebug.debug_exception("DXT: constructFileSystem failed!" + e.getMessage());
            // Any failure becomes an IOException. Only the message "file already exists" is kept;
            // every other message becomes "unknown file format". On failure, this call doesn't set
            // mounted.
            if ("file already exists".equals(e.getMessage()))
                throw new IOException(e.getMessage());
            else
                throw new IOException("unknown file format");
        }

        DXTdebug.debug_trace("DXT: constructFileSystem completed!");
    }

    public int getHeaderLength()
    {
        // 14 bytes when setHighSpeed(true) was called, 2 otherwise.
        return highSpeed ? 14 : 2;
    }

    public boolean isHighSpeed()
    {
        return highSpeed;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * Null until constructFileSystem succeeds, and null again after reset. read and sync test it
     * before using it.
     */
    public FileSystem fileSystem;

    public ByteBuffer buffer = ByteBuffer.allocate(1024);

    public FatParameters layout = new FatParameters();

    /**
     * Set by init and cleared by reset.
     */
    public boolean exFatMounted;

    /**
     * reset puts this back to 0.
     */
    public int mode;

}
