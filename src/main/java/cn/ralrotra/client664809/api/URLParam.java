/*
 * Produces the base address and the common query string added to the API requests, and keeps the
 * login string in static state shared across the process. Param reads the app's string resources,
 * the stored login string and the phone identifiers. Reading the identifiers also sets
 * WebIF.proxyip as a side effect.
 */
package cn.ralrotra.client664809.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import cn.ralrotra.client664809.R;

import java.util.ArrayList;

public final class URLParam 
{
	public static String LoginStr="";
	public static String APIExt="json";
	public static ArrayList<Model.ZIDInfo> ZIDInfos=null;
	public static int GZIP=1;

	public static String APIURL(Context context,String URL)
	{
		String rtn="";
		// A non-empty URL is returned unchanged. An empty one falls back to the ApiURL resource,
		// and then to the built-in host if that resource is also empty. URL must not be null,
		// because equals is called on it.
		if (URL.equals("")) 
		{
			rtn=context.getString(R.string.ApiURL);
			if (rtn.equals("")) 
			{
				rtn="http://api.appserver.example";
			}
		}
		else 
		{
			rtn=URL;
		}
		return rtn;
	}

	public static String Param(Context context)
	{
		String SoftID=context.getString(R.string.SoftID);
		String CorpID=context.getString(R.string.CorpID);
		String BZID=context.getString(R.string.BZID);
		String MID=context.getString(R.string.MID);
		String softversion=context.getString(R.string.softversion);
		String UID=context.getString(R.string.UID);
		String SCID=context.getString(R.string.SCID);
		String PlusStr=context.getString(R.string.PlusStr);
		String softbuild=context.getString(R.string.softbuild);
		// LoginStr is read from the login preferences only while it is empty; once a non-empty
		// value is loaded, later calls reuse it.
		if (LoginStr.equals("")) 
		{
			SharedPreferences sp =context.getSharedPreferences("login",Activity.MODE_PRIVATE);  
			LoginStr= sp.getString("loginstr", "");
		}
		String rtn="";
		rtn = "&ability=11111111111&gzip="+GZIP+"&Version=2.1"+"&SoftVersion="+softversion+"&MID="+MID+"&UID="+UID+"&SoftBuild="+softbuild+"&SoftID="+SoftID+"&EncryptUserInfo="+LoginStr+PlusStr+GetIMSIIMEI(context);
		rtn+="&CType=1,2,3,10";
		// Only the first non-empty value of CorpID, BZID and SCID is sent. With CorpID empty and
		// BZID "5", the query gets &BZID=5 and SCID is dropped.
		if (!CorpID.equals("")) 
		{
			rtn += "&corpid="+CorpID;//带corpid则不带bzid
		}
		else if (!BZID.equals("")) 
		{
			rtn += "&BZID="+BZID;
		}
		else if (!SCID.equals("")) 
		{
			rtn += "&SCID="+SCID;
		}
		return rtn;
	}

	public static String GetIMSIIMEI(Context context)
	{
		
		String rtn="";
		try 
		{
			TelephonyManager telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei=telephonyManager.getDeviceId();
			String imsi=telephonyManager.getSubscriberId();
			// rtn starts empty, so with no IMSI but an IMEI the result is just &imei=...; an
			// exception returns whatever was built up to that point.
			if (imsi!=null) 
				rtn = "&imsi="+imsi;
			if (imei!=null) 
				rtn += "&imei="+imei;
			// pick the carrier proxy address by network type
			try
			{
				int ntype = telephonyManager.getNetworkType(); 
				switch (ntype) 
				{
				case TelephonyManager.NETWORK_TYPE_UMTS:
					WebIF.proxyip = "10.0.0.172";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					WebIF.proxyip = "10.0.0.172";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					WebIF.proxyip = "10.0.0.172";
					break;
				default:
					WebIF.proxyip = "10.0.0.200";
					break;	            
				}
			}
			catch(Exception ex){}
		}
		catch(Exception ex){}
		return rtn;
	}
}
