/*
 * Logging helpers that prefix each message with the current thread id, write it to the Android log
 * under one tag, and append it with a timestamp to a text file in the app's cache directory. The
 * static block creates that directory and file when the class loads, using the TalkManager
 * context, so that context must already exist before any method here is first called. Every file
 * write opens the file in append mode and closes it again. The file also has a small XML
 * pretty-printer and a string-repeat helper.
 */
package com.meltavex.sdk.talk.utils;

import android.util.Log;

import com.meltavex.sdk.talk.TalkManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;

public final class T {

	static final String TAG = "talk_log";
	static final Calendar CAL = Calendar
			.getInstance(TimeZone.getDefault());
	static final String PACKAGE_NAME=TalkManager.INSTANCE.getContext().getPackageName();
	static File LOG_F;
	
	/**
	 * Set once in the static block; when false, both saveLog2File overloads return at once and
	 * output goes to logcat only.
	 */
	static Boolean sIsLogFileCreated;
	
	/**
	 * Only net() changes this, adding the message length minus 7, so a 20-character message adds
	 * 13 and a message shorter than 7 characters lowers it.
	 */
	public static long NET_FLOW = 0;
	
	static{
		String path=TalkManager.INSTANCE.getContext().getCacheDir().getPath()
		+ "/talk_log/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The path already ends in a slash, so this gives a doubled slash, which File normalizes.
		LOG_F = new File(path + "/talk_net_log.txt");
		if (!LOG_F.exists()) {
			try {
				LOG_F.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// mkdirs and createNewFile results are not checked; this exists test alone decides whether
		// file logging runs.
		sIsLogFileCreated = LOG_F.exists();
	}

	
	public static void v(final String msg, final Object... args){
		// msg is a format pattern, so a literal percent sign must be written as %% or
		// String.format throws in the caller.
		print(Log.VERBOSE, String.format(msg, args));
	}

	public static void d(final String msg, final Object... args) {
		print(Log.DEBUG, String.format(msg, args));
	}

	public static void i(final String msg, final Object... args) {
		print(Log.INFO, String.format(msg, args));
	}

	public static void w(final String msg, final Object... args) {
		print(Log.WARN, String.format(msg, args));
	}

	public static void e(final String msg, final Object... args) {
		print(Log.ERROR, String.format(msg, args));
	}

	public static void exception(Throwable throwable) {
		printException(throwable);
	}

	public static void vars(final Object... args) {
		assert args != null;

		StringBuilder sb = new StringBuilder();
		for (int i = 0, n = args.length; i < n; i++) {
			// For example, vars("a", 3) logs "arg[0]:a,\targ[1]:3,\t".
			sb.append("arg[").append(i).append(']').append(':')
					.append(args[i]).append(',').append('\t');
		}
		print(Log.INFO, sb.toString());
	}

	public static void net(String msg) {
		NET_FLOW += msg.length() - 7;
		// A call from thread 12 with "hi" logs "12:hi"; NET_FLOW was already counted from the
		// unprefixed text.
		msg = String.format("%d:%s", Thread.currentThread().getId(), msg);
		Log.println(Log.INFO, TAG, msg);
		saveLog2File(msg);
	}

	
	static void print(int level, String msg) {
		msg =  String.format("%d:%s", Thread.currentThread().getId(), msg);
		Log.println(level, TAG, msg);
		saveLog2File(msg);
	}
	
	static void printException(Throwable t) {
		Log.w(TAG, String.format("%d:%s", Thread.currentThread().getId(), t.getMessage()));
		// The first call logs only the message; this one logs the full stack trace, which the next
		// line also appends to the file.
		Log.w(TAG, t);
		saveLog2File(t);
	}
	
	static void saveLog2File(String message) {
		if (!sIsLogFileCreated) {
			return;
		}
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(LOG_F,true);
			// CAL is one shared static instance, reset to the current time before each timestamp
			// is read.
			CAL.setTimeInMillis(System.currentTimeMillis());
			// Each entry is "time:<date> ", a newline, then the tab-indented message; the bytes
			// use the platform's default charset, and write errors are dropped.
			os.write(String.format("time:%s \n\t%s\n", CAL.getTime().toString(), message).getBytes());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	static void saveLog2File(Throwable e) {
		if (!sIsLogFileCreated) {
			return;
		}
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(LOG_F,true);
			CAL.setTimeInMillis(System.currentTimeMillis());
			// The trace is written before the time line, so here the timestamp follows its entry
			// instead of preceding it.
			e.printStackTrace(new PrintStream(os));
			os.write(String.format("time:%s \n", CAL.getTime().toString()).getBytes());
		} catch (FileNotFoundException e1) {
		} catch (IOException e1) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	static String getStackString(int depth) {
		StackTraceElement[] elements = Thread.currentThread()
				.getStackTrace();
		// A depth past the end is clamped to the last element, the outermost frame.
		StackTraceElement stack = elements[Math.min(depth,
				elements.length - 1)];
		String className = stack.getClassName();
		int begin = className.lastIndexOf(".");
		// For "com.a.B" this keeps "B"; a name with no dot gives index -1 and is kept whole, and
		// the result reads like "[12]B.run(40)".
		className = className.substring(begin + 1);

		return String.format("[%d]%s.%s(%d)", Thread.currentThread().getId(), 
				className, stack.getMethodName(),
				stack.getLineNumber());
	}

	
	/**
	  *功能：格式化xml 
	  *参数：文本
	  *返回：格式化后的文本
	  */  
	 public static String format(String text){  
	   
	  int tab = 0;  
	  StringBuilder sb = new StringBuilder();  
	    
	  // For "<a><b>x</b></a>" this yields "", "a>", "b>x", "/b>" and "/a>"; the leading empty part
	  // is skipped.
	  String[] array = text.split("<");  
	  for (int i = 0; i < array.length; i++) {  
	   String str = array[i]; 	    
	   if (str.length()==0){ 
	   	continue;
	   }
	    
	   if(i == 0 && text.charAt(0) != '<'){
	   	sb.append(str).append('\n');
	   }else {
	   	// Trimming drops whitespace between tags and around text.
	   	str = "<" + str.trim();	    	
	    if (!str.startsWith("</")) {  
	     sb.append(multiString(" ", 6));  
	     sb.append(multiString("  ", tab)); 
	     sb.append(str);		      
	     sb.append("\n");  
	     
	     tab++;  
	    } else {
	     if (str.startsWith("<")) {  
	      // If the previous line ended in text rather than '>', as "<b>x" does, its newline is
	      // removed so the output reads "<b>x</b>".
	      if (sb.charAt(sb.length()-2) != '>'){
	    	  sb.delete(sb.length()-1, sb.length());
	    	  sb.append(str);
	    	  sb.append("\n");
	    	  tab--;
	      }else{
	      tab--;  
	      sb.append(multiString(" ", 6));  
	      sb.append(multiString("  ", tab)); 
	      sb.append(str);  
	      sb.append("\n");  
	      }
	     }   
	    }
	    
	    // A self-closing tag such as "<c/>" raised tab as an opening tag, so it is lowered again
	    // here.
	    if(sb.toString().trim().endsWith("/>")){
	        tab--;		        
	       }	
	   }
	    
	  }		         		      
	  return sb.toString();  
	 } 
	 
	 /*
	  * 功能：生成多个字符串
	  * 参数：字符串，次数
	  * 返回：多个字符串
	  */ 
	 public static String multiString(String str, int count) {  
	  StringBuilder sb = new StringBuilder();  
	  for (int i = 0; i < count; i++){  
	   sb.append(str);  
	  }  
	  return sb.toString();  
	 }  
 
}
