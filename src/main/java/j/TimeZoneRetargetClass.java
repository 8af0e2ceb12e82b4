/*
 * Converts a java.util.TimeZone to a ZoneId, replacing its ID with the alias in ZoneId.a_4 when
 * one exists, then building the zone with a0.
 */
package j$.util;

import j$.time.ZoneId;

import java.util.TimeZone;

public final class TimeZoneRetargetClass {
    public static j$.time.ZoneId toZoneId(TimeZone timeZone) {
        String id = timeZone.getID();
        java.util.Map map = j$.time.ZoneId.a_4;
        Objects.requireNonNull(id, "zoneId");
        Objects.requireNonNull(map, "aliasMap");
        String str = (String) map.get(id);
        if (str != null) {
            id = str;
        }
        return j$.time.ZoneId.a0(id, true);
    }
}
