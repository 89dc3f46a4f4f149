/*
 * Keeps the running Application in a static field set in onCreate. It also tracks registered
 * activities so that exit can finish them all.
 */
package com.cn.renmeto;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 应用实例；登记打开的界面，退出时全部关闭
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	/**
	 * Backed by a WeakHashMap, so an activity that is otherwise unreachable drops out without
	 * being removed explicitly.
	 */
	private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * 退出应用：关闭所有登记的界面
	 */
	public void exit() {
		// Loops over a copy because the weak set can lose entries to garbage collection during the
		// loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
