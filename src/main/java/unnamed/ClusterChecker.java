/*
 * Rejects cluster numbers below 2 and the two reserved values with an IOException.
 */
package unnamed;

import java.io.IOException;

final class ClusterChecker {

    public static void checkClusterNumber(long nr)
            throws IOException {

        if (nr < 2 || isReservedCluster(nr)) {
            throw new IOException("bad cluster number " + nr);
        }
    }

    public static boolean isReservedCluster(long nr) {
        // Reserved values are ExFatVolume.EOF_CLUSTER and 4294967287.
        return ((nr == ExFatVolume.EOF_CLUSTER)
                || (nr == 4294967287L));
    }
}
