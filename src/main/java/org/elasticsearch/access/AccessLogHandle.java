/*
 * Builds one access log entry per HTTP request and sends it to the node log, to an in-memory list,
 * or both. The file path is decided on every call from FlowControlSettings. The in-memory path
 * depends on a time window and a size budget fixed when the handle is built, and once either runs
 * out, keeping stops for good on that handle. The list is guarded by its own monitor and readers
 * get a copy, so appends and reads can overlap.
 */
package org.elasticsearch.access;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.ToXContentObject;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.flowcontrol.FlowControlSettings;
import org.elasticsearch.http.HttpRequest;

/**
 * Logs requests: to the node's log while flowcontrol.log.file.enabled is on, and, for a handle made
 * from a SetAccessLogRequest, into memory until its duration or capacity limit is reached. A
 * handle made without a request keeps nothing. Called from several network threads at once.
 */
public class AccessLogHandle {

    private static final Logger logger = LogManager.getLogger(AccessLogHandle.class);

    /**
     * The pattern gives a 19-character time string, so each kept entry spends 19 characters of the
     * budget on its time alone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    private final FlowControlSettings flowControlSettings;

    /**
     * Only logAccess adds to it and nothing here removes entries, so its size is bounded by the
     * capacity check plus at most one entry.
     */
    private final List<AccessLog> accessLogs = new ArrayList<>();

    /**
     * Wall-clock millisecond instant at or after which isRestLoggerEnabled turns keeping off.
     */
    private final long endTime;

    private final long capacityLimit;

    /**
     * Running total of size() over kept entries; read and written only inside the accessLogs lock.
     */
    private long keptBytes;

    /**
     * Volatile so that a switch-off done by one thread, on expiry or a full budget, is seen by the
     * unlocked check at the top of logAccess on other threads.
     */
    private volatile boolean restLoggerEnabled;

    public AccessLogHandle(FlowControlSettings flowControlSettings) {
        this.flowControlSettings = flowControlSettings;
        this.endTime = 0;
        this.capacityLimit = 0;
        this.restLoggerEnabled = false;
    }

    public AccessLogHandle(FlowControlSettings flowControlSettings, SetAccessLogRequest request) {
        this.flowControlSettings = flowControlSettings;
        // The window counts from handle creation, not from the first request; e.g. a 30s limit
        // built at 1,000,000 ms keeps entries until 1,030,000 ms.
        this.endTime = System.currentTimeMillis() + request.getDurationLimit().millis();
        this.capacityLimit = request.getCapacityLimit().getBytes();
        // A capacity of 0 leaves keeping off from the start, so that handle only ever logs to
        // file.
        this.restLoggerEnabled = capacityLimit > 0;
    }

    /**
     * Expires the window lazily: the first call at or after endTime clears the flag, and nothing
     * in this class sets it again.
     */
    public boolean isRestLoggerEnabled() {
        if (restLoggerEnabled && System.currentTimeMillis() >= endTime) {
            restLoggerEnabled = false;
        }
        return restLoggerEnabled;
    }

    public void logAccess(HttpRequest request, InetSocketAddress remoteAddress) {
        // Read once, so building the entry and writing it to the file follow the same decision
        // even if the setting flips during the call.
        boolean fileEnabled = flowControlSettings.isAccessLogFileEnabled();
        if (!fileEnabled && !isRestLoggerEnabled()) {
            return;
        }
        // Built before taking the lock, so decoding the whole body as UTF-8 text does not hold up
        // other threads.
        AccessLog accessLog = new AccessLog(LocalDateTime.now().format(TIME_FORMAT), remoteAddress.getHostString(), request.uri(),
                request.method().name(), request.content().utf8ToString());
        if (fileEnabled) {
            // Newlines in the body become spaces so each request stays a single log line.
            logger.info("{} {} {} {} {}", accessLog.time, accessLog.remoteAddress, accessLog.method, accessLog.url,
                    accessLog.content.replace('\n', ' '));
        }
        synchronized (accessLogs) {
            // Checked again under the lock because another thread may have filled the budget, or
            // the window may have closed, since the first check.
            if (isRestLoggerEnabled()) {
                accessLogs.add(accessLog);
                keptBytes += accessLog.size();
                // The entry that crosses the limit is still kept: with a limit of 100 and 90 kept,
                // a 30-character entry brings the total to 120 and only then stops keeping.
                if (keptBytes >= capacityLimit) {
                    restLoggerEnabled = false;
                }
            }
        }
    }

    public List<AccessLog> getAccessLogs() {
        synchronized (accessLogs) {
            // Copies under the lock so callers iterate a stable snapshot while logAccess keeps
            // appending.
            return Collections.unmodifiableList(new ArrayList<>(accessLogs));
        }
    }

    public static class AccessLog implements Writeable, ToXContentObject {

        private final String time;

        private final String remoteAddress;

        private final String url;

        private final String method;

        private final String content;

        public AccessLog(String time, String remoteAddress, String url, String method, String content) {
            this.time = time;
            this.remoteAddress = remoteAddress;
            this.url = url;
            this.method = method;
            this.content = content;
        }

        public AccessLog(StreamInput in) throws IOException {
            time = in.readString();
            remoteAddress = in.readString();
            url = in.readString();
            method = in.readString();
            content = in.readString();
        }

        /**
         * Field order must match the stream constructor above; changing one without the other
         * breaks decoding on the receiving node.
         */
        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeString(time);
            out.writeString(remoteAddress);
            out.writeString(url);
            out.writeString(method);
            out.writeString(content);
        }

        /**
         * The characters this entry keeps, counted against the capacity limit.
         */
        private long size() {
            return time.length() + remoteAddress.length() + url.length() + method.length() + content.length();
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            builder.field("time", time);
            builder.field("remote_address", remoteAddress);
            builder.field("url", url);
            builder.field("method", method);
            builder.field("content", content);
            builder.endObject();
            return builder;
        }
    }
}
