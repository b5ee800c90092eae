/*
 * Checks that ObjectSerialUtil turns objects into strings and back, compressing those whose class
 * implements ISupportGZip. Also checks that a date format given to JSONUtils.toJson is used by
 * that call only.
 */
package kd.epm.epbs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectSerialUtilTest {

    /**
     * An ArrayList marked with ISupportGZip, so its serial form carries the #gzip# prefix.
     */
    static class Zipped extends ArrayList<String> implements ISupportGZip {
    }

    @Test
    void byteSerializationRoundTrips() {
        Map<String, Object> map = new HashMap<>();
        map.put("a", Arrays.asList(1L, 2L));
        map.put("b", "text");
        assertEquals(map, ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(map)));
    }

    @Test
    void aJsonDateFormatAppliesToItsOwnCallOnly() {
        Date day = new Date(15552000000L);
        assertEquals("\"1970\"", JSONUtils.toJson(day, new SimpleDateFormat("yyyy")));
        // Without a format the same date is written as its epoch milliseconds.
        assertEquals("15552000000", JSONUtils.toString(day));
    }

    @Test
    void gzipMarkedObjectsAreCompressedAndRoundTrip() {
        Zipped list = new Zipped();
        list.add("x");
        String serial = ObjectSerialUtil.toByteSerialized(list);
        assertTrue(serial.startsWith("#gzip#"));
        assertEquals(list, ObjectSerialUtil.deSerializedBytes(serial));
    }
}
