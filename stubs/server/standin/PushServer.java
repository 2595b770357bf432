// Stand-in for the push server (push.example:31415): UDP on 127.0.0.1:31415 speaking TuisongService's packets.
// The app sends: byte 2, short version, short cmd, short message id, 32 bytes TSID, int time, and for MSG_GET
// (cmd 4) short length + the wanted message id (8-byte long). The answer (read by TuisongMessage.readMsg):
// byte 2, short version 1, short cmd, short message id (the app's, so it drops it from sentMessage), 32 bytes
// TSID, int time, short length, data: TOUCH (1): status 0, the device's ip (4 bytes) and port, redirect 0;
// KEEPALIVE (2): status 0, ip, port, count, the ids of the messages waiting for that TSID (longs);
// MSG_GET (4): the message as Tuisong JSON (UTF-8), after which it is no longer waiting.
// The messages and the device bindings are ApiServer's (Bind.json, addPushMessage).
package standin;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

public class PushServer {
	public static final int PORT = 31415;
	// registered like ApiServer's: the copy (Robolectric sandbox) that starts last takes the port over
	static final String KEY = "standin.PushServer";
	static DatagramSocket socket;

	public static synchronized void start() throws Exception {
		Object running = System.getProperties().get(KEY);
		if (running != null && running == socket)
			return;
		if (running != null)
			((DatagramSocket) running).close();
		if (ApiServer.cat == null)
			ApiServer.reset();
		try {
			socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
		} catch (BindException e) {
			return; // served by another process
		}
		System.getProperties().put(KEY, socket);
		final DatagramSocket s = socket;
		Thread thread = new Thread("PushServer") {
			public void run() {
				while (!s.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
						s.receive(packet);
						answer(s, packet);
					} catch (Exception e) {
						if (!s.isClosed())
							e.printStackTrace();
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void stop() {
		if (socket == null)
			return;
		socket.close();
		if (System.getProperties().get(KEY) == socket)
			System.getProperties().remove(KEY);
		socket = null;
	}

	static void answer(DatagramSocket s, DatagramPacket packet) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
		if (in.readByte() != 2)
			return;
		in.readShort();
		short cmd = in.readShort(), id = in.readShort();
		byte[] tsid = new byte[32];
		in.readFully(tsid);
		in.readInt();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(data);
		if (cmd == 1 || cmd == 2) {
			d.writeByte(0);
			d.write(packet.getAddress().getAddress());
			d.writeShort(packet.getPort());
			if (cmd == 1) {
				d.writeByte(0);
			} else {
				List<Long> ids = ApiServer.waiting(new String(tsid, "US-ASCII"));
				d.writeByte(Math.min(ids.size(), 127));
				for (int i = 0; i < ids.size() && i < 127; i++)
					d.writeLong(ids.get(i));
			}
		} else if (cmd == 4) {
			in.readShort();
			JSONObject message = ApiServer.fetch(new String(tsid, "US-ASCII"), in.readLong());
			if (message == null)
				return;
			d.write(message.toString().getBytes("UTF-8"));
		} else {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.writeByte(2);
		o.writeShort(1);
		o.writeShort(cmd);
		o.writeShort(id);
		o.write(tsid);
		o.writeInt((int) (System.currentTimeMillis() / 1000));
		o.writeShort(data.size());
		o.write(data.toByteArray());
		s.send(new DatagramPacket(out.toByteArray(), out.size(), packet.getSocketAddress()));
	}
}
