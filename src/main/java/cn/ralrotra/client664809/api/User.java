package cn.ralrotra.client664809.api;

import android.content.Context;

import cn.ralrotra.client664809.R;

import java.net.URLEncoder;

public class User {
	public static Model.LoginStatusInfo login(Context context, String UserName,String PassWord) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/passport/UserLogin."+URLParam.APIExt+"?u="+URLEncoder.encode(UserName)+"&p="+URLEncoder.encode(PassWord)+URLParam.Param(context);
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(context, url,0,false,true));
	}

	public static Model.LoginStatusInfo register(Context context, String UserName,String PassWord,String UserPhone,String UserEmail) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/passport/UserReg."+URLParam.APIExt+"?UserName="+URLEncoder.encode(UserName)+"&PassWord="+URLEncoder.encode(PassWord)+URLParam.Param(context);
		if (UserPhone!=null&&!UserPhone.equals("")) 
		{
			url += "&UserPhone="+URLEncoder.encode(UserPhone);
		}
		if (UserEmail!=null&&!UserEmail.equals("")) 
		{
			url += "&UserEmail="+URLEncoder.encode(UserEmail);
		}
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(context, url,0,false,true));
	}

	public static Model.AutoRegStatusInfo UserAutoReg(Context context) throws Exception
	{
		String url = URLParam.APIURL(context,"");
		url += "/passport/UserRegAuto."+URLParam.APIExt+"?DevName="+context.getString(R.string.DevName)+URLParam.Param(context);
		return new Model.AutoRegStatusInfo(WebIF.GetJSONObject(context, url,0,false,true));
	}

	public static Model.APIStatus UserPswEdit(Context context, String OldPassWord,String NewPassWord) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/passport/UserPswEdit."+URLParam.APIExt+"?OldPassWord="+URLEncoder.encode(OldPassWord)+"&NewPassWord="+URLEncoder.encode(NewPassWord)+URLParam.Param(context);
		return new Model.APIStatus(WebIF.GetJSONObject(context, url,0,false,true));
	}

	public static Model.LoginStatusInfo UserNameEdit(Context context, String PassWord,String NewUserName) throws Exception
	{
		String url = URLParam.APIURL(context,"");;
		url += "/passport/UserNameEdit."+URLParam.APIExt+"?PassWord="+URLEncoder.encode(PassWord)+"&NewUserName="+URLEncoder.encode(NewUserName)+URLParam.Param(context);
		return new Model.LoginStatusInfo(WebIF.GetJSONObject(context, url,0,false,true));
	}
}
