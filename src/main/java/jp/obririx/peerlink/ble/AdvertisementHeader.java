/*
 * Converts a peer's advertisement header (a UUID, a service id, an id and optional string
 * attributes) to and from one byte array of at most 512 bytes. serialize checks the fields with
 * isValid, then writes the UUID as two big-endian longs, each string as a one-byte length followed
 * by its bytes, and the attributes as JSON text filling the rest. deserialize reads the same
 * layout back and assigns the fields only after every part has parsed. equals and hashCode compare
 * all four fields.
 */
package jp.obririx.peerlink.ble;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import jp.obririx.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Advertisement header.
 */
public class AdvertisementHeader {
	private static final String	TAG = "AdvertisementHeader";

	// Constant numbers.
	private static final int MAX_CHARACTERISTIC_VALUE_LENGTH = 512;

	// Members.
	private UUID	mUuid = null;
	private String	mServiceId = null;
	private String	mId = null;
	/**
	 * Raw map of String keys and values; null means no attributes, and serialize then writes no
	 * JSON part at all.
	 */
	private Map		mAttribute = null;

	public AdvertisementHeader(UUID uuid, String service_id, String id, Map  attribute) {
		mUuid = uuid;
		mServiceId = service_id;
		mId = id;
		mAttribute = attribute;
	}

	/**
	 *	Constructor. Convert from serialized data.
	 *
	 *	@param[in]	an_advertise_data	serialized data.
	 */
	public AdvertisementHeader(byte[] an_advertise_data) throws IllegalArgumentException {
		// deserialize leaves the fields untouched when it fails; the constructor then clears them
		// and throws.
		if(!deserialize(an_advertise_data)) {
			clear();
			throw new IllegalArgumentException("Invalid argument.");
		}
	}

	/**
	 *	Clear instance.
	 */
	public void clear() {
		// mUuid is left as it is; only the three other fields go back to null.
		mServiceId = null;
		mId = null;
		mAttribute = null;
	}

	public UUID getUuid() {
		return mUuid;
	}

	public String getServiceId() {
		return mServiceId;
	}

	public String getId() {
		return mId;
	}

	public Map<String, String> getAttribute() {
		// Returns the stored map itself, cast to String keys and values; it is null when no
		// attributes were set or received.
		return mAttribute;
	}

	/**
	 *	Convert advertisement header to serialized data.
	 *
	 *	@return serialized data.
	 */
	public byte[] serialize() {
		// Returns null when the UUID is missing or either string is null, empty or longer than 255
		// characters.
		if(!isValid()) {
			return null;
		}

		try {
			// Writing past the fixed 512 bytes throws BufferOverflowException, which is caught
			// below, so an oversized header yields null.
			ByteBuffer buffer = ByteBuffer.allocate(MAX_CHARACTERISTIC_VALUE_LENGTH);

			buffer.putLong(mUuid.getMostSignificantBits());
			buffer.putLong(mUuid.getLeastSignificantBits());

			// getBytes uses the platform default charset, and deserialize decodes with the same
			// default.
			byte[] serviceId = mServiceId.getBytes();
			int len = serviceId.length;
			// The length in bytes must fit in one unsigned byte. isValid() limits only the
			// characters to 1..255.
			if (len > 0xff) {
				Logger.e(TAG, "Unknown error.");
				return null;
			}
			buffer.put((byte)len);
			buffer.put(serviceId);

			byte[] id = mId.getBytes();
			len = id.length;
			if (len > 0xff) {
				Logger.e(TAG, "Unknown error.");
				return null;
			}
			buffer.put((byte)len);
			buffer.put(id);
		
			// user data.
			if (mAttribute != null) {
				// The JSON text has no length prefix; deserialize treats every byte after the id
				// as JSON.
				buffer.put(new JSONObject(mAttribute).toString().getBytes());
			}
			
			// Convert to valid data.

			if (!buffer.hasArray()) {
				Logger.e(TAG, "Unknown error.");
				return null;
			}
			
			if(buffer.position() > MAX_CHARACTERISTIC_VALUE_LENGTH) {
				Logger.e(TAG, "Invalid advertise data.");
				return null;
			}

			// Copies only the written prefix. Example: service id "abc", id "p1" and no attributes
			// give 16 + 1 + 3 + 1 + 2 = 23 bytes.
			return Arrays.copyOfRange(buffer.array(), 0, buffer.position());
		} catch (NullPointerException | java.nio.BufferOverflowException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 *	Convert serialized data to this class.
	 *
	 *	@param[in]	serialized_data		serialized data.
	 *
	 *	@return result.
	 */
	public boolean deserialize(byte[] serialized_data) {
		// Returns false without changing any field when the input is null, empty, truncated, has a
		// zero length byte or holds malformed JSON.
		if(serialized_data == null || serialized_data.length == 0) {
			return false;
		}

		try {
			ByteBuffer buffer = ByteBuffer.wrap(serialized_data);

			long upper = buffer.getLong();
			long lower = buffer.getLong();

			int size = buffer.get();
			// get returns a signed byte; the mask turns, for example, 0xC8 from -56 into 200, so
			// lengths span 1..255.
			size &= 0x000000ff;
			if(size == 0) {
				return false;
			}
			byte[] byte_array = new byte[size];
			// Throws BufferUnderflowException if fewer than size bytes remain, which is caught and
			// returns false.
			buffer.get(byte_array);
			String service_id = new String(byte_array);

			size = buffer.get();
			size &= 0x000000ff;
			if(size == 0) {
				return false;
			}
			byte_array = new byte[size];
			buffer.get(byte_array);
			String id = new String(byte_array);

			// Convert string to json.
			if (!buffer.hasArray()) {
				return false;
			}

			Map attribute = null;
			// Any bytes after the id mean attributes are present; none leaves the map null,
			// matching a header serialized without attributes.
			if(buffer.hasRemaining()) {
				attribute = new HashMap();
			}
			else {
				attribute = null;
			}

			if (attribute != null) {
				JSONObject json = new JSONObject(new String(buffer.array(), buffer.position(), buffer.limit() - buffer.position()));

				Iterator<String> it = json.keys();
				while(it.hasNext()){
					String key = it.next();
					String value = json.getString(key);

					attribute.put(key, value);
				}
			}

			// Commit
			mUuid = new UUID(upper, lower);
			// Fields are assigned only here, after all parsing succeeded, so a failed call keeps
			// the previous contents.
			mServiceId = new String(service_id);
			mId = new String(id);
			mAttribute = attribute;
		} catch(JSONException | java.nio.BufferUnderflowException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private boolean isValid() {
		if(mUuid == null || mServiceId == null || mServiceId.length() <= 0 || mServiceId.length() > 0xff || mId == null || mId.length() <= 0 || mId.length() > 0xff) {
			return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object object) {
	    if (object != null && object instanceof AdvertisementHeader){
	    	AdvertisementHeader ad = (AdvertisementHeader)object;
	        // Each field matches when both sides are null or equal; objects of other types fall
	        // back to identity comparison in super.equals.
	        return (mUuid == null ? ad.mUuid == null : mUuid.equals(ad.mUuid)) && (mServiceId == null ? ad.mServiceId == null : mServiceId.equals(ad.mServiceId)) && (mId == null ? ad.mId == null : mId.equals(ad.mId)) && (mAttribute == null ? ad.mAttribute == null : mAttribute.equals(ad.mAttribute));
	    }
	    return super.equals(object);
	}

	@Override
	public int hashCode() {
		// Sums the field hashes with null counted as 0, so headers that are equal under equals
		// hash alike.
		int hash = 0;
		hash += (mUuid == null ? 0 : mUuid.hashCode());
		hash += (mServiceId == null ? 0 : mServiceId.hashCode());
		hash += (mId == null ? 0 : mId.hashCode());
		hash += (mAttribute == null ? 0 : mAttribute.hashCode());
		return hash;
	}
}
