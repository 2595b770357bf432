/*
 * Holds one push message entry; one constructor stamps the send time in epoch seconds, the other
 * reads only an 8-byte ID from a stream and stamps the receive time.
 */
package cn.ralrotra.push;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

public class Message {
	public long messageID;
	public short type;
	public int messageTime_send;
	public int messageTime_receive;
	public int errorCount;
	public byte[] data;
	
	public Message(short id,short type,byte[] data){
		this.type = type;
		this.messageID = id;
		this.data = data;
		this.messageTime_send = (int) (Calendar.getInstance().getTimeInMillis()/1000);
	}
	
	/**
	 * On a read failure both messageID and messageTime_receive stay zero.
	 */
	public Message(DataInputStream dis){
		try {
			this.messageID = dis.readLong();
			this.messageTime_receive = (int) (Calendar.getInstance().getTimeInMillis()/1000);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

}
