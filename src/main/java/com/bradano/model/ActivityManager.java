/*
 * Keeps one shared list of activities so they can be finished together, finished except for one,
 * or pruned of those already finishing. getInstance creates the single instance on first call, and
 * callers register activities with addActivity before calling exit, exitOther or
 * OtherActivityIsFinish.
 */
package com.bradano.model;

import android.app.Activity;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ActivityManager {

	private List<Activity> activitys = null;

	private static ActivityManager instance;

	private ActivityManager() {
		activitys = new LinkedList<Activity>();
	}

	public static ActivityManager getInstance() {
		if (instance == null)
			instance = new ActivityManager();
		return instance;
	}

	public void addActivity(Activity activity) {
		if (activitys == null) {
			return;
		}

		// Duplicates are skipped, so each activity appears at most once.
		if (!activitys.contains(activity)) {
			activitys.add(activity);
		}
	}

	public void exit() {
		if (activitys == null || activitys.size() <= 0) {
			return;
		}

		// Finishes every activity but leaves them all in the list.
		for (Activity activity : activitys) {
			activity.finish();
		}

	}

	public void OtherActivityIsFinish() {
		if (activitys == null || activitys.size() <= 0) {
			return;
		}

		// Matches are collected first and removed afterwards, because removing inside the for-each
		// would throw ConcurrentModificationException.
		List<Activity> temporary_activity = new LinkedList<Activity>();
		for (Activity activity : activitys) {
			if (activity.isFinishing()) {
				System.out.println("---isFinishing");
				temporary_activity.add(activity);

			}
		}

		// 把list 中已经销毁的 activity 移除
		if (temporary_activity == null || temporary_activity.size() <= 0) {
			return;
		}
		for (Activity removeactivity : temporary_activity) {
			activitys.remove(removeactivity);
		}

	}

	public void exitOther(Activity activity) {
		if (activitys == null || activity == null) {
			return;
		}

		Iterator<Activity> iterator = activitys.iterator();
		while (iterator.hasNext()) {
			Activity av = iterator.next();
			// Entries are matched by hash code. Removal goes through the iterator so the loop
			// stays valid.
			if (av.hashCode() != activity.hashCode()) {
				iterator.remove();
				av.finish();
			}
		}
	}

}
