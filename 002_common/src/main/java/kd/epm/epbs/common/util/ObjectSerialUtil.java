/*
 * Converts objects to and from strings in three forms: platform JSON for dynamic business objects,
 * Base64 text of Java serialization for any serializable object, and GZIP wrapped in Base64 behind
 * a "#gzip#" marker. toByteSerialized and deSerializedBytes are inverses, and deepCopy chains
 * them. Compression wraps text that is already Base64, so decoding must gunzip first and then
 * Base64-decode the result.
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class ObjectSerialUtil {

	private static Log logger = LogFactory.getLog(ObjectSerialUtil.class);
	/**
	 * Builds the binder from the object's own type and asks for full locale values and for
	 * non-database properties as well; deSerializedToDynaObj reads the result back when given the
	 * entity number.
	 */
	public static String toSerializedToDynaObj(DynamicObject dynaObj) {
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dynaObj.getDynamicObjectType());
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setIsLocaleValueFull(true);
		binder.setOnlyDbProperty(false);
		return jser.serializeToString(dynaObj, null);
	}

	/**
	 * Serializes only each row's "fbasedataid" value, in row order, then Java-serializes the list
	 * of JSON strings to Base64. An ArrayList is never gzipped, and an empty collection yields an
	 * encoded empty list.
	 */
	public static String toSerializedToDynaObj(DynamicObjectCollection entry) {
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entry.getDynamicObjectType());
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setIsLocaleValueFull(true);
		binder.setOnlyDbProperty(false);
		List<String> ss = new ArrayList<String>();
		for(DynamicObject object : entry) {
			ss.add(jser.serializeToString(object.get("fbasedataid"), null));
		}
		return toByteSerialized(ss);
	}

	/**
	 * Both arguments must be non-empty or an IllegalArgumentException is thrown. Because of the
	 * unchecked cast, a wrong T fails only at the caller.
	 */
	public static <T> T deSerializedToDynaObj(String entityNumber, String bizDataJson) {
		if (StringUtils.isEmpty(entityNumber))
			throw new IllegalArgumentException(ResManager.loadKDString("实体编码不允许为空!","ObjectSerialUtil_1","epm-epbs-common",new Object[]{}));
		if (StringUtils.isEmpty(bizDataJson))
			throw new IllegalArgumentException(ResManager.loadKDString("Json串不允许为空!","ObjectSerialUtil_2","epm-epbs-common",new Object[]{}));
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityNumber);
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		return (T) jser.deserializeFromString(bizDataJson, null);
	}

	public static String toByteSerialized(Object obj) {
		try (ByteArrayOutputStream bs = new ByteArrayOutputStream();
			 ObjectOutput oop = new ObjectOutputStream(bs);
		) {
			oop.writeObject(obj);
			String serial = base64Encode(bs.toByteArray());
			// Only ISupportGZip objects are compressed and get the "#gzip#" marker, and a null obj
			// serializes to an encoded null. Any failure, such as a non-serializable field,
			// becomes a RuntimeException.
			if(obj != null && ISupportGZip.class.isAssignableFrom(obj.getClass()))
				serial = compress4GZip(serial);
			return serial;
		} catch (Exception e) {
			throw new RuntimeException("Object convert to byte fail", e);
		}
	}

	/**
	 * Everything reachable from obj must be serializable, or the copy throws.
	 */
	public static <T> T deepCopy(T obj) {
		return deSerializedBytes(toByteSerialized(obj));
	}

	/**
	 * Accepts both forms that toByteSerialized writes. A null or malformed serial surfaces as a
	 * RuntimeException because the decoding runs inside the try resources.
	 */
	public static <T> T deSerializedBytes(String serial) {
		if(serial!=null && serial.startsWith("#gzip#"))
			serial=uncompress4GZip(serial);
		try (ByteArrayInputStream is = new ByteArrayInputStream(base64Decode(serial));
			 ObjectInput oi = new ObjectInputStream(is);
		) {
			return (T) oi.readObject();
		} catch (Exception e) {
			throw new RuntimeException("byte convert to  Object fail", e);
		}
	}

	private static String base64Encode(byte[] byteSerial) {
		return new String(Base64.getEncoder().encode(byteSerial));
	}

	private static byte[] base64Decode(String serial) {
		return Base64.getDecoder().decode(serial);
	}

	/**
	 * Decodes Base64, optionally after a case-insensitive "base64" marker, inflates the GZIP data
	 * and returns it as a string in the platform default charset; null returns null. Decode or
	 * inflate errors become a KDException with the system error code, while errors on close are
	 * only logged.
	 */
	public static String uncompress(String compressedStr) {
		if (compressedStr == null) {
			return null;
		}
		String prefix = compressedStr.substring(0, 6);
		if ("base64".equalsIgnoreCase(prefix)) {
			compressedStr = compressedStr.substring(6);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = null;
		GZIPInputStream ginzip = null;
		byte[] compressed = null;
		String decompressed = null;
		try {
			compressed = Base64.getDecoder().decode(compressedStr);
			in = new ByteArrayInputStream(compressed);
			ginzip = new GZIPInputStream(in);
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = ginzip.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			decompressed = out.toString();
		} catch (Exception ex) {
			throw new KDException(ex, BosErrorCode.systemError);
		} finally {
			try {
				if (ginzip != null) {
					ginzip.close();
				}
				if (in != null) {
					in.close();
				}
				out.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return decompressed;
	}

	public static String compress4GZip(String source)
	{
		// Null, empty or whitespace-only input comes back unchanged, with no marker.
		if(StringUtils.isBlank(source))
			return source;
		try(ByteArrayOutputStream os=new ByteArrayOutputStream();GZIPOutputStream gzip=new GZIPOutputStream(os))
		{
			gzip.write(source.getBytes());
			// finish writes the last compressed block and the GZIP trailer before the bytes are
			// read, because the try-with-resources close runs only after the return value is
			// built.
			gzip.finish();
			return "#gzip#"+base64Encode(os.toByteArray());
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String uncompress4GZip(String compressStr)
	{
		if(compressStr==null)
			return null;
		if(compressStr.startsWith("#gzip#"))
			compressStr=compressStr.substring("#gzip#".length());
		return uncompress(compressStr);
	}
}
