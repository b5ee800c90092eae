package kd.epm.epbs.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ObjectSerialUtilTest {

    static class Zipped extends ArrayList<String> implements ISupportGZip {
    }

    @Test
    void byteSerializationRoundTripsAndDeepCopies() {
        Map<String, Object> map = new HashMap<>();
        map.put("a", Arrays.asList(1L, 2L));
        map.put("b", "text");
        assertEquals(map, ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(map)));
        Map<String, Object> copy = ObjectSerialUtil.deepCopy(map);
        assertEquals(map, copy);
        assertNotSame(map, copy);
    }

    @Test
    void gzipMarkedObjectsAreCompressedAndRoundTrip() {
        Zipped list = new Zipped();
        list.add("x");
        String serial = ObjectSerialUtil.toByteSerialized(list);
        assertTrue(serial.startsWith("#gzip#"));
        assertEquals(list, ObjectSerialUtil.deSerializedBytes(serial));
    }

    @Test
    void dynamicObjectJsonRoundTrip() {
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("epbs_datasource");
        ds.set("number", "DS_JSON");
        ds.set("dataconnect", "http://host:1/x");
        DynamicObject back = ObjectSerialUtil.deSerializedToDynaObj("epbs_datasource", ObjectSerialUtil.toSerializedToDynaObj(ds));
        assertEquals("DS_JSON", back.getString("number"));
        assertEquals("http://host:1/x", back.getString("dataconnect"));
        assertThrows(IllegalArgumentException.class, () -> ObjectSerialUtil.deSerializedToDynaObj("epbs_datasource", ""));
    }
}
