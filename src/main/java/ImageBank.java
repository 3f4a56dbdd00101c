import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// ImageBank — random-access loader for the game's packed image files.
// Each file is opened as "/" + fileId and has a simple indexed format:
//
//   [+0] recordCount : 1 byte (0..255)
//   [+1] offsets[0..recordCount-1] : recordCount × 4-byte big-endian ints.
//       offset[i] = byte offset of image #i's data after the index
//   [dataStart..] raw image bytes, back-to-back.
//   size of each record = offsets[i+1] - offsets[i]
//
// If the stored count is smaller than the number of images the caller
// expects, the actual entry count is the stored count + 256.
//
// This class provides two access modes:
//
//   1. getImage(idx)          → cached, random-access single-image fetch by
//      index. Keeps up to 'cacheSize' Image objects in memory;
//   2. seek(int)+readImage()  → streaming mode. Seek to a record's offset,
//      then call readImage() repeatedly to pull consecutive records.
//
// Fields:
//   fileId      — char naming the file being opened
//   recordCount — entries in the index
//   imageCount  — entries the caller expects; also the number of records
//                 whose bytes are preloaded into rawData
//   cacheSize   — up to this many images kept in memory (LRU-ish eviction).
//                 If cacheSize == imageCount, all images are kept (no LRU).
//   offsets[]   — image start offsets within rawData
//   rawData[]   — the preloaded image bytes
//   cache[]     — Image objects paired with cacheKeys[] (image index) and
//                 cacheAge[] (LRU age). current = most recently accessed.
// ---------------------------------------------------------------------------
public final class ImageBank {

    private char fileId;                    // char naming the file
    private int recordCount = 0;            // entries in the index
    private int imageCount = 0;             // entries we expect to need

    private int[] offsets;                  // byte offset per image index
    private byte[] rawData;                 // preloaded image bytes
    private DataInputStream stream;         // open stream (for seek mode)

    private int index;                      // current position for seek-stream mode

    // LRU cache state
    private short cacheSize = 0;            // number of cache slots
    private Image[] cache;                  // cached Image objects
    private short[] cacheKeys;              // cacheKeys[i] = which image id cache[i] holds
    private short[] cacheAge;               // cacheAge[i] = age; 0 = least recently used

    public Image current;                   // most recently returned Image

    /**
     * Open "/<fileId>" and read the index table.
     *
     * fileId — char naming the file.
     * expectedImages — how many images callers plan to read. If this
     * exceeds the stored entry count, the index is treated as
     * having 256 extra entries.
     * cacheSize — image cache capacity. No LRU is used
     * if cacheSize==imageCount.
     */
    public ImageBank(char fileId, int expectedImages, int cacheSize) throws IOException {
        // The stream opened here stays open after readIndex(), positioned just past the preloaded
        // records. It stays open until seek() or close() replaces it.
        this.fileId = fileId;
        this.imageCount = expectedImages;
        this.cacheSize = (short) cacheSize;
        this.stream = new DataInputStream(
                GameCanvas.openResource("".getClass(), new StringBuffer().append("/").append(fileId).toString()));
        readIndex();
    }

    /**
     * Parse the index and preload the image bytes past it.
     *  - Read recordCount from the first byte (+256 if smaller than imageCount).
     *  - Allocate offsets[] of recordCount ints and read them from the stream
     *    (each big-endian, 4 bytes).
     *  - Read offsets[imageCount] bytes as rawData.
     *  - If cacheSize > 0, set up the cache arrays so getImage() can operate.
     */
    private void readIndex() throws IOException {
        index = 0;

        // Step 1: read the record count; pad by +256 if caller expects more
        recordCount = stream.readUnsignedByte();
        // The count byte only holds 0..255, so a file with 300 entries stores 44. With
        // expectedImages 300, the test 44 < 300 restores 300.
        if (recordCount < imageCount) {
            recordCount += 256;
        }

        // Step 2: per-record start offsets
        offsets = new int[recordCount];
        for (int i = 0; i < recordCount; i++) {
            offsets[i] = stream.readInt();
        }

        // Step 3: if there are images to read, load the raw data.
        if (imageCount <= 0) return;
        // Offsets count from the end of the index, so offsets[imageCount] is the end of the last
        // preloaded record: offsets {0, 120, 300} with imageCount 2 give 300 bytes. The index
        // needs at least imageCount + 1 entries for this read.
        rawData = new byte[offsets[imageCount]];
        // readFully either fills rawData completely or throws EOFException, which propagates out
        // of the constructor.
        stream.readFully(rawData);

        // Step 4: cache arrays (only if caching enabled)
        if (cacheSize > 0) {
            cache = new Image[cacheSize];
            // In 1:1 mode the key and age arrays stay null, so every path that touches them must
            // test imageCount == cacheSize first.
            if (imageCount != cacheSize) {
                cacheKeys = new short[cacheSize];
                cacheAge = new short[cacheSize];
            }
            clearCache();
        }

        // The stream now stands after the preloaded records.
        index = imageCount;
    }

    // =========================================================================
    // Seek-mode access — supports "read image N consecutively" workflows.
    // =========================================================================

    public final DataInputStream seek(int imageIndex) throws IOException {
        // A stream cannot move backwards, so every seek starts again from the file's first byte.
        close();
        // Re-open a fresh stream.
        this.stream = new DataInputStream(
                GameCanvas.openResource("".getClass(), new StringBuffer().append("/").append(fileId).toString()));
        // Skip past header: 1 + 4*recordCount bytes; then skip to the wanted
        // image's start offset. skip may move fewer bytes than asked, or none
        // (then one byte is read, which throws past the end).
        int left = (recordCount << 2) + 1 + offsets[imageIndex];
        // The bytes to skip are the count byte, the 4-byte offsets and the record's own offset:
        // recordCount 10 and offsets[3] = 500 give 1 + 40 + 500 = 541.
        while (left > 0) {
            int skipped = (int) stream.skip(left);
            // skip() returning 0 does not prove end of file. readByte() either moves one byte or
            // throws EOFException, so the loop cannot spin.
            if (skipped <= 0) {
                stream.readByte();
                skipped = 1;
            }
            left -= skipped;
        }
        // readImage() reads this record next.
        this.index = imageIndex;
        return this.stream;
    }

    /**
     * Catching Exception also covers the NullPointerException when stream is already null, so
     * close() may be called repeatedly.
     */
    public final void close() {
        try {
            stream.close();
        } catch (Exception e) {
            // stream may already be closed or null
        }
        stream = null;
    }

    /**
     * Advances index without consuming any bytes. Index and stream position only stay in step if
     * the caller reads exactly this record's bytes from the returned stream.
     */
    public final DataInputStream nextStream() {
        index++;
        return stream;
    }

    /**
     * Read the next image from the seek stream and advance
     * the internal index. Caller must have called seek() first and then
     * readImage() repeatedly — the first readImage() reads image i, the second
     * reads image i+1, etc. Read errors are rethrown unchanged.
     *
     * Note: uses offsets[index+1] - offsets[index] to compute length.
     * Empty records yield null.
     */
    public final Image readImage() {
        try {
            Image img = null;
            // offsets[index + 1] must exist, so index must stay below recordCount - 1.
            int size = offsets[index + 1] - offsets[index];
            if (size > 0) {
                byte[] buf = new byte[size];
                stream.readFully(buf);
                img = Image.createImage(buf, 0, buf.length);
            }
            // Index advances even for an empty record, so the next call still lines up with the
            // stream.
            index++;
            return img;
        } catch (Throwable t) {
            // The throwable leaves unwrapped; the return type only lets this be written as a
            // throw.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing, so checked exceptions pass without a throws
        // clause.
        throw (T) thrown;
    }

    // =========================================================================
    // Cache-mode access — random access by image id with LRU eviction.
    // =========================================================================

    /**
     * Reset all cache slots to empty.
     * When imageCount == cacheSize, just null all slots (every image gets its
     * own slot, so no LRU needed).
     * Otherwise initialize LRU ages 0..cacheSize-1 and keys to -1.
     */
    public final void clearCache() {
        current = null;
        if (cacheSize == imageCount) {
            for (short i = 0; i < cacheSize; i++) {
                cache[i] = null;
            }
            return;
        }
        for (short i = 0; i < cacheSize; i++) {
            // Key -1 never equals an image index, so an empty slot never reports a hit.
            cacheKeys[i] = -1;
            // Ages 0..cacheSize-1 form a permutation, so exactly one slot has age 0, and slot 0 is
            // evicted first.
            cacheAge[i] = i;
            cache[i] = null;
        }
    }

    /**
     * Fetch an image by index, decoding and caching if needed.
     *
     * If the cache holds enough slots for every image (imageCount == cacheSize),
     * slots are a 1:1 mapping — decode on first access, reuse thereafter.
     *
     * Otherwise, LRU eviction:
     * - Walk cacheKeys[] to find a slot already holding 'idx'. Found?
     *   → loc = that slot. Not found? → use the slot with age 0,
     *     decode & insert it.
     * - Promote 'loc': let old = cacheAge[loc]; set cacheAge[loc] = cacheSize.
     * Decrement all entries with age > old.
     *
     * Without cache slots the image is decoded on every call.
     */
    public final Image getImage(int idx) {
        // In this mode idx is the slot number, so idx must be below cacheSize.
        if (imageCount == cacheSize) {
            // 1:1 mapping — no eviction.
            if (cache[idx] == null) {
                // An empty record yields null, which leaves the slot empty, so the record is
                // decoded again on the next call.
                cache[idx] = createRawImage(idx);
            }
            current = cache[idx];
            return current;
        }

        short loc = -1;
        current = null;
        if (cacheSize > 0) {
            // Find slot holding idx.
            short slot = 0;
            while (slot < cacheSize) {
                if (cacheKeys[slot] == idx) break;
                slot++;
            }
            if (slot >= cacheSize) {
                // Miss — take the least recently used (age=0) slot.
                loc = 0;
                short s = 0;
                while (s < cacheSize) {
                    if (cacheAge[s] == 0) {
                        loc = s;
                        break;
                    }
                    s++;
                }
                cache[loc] = createRawImage(idx);
                cacheKeys[loc] = (short) idx;
            } else {
                // Hit — slot already holds the key.
                loc = slot;
            }
            // Promote loc.
            short oldAge = cacheAge[loc];
            // Example with cacheSize 3 and ages A=0, B=1, C=2: a hit on B sets B=3, then every age
            // above 1 drops, giving B=2 and C=1. Ages remain 0..2 and A is evicted next.
            cacheAge[loc] = cacheSize;
            // Decrement all whose age > oldAge.
            short k = 0;
            while (k < cacheSize) {
                if (cacheAge[k] > oldAge) {
                    cacheAge[k]--;
                }
                k++;
            }
            current = cache[loc];
        } else {
            current = createRawImage(idx);
        }
        return current;
    }

    /**
     * Decode image #index from rawData with Image.createImage.
     *
     * Returns null for empty records (offsets[i] == offsets[i+1]) or on error.
     */
    private Image createRawImage(int index) {
        Image img = null;
        try {
            // Indices at or past imageCount fall outside rawData. The resulting exception is
            // caught and null is returned.
            int off = offsets[index];
            int len = offsets[index + 1] - offsets[index];
            if (len == 0) return null;
            img = Image.createImage(rawData, off, len);
        } catch (Exception e) {
        }
        return img;
    }

    // =========================================================================
    // Record accessors — read bytes at fixed positions of a preloaded record
    // WITHOUT decoding the image. Indices at or past imageCount yield 0.
    //
    //   getRecordInt20() = big-endian int of bytes 20..23
    //   getRecordInt16() = big-endian int of bytes 16..19
    // =========================================================================

    public final int getRecordByte23(int i) {
        // The record must be at least 24 bytes long. getRecordByte23 equals the low byte of
        // getRecordInt20, and getRecordByte19 equals the low byte of getRecordInt16.
        if (i >= imageCount) return 0;
        int base = offsets[i];
        return rawData[base + 23] & 0xFF;
    }

    public final int getRecordByte19(int i) {
        if (i >= imageCount) return 0;
        int base = offsets[i];
        return rawData[base + 19] & 0xFF;
    }

    public final int getRecordInt20(int i) {
        if (i >= imageCount) return 0;
        int base = offsets[i];
        // Bytes 00 00 01 2C at positions 20..23 give 300.
        return (rawData[base + 20] & 0xFF) << 24
             | (rawData[base + 21] & 0xFF) << 16
             | (rawData[base + 22] & 0xFF) << 8
             | (rawData[base + 23] & 0xFF);    // big-endian int
    }

    public final int getRecordInt16(int i) {
        if (i >= imageCount) return 0;
        int base = offsets[i];
        return (rawData[base + 16] & 0xFF) << 24
             | (rawData[base + 17] & 0xFF) << 16
             | (rawData[base + 18] & 0xFF) << 8
             | (rawData[base + 19] & 0xFF);    // big-endian int
    }
}
