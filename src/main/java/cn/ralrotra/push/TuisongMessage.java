/*
 * Decodes one server datagram into header fields and a typed payload. readMsg reads a head byte
 * and, only for head 2 or 3, the version, command ID, random ID, 32-byte ASCII MD5 field, time and
 * payload length, then builds Data when the length is positive. What Data holds depends on the
 * command: keepalive replies carry message IDs that are merged into TuisongService.message, while
 * receive and get replies carry UTF-8 JSON parsed into a Model.Tuisong. readMsg also removes
 * entries from TuisongService.sentMessage whose ID equals the reply's random ID.
 */
package cn.ralrotra.push;

import cn.ralrotra.client664809.api.Model;
import cn.ralrotra.client664809.json.JSONException;
import cn.ralrotra.client664809.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class TuisongMessage {
	private byte head;
	private short version;
	private short cmdID;
	private short randomID;
	private String MD5;
	private int time;
	private short length;
	private Data data;

	public byte getHead() {
		return head;
	}

	public void setHead(byte head) {
		this.head = head;
	}

	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	public short getCmdID() {
		return cmdID;
	}

	public void setCmdID(short cmdID) {
		this.cmdID = cmdID;
	}

	public short getRandomID() {
		return randomID;
	}

	public void setRandomID(short randomID) {
		this.randomID = randomID;
	}

	public String getMD5() {
		return MD5;
	}

	/**
	 * If US-ASCII were unsupported, MD5 would stay null.
	 */
	public void setMD5(byte[] buf) {
		try {
			this.MD5 = new String(buf, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public short getLength() {
		return length;
	}

	public void setLength(short length) {
		this.length = length;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public void readMsg(byte[] buf) {
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bais);
		try {
			this.setHead(dis.readByte());
			// Any other head leaves every field at its default, so getData() returns null and
			// getCmdID() returns 0.
			if (this.getHead() == 2 || this.getHead() == 3) {
				this.setVersion(dis.readShort());
				this.setCmdID(dis.readShort());
				this.setRandomID(dis.readShort());
				byte[] md5 = new byte[32];
				for (int i = 0; i < md5.length; i++) {
					md5[i] = dis.readByte();
				}
				this.setMD5(md5);
				this.setTime(dis.readInt());
				this.setLength(dis.readShort());
				// Length is a signed short, so zero or a value above 32767 (read as negative)
				// skips the payload and leaves data null; callers must check for that.
				if(this.getLength()>0){
					this.setData(new Data(dis, this.getCmdID(), this.getLength()));
				}
				synchronized (TuisongService.sentMessage) {// 心跳线程也在遍历该列表
				for(int i=0;i<TuisongService.sentMessage.size();i++){
					// A reply acknowledges a sent request by echoing its random ID; i-- keeps the
					// index on the element that slides into the removed slot.
					if(this.getRandomID()==TuisongService.sentMessage.elementAt(i).messageID){
						TuisongService.sentMessage.remove(i--);
					}
				}
				}
			} else {
				dis.close();
				bais.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 返回数据 */
	public class Data {
		public byte status;// 状态码
		public String ip = "";// HOST用
		public boolean UseNAT = true;
		public int port;// HOST用
		
		public byte redirect;//是否重定向
		public String redirectIP; // 重定向IP
		public int redirectPort;// 重定向端口
		public byte msgNum;// 新消息数量
		/** KEEPALIVE使用 */
		public Vector<Message> message = new Vector<Message>();
	
		private String data;
		/** MSG GET 使用 */
		public Model.Tuisong tuisong;

		public Data(DataInputStream dis, short msgType, short len) {
			try {
				// Every command except RECEIVE and GET starts with a status byte, four address
				// bytes and an unsigned port; for example, bytes C0 A8 00 01 become 192.168.0.1.
				if(msgType!=TuisongService.MSG_MSG_RECEIVE&&msgType!=TuisongService.MSG_MSG_GET){
					this.status = dis.readByte();
					int[] hostIP = new int[4];
					for (int i = 0; i < hostIP.length; i++) {
						hostIP[i] = Util.getUnsignedByte(dis.readByte());
					}
					this.ip = Util.ipIntArray2Str(hostIP);
					this.port = Util.getUnsignedShort(dis.readShort());
				}
				
				switch (msgType) {
				case 0:

					break;
				case TuisongService.MSG_SYS_TOUCH:
					this.redirect = dis.readByte();
					if (this.redirect == 1) {
						int[] redirectIP = new int[4];
						for (int i = 0; i < redirectIP.length; i++) {
							redirectIP[i] = Util.getUnsignedByte(dis.readByte());
						}
						this.redirectIP = Util.ipIntArray2Str(redirectIP);
						this.redirectPort = Util.getUnsignedShort(dis
								.readShort());
					}
					break;
				case TuisongService.MSG_SYS_KEEPALIVE:
					this.msgNum = dis.readByte();
					// msgNum is a signed byte, so a count above 127 reads as negative and no IDs
					// are read.
					for (int i = 0; i < this.msgNum; i++) {
						message.add(new Message(dis));
						boolean alreadyQueued = false;
						for (int j = 0; j < TuisongService.message.size(); j++) {
							// A repeated ID increments errorCount on the queued entry; once it
							// passes 5, on the sixth repeat, the entry is removed. An ID not yet
							// queued is appended instead.
							if (message.elementAt(i).messageID == TuisongService.message
									.elementAt(j).messageID) {
								// 已经保存到消息列表的 试验五次，如果五次还未传达就丢弃该条消息
								TuisongService.message.elementAt(j).errorCount++;
								alreadyQueued = true;
								if (TuisongService.message.elementAt(j).errorCount > 5) {
									TuisongService.message.remove(j);
								}
								break;
							}
						}
						if (!alreadyQueued) {
							TuisongService.message.add(message.elementAt(i));
						}
					}
					break;
				case TuisongService.MSG_MSG_RECEIVE:
				case TuisongService.MSG_MSG_GET:
					// The payload is exactly len bytes of UTF-8 JSON; if parsing fails, tuisong
					// stays null while data keeps the text.
					byte[] bytearray = new byte[len];
					for (int i = 0; i < bytearray.length; i++) {
						bytearray[i] = dis.readByte();
					}
					try {
						this.data = new String(bytearray, "UTF-8");
						try {
							this.tuisong = new Model.Tuisong(new JSONObject(this.data));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
