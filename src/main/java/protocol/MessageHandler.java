/*
 * Callback interface that receives a decoded Message for processing.
 */
package protocol;

/**
 * ProtocolBuffer 协议消息处理接口
 */
public interface MessageHandler
{
	public void handleMessage(Message message);
}
