/*
 * Checks that a serialized AdvertisementHeader parses back to an equal one, that serialize gives
 * null for input it refuses, and that parsing malformed bytes throws IllegalArgumentException.
 */
package jp.obririx.peerlink.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementHeaderTest {
    @Test
    public void roundTripsAndRejectsBadData() {
        UUID uuid = UUID.randomUUID();
        Map<String, String> attribute = Collections.singletonMap("team", "bob fc");
        byte[] data = new AdvertisementHeader(uuid, "pes-match", "ボブ", attribute).serialize();
        assertEquals(new AdvertisementHeader(uuid, "pes-match", "ボブ", attribute), new AdvertisementHeader(data));
        // An empty name with no attributes is refused with null, not with an exception.
        assertNull(new AdvertisementHeader(uuid, "pes-match", "", null).serialize());
        // Past the 512 bytes of an attribute.
        Map<String, String> tooLong = Collections.singletonMap("team", "x".repeat(500));
        assertNull(new AdvertisementHeader(uuid, "pes-match", "ボブ", tooLong).serialize());

        byte[] noServiceId = Arrays.copyOf(data, 17);
        noServiceId[16] = 0;
        byte[] cutInId = Arrays.copyOf(data, 20);
        byte[] brokenAttributes = Arrays.copyOf(data, data.length - 1);
        // Empty input, a 17-byte prefix whose last byte is zeroed, a 20-byte prefix and the data
        // less its last byte must each throw; fail() runs only if the constructor returns.
        for (byte[] bad : new byte[][] {new byte[0], noServiceId, cutInId, brokenAttributes}) {
            try {
                new AdvertisementHeader(bad);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
