/*
 * Holds three independent request counters for one host (search, bulk and other), each a
 * CounterMetric that starts at zero and is only incremented here; the getters read the current
 * totals for snapshots.
 */
package org.elasticsearch.flowcontrol;

import org.elasticsearch.common.metrics.CounterMetric;

public class AccessItem {

    private CounterMetric searchCount;

    private CounterMetric bulkCount;

    private CounterMetric otherCount;

    public AccessItem(){
        searchCount = new CounterMetric();
        bulkCount = new CounterMetric();
        otherCount = new CounterMetric();
    }

    public void searchInc() {
        searchCount.inc();
    }

    public void bulkInc() {
        bulkCount.inc();
    }

    public void otherInc() {
        otherCount.inc();
    }

    public long searchCount(){
      return searchCount.count();
    }

    public long bulkCount(){
        return bulkCount.count();
    }

    public long otherCount(){
        return otherCount.count();
    }
}
