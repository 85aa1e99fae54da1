/*
 * Holds stateless helpers for the file system, HTTP downloads and emoticon text. The download
 * methods stream a URL's body into a local file and report success as a boolean. getImageList
 * reads "name=drawableField" lines and resolves each field on R.drawable by reflection. The
 * strToImage variants find every bracketed token such as "[x]" and compute its offset in the
 * original text. For each token they call replaceImage, which looks the token up in the "emotion"
 * SharedPreferences and, when an id is found, lays an ImageSpan over that range. textToImage does
 * the same for the first token only.
 */
package com.briritra.app.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.briritra.app.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {
	/**
	 * 判断文件路径是否存在，不存在则自动建立
	 * @param pathName
	 * @return true [路径已存在或创建成功]
	 */
	public boolean pathIsExists(String pathName){
		File file=new File(pathName);
		if(!file.exists()){
			// mkdir creates only the last path component, so a missing parent gives false. An
			// existing path returns true even if it is a plain file.
			return file.mkdir();
		}else{
			return true;
		}
	}
	/**
	 * 判断文件是否存在
	 * @param fileName
	 * @return true [文件存在]
	 */
	public boolean fileIsExists(String fileName){
		File file=new File(fileName);
		// Directories count as existing too.
		if(file.exists()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 从http获取数据保存到文件
	 * @param httpUrl
	 * @param filepath
	 * @return true [保存成功]
	 */
	public boolean saveFileFromHttp(String httpUrl,String filepath){
		System.out.println("saveFile========"+httpUrl+"     "+filepath);

		InputStream in = null;
		FileOutputStream out=null;
		// filepath is the full target file. A malformed URL or any I/O error returns false. Errors
		// while closing in finally are only printed, and true is still returned.
		try{
			URL url=new URL(httpUrl);

			in = url.openConnection().getInputStream();
			File file = new File(filepath);
			// If the file already exists, createNewFile just returns false, and the
			// FileOutputStream then truncates it.
			file.createNewFile();
			out = new FileOutputStream(file);
			DataInputStream temp_in = new DataInputStream(in);
			DataOutputStream temp_out = new DataOutputStream(out);
			byte[] temp_byte=new byte[4096];

			int len;
			while ((len = temp_in.read(temp_byte)) != -1)
			{
				temp_out.write(temp_byte, 0, len);
			}
			temp_out.flush();

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			try {
				if(in!=null){
					in.close();
				}
				if(out!=null){
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}
	/**
	 * 从http获取数据保存到文件
	 * @param httpUrl
	 * @param filepath
	 * @param fileName
	 * @return true [保存成功]
	 */
	public boolean saveFileFromHttp(String httpUrl,String filepath,String fileName){
		System.out.println("saveFile========"+httpUrl+"     "+filepath);

		InputStream in = null;
		FileOutputStream out=null;
		try{
			URL url=new URL(httpUrl);

			in = url.openConnection().getInputStream();
			// The directory and name are joined with no separator, so filepath must end with one,
			// e.g. "dir/" + "a.png".
			File file = new File(filepath+fileName);
			file.createNewFile();
			out = new FileOutputStream(file);
			DataInputStream temp_in = new DataInputStream(in);
			DataOutputStream temp_out = new DataOutputStream(out);
			byte[] temp_byte=new byte[1024];

			int len;
			while ((len = temp_in.read(temp_byte)) != -1)
			{
				temp_out.write(temp_byte, 0, len);
			}
			temp_out.flush();

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			try {
				if(in!=null){
					in.close();
				}
				if(out!=null){
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return true;
	}
    public Boolean downLoadFile(String urlStr,String path, String fileName) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // Only the last directory level is created, and its result is ignored.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        File filepath = new File(path + fileName);
        try {
            URL url = new URL(urlStr);
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                inputStream = urlConnection.getInputStream();
                // The target file is created or emptied here, before the response code is checked.
                // A later failure therefore leaves an empty or partial file.
                outputStream = new FileOutputStream(filepath);

                byte[] buffer = new byte[256];
                double count = 0.0;
                int len = 0;
                double MAX = 100.0;
                urlConnection.connect();
                // A response code of 400 or above returns false.
                if (urlConnection.getResponseCode() >= 400) {
                    return false;
                }

                // count is never changed and stays 0.0, so the loop ends only when read returns -1
                // or 0.
                while (count <= MAX && inputStream != null) {
                    len = inputStream.read(buffer);
                    if (len <= 0)
                        break;
                    outputStream.write(buffer, 0, len);
                }
                urlConnection.disconnect();
                outputStream.close();
                inputStream.close();
                return true;
            } catch (IOException e) {
                // An IOException falls through to the final return false.
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return false;
    }
	/**
	 * 读取表情配置文件
	 * @param inStream
	 * @return 表情列表，每项含 name 和 path
	 * @throws Exception
	 */
	public List<Map<String,String>> getImageList(InputStream inStream)
			throws Exception {
		List<Map<String,String>> faceList = new ArrayList<Map<String,String>>();
			BufferedReader buffin = new BufferedReader(
					new InputStreamReader(inStream,"utf-8"));
			String line = null;

			Field  field=null;

			// Trimmed lines of 4 characters or fewer are skipped, so "a=b" is ignored.
			while ((line = buffin.readLine()) != null) {
				if(line.trim().length()>4){
					Map<String,String> m=new HashMap<String,String>();
					String[] f=line.trim().split("=");

					field=null;
					try {
						// A line with no '=' throws ArrayIndexOutOfBoundsException here. That
						// exception is caught like an unknown field, so the line is dropped.
						field = R.drawable.class.getDeclaredField(f[1].trim());
					}catch(Exception e)
					{
						System.out.println(e.toString());
					}
					if(field!=null){
						// The field is static, so the argument to getInt is ignored. The id is
						// stored as its decimal string under "path".
						int id=field.getInt(R.drawable.class);

						m.put("path", id+"");
						m.put("name", f[0].trim());
						faceList.add(m);
					}

				}
			}
			// The stream is closed only on normal completion. Exceptions from reading propagate
			// without closing it.
			inStream.close();
		return faceList;
	}

	public SpannableString strToImage(String str, Context context,int width,int height){
		SpannableString sp=new SpannableString(str);

		System.out.println(str.length());
		int start=0;
		String patternStr="\\[[^\\]]+\\]";
		Pattern pattern=Pattern.compile(patternStr);
		Matcher matcher=pattern.matcher(str);
		String lastMatch="";
		// str shrinks to the text after each match, so offsets are rebuilt by adding the previous
		// match length and the index of "[" in the remainder. For "ab[x]c[yy]", the first pass
		// gives start 2 and end 4. The remainder is then "c[yy]", so start becomes 2+3+1=6 and end
		// 9, which matches the original text.
		while(matcher.find()){
			start+=lastMatch.length()+str.indexOf("[");
			int end=start+matcher.group().length()-1;

			lastMatch=matcher.group();
			System.out.println("start=="+start+",end==="+end);
			replaceImage(context,matcher.group(),sp,start,end,width,height);
			// Drops everything up to and including the current match before the next search.
			str=str.substring(str.indexOf(matcher.group())+matcher.group().length());
			matcher=pattern.matcher(str);
		}

		return sp;
	}

	public SpannableString strToImage(String str, Context context){
		SpannableString sp=new SpannableString(str);

		System.out.println(str.length());
		int start=0;
		String patternStr="\\[[^\\]]+\\]";
		Pattern pattern=Pattern.compile(patternStr);
		Matcher matcher=pattern.matcher(str);
		String lastMatch="";
		while(matcher.find()){
			start+=lastMatch.length()+str.indexOf("[");
			int end=start+matcher.group().length()-1;

			lastMatch=matcher.group();
			System.out.println("start=="+start+",end==="+end);
			// No size is passed, so replaceImage uses the drawable's own size with caps.
			replaceImage(context,matcher.group(),sp,start,end);
			str=str.substring(str.indexOf(matcher.group())+matcher.group().length());
			matcher=pattern.matcher(str);
		}

		return sp;
	}
	public void replaceImage(Context context, String str,SpannableString sp,int starts,int end,int width,int height){
        // Keys are whole tokens including the brackets. The default 0 means the token has no
        // image.
        SharedPreferences prefs = context.getSharedPreferences("emotion", Context.MODE_PRIVATE);

        Integer resourceId = prefs.getInt(str,0);

		if(resourceId!=null&&resourceId>0)
		{
			try{
				Drawable drawable =context.getResources().getDrawable(resourceId);
				if(drawable!=null){

					// The top bound is 5, so the image is drawn height-5 pixels tall.
					drawable.setBounds(0,5,width,height);

					ImageSpan span =new ImageSpan(drawable ,ImageSpan.ALIGN_BASELINE);

					// end is inclusive, while setSpan's end is exclusive, hence the +1.
					sp.setSpan(span,starts,end+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}catch(Exception e){}

		}
	}


	public void replaceImage(Context context, String str,SpannableString sp,int starts,int end){

		SharedPreferences prefs = context.getSharedPreferences("emotion", Context.MODE_PRIVATE);

		Integer resourceId = prefs.getInt(str,0);

		if(resourceId!=null&&resourceId>0)
		{
			try{
				Drawable drawable =context.getResources().getDrawable(resourceId);
				if(drawable!=null){
                    System.out.println("width  "+ drawable.getIntrinsicWidth()+"  height"+drawable.getIntrinsicHeight());
                    int width = drawable.getIntrinsicWidth();
                    int height = drawable.getIntrinsicHeight();
                    // A width over 35 becomes 32 and a height over 35 becomes 35. For example, a
                    // 48x48 image gets bounds (0,5,32,35).
                    if (width>35) {
                        width = 32;
                    }
                    if (height > 35) {
                        height = 35;
                    }
					drawable.setBounds(0,5,width,height);

					ImageSpan span =new ImageSpan(drawable ,ImageSpan.ALIGN_BASELINE);

					sp.setSpan(span,starts,end+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}catch(Exception e){}

		}
	}
	public SpannableString textToImage(String str,Context context){
		SpannableString sp=new SpannableString(str);

		int start=0;
		int end=0;
		// Only the first "[" and the first "]" after it are handled. Text with neither is returned
		// unchanged.
		if(str.indexOf("[",start)!=-1&&str.indexOf("]",str.indexOf("[",start))!=-1){
		

		start=str.indexOf("[",start);

		end=str.indexOf("]",start);
		SharedPreferences prefs = context.getSharedPreferences("emotion", Context.MODE_PRIVATE);

		// A missing key yields 0. getDrawable(0) then throws Resources.NotFoundException, which is
		// caught, so no span is set.
		int resourceId = prefs.getInt(str.substring(start, end+1),0);
		try{
			Drawable drawable =context.getResources().getDrawable(resourceId);
			if(drawable!=null){
				// Unlike replaceImage, this uses the full intrinsic size with no offset or cap.
				drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
				ImageSpan span =new ImageSpan(drawable ,ImageSpan.ALIGN_BASELINE);
				
				sp.setSpan(span,start,end+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}catch(Exception e){}

		System.out.println(sp.length());
		}
		return sp;
	}
}
