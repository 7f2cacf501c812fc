/*
 * Installs an uncaught exception handler for the whole process. It writes a crash report file into
 * a cache subdirectory and then passes the exception on to the handler that was installed before
 * it. setup must run before any crash, because it fills the static path, context and url that
 * saving and uploading read. On the same call, a background task posts the contents of each stored
 * log over HTTP. A file is deleted only when the server answers 200, so a failed upload is tried
 * again on the next setup.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Saves uncaught exceptions to crash log files and sends stored logs to a server.
 */
public class NMCrashLogger {
	
	/**
	 * The private constructor keeps callers on the static methods.
	 */
	private NMCrashLogger() {
		super();
	}

	private final static String tag = NMCrashLogger.class.getSimpleName();
	private final static String subDirNameInCacheDir = "crashlogs";
	/**
	 * setup appends its identifier argument to this base to form url.
	 */
	private final static String NEXT_MUNICH_URL = "https://crashlogs.example/mailer/email.php?filename=crashlog.txt&identifier=";
	private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
	private static String path;
	private static Context context;
	private final static String fileSuffix = ".log";
	private static String url;

	public static void setup(Context c, String identifier) {
		context = c;
		path = context.getCacheDir() + File.separator + subDirNameInCacheDir;
		url = NEXT_MUNICH_URL+identifier;
		
		// The previous handler is saved before the replacement is installed, so the app's normal
		// crash handling still runs after the log is written.
		NMCrashLogger.defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// setup handler for uncaught exception
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				saveCrashLog(thread, ex);
				if (defaultUncaughtExceptionHandler != null) {
					defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			}
		});

		// Uploading does network and file work, so it runs on an AsyncTask rather than on the
		// calling thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				checkOldLogs();
				return null;
			}}.execute();
	}


	public static boolean sendStringWithHttpPost(String string, String fileName) {
		// The result is true only for status code 200. Any exception, including a network failure,
		// is caught, printed, and leaves false.
		boolean success = false;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			StringEntity se = new StringEntity(string);
			httppost.setEntity(se);

			HttpResponse response = httpclient.execute(httppost);
			// status == HTTP/1.1 200 OK
			System.out.println("status == "+ response.getStatusLine());
			// getRequestLine == POST / HTTP/1.1
			System.out.println("getRequestLine == "	+ httppost.getRequestLine());
			
			if(response.getStatusLine().getStatusCode() == 200){
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	private static boolean sendToServer(File crashlogFile) {
		String fileName = crashlogFile.getName();
		String crashLogContent = readFile(crashlogFile);
		Log.v(tag, "send to server: "+crashLogContent);
		return sendStringWithHttpPost(crashLogContent,fileName);
	}

	private static void checkOldLogs() {
		// listFiles gives an empty array when the directory does not exist yet, so the first run
		// uploads nothing.
		for (File file : listFiles(path)) {
			boolean success = sendToServer(file);
			if(success){
				boolean fileDeleted = file.delete();
				Log.v(tag,"successfully send http post to "+url+" deleted file with success "+fileDeleted);
			} else{
				Log.v(tag,"failed to send http post to "+url);
			}
		}
	}

	private static String getTimeStamp() {
		/**
		 * returns year-month-day-hour-minute-second, something like 
		 * 2010-7-25-14-21-7
		 */
		String timeStamp = "";
		final Calendar currentTimeStamp = Calendar.getInstance();
		String seperator = "-";
		// Fields are joined with "-", and no separator follows SECOND. Calendar.MONTH counts from
		// 0, so the month part runs from 0 to 11.
		int[] items = {
				Calendar.YEAR,
				Calendar.MONTH,
				Calendar.DAY_OF_MONTH,
				Calendar.HOUR_OF_DAY,
				Calendar.MINUTE,
				Calendar.SECOND
		};
		for (int item : items) {
			timeStamp += currentTimeStamp.get(item);
			if(item != items[items.length-1]){
				timeStamp += seperator;
			}
		}
		return timeStamp;
	}

	private static void saveCrashLog(Thread thread, Throwable ex) {
		
		// mkdirs creates the cache subdirectory on the first crash and does nothing when it
		// already exists.
		new File(path).mkdirs();
		
		String crashReport = getCrashReport(thread, ex);
		String timeStamp = getTimeStamp();
		// The file is named after the second of the crash, so two crashes in the same second map
		// to one file name.
		String fileName = path+ "/" + timeStamp + fileSuffix;
		Log.v(tag, "saving crash report to file "+fileName+" content: "+crashReport);
		appendToFile(crashReport, fileName);
	}
	
	/**
	 * Renders the full stack trace, with causes, into a string through a StringWriter.
	 */
	private static String printedStackTrace(Throwable throwable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		return stacktrace;
	}
	
	private static void appendToFile(String string, String fileName) {
		try {
			// create buffered writer for writing chars
			FileWriter fstream = new FileWriter(fileName);
			final BufferedWriter out = new BufferedWriter(fstream);
			// write the string into the file
			out.append(string);
			// flush the output stream buffer, clear it up
			out.flush();
			// close the output stream
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readFile(File file) {
		StringBuilder fileContent = new StringBuilder();
		// Create file to read; it is closed on success and on error
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file.getAbsolutePath()))) {
			// Read file line by line
			String line = null;
			// Reads line by line until readLine returns null at the end of the file. A read error
			// is printed, and the text collected so far is still returned.
			while (null != (line = bufferedReader.readLine())) {
				fileContent.append(line+"\nsplash");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileContent.toString();
	}

	/**
	 * Returns package info object
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageManager pm = context.getPackageManager();
		// Stays null when the package manager cannot find this package.
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	/**
	 * Returns a crash report string with timestamp, date, app and device
	 * information and the stack trace of the throwable
	 */
	private static String getCrashReport(Thread thread, Throwable throwable) {
		
		// Reads the context stored by setup, along with static app and device values.
		String stackTrace = printedStackTrace(throwable);
		PackageInfo packageInfo = getPackageInfo(context);
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());
		long millisSinceEpoch = System.currentTimeMillis();

		String harakiriReport = "Timestamp: "+millisSinceEpoch+"\n";
		harakiriReport += ">Date: "+date+"\n";
		harakiriReport += ">App version: "+packageInfo.versionName+", build ("+packageInfo.versionCode+")\n";
		harakiriReport += "> packageName: "+packageInfo.packageName+"\n";
		harakiriReport += "> android version: "+android.os.Build.VERSION.RELEASE+"\n";
		harakiriReport += "> display: "+android.os.Build.DISPLAY+"\n";
		harakiriReport += "> device: "+android.os.Build.DEVICE+"\n";
		harakiriReport += "> fingerPrint: "+android.os.Build.FINGERPRINT+"\n";
		harakiriReport += "> user: "+android.os.Build.USER+"\n";
		harakiriReport += "> R90 App was "+(KWApp.haveDebugMode ? "" : "NOT")+" running in debug mode\n";
		harakiriReport += "> current activity: " + KWApp.getCurrentActivity() + "\n";
		String deviceIMEI = KWApp.computeIMEI();
		String deviceDescription = KWApp.descriptionOfTestDevice(deviceIMEI);
		harakiriReport += "> IMEI used for ExampleCorp: " + deviceIMEI + (deviceDescription == null ? "" : (" ("+deviceDescription+")"))+ "\n";
		harakiriReport += "> stack trace: "+stackTrace;
		
		Log.d("Preparing crash report for date %s", date);
		
		return harakiriReport;
	}

	public static File[] listFiles(String path) {
		final File dir = new File(path);
		// File.listFiles returns null for a missing path or a non-directory, and that case becomes
		// an empty array so callers can loop without a null check.
		File[] fileList = dir.listFiles();
		if (fileList==null) {
			fileList = new File[0]; 
		}
		return fileList;
	}

}
