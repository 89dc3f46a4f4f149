/*
 * Hosts two download lists, the finished one and the in-progress one, as child fragments under a
 * FragmentTabHost whose tabs mirror a ViewPager. onCreateView creates the two fragments once,
 * checkData copies their classes for the tabs, and initView wires the tab host, pager and edit
 * label; the pager adapter is attached only later, in onActivityCreated. Choosing a tab moves the
 * pager and refreshes both lists, while swiping a page selects the tab and slides an underline
 * image. The edit toggle and hide/show changes are passed on to both children, and the static
 * tv_edit lets other classes trigger the toggle through clickEdit.
 */
package com.ct.activity;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理
 */
@SuppressLint("ValidFragment")
public class Fragment_downloadlist extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Kept so getItemView can inflate tab indicators after onCreateView returns.
	 */
	private LayoutInflater inflater;
	private View contentView;
	private FragmentTabHost mTabHost;
	private TextView textView;
	/**
	 * Tab labels by index; their order must match list, with index 0 the finished downloads and
	 * index 1 the in-progress ones.
	 */
	private String[] mTabName = { "已下载", "下载中" };
	/**
	 * Classes of the fragments in list, filled by checkData and handed to addTab.
	 */
	private Class<?> fragmentClass[];
	private Fragment_Download fragment_download;
	private ViewPager mViewPager;
	/**
	 * Shared with the adapter, which replaces entries with the instances the fragment manager
	 * actually holds; the casts elsewhere rely on index 0 being Fragment_Download and index 1
	 * being Fragment_downloading.
	 */
	private List<Fragment> list = new ArrayList<Fragment>();
	private MyViewPageAdapter adapter;
	private ImageView lineImageView;
	/**
	 * Page the underline currently sits under, used as the start of the next slide animation.
	 */
	private int currentIndex = 0;
	/**
	 * Zero until the first page selection, because the tab widget has no measured width before
	 * layout.
	 */
	private int imageWidth = 0;
	private int screenWidth = 0;// 屏幕宽度

	private Fragment_downloading fragment_downloading;
	private String hideTag;

	private FragmentManager mFragmentManager;
	/**
	 * Static so clickEdit can reach it; onDestroyView clears it when the view goes away.
	 */
	public static TextView tv_edit;
	public static final String TAG_Downloaded = "downloaded";
	public static final String TAG_Downloading = "downloading";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		contentView = inflater.inflate(R.layout.tabhost_viewpager, container, false);
		getScreenWidth();// 获取屏幕宽度
		// Guard keeps the same fragment instances when the view is recreated.
		if (list.isEmpty()) {
			list.add(new Fragment_Download());
			list.add(new Fragment_downloading());
		}
		if (checkData()) {
			initView(contentView);
		}
		return contentView;
	}

	// 获取屏幕宽度
	private void getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
	}

	/** 检查传递的TAB AdapterData */
	private boolean checkData() {
		boolean isDataOk = false;
		try {
			// Needs at least one fragment and at least as many fragments as labels; with 2
			// fragments and 2 labels it passes.
			if (null != list && 0 != list.size() && null != mTabName && 0 != mTabName.length && list.size() >= mTabName.length) {
				int count = list.size();
				fragmentClass = new Class[count];
				for (int tab = 0; tab < count; tab++) {
					fragmentClass[tab] = list.get(tab).getClass();
				}
				isDataOk = true;
			} else {
				// Thrown only to reach the catch below, which logs it and leaves the result false.
				throw new Exception(getResources().getString(R.string.zhuhaihaoxing_ywxz_init_exection));
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDataOk;
	}

	private void initPager(){
		// Uses the child manager so the pages are nested inside this fragment.
		adapter = new MyViewPageAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
	}
	
	/**
	 * Builds a tag from its three arguments, e.g. (5, 1, 0) gives "android:switcher:5:1:0".
	 */
	public static String makeFragmentName(int viewId, int index, int subindex) {
		return "android:switcher:" + viewId + ":" + index + ":" + subindex;
	}

	private void initView(View contentView) {

		mTabHost = (FragmentTabHost) contentView.findViewById(R.id.tabhost);
		// setup must run before any addTab call.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabcontent);

		mViewPager = (ViewPager) contentView.findViewById(R.id.fragment_pager);
		mViewPager.setOnPageChangeListener(this);
		// A limit of 2 keeps both pages alive while the other is shown.
		mViewPager.setOffscreenPageLimit(2);
		tv_edit = (TextView) contentView.findViewById(R.id.tv_edit_download_all);
		tv_edit.setOnClickListener(this);
		// 得到fragment的个数
		int count = fragmentClass.length;
		// Lines inside run once per tab; with a 1080-pixel screen the underline width is 1080
		// after the first tab and 540 after the second, so the final value is screen width divided
		// by tab count.
		for (int i = 0; i < count; i++) {
			// 为每一个Tab按钮设置文字和内容
			TabHost.TabSpec mTabSpec = mTabHost.newTabSpec(mTabName[i]).setIndicator(getItemView(i));
			// 将Tab按钮添加进Tab选项卡中
			mTabHost.addTab(mTabSpec, fragmentClass[i], null);

			TextView firstTextView = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabName);
			setTextStyle(firstTextView, true);

			lineImageView = (ImageView) contentView.findViewById(R.id.scoll_line);
			lineImageView.getLayoutParams().width = screenWidth/mTabHost.getTabWidget().getChildCount();
			initImageViewAnimation();
		}
		// 选择监听
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int position = mTabHost.getCurrentTab();
				Log.v("position", "weizhi"+position);
				mViewPager.setCurrentItem(position);
				// Every tab change refreshes both lists, not just the one shown.
				Fragment_Download fragment_Download = (Fragment_Download)adapter.getItem(0);
				fragment_Download.refreshdata();
				
				Fragment_downloading fragment_downloading = (Fragment_downloading)adapter.getItem(1);
				fragment_downloading.refreshdata_downloading();
				
				setTextTitleSelectedColor(mTabHost);
			}
		});
	}

	/**
	 * 初始化动画
	 * */
	private void initImageViewAnimation() {
		// An identity translation resets the underline's image matrix.
		Matrix matrix = new Matrix();
		matrix.postTranslate(0, 0);
		lineImageView.setImageMatrix(matrix);
	}

	/**
	 * 设置所选页的tab字体颜色
	 * */
	private void setTextTitleSelectedColor(FragmentTabHost mTabHost) {
		// Highlights the current tab's label and greys all others.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tabName);
			if (mTabHost.getCurrentTab() == i) {
				setTextStyle(tv, true);
			} else {
				setTextStyle(tv, false);
			}
		}
	}

	/** 设置是否是选中状态 */
	private void setTextStyle(TextView tv, boolean isSelected) {
		if (isSelected) {
			tv.setTextColor(Color.parseColor("#007aff"));
			tv.setTextSize(15);
		} else {
			tv.setTextColor(Color.parseColor("#666666"));
		}
		tv.setTextSize(15);
	}

	/**
	 * 
	 * 给Tab按钮设置文字
	 */
	private View getItemView(int i) {
		View view = inflater.inflate(R.layout.tab_attribute_layout, null);
		textView = (TextView) view.findViewById(R.id.tabName);
		textView.setText(mTabName[i]);
		textView.setGravity(Gravity.CENTER);
		return view;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Blocks focus on tab children while switching tabs so the tab widget does not take focus
		// from the pager, then restores the old setting.
		TabWidget widget = mTabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mTabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
		// Example: widget 1080 wide with 2 tabs gives 540, so moving from page 0 to 1 slides the
		// line from x 0 to 540.
		if (imageWidth == 0) {
			// 获取图片宽度
			imageWidth = mTabHost.getTabWidget().getWidth() / mTabHost.getTabWidget().getChildCount();
			ViewGroup.LayoutParams lp = lineImageView.getLayoutParams();
			lp.width = imageWidth;
			lineImageView.setLayoutParams(lp);
		}
		Animation animation = new TranslateAnimation(imageWidth * currentIndex, imageWidth * position, 0, 0);
		// Updated after the animation is built, so the next slide starts from this page.
		currentIndex = position;
		// Keeps the underline at its end position after the animation finishes.
		animation.setFillAfter(true);
		animation.setDuration(300);
		lineImageView.startAnimation(animation);
	}	
	
	public Fragment getFragment() {
		return adapter.getItem(mViewPager.getCurrentItem());
	}

	class MyViewPageAdapter extends FragmentPagerAdapter {

		public MyViewPageAdapter(FragmentManager fm) {
			super(fm);
			// Stores the manager in the outer fragment's field.
			mFragmentManager = fm;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns a fragment already in the manager under this page's tag if
			// present; writing it back keeps list in step after recreation.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			list.set(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}


	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_edit_download_all:
			// Switches the label between its two texts by comparing the current one; both branches
			// call each child's edit method, so the children toggle their own state.
			if (tv_edit.getText().equals("编辑")) {
				tv_edit.setText("取消");
				Fragment_Download downloaded = (Fragment_Download) adapter.getItem(0);
				downloaded.edit_downloaded();
				Fragment_downloading downloading = (Fragment_downloading) adapter.getItem(1);
				downloading.edit_downloading();
			} else {
				tv_edit.setText("编辑");
				Fragment_Download downloaded = (Fragment_Download) adapter.getItem(0);
				downloaded.edit_downloaded();
				Fragment_downloading downloading = (Fragment_downloading) adapter.getItem(1);
				downloading.edit_downloading();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Passes this fragment's visibility on to both children.
		if (!hidden) {
			Fragment_Download downloaded = (Fragment_Download) adapter.getItem(0);
			downloaded.onHiddenChanged(false);
			Fragment_downloading downloading = (Fragment_downloading) adapter.getItem(1);
			downloading.onHiddenChanged(false);
		} else {
			Fragment_Download downloaded = (Fragment_Download) adapter.getItem(0);
			downloaded.onHiddenChanged(true);
			Fragment_downloading downloading = (Fragment_downloading) adapter.getItem(1);
			downloading.onHiddenChanged(true);
			// On hide, resets the label and sets is_checkbox_show on both children before calling
			// their edit methods.
			tv_edit.setText("编辑");
			downloaded.is_checkbox_show=true;
			downloading.is_checkbox_show=true;
			downloaded.edit_downloaded();
			downloading.edit_downloading();

		}
	}

	public static void clickEdit() {
		// Runs onClick as if tapped; needs the view to exist so tv_edit is set.
		tv_edit.performClick();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Attaching here relies on mViewPager having been found during onCreateView.
		initPager();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the static field only if it still points to this view, so another instance's
		// label is left alone.
		if (contentView != null && tv_edit == contentView.findViewById(R.id.tv_edit_download_all)) {
			tv_edit = null;
		}
	}

}
