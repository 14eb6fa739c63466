/*
 * Hands out a reader's records in non-decreasing timestamp order up to a target time. If the
 * reader does not declare its timestamps ordered, the constructor scans the file once to find late
 * records, those stamped earlier than some record before them; takeDue then pulls records past a
 * due late record into a priority buffer so the late one goes out first. Ties keep file order.
 */
package neutron.core.replay.playback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import neutron.core.replay.format.ReplayReader;
import neutron.core.replay.format.ReplayRecord;

/** Yields records in timestamp order, buffering records that are overtaken by later out-of-order ones. */
final class ReplayCursor {
    private final ReplayReader reader;

    private static final class Position {
        final long time, ordinal; Position(long time, long ordinal) { this.time = time; this.ordinal = ordinal; }
    }
    private static final class BufferedRecord {
        final ReplayRecord record; final long ordinal;
        BufferedRecord(ReplayRecord record, long ordinal) { this.record = record; this.ordinal = ordinal; }
    }

    private final List<Position> lookahead = new ArrayList<>();
    private final PriorityQueue<BufferedRecord> buffered = new PriorityQueue<>(
            Comparator.comparingLong((BufferedRecord b) -> b.record.timeNanos).thenComparingLong(b -> b.ordinal));
    private int nextPosition; private long ordinal; private ReplayRecord head;
    final long duration;

    ReplayCursor(ReplayReader reader) throws IOException {
        this.reader = reader;
        if (reader.timestampsOrdered()) { duration = reader.durationNanos(); rewind(); return; }
        reader.reset();
        long maximum = 0L, index = 0L; for (ReplayRecord r; (r = read()) != null; index++) {
            if (r.timeNanos < maximum) {
                // Entries at or after this time are dropped, leaving the list strictly increasing,
                // so the first entry not yet passed is the earliest late record still ahead.
                while (!lookahead.isEmpty() && r.timeNanos <= lookahead.get(lookahead.size() - 1).time)
                    lookahead.remove(lookahead.size() - 1);
                lookahead.add(new Position(r.timeNanos, index));
            } else maximum = r.timeNanos;
        }
        duration = Math.max(maximum, reader.durationNanos()); rewind();
    }

    /** Returns the next record, or null at the end record or end of stream. */
    private ReplayRecord read() throws IOException {
        ReplayRecord r = reader.next(); return r == null || r.tag == 0 ? null : r;
    }

    /**
     * Lookahead is kept, since it describes the whole file.
     */
    void rewind() throws IOException { reader.reset(); buffered.clear(); nextPosition = 0; ordinal = 0; head = read(); }

    private ReplayRecord takeHead() throws IOException {
        ReplayRecord result = head; ordinal++; head = read(); return result;
    }

    ReplayRecord takeDue(long target) throws IOException {
        for (;;) {
            while (nextPosition < lookahead.size() && lookahead.get(nextPosition).ordinal < ordinal) nextPosition++;
            // Nothing still ahead is earlier than safeThrough, so records up to it may go out.
            // With times 0, 100, 50, 120 and target 100, 0 goes out, 100 is buffered to reach 50,
            // then 50 and 100 follow.
            long safeThrough = nextPosition < lookahead.size()
                    ? Math.min(target, lookahead.get(nextPosition).time) : target;
            BufferedRecord first = buffered.peek();
            if (first != null && first.record.timeNanos <= safeThrough
                    && (head == null || first.record.timeNanos <= head.timeNanos)) return buffered.remove().record;
            if (head != null && head.timeNanos <= safeThrough) return takeHead();
            // Stop when no due late record remains ahead; otherwise buffer the head to get past
            // it.
            if (head == null || nextPosition == lookahead.size() || lookahead.get(nextPosition).time > target) return null;
            long index = ordinal; buffered.add(new BufferedRecord(takeHead(), index));
        }
    }
}
