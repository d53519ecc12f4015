/*
 * Builds platform frames by hand and checks that JTT808Protocol.parseMessage reads the message id,
 * result, body, terminal number and serial number from them. frame() lays out the twelve-byte
 * header and body, and Jt808PlatformStandIn.frame adds checksum, escaping and flags, so parsing
 * has to undo all of these.
 */
package com.lanvomex.rycldw;

import com.lanvomex.rycldw.protocol.JTT808Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Jt808PlatformStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JTT808ProtocolTest {

    /** A platform frame to terminal 012345678901: header, body, XOR checksum, escaped, flagged. */
    private static byte[] frame(int msgId, byte... body) {
        // Header: message id in bytes 0 and 1, body length in byte 3, terminal number in bytes 4
        // to 9, serial number in bytes 10 and 11.
        byte[] raw = new byte[12 + body.length];
        raw[0] = (byte) (msgId >> 8);
        raw[1] = (byte) msgId;
        raw[3] = (byte) body.length;
        byte[] phone = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, 0x01};
        System.arraycopy(phone, 0, raw, 4, 6);
        // With byte 10 left at 0, the serial number is 9, which msgSerialNo must report.
        raw[11] = 9;
        System.arraycopy(body, 0, raw, 12, body.length);
        return Jt808PlatformStandIn.frame(raw);
    }

    @Test
    public void repliesCarryTheirResult() {
        JTT808Protocol.JTT808Message registered = JTT808Protocol.parseMessage(
                frame(0x8100, (byte) 0, (byte) 7, (byte) 0, (byte) 'A', (byte) 0x7E, (byte) 0x7D));
        assertEquals(JTT808Protocol.MSG_REGISTER_REPLY, registered.msgId);
        assertEquals(JTT808Protocol.RESULT_SUCCESS, registered.result);
        assertArrayEquals(new byte[]{0, 7, 0, 'A', 0x7E, 0x7D}, registered.body);
        assertEquals("012345678901", registered.deviceId);

        JTT808Protocol.JTT808Message refused = JTT808Protocol.parseMessage(
                frame(0x8100, (byte) 0, (byte) 7, (byte) JTT808Protocol.RESULT_DEVICE_NOT_EXIST));
        assertEquals(JTT808Protocol.RESULT_DEVICE_NOT_EXIST, refused.result);

        JTT808Protocol.JTT808Message answered = JTT808Protocol.parseMessage(
                frame(0x8001, (byte) 0, (byte) 12, (byte) 0x02, (byte) 0x00, (byte) 1));
        assertEquals(JTT808Protocol.MSG_PLATFORM_RESPONSE, answered.msgId);
        assertEquals(1, answered.result);
        assertEquals(9, answered.msgSerialNo);
    }
}
