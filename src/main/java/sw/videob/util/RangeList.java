package sw.videob.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 
 * This class is able to get ranges into it so you can quickly see if a range is needed
 * or not.
 */
public final class RangeList implements Parcelable, Iterable<Entry<Long, Long>> {
	/**
	 * Each key is a range start and its value is the inclusive end. Ranges never overlap or touch
	 * after add.
	 */
	TreeMap<Long, Long> ranges;

	public RangeList() {
		ranges = new TreeMap<Long, Long>();
	}

	public void clear() {
		ranges.clear();
	}
	
	/**
	 * Treat the range list as a set of values each representing
	 * 500kb that are in the set to download.  Find the full blocks
	 * that are in the set and return that.
	 * The block size is always 512000; blockSize is not used.
	 * 
	 * @param ranges
	 * @return set of full block indexes that are in the list of ranges
	 */
	static public Set<Integer> toFullBlocks(RangeList ranges, int blockSize) {
		Set<Integer> result = new HashSet<Integer>();
		for (Entry<Long, Long> range: ranges) {
			/* Block sizes are 0 based .. this complicates the math a bit */

			int start = (int)Math.ceil((double)range.getKey() / 512000.0);
			// For example, 100-600000 gives start 1 and end 0, so no block. 0-1023999 gives blocks
			// 0 and 1.
			int endEx = (int)Math.floor((double)(range.getValue()+1) / 512000.0);
			int end = endEx -1;
			for (int block = start; block <= end; block++) {
				result.add(block);
			}
		}
		return result;
	}
	
	/**
	 * Treat the range list as a set of values in 500kb blocks.
	 * Find the blocks that are touched by any range
	 * in the set and return that.
	 * The block size is always 512000; blockSize is not used.
	 * 
	 * @param ranges
	 * @return set of block indexes that are anywhere in the list
	 */
	static public Set<Integer> toBlocksCovering(RangeList ranges, int blockSize) {
		Set<Integer> result = new HashSet<Integer>();
		
		for (Entry<Long, Long> range: ranges) {
			/* Block sizes are 0 based .. this complicates the math a bit */
			int start = (int)Math.floor((double)(range.getKey()) / 512000.0);
			// For example, 100-600000 gives start 0 and endEx ceil(1.17) = 2, so blocks 0 and 1.
			int endEx = (int)Math.ceil((double)(range.getValue()+1) / 512000.0);
			int end = endEx -1;
			for (int block = start; block <= end; block++) {
				result.add(block);
			}
		}
		return result;
	}
	
	public boolean containsRange(long start, long end) {
		// Only the range starting at or before start is checked. The result is true when its
		// inclusive end is at least end.
		Entry<Long, Long> srcRange = ranges.floorEntry(start);
		if (srcRange == null) {
			/* Nothing before this point .. not contained */
			return false;
		} else {
			/* See if the value is contained between the two */
			if (srcRange.getValue() >= end) {
				/* Contained */
				return true;
			} else {
				/* Not enough of the range is here .. does not contain */
				return false;
			}
		}
	}
	
	public static RangeList read(DataInputStream input) throws IOException {
		RangeList list = new RangeList();
		int rangeCount = input.readInt();
		for (int i = 0; i < rangeCount; i++){
			// Pairs are stored as read, with no merging, so the stream must come from write.
			list.ranges.put(input.readLong(), input.readLong());
		}
		return list;
	}

	public void write(DataOutputStream output) throws IOException {
		output.writeInt(ranges.size());
		for (Entry<Long, Long> range: ranges.entrySet()) {
			output.writeLong(range.getKey());
			output.writeLong(range.getValue());
		}
	}
	
	public int rangeCount() {
		return ranges.size();
	}
	
	public long totalLength() {
		long len = 0;
		for (Entry<Long, Long> range: ranges.entrySet()) {
			// Ends are inclusive, so 0-9 counts as 10.
			len += range.getValue() - range.getKey() + 1;
		}
		return len;
	}

	public void add(long start, long end) {
		Entry<Long, Long> beforeRange = ranges.floorEntry(start-1);
		// Keys from start to end+1 are swallowed, so a range starting right after end merges. For
		// example, 0-9 plus 10-19 becomes 0-19.
		SortedMap<Long, Long> consumeRanges = ranges.subMap(start, end+2);

		/* Horrible off by 1 abounds to make this code work */
		if ((beforeRange != null) && (beforeRange.getValue() >= start-1)) {
			/* Remove the old one and set a new start */
			long newStart = beforeRange.getKey();
			long newEnd = Math.max(end, beforeRange.getValue());
			ranges.remove(beforeRange.getKey());
			start = newStart;
			end = newEnd;
		}

		if (consumeRanges.size() > 0) {
			/* Get the last key of all those we will get rid of. */
			long lastIterKeyAfterAllOfThem = consumeRanges.lastKey();
			
			/* Take the max of this ending and the one before us */
			long newEnd = Math.max(consumeRanges.get(lastIterKeyAfterAllOfThem), end);
			end = newEnd;
		}

		/* Consume others & replace */
		for (Long key: new ArrayList<Long>(consumeRanges.keySet())) {
			ranges.remove(key);
		}
		ranges.put(start, end);
	}
	

	public void addAll(RangeList srcRanges) {
		for (Entry<Long, Long> range: srcRanges.ranges.entrySet()) {
			this.add(range.getKey(), range.getValue());
		}
	}
	
	public void remove(long start, long end) {
		Entry<Long, Long> beforeRange = ranges.floorEntry(start-1);
		// The view holds keys start to end only, so a tail re-put at end+1 below is not removed by
		// the loop.
		SortedMap<Long, Long> consumeRanges = ranges.subMap(start, end+1);
		if ((beforeRange != null) && (beforeRange.getValue() >= start)) {
			/* Set old value if this bisects */
			ranges.put(beforeRange.getKey(), start-1);
			
			/* Add a new one if we bisect such that we can keep it */
			if (beforeRange.getValue() > end) {
				// Splits one range in two. For example, removing 10-19 from 0-99 leaves 0-9 and
				// 20-99.
				ranges.put(end+1, beforeRange.getValue());
			}
		}
		
		if (consumeRanges.size() > 0) {
			long origEnd = consumeRanges.get(consumeRanges.lastKey());
			if (origEnd > end) {
				ranges.put(end+1, origEnd);
			}
		}
		
		/* Remove everything else */
		while (consumeRanges.size() > 0) {
			// Removing from the map shrinks the live view until it is empty.
			ranges.remove(consumeRanges.firstKey());
		}
	}

	public boolean contains(long position) {
		Entry<Long, Long> range = ranges.floorEntry(position);
		if ((range != null) && (range.getValue() >= position)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RangeList other = (RangeList) obj;
		if (ranges == null) {
			if (other.ranges != null)
				return false;
		} else if (!ranges.equals(other.ranges))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ranges == null) ? 0 : ranges.hashCode());
		return result;
	}

	@Override
	public Iterator<Entry<Long, Long>> iterator() {
		return ranges.entrySet().iterator();
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		for (Entry<Long, Long> entry: ranges.entrySet()) {
			if (strBuilder.length() != 0) {
				strBuilder.append(", ");
			}
			strBuilder.append( entry.getKey());
			strBuilder.append("-");
			strBuilder.append(entry.getValue());
		}
		return "RangeList [ "+strBuilder.toString()+"]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ranges.size());
		for (Entry<Long, Long> range: ranges.entrySet()) {
			dest.writeLong(range.getKey());
			dest.writeLong(range.getValue());
		}
	}
	public static final Parcelable.Creator<RangeList> CREATOR = new Parcelable.Creator<RangeList>() {
		public RangeList createFromParcel(Parcel in) {
			RangeList src = new RangeList();
			int rangeCount = in.readInt();
			for (int i = 0; i < rangeCount; i++) {
				// Ranges are stored without merging, so the parcel must come from writeToParcel.
				src.ranges.put(in.readLong(), in.readLong());
			}
			return src;
		}

		public RangeList[] newArray(int size) {
			return new RangeList[size];
		}
	};
}
