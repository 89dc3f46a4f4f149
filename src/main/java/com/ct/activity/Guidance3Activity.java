/*
 * Supplies GuidanceActivity with the Q&A home guide layout and its tap target.
 */
package com.ct.activity;

/**
 * 问答首页的引导页
 */
public class Guidance3Activity extends GuidanceActivity {

	public Guidance3Activity() {
		super(R.layout.activity_guidance_askhome, R.id.layout_guidance3);
	}
}
