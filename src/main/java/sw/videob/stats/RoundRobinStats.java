package sw.videob.stats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import sw.videob.util.AppLogger;

/*Record all values in a round robin database.*/
public class RoundRobinStats {
    /**
     * addArchive replaces any archive with the same step and aggregate type, so each pair normally
     * appears once.
     */
    private ArrayList<Archive> archives;
    private long lastUpdate;            //timestamp of the last observation
    private String name;

    public RoundRobinStats(String name) {
        this.name = name;
        this.archives = new ArrayList<Archive>();
        this.lastUpdate = 0;
    }

    /*Load an existing database.*/
    public static RoundRobinStats load(File file) {
        RoundRobinStats stats = null;

        // If only the .new copy exists, it is loaded in place of the main file.
        File backup = new File(file.getParentFile(), file.getName() + ".new");
        if (!file.exists() && backup.exists()) {
            AppLogger.debug(RoundRobinStats.class, "Recovering statistic from crashed file");
            file = backup;
        }

        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));

            // Layout: name, last update time, archive count, then each archive in the format
            // Archive.read expects.
            String name = in.readUTF();
            stats = new RoundRobinStats(name);

            stats.lastUpdate = in.readLong();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Archive archive = Archive.read(in);
                stats.archives.add(archive);
            }
        } catch (FileNotFoundException e) {
            // A missing file yields null rather than an empty database.
            return null;
        } catch (IOException e) {
            AppLogger.logException(RoundRobinStats.class, "Unable to load file " + file, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }

        return stats;
    }

    /**
     * Writes the database in the layout load reads: first to a .new copy, which then replaces the
     * file, so a crash while writing leaves the old file or the .new copy for load.
     */
    public final synchronized void save(File file) throws IOException {
        File backup = new File(file.getParentFile(), file.getName() + ".new");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(backup));
        try {
            out.writeUTF(name);
            out.writeLong(lastUpdate);
            out.writeInt(archives.size());
            for (Archive archive : archives) {
                archive.write(out);
            }
        } finally {
            out.close();
        }
        file.delete();
        if (!backup.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * Returns the slot count of the first archive matching both period and type, or 0 if none
     * matches.
     */
    public final int getSampleCount(AggregateType type, long period) {
        int n = 0;

        Iterator<Archive> it = archives.iterator();
        while (it.hasNext()) {
            Archive archive = it.next();
            if (archive.step == period &&
                    type == archive.function.type) {
                n = archive.values.length;
                break;
            }
        }

        return n;
    }

    public final synchronized void update(long now, long value) {
        // Out-of-order samples are only logged; they are still applied, and lastUpdate takes the
        // older time.
        if (now < lastUpdate) {
            AppLogger.debug(RoundRobinStats.class, "Observations must be added in increasing order");
        }
        lastUpdate = now;

        for (Archive archive : archives) {
            //update windows to the current time
            long counts = (now - archive.windowStart) / archive.step;
            if (counts > 0) {
                //mark invalid all updates, at most, since we're wrapping around the buffer
                long base = archive.currentIndex + counts;
                // Clears the slots skipped between the old and the new position, capped at one
                // full lap. For example currentIndex 2, counts 3 and length 10 invalidate slots 4
                // and 3, and slot 5 becomes current.
                for (long i = 1; i < Math.min(archive.values.length, counts); i++) {
                    int invalidate = (int) (archive.values.length + base - i) % archive.values.length;
                    archive.valid[invalidate] = false;
                }
                //move the window to the correct time
                archive.windowStart = now - (now % archive.step);
                archive.currentIndex = (int) (archive.values.length + base) % archive.values.length;
                //finally, reset the function for the next step
                archive.function.reset();
            }

            //add the sample to the current window
            archive.function.update(value);

            //update the current state of that specific archive
            long current = archive.function.getValue();
            // The current slot is rewritten on every sample, so it holds the running aggregate of
            // its window so far.
            archive.values[archive.currentIndex] = current;
            archive.valid[archive.currentIndex] = true;
        }
    }

    /*Add an archive in the statistics colection. Each archive consists of the
    * data from all valid samples collected since that archive was added. The archive is,
    * effectively, a bucket which collects certain type of aggregated values, like sum,
    * average, peak, etc.

    * len - number of steps the database will save. For example, if every step is of an hour,
    * and the length is one week, there will be 7*24 slots into the database.
    * step - the data collection frequency for this archive.*/
    public final synchronized void addArchive(AggregateType aggregate, long step, int len) {
        //purge the archive if it already exists
        for (Iterator<Archive> iterator = archives.iterator(); iterator.hasNext(); ) {
            Archive archive = iterator.next();
            if (archive.step == step &&
                    aggregate == archive.function.type) {
                iterator.remove();
                break;
            }
        }
        archives.add(new Archive(aggregate, len, step));
    }

    /**
     * Sums the newest window slots of the matching archive, counting back from currentIndex and
     * skipping invalid slots. For example currentIndex 1, length 10 and window 3 read slots 1, 0
     * and 9. Returns 0 when no archive matches.
     */
    public final synchronized long getWindowSum(AggregateType aggregate, long step, int window) {
        long sum = 0;

        for (Archive archive : archives) {
            if (archive.step == step &&
                    aggregate == archive.function.type) {
                int len = archive.values.length;
                for (int i = 0; i < window; i++) {
                    //walk backwards from the most recent slot
                    int here = (archive.currentIndex + len - i) % len;
                    if (archive.valid[here]) {
                        sum += archive.values[here];
                    }
                }
                break;
            }
        }
        return sum;
    }
}
