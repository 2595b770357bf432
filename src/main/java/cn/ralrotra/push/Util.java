/*
 * Converts between dotted IPv4 strings, numbers and arrays, converts primitives to and from
 * big-endian byte arrays, and lists this device's non-loopback addresses. Signed bytes and shorts
 * from the wire are widened to unsigned ints before they are formatted.
 */
package cn.ralrotra.push;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

public class Util {
	
	/**
	 * 将IP的long值转换为String
	 * 
	 * @param longIP
	 * @return
	 */
	public static String iplongToIp(long longIP) {

		// Each octet is masked and shifted down; for 3232235521 (0xC0A80001) this gives
		// 192.168.0.1.
		StringBuffer sb = new StringBuffer("");

		sb.append(String.valueOf(longIP >>> 24));
		sb.append(".");
		sb.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
		sb.append(".");
		sb.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
		sb.append(".");
		sb.append(String.valueOf((longIP & 0x000000FF)));
		return sb.toString();
	}

	/**
	 * 将字符串IP转换为长整型
	 * 
	 * @param strIP
	 * @return
	 */
	public static long ipStrToLong(String strIP) {
		long[] ip = new long[4];
		// 先找到IP地址字符串中.的位置
		int position1 = strIP.indexOf(".");
		int position2 = strIP.indexOf(".", position1 + 1);
		int position3 = strIP.indexOf(".", position2 + 1);
		// 将每个.之间的字符串转换成整型
		ip[0] = Long.parseLong(strIP.substring(0, position1));
		ip[1] = Long.parseLong(strIP.substring(position1 + 1, position2));
		ip[2] = Long.parseLong(strIP.substring(position2 + 1, position3));
		ip[3] = Long.parseLong(strIP.substring(position3 + 1));
		return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
	}

	/**
	 * 将一个字符串IP地址，按'.'分隔转换换成int数组 如：135.1.1.254
	 * 
	 * @param the
	 *            string withe ip address like 135.1.1.254
	 * @return the int array of ip address, eg:a[0]:135 a[1]:1 a[2]:1 a[3]:254
	 */
	public static int[] ipStr2IntArray(String strIP) {
		int[] ip = new int[4];
		// 先找到IP地址字符串中.的位置
		int position1 = strIP.indexOf(".");
		int position2 = strIP.indexOf(".", position1 + 1);
		int position3 = strIP.indexOf(".", position2 + 1);
		// 将每个.之间的字符串转换成整型
		ip[0] = Integer.parseInt(strIP.substring(0, position1));
		ip[1] = Integer.parseInt(strIP.substring(position1 + 1, position2));
		ip[2] = Integer.parseInt(strIP.substring(position2 + 1, position3));
		ip[3] = Integer.parseInt(strIP.substring(position3 + 1));
		return ip;
	}

	/**
	 * 将一个字符串IP地址，按'.'分隔转换换成byte数组 如：135.1.1.254
	 * 
	 * @param the
	 *            string withe ip address like 135.1.1.254
	 * @return the byte array of ip address, eg:a[0]:135 a[1]:1 a[2]:1 a[3]:254
	 */
	public static byte[] ipStr2ByteArray(String strIP) {
		// A limit of 4 keeps any fifth part inside the fourth, which parseShort then rejects;
		// fewer than four parts leave trailing zero bytes.
		String[] ip = strIP.split("\\.", 4);
		byte[] arr = new byte[4];
		int index = 0;
		for (String str : ip) {
			// For example, 254 parses as a short and wraps to byte -2, the same bit pattern.
			arr[index] = (byte) Short.parseShort(str); // byte 有符号，需要无符号，所以需要解析成short类型
			index++;
		}
		return arr;
	}

	/**
	 * 将一个int数组，转换成一个ip字符串 如：a[0]:135 a[1]:1 a[2]:1 a[3]:254 -> 135.1.1.254
	 * 
	 * @param the
	 *            int ip array, int a[] a[0]:135 a[1]:1 a[2]:1 a[3]:254
	 * @return the string of ip. like 135.1.1.254
	 */
	public static String ipIntArray2Str(int[] a) {
		// Joins an array of any length with dots; an empty array yields an empty string.
		String strIP = "";
		for (int i = 0; i < a.length; i++) {
			if (i < a.length - 1)
				strIP = strIP + a[i] + ".";
			else
				strIP = strIP + a[i];
		}
		return strIP;
	}

	/**
	 * 根据java规范，Java是没有uchar，ushort,uint的这三种类型的！java中没有无符号类型。
	 * 下面是将byte转化为 无符号 byte ，存在int里面
	 * 
	 * @param data
	 * @return
	 */
	public static int getUnsignedByte(byte data) { // 将data字节型数据转换为0~255 (0xFF 即BYTE)。
		// For example, byte -2 becomes 254.
		return data & 0xFF;
	}

	/**
	 * For example, short -1 becomes 65535, so ports above 32767 come out positive.
	 */
	public static int getUnsignedShort(short data) { // 将data字节型数据转换为0~65535
														// (0xFFFF 即
														// WORD)。
		return data & 0xFFFF;
	}

	public static byte[] longToByte(long x) {
		byte[] bt = new byte[8];
		// Fills from the last index with the lowest byte, giving big-endian order as
		// DataInputStream.readLong expects; 1 becomes 00 00 00 00 00 00 00 01.
		for (int index = bt.length - 1; index >= 0; index--) {
			bt[index] = new Long(x & 0xff).byteValue();
			x = x >> 8;
		}

		return bt;
	}

	public static long byteToLong(byte[] b) {

		// Inverse of longToByte; it reads exactly eight bytes and throws on a shorter array.
		return ((((long) b[7] & 0xff) << 0) | (((long) b[6] & 0xff) << 8)
				| (((long) b[5] & 0xff) << 16)
				| (((long) b[4] & 0xff) << 24)
				| (((long) b[3] & 0xff) << 32)
				| (((long) b[2] & 0xff) << 40)
				| (((long) b[1] & 0xff) << 48) | (((long) b[0] & 0xff) << 56));
	}

	public static byte[] intToByte(int x) {
		byte[] bt = new byte[4];
		for (int index = bt.length - 1; index >= 0; index--) {
			bt[index] = new Integer(x & 0xff).byteValue();
			x = x >> 8;
		}

		return bt;
	}

	/**
	 * Big-endian inverse of intToByte; masking each byte keeps a negative byte from filling the
	 * upper bits with ones.
	 */
	public static int byteToInt(byte[] b) {
		return ((b[3] & 0xff) << 0) | ((b[2] & 0xff) << 8)
				| ((b[1] & 0xff) << 16) | ((b[0] & 0xff) << 24);
	}

	public static byte[] shortToByte(short x) {
		byte[] bt = new byte[2];
		for (int index = bt.length - 1; index >= 0; index--) {
			bt[index] = new Integer(x & 0xff).byteValue();
			x = (short) (x >> 8);
		}
		return bt;
	}

	public static short byteToShort(byte[] b) {
		return (short) ((((short) b[1] & 0xff) << 0) | (((short) b[0] & 0xff) << 8));
	}
	
	/**
	 * Collects the addresses of all interfaces, IPv6 included; if enumeration throws
	 * SocketException, whatever was gathered so far is returned, possibly nothing.
	 */
	public static Vector<String> getLocalIpAddress() {  
		Vector<String> Ip = new Vector<String>();  
		try {  
			for (Enumeration<NetworkInterface> en = NetworkInterface  
					.getNetworkInterfaces(); en.hasMoreElements();) {  
				NetworkInterface intf = en.nextElement();  
				for (Enumeration<InetAddress> enumIpAddr = intf  
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {  
					InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress()) { 
						Ip.add(inetAddress.getHostAddress());
					}  
				}  
			}  
		} catch (SocketException ex) {  
			
		}  
		return Ip;  
	}
	
}
