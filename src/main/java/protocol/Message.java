/*
 * Encodes and decodes one framed protocol message: a 10-byte big-endian header (pad marker,
 * version, encrypt flag, total size, command) followed by the content bytes. The three-argument
 * constructor fills the header for sending, and serializeToBytes writes it out. parseFromBytes
 * fills a blank instance from received bytes and reports whether a full frame is present. After a
 * successful parse, getCommand and getContent read the result.
 */
package protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 协议解析类
 */
public class Message {
	
	private static short PAD = 0x1234;
	private static byte VERSION = 1;
	
	/**
	 * Two pad bytes, the version, the encrypt flag, four size bytes and two command bytes add up
	 * to this 10.
	 */
	private static int HEADER_SIZE = 10; 
	
	private static int MAX_MESSAGE_SIZE =  128 * 1024 * 1024; // 协议允许的最大协议体长度
	
	private short m_pad;
	private byte m_version;
	private byte m_encrypt;
	private int m_size;
	private short m_cmd;
	private byte[] m_content;
	
	public Message() {
		
	}
	
	public Message(Common.MessageCommand cmd,Common.MessageEncrypt encrypt,byte[] content) {
		m_pad = PAD;
		m_version = VERSION;
		m_encrypt = (byte) encrypt.getNumber();
		// Size counts the header too, so 4 bytes of content give m_size 14 and a 14-byte frame.
		m_size = HEADER_SIZE + content.length;
		m_cmd = (short) cmd.getNumber();
		m_content = content;
	}
	
	public byte[] serializeToBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			dos.writeShort(m_pad);
			dos.writeByte(m_version);
			dos.writeByte(m_encrypt);
			dos.writeInt(m_size);
			dos.writeShort(m_cmd);
			dos.write(m_content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bos.toByteArray();
	}
	
	/***
	 * 
	 * @param data
	 * @return 如果值大于0代表成功,表示解析后的数据长度; 等于0时表示需要继续读取更多数据; 小于0用于告知解析有误,需要关闭连接
	 */
	public int parseFromBytes(byte[] data) {
		int res = 0;
		// Shorter input returns 0 so the caller waits for more bytes. A frame is only read once
		// data holds m_size bytes, and any bytes past m_size are left for the caller to handle
		// using the returned length.
		if (data.length >= HEADER_SIZE) {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			try {
				m_pad = dis.readShort();
				if (m_pad != PAD) {
					res = -1;
				}
				else {
					m_version = dis.readByte();
					m_encrypt = dis.readByte();
					m_size = dis.readInt();
					// A size below the header length or above the 128 MiB limit marks the stream
					// as corrupt and returns -1.
					if (m_size < HEADER_SIZE || m_size > MAX_MESSAGE_SIZE) {
						res = -1;
					}
					else if (data.length >= m_size) {
						m_cmd = dis.readShort();
						m_content = new byte[m_size - HEADER_SIZE];
						dis.read(m_content, 0, m_content.length);
						res = m_size;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				res = -1;
			}
		}
		
		return res;
	}
	
	public Common.MessageCommand getCommand() {
		return Common.MessageCommand.valueOf(m_cmd);
	}
	
	public byte[] getContent(){
		return m_content;
	}
	
	public static void main(String[] args) {
		Message sourceMessage = new Message(Common.MessageCommand.CMD_AUTH_REQ,
				Common.MessageEncrypt.ENCRYPT_NONE, new byte[] {1,2,3,4});
		byte[] data = sourceMessage.serializeToBytes();
		
		System.out.println("res len="+data.length);
		
		Message destMessage = new Message();
		int res = destMessage.parseFromBytes(data);
		if (res <= 0) {
			System.out.println("parse message failed, res="+res);
		}
		
		assert sourceMessage.m_pad == destMessage.m_pad; 
		assert sourceMessage.m_version == destMessage.m_version; 
		assert sourceMessage.m_encrypt == destMessage.m_encrypt; 
		assert sourceMessage.m_size == destMessage.m_size; 
		assert sourceMessage.m_cmd == destMessage.m_cmd; 
		assert sourceMessage.m_content.length == destMessage.m_content.length; 
		for (int i=0;i<sourceMessage.m_content.length;++i) {
			assert sourceMessage.m_content[i] == destMessage.m_content[i];   
		}
		
		System.out.println("success");
	}
}
