/*
 * Supplies GuidanceActivity with the purchased-courses guide layout and its tap target.
 */
package com.ct.activity;

/**
 * 已购课程的引导页
 */
public class Guidance4Activity extends GuidanceActivity {

	public Guidance4Activity() {
		super(R.layout.activity_guidance_purchased, R.id.layout_guidance4);
	}
}
