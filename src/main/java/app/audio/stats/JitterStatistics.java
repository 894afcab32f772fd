/*
 * Measures timing jitter between consecutive calls on the play and record paths. Each JitterStat
 * takes timestamps through addSample, sorts the gap since the previous call into a 21-slot
 * histogram, and tracks the largest gap, the late gaps with their sum, and buffer underruns.
 * report packs clamped summaries into one int, negated when any buffer fault was seen, and leaves
 * the counters untouched until reset is called. TrackStat only holds two counters, and the outer
 * constructor ignores its Context.
 */
package app.audio.stats;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import app.log.Logger;

public class JitterStatistics {

    public class JitterStat {
        public int maxDelay;
        public int lateCount;
        public int totalDelay;
        public long lastTime;
        public int bufferFaultCount;
        /**
         * Slot 20 collects every gap at or past its range, since addSample clamps larger indexes
         * to XX_INTERVAL.
         */
        public int[] histogram = new int[XX_INTERVAL + 1];
        public String name;

        private final static int XX_INTERVAL = 20;
        /**
         * Together with XX_SCALE, slot 0 covers gaps 0 to 4 and slot k covers 10k-5 to 10k+4, in
         * the units of the timestamps passed in.
         */
        private final static int XX_UNIT = 5;
        private final static int XX_SCALE = 2;
        /**
         * Gaps of 5 or more count as late: 4 does not, 5 does.
         */
        private final static int XX_LATENESS = 5;
        /**
         * Caps each packed field at three digits so the fields cannot overlap in report's result.
         */
        private final static int DELAY_MAX = 999;
        private final static int RADIX_BASE = 1000;

        public JitterStat(String name) {
            reset();
            this.name = name;
        }

        public void reset() {
            maxDelay = 0;
            lateCount = 0;
            totalDelay = 0;
            lastTime = 0;
            bufferFaultCount = 0;
            Arrays.fill(histogram, 0);
        }

        public void addSample(long now, boolean isBufferUnderrun) {
            // A lastTime of 0 or less counts as unset, so the first call only stores the timestamp
            // and produces no sample.
            if (lastTime <= 0) {
                lastTime = now;
                // First invocation ever, just a sign for next sequential calls.
                return;
            }

            // A timestamp that goes backwards resynchronises lastTime without recording a gap.
            if (now < lastTime) {
                Log.wtf("AudioStatistics", "SystemClock.elapsedRealtime() returns " + now + ", but "
                        + "previous call returns " + lastTime + ", which is oddly larger.");
                lastTime = now;
                return;
            }

            // Underruns are counted whatever the size of the gap.
            if (isBufferUnderrun) {
                bufferFaultCount++;
            }

            int delay = (int)(now - lastTime);
            // Example: gap 23 gives (23/5 + 1)/2 = (4+1)/2 = 2.
            int index = (delay / XX_UNIT + 1) / XX_SCALE;
            index = index >= XX_INTERVAL ? XX_INTERVAL : index;
            index = index <= 0 ? 0 : index;

            histogram[index]++;

            if (maxDelay < delay) {
                maxDelay = delay;
            }

            if (delay >= XX_LATENESS) {
                lateCount++;
                totalDelay += delay;
            }

            lastTime = now;
        }

        public int report() {
            int typicalVal = 0;
            int typicalLateness = 0;
            // Slot 0 is skipped and strict > keeps the lower index on ties, so typicalVal is 0
            // only if slots 1 to 20 are all empty.
            for (int i = 1; i < XX_INTERVAL + 1; ++i) {
                if (histogram[i] > typicalLateness) {
                    typicalLateness = histogram[i];
                    typicalVal = i;
                }
            }
            if (typicalVal > XX_INTERVAL) {
                typicalVal = XX_INTERVAL;
                typicalLateness = 0;
                for (int i = typicalVal; i < XX_INTERVAL + 1; ++i) {
                    typicalLateness += histogram[i];
                }
            }
            int typicalLatenessPercent = 0;
            int averageDelay = 0;
            // The percentage is taken against lateCount, not all samples; with no late gaps both
            // percent and mean stay 0.
            int total = lateCount;
            if (total != 0) {
                typicalLatenessPercent = typicalLateness * 100 / total;
                averageDelay = totalDelay / total;
            }

            int ret_late = averageDelay > DELAY_MAX ? DELAY_MAX : averageDelay;
            // When buffer faults exist, the late field carries the fault count, clamped to 0..999,
            // instead of the mean delay.
            ret_late = this.bufferFaultCount == 0 ? ( (ret_late > DELAY_MAX) ? DELAY_MAX
                                                                            : ret_late )
                    : ( (this.bufferFaultCount > DELAY_MAX) ? DELAY_MAX
                                                            : ( this.bufferFaultCount < 0 ? 0
                                                                                          : this.bufferFaultCount ) );
            
            // Percent is capped at 99 so it stays within two digits.
            int ret_percent = typicalLatenessPercent > DELAY_MAX / 10 ? DELAY_MAX / 10
                                                                      : typicalLatenessPercent;
            int ret_max = maxDelay > DELAY_MAX ? DELAY_MAX : maxDelay;
            // Pack the clamped values into one integer.
            int result = ret_max + ret_late * RADIX_BASE + ret_percent * RADIX_BASE * RADIX_BASE + typicalVal * 100000000;
            if(this.bufferFaultCount == 0) {
                Logger.info("AudioStatistics", name + " Report: typical=" + typicalVal + ", at "
                        + typicalLatenessPercent + "%, mean=" + averageDelay + ", max=" + maxDelay + ", result=" + result);
            } else {
                result = -result; // negative result marks a report with buffer faults
                Logger.info("AudioStatistics", name + " Report: typical=" + typicalVal + ", at "
                        + typicalLatenessPercent + "%, bufferFault=" + bufferFaultCount + ", max=" + maxDelay + ", result=" + result);
            }

            return result;
        }
    }

    public class TrackStat {
        /**
         * Zeroes both counters; the string argument is not stored.
         */
        public TrackStat(String str) {
            reset();
        }
        
        public int total;
        public int count;

        public void reset() {
            total = 0;
            count = 0;
        }
    }

    /**
     * One stat per direction, each labelled by name in report's log lines.
     */
    public JitterStat playJitter = new JitterStat("PlayJitter");
    public JitterStat recordJitter = new JitterStat("RecordJitter");
    public TrackStat trackStat = new TrackStat("AudioTrackStat");

    public JitterStatistics(Context context) {
        
    }

}
