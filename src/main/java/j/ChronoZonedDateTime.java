/*
 * Declares a zoned date-time with D bounded by b_2, comparable to any ChronoZonedDateTime and
 * convertible to an Instant.
 */
package j$.time.chrono;

import j$.time.Instant;
import j$.time.ZoneId;
import j$.time.ZoneOffset;

public interface ChronoZonedDateTime<D extends b_2> extends j$.time.temporal.l, Comparable<ChronoZonedDateTime<?>> {
    ChronoZonedDateTime D(ZoneId zone);

    ZoneId J();

    long Y();

    j$.time.j_2 b();

    b_2 f();

    ZoneOffset g();

    Instant toInstant();

    e v();

    l a();
}
