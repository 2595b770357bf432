/*
 * Runs a UDP push client as an Android service. Creation derives TSID from the Wi-Fi MAC and the
 * device ID, opens a socket and sends a TOUCH probe. It then starts a heartbeat thread and a
 * receive thread, which share the static message and sentMessage lists. The heartbeat thread
 * retries or drops tracked requests older than 30 seconds. Replies that echo a request's random ID
 * remove it. Replies can also redirect the target address, switch NAT mode, trigger GET requests
 * for announced IDs, and be broadcast as intents when they carry a Tuisong payload.
 */
package cn.ralrotra.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import cn.ralrotra.client664809.api.Func;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

public class TuisongService extends Service {
	public final static short MSG_SYS_TOUCH = 1;
	public final static short MSG_SYS_KEEPALIVE = 2;
	public final static short MSG_MSG_RECEIVE = 3;
	public final static short MSG_MSG_GET = 4;

	private DatagramSocket ds;
	
	private int errorcount;
	private boolean isRunning = false;
	public static String TSID;
	private String serviceName = "push.example";
	private int servicePort = 31415;
	private byte[] serviceIP;
	public static boolean keepalive = true;
	public static short msgType = 0;
	/**
	 * Holds IDs announced by keepalive replies and not yet fetched; the receive thread sends a GET
	 * for each one on every keepalive reply.
	 */
	public static Vector<Message> message = new Vector<Message>();// 需要获取的消息ID
	/**
	 * Holds requests awaiting acknowledgement; both threads synchronize on the list itself while
	 * iterating it.
	 */
	public static Vector<Message> sentMessage = new Vector<Message>(); // 已发送消息
	/**
	 * Switched by the receive thread from the host address a reply reports; true selects the
	 * 28-second heartbeat, false the 300-second one.
	 */
	public static boolean UseNAT = true;
	private TelephonyManager tm;
	private Random r;

	@Override
	public void onCreate() {
		super.onCreate();
		r = new Random();
		WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		// 获取连接WIFI时的MAC地址，TSID=MD5(MAC+DeviceId)
		String wifiMAC = info.getMacAddress();
		
		
		tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
		
		// TSID fills the identifier field of every head-2 packet, where the reply parser expects
		// 32 bytes.
		TSID = Func.EncodeMD5Hex(wifiMAC+tm.getDeviceId());
		createConn();
		recv();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// isRunning becomes true only after a socket is created, so this reconnects only if the
		// earlier attempts failed or the service was stopped.
		if (!isRunning) {
			createConn();
			recv();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		keepalive = false;
		if (ds != null) {
			ds.close();// 关闭socket，接收线程随之结束
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * After a failure, retries with 5-second pauses while errorcount is under 5; errorcount is
	 * never reset, so failures from all calls count toward that limit.
	 */
	private void createConn() {
		try {
			// 创建socket，用于UDP通信（此处未设置本地端口，每次创建后源端口改变。不利于负载均衡）
			ds = new DatagramSocket();
			isRunning = true;
			keepalive = true;
			// 进行探测 无负载
			sendMsg(MSG_SYS_TOUCH, null, true, null);
			keepAlive(); // 保持心跳包
		} catch (SocketException e) {
			e.printStackTrace();
			errorcount++;
			if (errorcount < 5) {
				try {
					Thread.currentThread().sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				createConn();
			}
		}

	}

	// 保持定时发送心跳包，使用NAT时每28秒发送一个，否则每300秒
	private void keepAlive() {
		new Thread() {
			@Override
			public void run() {
				while (keepalive && isRunning) {// 服务销毁后本线程随之结束
					sendMsg(MSG_SYS_KEEPALIVE, null, true, null);
					// UDP数据包未收到确认，故所有数据全部进行确认
					if (sentMessage.size() > 0) {

						int now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
						// 接收线程同时会删除已确认的消息，遍历时锁定列表
						synchronized (sentMessage) {
						for (int i = 0; i < sentMessage.size(); i++) {
							// With the 28-second sleep, a heartbeat sent on one pass is about 28
							// seconds old on the next, which is under 30, so it is first handled
							// two passes later, at about 56 seconds.
							if (now - sentMessage.elementAt(i).messageTime_send >= 30) {
								if (sentMessage.elementAt(i).type == MSG_SYS_KEEPALIVE) {// 如果是心跳包
									sendMsg(MSG_SYS_TOUCH, null, false, null);// 发送TOUCH表明穿透NAT
									sentMessage.remove(i--);
								} else {
									sendMsg(sentMessage.elementAt(i).type,
											sentMessage.elementAt(i).data, false, null);// 再发一次
											// The stored entry is dropped once errorCount reaches
											// 5, that is, after five resends.
											sentMessage.elementAt(i).errorCount++;
									if (sentMessage.elementAt(i).errorCount >= 5) {
										sentMessage.remove(i--);// 作废
									}
								}
							}
						}
						}

					}
					try {
						if (UseNAT) {
							Thread.currentThread().sleep(28000);
						} else {
							Thread.currentThread().sleep(300000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();

	}

	/**
	 * Type 0 is ignored. The address is resolved from serviceName until a TOUCH redirect sets
	 * serviceIP; send failures are only printed.
	 */
	private void sendMsg(short type, byte[] data, boolean isAdd,
			TuisongMessage msg) {
		if (type == 0) {
			return;
		}
		byte[] packet = createMsg(type, data, isAdd, msg);
		DatagramPacket dp = null;
		try {
			if(serviceIP==null){
				dp = new DatagramPacket(packet, packet.length,
						InetAddress.getByName(serviceName), servicePort);
			}else{
				dp = new DatagramPacket(packet, packet.length,
						InetAddress.getByAddress(serviceIP), servicePort);
			}
			ds.send(dp);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 包头由1Byte转换成无符号byte后表示，实际使用2进制
	 */
	private byte[] createMsg(short type, byte[] data, boolean isAdd,
			TuisongMessage msg) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		Message mm = null;
		byte[] packet = null;
		try {
			// nextInt(Short.MAX_VALUE) yields 0..32766, and this is the ID a reply must echo to
			// acknowledge the request.
			short messageID = (short) r.nextInt(Short.MAX_VALUE);
			// The acknowledgement copies the incoming version, random ID, MD5 field and time under
			// head 3, with a payload length of 1 and a single zero byte.
			if (type == MSG_MSG_RECEIVE) {
				dos.writeByte(3);
				dos.writeShort(msg.getVersion());
				dos.writeShort(type);
				dos.writeShort(msg.getRandomID());
				dos.writeBytes(msg.getMD5());
				dos.writeInt(msg.getTime());
				dos.writeShort(1);
				dos.writeByte(0);
			} else {
				// Other requests use head 2, version 1 and TSID; TOUCH and KEEPALIVE stop after
				// the time field, while GET writes its length and bytes.
				dos.writeByte(2);
				dos.writeShort(1);
				dos.writeShort(type);
				dos.writeShort(messageID);
				dos.writeBytes(TSID);
				dos.writeInt((int) (Calendar.getInstance().getTimeInMillis() / 1000));
				switch (type) {
				case MSG_SYS_TOUCH:
					mm = new Message(messageID, type, null);
					break;
				case MSG_SYS_KEEPALIVE:
					mm = new Message(messageID, type, new byte[] { (byte) (UseNAT ? 0
							: 1) });
					break;
				case MSG_MSG_GET:
					dos.writeShort(data.length);
					dos.write(data);
					mm = new Message(messageID, type, data);
					break;
				default:
					break;
				}

			}
			// mm stays null for types without a case; the callers that pass isAdd true use only
			// TOUCH, KEEPALIVE or GET.
			if (isAdd) {
				sentMessage.add(mm);
			}
			packet = baos.toByteArray();
			dos.close();
			baos.close();
			return packet;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return packet;
	}

	private void recv() {
		new Thread() {
			@Override
			public void run() {
				while (isRunning) {
					try {
						// readMsg parses the whole buffer, so bytes past the datagram's length
						// read as zeros.
						byte buf[] = new byte[2048];
						DatagramPacket dp = new DatagramPacket(buf, buf.length);
						ds.receive(dp);
						// 只处理当前推送服务器发来的数据包
						if (dp.getPort() != servicePort || !dp.getAddress().equals(serviceIP == null
								? InetAddress.getByName(serviceName) : InetAddress.getByAddress(serviceIP))) {
							continue;
						}
						TuisongMessage msg = new TuisongMessage();
						msg.readMsg(buf);
						// A payload-bearing reply other than RECEIVE or GET reports this host's
						// address as the server sees it; if it matches a local interface address,
						// NAT is turned off.
						String hostIP = msg.getData() == null ? "" : msg.getData().ip;
						// 获取本地IP地址
						if (!hostIP.equals("")) {
							Vector<String> localIP = Util.getLocalIpAddress();
							boolean hostIsLocal = false;
							for (int i = 0; i < localIP.size(); i++) {
								if (localIP.get(i).equals(hostIP)) {
									// 公网 不使用NAT
									UseNAT = false;
									hostIsLocal = true;
								}
							}
							if (!hostIsLocal) {
								UseNAT = true;
							}
						}
						switch (msg.getCmdID()) {
						case MSG_SYS_TOUCH:// 重定向 返回该消息用于使主控端第二次定位本服务器
							if (msg.getData().redirect == 1) {// 暂时就算成功
								serviceIP = Util.ipStr2ByteArray(msg.getData().redirectIP);// 负载重定向IP
								servicePort = msg.getData().redirectPort;
							}
							break;
						case MSG_SYS_KEEPALIVE:
							// 查看是否发送新的消息ID 以便作出GET消息响应
							for (int i = 0; i < message.size(); i++) {
								// Each pending ID is sent big-endian as 8 bytes in a tracked GET,
								// and its send time refreshed, on every keepalive reply until a
								// GET reply removes it.
								byte[] newMessageID = Util
										.longToByte(message.elementAt(i).messageID);
								sendMsg(MSG_MSG_GET, newMessageID, true, null);
								for (int j = 0; j < newMessageID.length; j++) {
									System.out.print(newMessageID[j] + " ");
								}
								message.elementAt(i).messageTime_send = (int) (Calendar
										.getInstance().getTimeInMillis() / 1000);
							}
							break;
						case MSG_MSG_RECEIVE:
							//确认
							sendMsg(MSG_MSG_RECEIVE, null, false, msg);
							break;
						case MSG_MSG_GET:
							//返回新的LASTID，删掉message中与该id相同的数据
							if(msg.getData().tuisong!=null&&msg.getData().tuisong.NewLastID!=0){
								for (int i = 0; i < message.size(); i++) {
									if(message.elementAt(i).messageID==msg.getData().tuisong.NewLastID){
										message.remove(i);
									}
								}
							}
							break;
						default:
							break;
						}
						// 在消息中获取到的消息数据为JSON字符串，解析为数据传送至前端显示 暂时都做成广播
						
						if ((msg.getCmdID()==TuisongService.MSG_MSG_GET||msg.getCmdID()==TuisongService.MSG_MSG_RECEIVE)&&msg.getData().tuisong!=null&&msg.getData().tuisong.NewLastID!=0) {
							// The action is the fixed prefix followed by the payload's SoftID; the
							// Tuisong object travels as a Serializable extra under the key push.
							Intent intent = new Intent();
							intent.setAction("android.cn.zhui.push"+msg.getData().tuisong.SoftID);
							Bundle data = new Bundle();
							data.putSerializable("push", msg.getData().tuisong);
							intent.putExtras(data);
							TuisongService.this.sendBroadcast(intent);
						}
					} catch (Exception e) {
						// Any failure, including a socket closed by onDestroy, is printed, and the
						// loop then rechecks isRunning.
						e.printStackTrace();
					}
				}
			}
		}.start();

	}
}
