/*
 * Records an uncaught exception as a plain-text report with timing, process and device details,
 * and writes it under localPath when that is set. When a context exists, it may post the report
 * through Crash.postContent, then schedules a relaunch of the app's home activity and exits. The
 * report's "Version: " line comes from addInformation, which lets Crash.onStart match a saved file
 * to the running version later. Without a context, nothing is posted or restarted, and the
 * exception goes to the handler that was the default at construction.
 */
package com.welrovan.smart.android.beta.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import com.welrovan.smart.android.beta.SharedValues;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Thread.UncaughtExceptionHandler defaultUEH;
	private final String localPath;
	/**
	 * Passed to Crash.postContent, which compares it only when it reads the file itself, so it
	 * plays no part for the non-empty report sent here.
	 */
	private String version;

	/**
	 * Stamp for report file names; hh is the 12-hour clock, so a crash at 14:05:09 ends in
	 * "02_05_09", and month names follow the default locale.
	 */
	private final DateFormat mDateTimeStampFormat = new SimpleDateFormat("MMM_dd_hh_mm_ss", Locale.getDefault());
    /**
     * Uptime at construction time; reports show the milliseconds elapsed since then, and
     * uptimeMillis does not count deep sleep.
     */
    private long appLaunchTime = 0;

	public CustomExceptionHandler(Context context, String localPath, String version) {
		this.localPath = localPath;
        this.context = context;
		this.version = version;
		// Captures the default handler at construction. If this handler were already installed, it
		// would become its own fallback and recurse when context is null.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        appLaunchTime =  SystemClock.uptimeMillis();
	}

    @Override
	public void uncaughtException(Thread t, Throwable e) {
		// The name is built once, so the written file and the File handed to postContent refer to
		// the same path.
		String timestamp = "File_" + mDateTimeStampFormat.format(new Date());
		String filename = timestamp + ".txt";


		StringBuilder builder = new StringBuilder();

		Date currentDate = new Date();
		builder.append("Error Report collected on : ")
				.append(currentDate.toString())
                .append("\n\n")
                .append("Launch since :").append( (SystemClock.uptimeMillis()-appLaunchTime) ).append("ms\n");
        if(context!=null){
            builder.append("Process :")
                    .append(ExtensionKt.getCurrentProcessName(context))
                    .append('\n');
        }


				builder.append("Information :\n");
		addInformation(builder);

		builder.append('\n').append('\n')
				.append("Stack:\n");
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		builder.append(stacktrace);
		printWriter.close();
		builder.append('\n').append("**** End of current Report ***");
		if (localPath != null) {
			writeToFile(builder.toString(), filename);
		}
		if(context!=null){
		    // The file is written first so that a successful send can delete it. The send is
		    // asynchronous and restart exits right away, so a send that has not completed leaves
		    // the file for Crash.onStart.
		    if(SharedValues.LAUNCHER_SEND_CRASH())Crash.postContent(context, builder.toString(), new File(localPath+"/" + filename), version);
		    restart();
        }else {
            // Without a context, the crash is passed on to the previous default handler, which
            // then decides how the process ends.
            defaultUEH.uncaughtException(t, e);
        }

	}

	/**
	 * Schedules this package's home activity to start 100 ms later through an RTC alarm, then
	 * exits with status 1. The exit sits in finally, so the process ends even if scheduling
	 * throws. FLAG_IMMUTABLE is added from API 31, where a mutability flag is required.
	 */
	void restart() {
	    try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .setPackage(context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        }catch (Exception e){
	        e.printStackTrace();
        }finally {
            System.exit(1);
        }
	}

    private void writeToFile(String stacktrace, String filename) {
		try {
            BufferedWriter writer = new BufferedWriter(new FileWriter( localPath+"/" + filename));
			writer.write(stacktrace);
			writer.flush();
			writer.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	StatFs getStatFs() {
		File path = Environment.getDataDirectory();
		return new StatFs(path.getPath());
	}

	/**
	 * Mirrors Crash.addInformation, but ends with launch time instead of the SDK and hardware
	 * fields. With a null context, getPackageManager throws, and the catch writes the fallback
	 * line with "null" as the package.
	 */
	private void addInformation(StringBuilder message) {
		message.append("Locale: ").append(Locale.getDefault()).append('\n');

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi;
			// Version
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			long firstInstallTime = pi.firstInstallTime;
			message.append("Version: ").append(pi.versionName).append('\n');
			message.append("Package: ").append(pi.packageName).append('\n');
            message.append("Install Time: ").append((new Date(firstInstallTime)).toString()).append('\n');
			long lastUpdate = pi.lastUpdateTime;
			if(firstInstallTime < lastUpdate){
				message.append("LastUpdate Time: ").append((new Date(lastUpdate)).toString()).append('\n');
			}

		} catch (Exception e) {
			message.append("Could not get Version information for ").append(context != null ? context.getPackageName() : null);
		}

		message.append("Phone Model: ").append(Build.MODEL).append('\n');
		message.append("Android Version: ").append(Build.VERSION.RELEASE).append('\n');

		message.append("Brand: ").append(Build.BRAND).append('\n');
		message.append("Device: ").append(Build.DEVICE).append('\n');
		message.append("Model: ").append(Build.MODEL).append('\n');
		message.append("Product: ").append(Build.PRODUCT).append('\n');
		message.append("Type: ").append(Build.TYPE).append('\n');
		// Launch Since is appended only when sinceLaunch returns more than 2.
		long seconds = SharedValues.sinceLaunch();
		if(seconds > 2){
            message.append("Launch Since: ").append( seconds + " sec" ).append('\n');
        }

	}

}
