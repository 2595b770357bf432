/*
 * Sends the account requests. Login, registration, password change and user name change post their
 * fields as an encoded form body, while automatic registration uses a GET query with the device
 * name. Every reply is wrapped in a Model status type.
 */
package cn.ralrotra.client664809.api;

import android.content.Context;

import cn.ralrotra.client664809.R;

import java.net.URLEncoder;

public class User {
	public static Model.LoginStatusInfo login(Context context, String UserName,String PassWord) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/passport/UserLogin."+URLParam.APIExt;
		// 密码放在POST内容中提交，不出现在网址里
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(context, url,"u="+URLEncoder.encode(UserName)+"&p="+URLEncoder.encode(PassWord)+URLParam.Param(context),0,false));
	}

	public static Model.LoginStatusInfo register(Context context, String UserName,String PassWord,String UserPhone,String UserEmail) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/passport/UserReg."+URLParam.APIExt;
		// The shared query from URLParam.Param goes into the post body here rather than onto the
		// address.
		String post = "UserName="+URLEncoder.encode(UserName)+"&PassWord="+URLEncoder.encode(PassWord)+URLParam.Param(context);
		// Phone and e-mail are optional: null or empty leaves the field out, so "" and null
		// produce the same body.
		if (UserPhone!=null&&!UserPhone.equals("")) 
		{
			post += "&UserPhone="+URLEncoder.encode(UserPhone);
		}
		if (UserEmail!=null&&!UserEmail.equals("")) 
		{
			post += "&UserEmail="+URLEncoder.encode(UserEmail);
		}
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(context, url,post,0,false));
	}

	public static Model.AutoRegStatusInfo UserAutoReg(Context context) throws Exception
	{
		String url = URLParam.APIURL(context,"");
		// DevName comes from a string resource and is inserted without encoding; the request
		// passes 0 for cache time and true for reload.
		url += "/passport/UserRegAuto."+URLParam.APIExt+"?DevName="+context.getString(R.string.DevName)+URLParam.Param(context);
		return new Model.AutoRegStatusInfo(WebIF.GetJSONObject(context, url,0,false,true));
	}

	public static Model.APIStatus UserPswEdit(Context context, String OldPassWord,String NewPassWord) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/passport/UserPswEdit."+URLParam.APIExt;
		return new Model.APIStatus(WebIF.GetJSONObject(context, url,"OldPassWord="+URLEncoder.encode(OldPassWord)+"&NewPassWord="+URLEncoder.encode(NewPassWord)+URLParam.Param(context),0,false));
	}

	public static Model.LoginStatusInfo UserNameEdit(Context context, String PassWord,String NewUserName) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/passport/UserNameEdit."+URLParam.APIExt;
		// The reply is parsed as a LoginStatusInfo, like login and register.
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(context, url,"PassWord="+URLEncoder.encode(PassWord)+"&NewUserName="+URLEncoder.encode(NewUserName)+URLParam.Param(context),0,false));
	}
}
