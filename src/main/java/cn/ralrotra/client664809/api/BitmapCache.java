/*
 * Keeps bitmaps by key as soft references, so the garbage collector may reclaim them under memory
 * pressure while the single shared instance still maps keys to them. References that have been
 * collected arrive on the shared queue, and cleanCache removes their keys before each insert.
 */
package cn.ralrotra.client664809.api;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class BitmapCache {
	private final long CACHESIZE=107374182400L;
	private long size=0;
	private Hashtable<String,MySoftRef> hashRefs;
	private static BitmapCache cache;
	private ReferenceQueue<Bitmap> queue;
	
	private BitmapCache(){
		hashRefs = new Hashtable<String, MySoftRef>();
		queue = new ReferenceQueue<Bitmap>();
	}
	
	public static BitmapCache getInstance(){
		if(cache==null){
			cache = new BitmapCache();
		}
		return cache;
	}
	
	private class MySoftRef extends SoftReference<Bitmap>{
		private String _key = "";
		public MySoftRef(Bitmap bmp,ReferenceQueue<Bitmap> q,String key){
			super(bmp,q);
			_key = key;
		}
	}
	public void addCacheBitmap(Bitmap bmp,String key){
		cleanCache();
		// size grows only in getBitmap, by the encoded length of each bitmap read; once it reaches
		// CACHESIZE, the next insert first drops every entry.
		if(size>=CACHESIZE){
			clearCache();
		}
		MySoftRef ref = new MySoftRef(bmp,queue,key);
		hashRefs.put(key, ref);
	}
	
	public Bitmap getBitmap(String key,Context context){
		Bitmap bmp = null;
		if(hashRefs.containsKey(key)){
			MySoftRef ref = hashRefs.get(key);
			bmp = ref.get();
			// If the bitmap was already collected, ref.get() is null, so Bitmap2Bytes catches the
			// failure and returns an empty array; size then grows by 0 and null is returned.
			size+=Bitmap2Bytes(bmp).length;
		}
		return bmp;
	}
	
	// JPEG-encodes the bitmap; returns an empty array on failure
	public static byte[] Bitmap2Bytes(Bitmap bm) {
		byte[] buf_ret = null;
		try 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			buf_ret = baos.toByteArray();
		}
		catch (Exception ex)
		{
			buf_ret = new byte[0];
		}
		return buf_ret;
	}
	
    private void cleanCache(){
    	 MySoftRef ref = null;
    	 while((ref=(MySoftRef)queue.poll())!=null){
    		 hashRefs.remove(ref._key);
    	 }
	}
		
	public void clearCache(){
		cleanCache();
		hashRefs.clear();
		System.gc();
		System.runFinalization();
	}
}
