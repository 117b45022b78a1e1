/*
 * Holds two offset and byte-count slots that RawParser's IFD walk fills, plus the entry count and
 * the value-field position.
 */
package unnamed;

public class StripInfo 	
{
	final RawParser owner;
		
	public int[] byteCounts;
	public int[] offsets;
	public int valueOffset;
	public int count;
	
	public StripInfo(RawParser owner)
	{
		this.owner = owner;
		byteCounts = new int[2];
		byteCounts[0] = 0;
		byteCounts[1] = 0;
		offsets = new int[2];
		offsets[0] = 0;
		offsets[1] = 0;
		valueOffset = 0;
		count = 0;
		
	}
}
