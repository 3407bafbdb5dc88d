package org.elasticsearch.http.netty4;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.flowcontrol.FlowControlFilterHandler;
import org.elasticsearch.monitor.jvm.JvmInfo;

/**
 * Under G1 the heap usage only drops after a young collection. When no held request could be
 * released, this allocates short-lived garbage in region-sized pieces until the heap usage drops
 * below the usage seen, so that a young collection runs, or until a bounded number of pieces were
 * allocated. It acts at most once per minimum interval and in one thread at a time.
 */
public class G1OverLimitStrategy implements OverLimitStrategy {

    private static final Logger logger = LogManager.getLogger(G1OverLimitStrategy.class);

    /**
     * Bounds one call's garbage, for example to 64 × 4 MB = 256 MB with 4 MB regions.
     */
    static final int MAX_ALLOCATIONS = 64;

    private final FlowControlFilterHandler flowControlFilterHandler;
    private final LongSupplier timeSupplier;
    private final long minimumInterval;
    private final TimeValue lockTimeout;
    private final int regionSize;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Written only while holding the lock.
     */
    private long lastCheckTime;
    private boolean checked;

    /**
     * Keeps the last piece reachable so that the allocation is not optimised away.
     */
    static volatile Object blackHole;

    public G1OverLimitStrategy(JvmInfo jvmInfo, FlowControlFilterHandler flowControlFilterHandler, LongSupplier timeSupplier,
                               long minimumInterval, TimeValue lockTimeout) {
        this.flowControlFilterHandler = flowControlFilterHandler;
        this.timeSupplier = timeSupplier;
        this.minimumInterval = minimumInterval;
        this.lockTimeout = lockTimeout;
        // Cast because a byte array length must be an int.
        this.regionSize = (int) jvmInfo.getG1RegionSize();
    }

    @Override
    public void nudgesG1GC(long lastMemUsage) {
        try {
            // A caller that cannot get the lock within the timeout gives up. It does not queue
            // behind a running nudge.
            if (!lock.tryLock(lockTimeout.millis(), TimeUnit.MILLISECONDS)) {
                return;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
            return;
        }
        try {
            long now = timeSupplier.getAsLong();
            // The checked flag lets the first call through whatever lastCheckTime's initial 0 and
            // the clock's value are.
            if (checked && now - lastCheckTime < minimumInterval) {
                return;
            }
            checked = true;
            // Recorded before allocating, so a run that frees nothing still blocks the next one
            // for minimumInterval.
            lastCheckTime = now;
            int allocations = 0;
            long currentMem = lastMemUsage;
            // Stops at the first reading below the usage passed in, or after MAX_ALLOCATIONS
            // pieces.
            while (currentMem >= lastMemUsage && allocations < MAX_ALLOCATIONS) {
                // Each piece replaces the last, so at most one piece stays reachable.
                blackHole = new byte[regionSize];
                allocations++;
                currentMem = flowControlFilterHandler.getCurrentMem();
            }
            // Releases the last piece so the next collection can reclaim it.
            blackHole = null;
            if (currentMem < lastMemUsage) {
                logger.info("flow control nudged a young GC: heap used went from [{}] to [{}] bytes after [{}] allocations of [{}] bytes",
                        lastMemUsage, currentMem, allocations, regionSize);
            } else {
                logger.info("flow control allocated [{}] pieces of [{}] bytes, heap used is still [{}] bytes",
                        allocations, regionSize, currentMem);
            }
        } finally {
            lock.unlock();
        }
    }
}
