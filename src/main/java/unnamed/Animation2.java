/*
 * Reads one packed animation record from a stream into parallel arrays: per-frame ids, part index
 * lists and part links, then points, rects, lines, polygons, two quad sets and five-byte
 * keyframes. Static helpers build bitsets that hold one bit per part id, split over long words, to
 * find which parts animations reference. loadAll uses these bitsets and offset tables to read only
 * the requested animations and parts from a resource and skip the rest. The static parts array is
 * shared by every instance and must be set through setParts before getPart is called.
 */
package unnamed;

import java.io.DataInputStream;

public final class Animation2 {

	public short frameCount;
	public short[] ids;
	public short[][] partIndices;
	public short[][] partLinks;
	public short indexCount;
	public int[] indices;
	public short pointCount;
	public byte[] pointData;
	public byte[] pointFlags;
	public short[] pointStart;
	public short rectCount;
	public int[] rectOffsets;
	public short lineCount;
	public byte[] lineA;
	public byte[] lineB;
	public short[] lineStart;
	public short polyCount;
	public short[] polyData;
	public short quadCountA;
	public short quadCountB;
	public short[] quadsA;
	public short[] quadsB;
	public short keyCount;
	public byte[] keyframes;
	public short[] currentIds;
	public short[] savedState;
	/**
	 * Shared by all instances; getPart indexes it with values from currentIds.
	 */
	public static Part[] parts;

	public static final void setParts(Part[] partsArray) {
		parts = partsArray;
	}

	public final void releaseArrays() {
		indices = null;
		pointData = null;
		pointFlags = null;
		rectOffsets = null;
		lineA = null;
		lineB = null;
		polyData = null;
		quadsA = null;
		quadsB = null;
		keyframes = null;
	}

	/**
	 * Fields are read in a fixed order, and each count comes before its data, so the stream must
	 * sit at the start of a record. Counts are signed shorts, and partLinks lengths are signed
	 * bytes, so a stored length above 32767 or 127 turns negative and the array allocation throws.
	 */
	public final void load(DataInputStream stream) throws Exception {
		frameCount = stream.readShort();
		ids = new short[frameCount];
		currentIds = new short[frameCount];
		partIndices = new short[frameCount][];
		partLinks = new short[frameCount][];
		int i, j;
		for (i = 0; i < frameCount; i++) {
			ids[i] = stream.readShort();
			currentIds[i] = ids[i];
		}
		for (i = 0; i < frameCount; i++) {
			short len = stream.readShort();
			partIndices[i] = new short[len];
			for (j = 0; j < len; j++) {
				partIndices[i][j] = stream.readShort();
			}
		}
		for (i = 0; i < frameCount; i++) {
			byte len = stream.readByte();
			partLinks[i] = new short[len];
			for (j = 0; j < len; j++) {
				partLinks[i][j] = stream.readShort();
			}
		}
		indexCount = stream.readShort();
		indices = new int[indexCount];
		for (i = 0; i < indexCount; i++) {
			indices[i] = stream.readInt();
		}
		pointCount = stream.readShort();
		// Two bytes per point, so pointCount 10 gives 20 bytes; pointStart and lineStart hold
		// count+1 entries, so entries k and k+1 can bound segment k.
		pointData = new byte[pointCount << 1];
		stream.readFully(pointData);
		pointFlags = new byte[pointCount];
		stream.readFully(pointFlags);
		pointStart = new short[pointCount + 1];
		for (i = 0; i < pointStart.length; i++) {
			pointStart[i] = stream.readShort();
		}
		rectCount = stream.readShort();
		rectOffsets = new int[rectCount];
		for (i = 0; i < rectCount; i++) {
			rectOffsets[i] = stream.readInt();
		}
		lineCount = stream.readShort();
		lineA = new byte[lineCount];
		stream.readFully(lineA);
		lineB = new byte[lineCount];
		stream.readFully(lineB);
		lineStart = new short[lineCount + 1];
		for (i = 0; i < lineStart.length; i++) {
			lineStart[i] = stream.readShort();
		}
		polyCount = stream.readShort();
		// Two shorts per polygon, four per quad (shift by 2) and five bytes per keyframe.
		polyData = new short[polyCount << 1];
		for (i = 0; i < polyData.length; i++) {
			polyData[i] = stream.readShort();
		}
		quadCountA = stream.readShort();
		quadCountB = stream.readShort();
		quadsA = new short[quadCountA << 2];
		quadsB = new short[quadCountB << 2];
		for (i = 0; i < quadsA.length; i++) {
			quadsA[i] = stream.readShort();
		}
		for (i = 0; i < quadsB.length; i++) {
			quadsB[i] = stream.readShort();
		}
		keyCount = stream.readShort();
		keyframes = new byte[keyCount * 5];
		stream.readFully(keyframes);
		// The returned copy is discarded; the call only allocates savedState if it is still null.
		saveState();
	}

	/**
	 * Searches ids linearly for partID, then maps that position through currentIds, which load
	 * starts as a copy of ids, to pick the entry in the shared parts array.
	 */
	public final Part getPart(int partID) {
		int i = 0;
		while (i < frameCount) {
			if (ids[i] == partID) {
				break;
			}
			i++;
		}
		return parts[currentIds[i]];
	}

	/**
	 * Returns a fresh copy, so changes to the result never touch savedState; on first use
	 * savedState is a new zero-filled array of frameCount entries.
	 */
	public final short[] saveState() {
		if (savedState == null) {
			savedState = new short[frameCount];
		}
		short[] copy = new short[frameCount];
		System.arraycopy(savedState, 0, copy, 0, frameCount);
		return copy;
	}

	/**
	 * Id n sets bit n%64 of word n/64, so id 70 sets bit 6 of word 1; both frame ids and every
	 * frame's links are marked. The caller's array needs at least maxId/64+1 words.
	 */
	public final void markUsed(long[] idUsageArray) {
		int i, j;
		for (i = 0; i < ids.length; i++) {
			idUsageArray[ids[i] / 64] |= 1L << (ids[i] % 64);
			for (j = 0; j < partLinks[i].length; j++) {
				idUsageArray[partLinks[i][j] / 64] |= 1L << (partLinks[i][j] % 64);
			}
		}
	}

	/**
	 * Fills a bitset from GameData.partIds[animIndex], then scans 0 to partCount-1 twice, once to
	 * count set bits and size the result and once to fill it. The result holds the distinct ids in
	 * ascending order, so {5,2,5} gives {2,5}.
	 */
	public static final int[] collectIndices(int animIndex) {
		int i;
		int j;
		long[] idUsageArray = new long[GameData.partCount / 64 + 1];
		for (i = 0; i < idUsageArray.length; i++) {
			idUsageArray[i] = 0;
		}
		for (j = GameData.partIds[animIndex].length - 1; j >= 0; j--) {
			idUsageArray[GameData.partIds[animIndex][j] / 64] |= 1L << (GameData.partIds[animIndex][j] % 64);
		}
		int count = 0;
		for (i = 0; i < GameData.partCount; i++) {
			if ((idUsageArray[i / 64] & (1L << (i % 64))) != 0) {
				count++;
			}
		}
		int[] indexArray = new int[count];
		j = 0;
		for (i = 0; i < GameData.partCount; i++) {
			if ((idUsageArray[i / 64] & (1L << (i % 64))) != 0) {
				indexArray[j] = i;
				j++;
			}
		}
		return indexArray;
	}

	/**
	 * Gives the same result as collectIndices in one pass, writing into a partCount-sized scratch
	 * array and trimming it with arraycopy; an index of -1 returns null.
	 */
	public static final int[] getIndices(int animIndex) {
		if (animIndex == -1) {
			return null;
		}
		long[] idUsageArray = new long[GameData.partCount / 64 + 1];
		for (int k = GameData.partIds[animIndex].length - 1; k >= 0; k--) {
			idUsageArray[GameData.partIds[animIndex][k] / 64] |= 1L << (GameData.partIds[animIndex][k] % 64);
		}
		int[] indexArray = new int[GameData.partCount];
		int count = 0;
		for (int k = 0; k < GameData.partCount; k++) {
			if ((idUsageArray[k / 64] & (1L << (k % 64))) != 0) {
				indexArray[count] = k;
				count++;
			}
		}
		int[] resultArray = new int[count];
		System.arraycopy(indexArray, 0, resultArray, 0, count);
		return resultArray;
	}

	/**
	 * For each listed animation that is loaded, marks its part ids in the bitset, then drops its
	 * bulk arrays; afterwards release is called on every part whose bit is set.
	 */
	public static final void releaseUnused(int[] animIDs, Animation2[] animations, Part[] allParts) {
		int i;
		long[] usedPartIDs = new long[allParts.length / 64 + 1];
		for (i = 0; i < animIDs.length; i++) {
			if (animations[animIDs[i]] != null) {
				animations[animIDs[i]].markUsed(usedPartIDs);
				animations[animIDs[i]].releaseArrays();
				System.out.println("DEBUG >>\u3000\release m_animations[" + i + "]");
			}
		}
		for (i = 0; i < allParts.length; i++) {
			if ((usedPartIDs[i / 64] & (1L << (i % 64))) != 0) {
				allParts[i].release();
			}
		}
	}

	/**
	 * Resource layout: animCount, partCount, animCount+1 int offsets, the animation records,
	 * partCount+1 int offsets, then the part records. The difference between neighbouring offsets
	 * is a record's length, which is used for skipping.
	 */
	public static final Animation2[] loadAll(String path, int[] indicesToUse,
	                                         Animation2[] allAnims, Part[] allParts) {
		int i, j;
		Animation2[] returnedArray = allAnims;
		DataInputStream stream = new DataInputStream(("").getClass().getResourceAsStream(path));
		try {
			long[] usedPartIDs = new long[allParts.length / 64 + 1];
			short animCount = stream.readShort();
			short partCount = stream.readShort();
			int[] animOffsets = new int[animCount + 1];
			for (i = 0; i < animOffsets.length; i++) {
				animOffsets[i] = stream.readInt();
			}

			// Sorting puts the wanted indices in stream order, so one forward pass can match them.
			sortIds(indicesToUse);
			int nextWanted = 0;
			for (i = 0; i < returnedArray.length; i++) {
				// After a match, nextWanted is clamped to the last index, so
				// indicesToUse[nextWanted] stays in bounds; with {1,3}, matching 1 moves it to 1,
				// and matching 3 keeps it at 1.
				if (indicesToUse.length > 0 && i == indicesToUse[nextWanted]) {
					returnedArray[i] = new Animation2();
					returnedArray[i].load(stream);
					System.out.println("LoadAni >>>>>>>>>>>>> anim[" + i + "]");
					nextWanted++;
					if (nextWanted >= indicesToUse.length - 1) {
						nextWanted = indicesToUse.length - 1;
					}
				} else if (i < animCount) {
					// Skips record i by its length; positions at or past animCount read nothing.
					stream.skipBytes(animOffsets[i + 1] - animOffsets[i]);
				}
			}

			// Load parts:
			int[] partOffsets = new int[partCount + 1];
			for (i = 0; i < partOffsets.length; i++) {
				partOffsets[i] = stream.readInt();
			}
			// Marks the parts of every requested animation, which assumes each was loaded above.
			for (i = 0; i < indicesToUse.length; i++) {
				returnedArray[indicesToUse[i]].markUsed(usedPartIDs);
				for (j = 0; j < returnedArray[indicesToUse[i]].ids.length; j++) {
					System.out.print("anim[" + indicesToUse[i] + "]" + returnedArray[indicesToUse[i]].ids[j] + "\n");
				}
			}
			// Loads only parts whose bit is set and skips the others by offset difference; the
			// bound covers both allParts and partCount. Loaded parts are prepared at once while
			// MainCanvas.paused is set.
			for (i = 0; i < allParts.length && i < partOffsets.length - 1; i++) {
				if ((usedPartIDs[i / 64] & (1L << (i % 64))) != 0) {
					allParts[i] = Part.load(stream);
					if (MainCanvas.paused) {
						allParts[i].prepare(true);
					}
				} else {
					stream.skipBytes(partOffsets[i + 1] - partOffsets[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnedArray;
	}

	/**
	 * Sorts in place, ascending, with a bubble sort that carries smaller values leftward.
	 */
	public static final void sortIds(int[] animIDs) {
		for (int i = 1; i < animIDs.length; i++) {
			for (int j = animIDs.length - 1; j >= i; j--) {
				if (animIDs[j] < animIDs[j - 1]) {
					int temp = animIDs[j - 1];
					animIDs[j - 1] = animIDs[j];
					animIDs[j] = temp;
				}
			}
		}
	}
}
