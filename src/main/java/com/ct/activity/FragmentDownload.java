/*
 * Hosts a two-page pager of finished and in-progress download lists, with a pair of tabs, a
 * sliding indicator line and an edit toggle. onCreateView reuses one inflated view and posts
 * message 0, so init, initViewPager and initView run after it returns. A page change updates the
 * selected tab, nowViewPagerNumber and the edit label, and edit() forwards to whichever page is
 * current. fragmentList and tv_edit are static, so every instance shares them, and each run of
 * message 0 replaces them.
 */
package com.ct.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cn.renmeto.GetApplicationMessage;

import java.util.ArrayList;

public class FragmentDownload extends Fragment implements View.OnClickListener {
	private View fragmentview;
	private ViewGroup parent;
	
	private ImageButton ibt_menu_download;
	/**
	 * Static, so one label is shared across instances; each run of init reassigns it.
	 */
	public static TextView tv_edit;
	private TextView tv_tab_fin;
	private TextView tv_tab_ing;
	private View layout_tab_line;
	private ViewPager vp_download;
	
	/**
	 * Index 0 must hold a FragmentDownloadFin and index 1 a FragmentDownloadIng, because edit()
	 * casts by index.
	 */
	public static ArrayList<Fragment> fragmentList;
	
	private int temp;
	// 当前被选中的ViewPager的页码
	public int nowViewPagerNumber = 0;
	
	public interface OnPageDownloadRefreshListener {
		public void onPageDownloadRefreshed();
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The first inflated view is kept and returned on later calls. If it is still attached to
		// an old parent, it is detached first, since a view can have only one parent.
		if (fragmentview == null) {
			fragmentview = inflater.inflate(R.layout.fragment_download, container, false);
		}
		
		parent = (ViewGroup) fragmentview.getParent();
		if (parent != null) {
			parent.removeView(fragmentview);
		}
		
		// Posted on every onCreateView, so the pager, adapter and fragment list are rebuilt each
		// time the view is created again.
		handler.sendEmptyMessage(0);
		
		return fragmentview;
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				init();
				initViewPager();
				initView();
				break;

			default:
				break;
			}
		}
	};
	
	public void edit() {
		// Any value other than 0 is treated as the in-progress page.
		if (nowViewPagerNumber == 0) {
			FragmentDownloadFin downloadfin = (FragmentDownloadFin) fragmentList.get(0);
			downloadfin.edit();
		} else {
			FragmentDownloadIng downloading = (FragmentDownloadIng) fragmentList.get(1);
			downloading.edit();
		}
	}
	
	private void init() {
		ibt_menu_download = (ImageButton) fragmentview.findViewById(R.id.ibt_menu_download);
		ibt_menu_download.setOnClickListener(this);
		
		tv_edit = (TextView) fragmentview.findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);
		
		tv_tab_fin = (TextView) fragmentview.findViewById(R.id.tv_tab_fin);
		tv_tab_fin.setOnClickListener(this);
		// The finished tab is marked here regardless of nowViewPagerNumber; onPageSelected moves
		// the mark when the page changes.
		tv_tab_fin.setSelected(true);
		tv_tab_ing = (TextView) fragmentview.findViewById(R.id.tv_tab_ing);
		tv_tab_ing.setOnClickListener(this);
	}
	
    private void initViewPager() {
    	vp_download = (ViewPager) fragmentview.findViewById(R.id.vp_download);
    	
    	layout_tab_line = fragmentview.findViewById(R.id.layout_tab_line);
    	ViewGroup.LayoutParams params = layout_tab_line.getLayoutParams();
		// The indicator is half the screen wide, one tab's width for the two pages.
		params.width = GetApplicationMessage.screenWidth(getActivity()) / 2;
		layout_tab_line.setLayoutParams(params);
    	
    	// A fresh list replaces the static one. The adapter below then overwrites its entries with
    	// the instances it actually attaches.
    	fragmentList = new ArrayList<>();
		
		Fragment fragment_fin = Fragment.instantiate(getActivity(), FragmentDownloadFin.class.getName());
		Fragment fragment_ing = Fragment.instantiate(getActivity(), FragmentDownloadIng.class.getName());
		
		fragmentList.add(fragment_fin);
		fragmentList.add(fragment_ing);
		
		FragmentPagerAdapter mFragmentPagerAdapter = new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public int getCount() {
                return fragmentList.size();
            }

            @Override
            public Fragment getItem(int index) {
                return fragmentList.get(index);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The fragment manager may hand back an existing, restored fragment instead of
                // calling getItem. Writing it back keeps fragmentList pointing at the live
                // instance that edit() casts and calls.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                fragmentList.set(position, fragment);
                return fragment;
            }
        };
        
		vp_download.setAdapter(mFragmentPagerAdapter);
        vp_download.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (positionOffsetPixels != 0 && position == 0) {
					layout_tab_line.setTranslationX(positionOffsetPixels / 2.0F);
					temp = (int) layout_tab_line.getX();
	                System.out.println("temp: " + temp);
				} else if (positionOffsetPixels != 0 && position == 1) {
					layout_tab_line.setTranslationX(positionOffsetPixels / 2.0F + temp);
				}
			}

			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					selectedButton(position);
					nowViewPagerNumber = 0;
					// The label follows the newly shown page's static checkbox state: "取消" while
					// checkboxes are showing, "编辑" otherwise.
					if (FragmentDownloadFin.isShowCheckBox()) {
						tv_edit.setText("取消");
					} else {
						tv_edit.setText("编辑");
					}
					break;
				case 1:
					selectedButton(position);
					nowViewPagerNumber = 1;
					if (FragmentDownloadIng.isShowCheckBox()) {
						tv_edit.setText("取消");
					} else {
						tv_edit.setText("编辑");
					}
					break;
				}
			}
		});
        // Jumps without animation to the remembered page, which is kept in an instance field
        // across rebuilds.
        vp_download.setCurrentItem(nowViewPagerNumber, false);
    }
    
    private void initView() {
	}
    
    @Override
	public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.tv_edit:
    		edit();
			break;
		case R.id.ibt_menu_download:
			MainActivity.controlMenu();
			break;
		case R.id.tv_tab_fin:
			vp_download.setCurrentItem(0);
			break;
		case R.id.tv_tab_ing:
			vp_download.setCurrentItem(1);
			break;
		}
	}
    
    /**
     * An index other than 0 or 1 leaves both tabs as they are.
     */
    public void selectedButton(int index) {
    	switch (index) {
    	case 0:
    		tv_tab_fin.setSelected(true);
    		tv_tab_ing.setSelected(false);
    		break;
    	case 1:
    		tv_tab_fin.setSelected(false);
    		tv_tab_ing.setSelected(true);
    		break;
    	}
    }
}
