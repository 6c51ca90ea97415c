package com.meltavex.sdk.talk.messagecenter;

import client.net.Protocol;

import com.google.protobuf.InvalidProtocolBufferException;
import com.meltavex.sdk.talk.utils.ProtobufUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Parses frames of a 2-byte magic word, a 2-byte length and a Protocol.Packet of that length.
 * Readers call readMagicWord, readDataSize and readProtocol in that order, while insertByte feeds
 * bytes.
 */
public class SocketByteBuffer{
	
	//读取buffer的状态
	private int currentStage;
	//查找magic标识
	public final int STAGE_SEEK_IM = 0;
	//读取正文长度
	public final int STAGE_READ_LEN = 1;
	//读取buffer的正文
	public final int STAGE_READ_DATA = 2;
	
	//读取bytebuffer的锁 主要用于读取长包过程中 由于网络原因导致需要等待的情况使用
	public Object TRIGGER_LOCK = new Object();
	//magic标识的长度
	public final int TRIGGER_IM = 2;
	//正文长度字段的长度
	public final int TRIGGER_DATA_LEN = 2;
	//TRIGGER_LOCK的触发条件
	public volatile int TRIGGER_LEN = TRIGGER_IM;
	//当前缓存区域的长度
	public volatile int CURRENT_LEN = 0;
	
	/**
	 * CURRENT_LEN mirrors this queue's size and is updated under the queue's lock.
	 */
	private ConcurrentLinkedQueue<Byte> inputBuffer = new ConcurrentLinkedQueue<Byte>();
	
	public SocketByteBuffer(){
		currentStage = STAGE_SEEK_IM;
	}
	
	/**
	 * 将数据添加到当前队列
	 * @param src
	 */
	public void insertByte(byte[] src){
		if(src == null || src.length == 0)
			return;
		synchronized (inputBuffer) {
			for(int i = 0; i < src.length; i++)
				inputBuffer.add(src[i]);
			CURRENT_LEN = inputBuffer.size();
		}
		// The waiting reader is woken only once enough bytes for its current stage are queued.
		if(CURRENT_LEN >= TRIGGER_LEN){
			synchronized (TRIGGER_LOCK) {
				TRIGGER_LOCK.notifyAll();
			}
		}
	}
	
	/**
	 * 读取magic标识
	 * @return
	 * @throws InterruptedException
	 */
	public boolean readMagicWord() throws InterruptedException{
		TRIGGER_LEN = TRIGGER_IM;
		//等待magic word的全部
		while (true) {
			// The wait has no timeout and is checked under the lock, so an early wake waits again.
			// An empty buffer (cleared meanwhile) ends the search with false.
			synchronized (TRIGGER_LOCK) {
				while(CURRENT_LEN < TRIGGER_LEN)
					TRIGGER_LOCK.wait();
			}
			{//该区域主要进行对bytebuffer进行操作
				synchronized (inputBuffer) {
					//当缓存为空的时候 返回false
					if(!(inputBuffer.size() > 0))
						return false;
					// Bytes before the magic word are discarded one at a time. If the first byte
					// matches but the second does not, the second stays queued for the next pass.
					Byte tmp = inputBuffer.poll();
					CURRENT_LEN--;
					if(tmp.byteValue() == ProtobufUtils.MAGIC_NUM[0]){
						tmp = inputBuffer.peek();
						if(tmp.byteValue() == ProtobufUtils.MAGIC_NUM[1]){
							inputBuffer.poll();
							CURRENT_LEN--;
							return true;
						}
					}
				}
			}
		}
	}
	
	/**
	 * 清空当前缓存区域
	 */
	public void clearBuffer(){
		synchronized (inputBuffer) {
			inputBuffer.clear();
			CURRENT_LEN = inputBuffer.size();
		}
	}
	
	/**
	 * 读取正文的大小
	 * @return
	 * @throws InterruptedException
	 */
	public int readDataSize() throws InterruptedException{
		//等待下两个字节到来 
		{
			TRIGGER_LEN = TRIGGER_DATA_LEN;
			//等待下两个字节可以读取
			synchronized (TRIGGER_LOCK) {
				while(CURRENT_LEN < TRIGGER_LEN)
					TRIGGER_LOCK.wait();
			}
		}
		int result = 0;
		byte[] dataLength = new byte[TRIGGER_DATA_LEN];
		synchronized (inputBuffer) {
			if(inputBuffer.size() <= 0){
				return 0;
			}
			dataLength[0] = inputBuffer.poll().byteValue();
			dataLength[1] = inputBuffer.poll().byteValue();
			// The two length bytes are decoded by ProtobufUtils.readLength. A non-positive result
			// becomes 0, which readProtocol rejects.
			CURRENT_LEN = CURRENT_LEN - TRIGGER_DATA_LEN;
			result = ProtobufUtils.readLength(dataLength, 0);
			//该长度非法
			if(result <= 0){
				result = 0;
			}
		}
		return result;
	}
	
	/**
	 * 读取正文的内容
	 * @param dataLength 正文的长度
	 * @return 读取的正文
	 * @throws InterruptedException
	 */
	public Protocol.Packet readProtocol(int dataLength) throws InterruptedException{
		Protocol.Packet result = null;
		//小于等于0 数据长度非法
		if(dataLength <= 0)
			return null;
		//等待接受dataLength长度的数据 从当前数据读取该长度
		{
			// Raising the trigger to the body length makes insertByte wake this reader only once
			// the whole body is buffered.
			TRIGGER_LEN = dataLength;
			try{
				//等待触发接触读取过程
				synchronized (TRIGGER_LOCK) {
					while(CURRENT_LEN < TRIGGER_LEN)
						TRIGGER_LOCK.wait();
				}
				
				//接收应有的个字节
				byte[] buffer = new byte[dataLength];
				//复制数据
				synchronized (inputBuffer) {
					for(int i = 0; i < dataLength; i++){
						buffer[i] = inputBuffer.poll().byteValue();
					}
					// The body bytes are consumed even if parsing fails, so a null result is
					// followed by a fresh search for the magic word.
					CURRENT_LEN = CURRENT_LEN - dataLength;
					//读取Protobufuffer
					result = Protocol.Packet.parseFrom(buffer);
				}
			}catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}
}
