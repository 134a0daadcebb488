/*
 * Scans the running processes for any whose name exactly matches a fixed list of screen capture
 * packages. detectBlockedProccesses returns a message naming the first match, or null when none is
 * running, and leaves it to the caller to act on that message.
 */
package com.zalrora.araloc.support;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class  Processes {

	//Known screen capture applications that are blocked.
	private static String[] blockedProcesses = { 	"com.geeksoft.screenshot",
											"com.bw.picme.local",
											"com.bw.picme",
											"com.edwardkim.android.screenshotitfree",
											"com.edwardkim.android.screenshotitfull",
											"com.diosmio.android.lapiz",
											"com.webkey",
											"net.srcz.android.screenshot"
	};

	public static String detectBlockedProccesses(Context context) {

		String message = null;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

		for(int i = 0; i < procInfos.size(); i++)
		{
			for(int j = 0; j < blockedProcesses.length; j++) {

				if(procInfos.get(i).processName.equals(blockedProcesses[j])) {

					message = "Screen capture application \"" + blockedProcesses[j] + "\" detected. Viewer will now close.";
					break;
				}			
			}

			// The inner break only leaves the package loop; this check stops the outer scan at the
			// first match.
			if(message != null)break;
		}

		return message;
	}
}
