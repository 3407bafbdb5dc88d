package org.elasticsearch.http.netty4;

/**
 * Strategy used by {@link HoldingHandler} when none of the held requests could be released.
 */
public interface OverLimitStrategy {

    /**
     * Receives the heap usage seen when no held request could be freed.
     */
    void nudgesG1GC(long lastMemUsage);
}
