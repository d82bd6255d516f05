/*
 * Stand-in for the central service, written from the plug-in's centralclient/ calls: the push relay's
 * delivery quota. Every installation is a free one: it may have `limit` deliveries (one delivery is one
 * target of a notification) per calendar month in UTC; the count starts again at the first of the next
 * month, which is the reset time the client is told. A batch is admitted whole or not at all.
 */
package de.alralio.stubs.central;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

final class PushQuotas {
    /** The client's PushQuotaStatus: {usedDeliveries, deliveryLimit, resetsAtEpochMillis, isUnlimited}. */
    record Status(boolean admitted, int usedDeliveries, int deliveryLimit, long resetsAtEpochMillis) {}

    private static final class Window {
        long resetsAtEpochMillis;
        int used;
    }

    private final int limit;
    private final Map<String, Window> windows = new HashMap<>();

    PushQuotas(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("the free push limit must be positive");
        this.limit = limit;
    }

    /** Counts `deliveries` against the installation's quota if they all fit in what is left. */
    synchronized Status admit(String installationId, int deliveries) {
        Window window = current(installationId);
        boolean admitted = deliveries <= limit - window.used;
        if (admitted) window.used += deliveries;
        return new Status(admitted, window.used, limit, window.resetsAtEpochMillis);
    }

    synchronized Status status(String installationId) {
        Window window = current(installationId);
        return new Status(true, window.used, limit, window.resetsAtEpochMillis);
    }

    private Window current(String installationId) {
        long now = System.currentTimeMillis();
        Window window = windows.computeIfAbsent(installationId, id -> new Window());
        if (now >= window.resetsAtEpochMillis) {
            window.used = 0;
            window.resetsAtEpochMillis = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneOffset.UTC)
                    .truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).plusMonths(1)
                    .toInstant().toEpochMilli();
        }
        return window;
    }
}
