/*
 * Tests the framing of protocol.Message. A frame from serializeToBytes parses back to the same
 * command and body, and parseFromBytes returns the frame length when it is whole, 0 while bytes
 * are still missing, and -1 when the first byte or the size field is bad.
 */
package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Framing of protocol.Message: what NetworkThread and SingleFileUploader read from the socket. */
public class MessageTest {

	private static byte[] frame(byte[] body) {
		return new Message(Common.MessageCommand.CMD_CHAT_REQ, Common.MessageEncrypt.ENCRYPT_NONE, body)
				.serializeToBytes();
	}

	@Test
	public void roundTripKeepsCommandAndBody() {
		byte[] data = frame(new byte[] { 5, 6, 7 });
		Message m = new Message();
		// A 3-byte body gives 13: a 10-byte header plus the body.
		assertEquals(13, m.parseFromBytes(data));
		assertEquals(Common.MessageCommand.CMD_CHAT_REQ, m.getCommand());
		assertArrayEquals(new byte[] { 5, 6, 7 }, m.getContent());
	}

	@Test
	public void frameSplitOverTwoReadsParsesOnceComplete() {
		byte[] data = frame("hello".getBytes());
		// 6 bytes is still inside the 10-byte header, and 12 is short of the 15-byte frame, so
		// both report 0.
		assertEquals(0, new Message().parseFromBytes(Arrays.copyOf(data, 6)));
		assertEquals(0, new Message().parseFromBytes(Arrays.copyOf(data, 12)));
		Message m = new Message();
		assertEquals(15, m.parseFromBytes(data));
		assertEquals("hello", new String(m.getContent()));
	}

	@Test
	public void badPadOrSizeUnderHeaderIsRefused() {
		byte[] badPad = frame(new byte[2]);
		badPad[0] = 0x43;
		assertEquals(-1, new Message().parseFromBytes(badPad));
		byte[] smallSize = frame(new byte[2]);
		// Byte 7 is the low byte of the big-endian size at bytes 4 to 7. A total size of 9 is
		// below the 10-byte header.
		smallSize[7] = 9;
		assertEquals(-1, new Message().parseFromBytes(smallSize));
	}
}
