package cn.ralrotra.client664809.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences Utility 简单使用
 */
public final class SPUtil {

	private final SharedPreferences sharedPreferences;

	public SPUtil(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	public SPUtil(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * description: 设置String 值
	 * 
	 * @param key
	 * @param value
	 */
	public void setValue2SP(String key, String value) {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * description: 设置boolean值
	 * 
	 * @param key
	 * @param value
	 */
	public void setValue2SP(String key, boolean value) {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * description: 设置int值
	 * 
	 * @param key
	 * @param value
	 */
	public void setValue2SP(String key, int value) {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 *description: 得到sharedpreference 文件名
	 * 
	 * @param application
	 * @return
	 */
	public static String getSharedPreferencesName(String application) {
		return application;
	}

	/**
	 * description: 设置String 值
	 * 
	 * @param key
	 * @param value
	 */
	public void setString(String key, String value) {
		setValue2SP(key, value);
	}

	/**
	 * description: 设置int值
	 * 
	 * @param key
	 * @param value
	 */
	public void setInt(String key, int value) {
		setValue2SP(key, value);
	}

	/**
	 * description: 设置boolean值
	 * 
	 * @param key
	 * @param value
	 */
	public void setBoolean(String key, boolean value) {
		setValue2SP(key, value);
	}

	public String getString(String key) {
		return sharedPreferences.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return sharedPreferences.getBoolean(key, false);
	}

	public Integer getInt(String key) {
		return sharedPreferences.getInt(key, 0);
	}

	/**
	 * SpUtil Exception
	 */
	public static class SharedPreferencesNameNotFoundException extends
			RuntimeException {

		public SharedPreferencesNameNotFoundException() {
			super("配置文件未找到!");
		}
	}
}
