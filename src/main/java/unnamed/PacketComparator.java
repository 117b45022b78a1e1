package unnamed;

import java.util.Comparator;

public final class PacketComparator implements Comparator
{
    public PacketComparator()
    {
    }

    /**
     * Every pair compares as 0, so a stable sort keeps insertion order.
     */
    @Override
    public int compare(Object first, Object second)
    {
        // No ordering is defined; all elements compare as equal.
        return 0;
    }
}
