/*
 * Supplies GuidanceActivity with the Q&A category guide layout and its tap target.
 */
package com.ct.activity;

/**
 * 问答分类的引导页
 */
public class Guidance2Activity extends GuidanceActivity {

	public Guidance2Activity() {
		super(R.layout.activity_guidance2, R.id.layout_guidance2);
	}
}
