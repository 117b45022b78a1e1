/*
 * Presents an ExFatNode as an entry of a NodeDirectory: name, time, kind, file and directory all
 * come from the node, and getFile returns that same node. Only the transfer progress is held here,
 * a plain value callers set and read.
 */
package unnamed;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.exfat.NodeDirectory;

import java.io.IOException;

/**
 * An entry of an exFAT directory: the node it names, and the progress of a transfer of it.
 */
public class EntryRef implements FsDirectoryEntry {
    private final NodeDirectory parent;
    private final ExFatNode node;
    /**
     * Starts at 0 and lives in this object, not in the node, so two EntryRef objects for one node
     * keep separate progress.
     */
    private long progress;

    public EntryRef(NodeDirectory parent, ExFatNode node) {
        this.parent = parent;
        this.node = node;
    }

    public ExFatNode getNode() {
        return node;
    }

    @Override
    public String getName() {
        return node.getName();
    }

    @Override
    public FsDirectory getParent() {
        return parent;
    }

    @Override
    public long getLastModified() {
        return node.getLastModified();
    }

    @Override
    public boolean isFile() {
        return !node.isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return node.isDirectory();
    }

    @Override
    public ExFatNode getFile() {
        return node;
    }

    @Override
    public NodeDirectory getDirectory() throws IOException {
        return node.getDirectory();
    }

    @Override
    public long getProgress() {
        return progress;
    }

    @Override
    public void setProgress(long progress) {
        this.progress = progress;
    }
}
