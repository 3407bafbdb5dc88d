/*
 * Counts HTTP requests per client host, split into search, bulk and other by substring checks on
 * the request URI, and exports the counts as snapshot items that can be sent over the wire or
 * rendered as JSON. logAccess and transferItemsArray share one bounded, insertion-ordered map
 * under the instance lock, so a snapshot never sees a host that is only half added. When the
 * counter is disabled, logging does nothing and the snapshot is null.
 */
package org.elasticsearch.flowcontrol;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.http.HttpRequest;

public class AccessCounter {

    /**
     * Fixed at construction; when it is false no host is ever added and the map stays empty.
     */
    private boolean accessEnable;

    private LinkedHashMap<String, AccessItem> ipCounter;

    public AccessCounter(boolean accessEnable, int accessCounterSize) {
        this.accessEnable = accessEnable;
        // Keys are host strings, and removeEldestEntry drops the host inserted first once the size
        // passes the limit. For example, with a size of 2, hosts A, B and then C leave B and C,
        // and A's counts are lost; a later request from A starts again at zero.
        ipCounter = new LinkedHashMap<String,AccessItem>() {
            private static final long serialVersionUID = 1L;
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, AccessItem> eldest) {
                return size() > accessCounterSize;
            }
        };
    }

    /**
     * Records one request for the host; synchronized with transferItemsArray, because network
     * threads call it at once on a shared instance.
     */
    public synchronized void logAccess(HttpRequest request, InetSocketAddress remoteAddress) {
        if(!accessEnable) {
            return;
        }
        String address = remoteAddress.getHostString();
        // getOrDefault hands back a fresh item for an unseen host, and the put below stores it, so
        // the increments below land on the stored item.
        AccessItem accessItem = ipCounter.getOrDefault(address, new AccessItem());
        if(!ipCounter.containsKey(address)) {
            ipCounter.put(address, accessItem);
        }
        switch (getRequestType(request.uri())) {
            case SEARCH:
                accessItem.searchInc();
                break;
            case BULK:
                accessItem.bulkInc();
                break;
            case OTHER:
                accessItem.otherInc();
                break;
            default:
                break;
        }
    }

    private RequestType getRequestType(String uri) {
        // The checks run in order, so a URI holding both "_search" and "_bulk" counts as search,
        // and any URI matching neither counts as other.
        if(uri.contains("_search") || uri.contains("_msearch")) {
            return RequestType.SEARCH;
        } else if (uri.contains("_bulk")) {
            return RequestType.BULK;
        } else {
            return RequestType.OTHER;
        }
    }

    private enum RequestType{
        SEARCH,
        BULK,
        OTHER
    }

    /**
     * Returns null rather than an empty array when disabled, so callers must check for it. The
     * array follows insertion order, oldest host first, and holds the counts as read at this
     * moment.
     */
    public synchronized AccessLogItem[] transferItemsArray() {
        if(!accessEnable) {
            return null;
        }
        return ipCounter.entrySet().stream()
            .map(entry -> new AccessLogItem(entry.getKey(), entry.getValue().searchCount(),
                entry.getValue().bulkCount(), entry.getValue().otherCount()))
            .toArray(AccessLogItem[]::new);
    }

    /**
     * writeTo and the stream constructor must keep the same field order: address, then the search,
     * bulk and other counts.
     */
    public static class AccessLogItem implements Writeable, ToXContentObject {

        private String remoteAddress;

        private long searchCount;

        private long bulkCount;

        private long otherCount;

        public AccessLogItem(String remoteAddress, long searchCount, long bulkCount, long otherCount) {
            this.remoteAddress = remoteAddress;
            this.searchCount = searchCount;
            this.bulkCount = bulkCount;
            this.otherCount = otherCount;
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            builder.field("remote_address", remoteAddress);
            builder.field("search_count", searchCount);
            builder.field("bulk_count", bulkCount);
            builder.field("other_count", otherCount);
            builder.endObject();
            return builder;
        }

        public AccessLogItem(StreamInput in) throws IOException {
            remoteAddress = in.readString();
            searchCount = in.readLong();
            bulkCount = in.readLong();
            otherCount = in.readLong();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(remoteAddress);
            out.writeLong(searchCount);
            out.writeLong(bulkCount);
            out.writeLong(otherCount);
        }
    }
}
