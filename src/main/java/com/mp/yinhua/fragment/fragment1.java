/*
 * Shows the settings layout as one page inside the activity's index_viewpager. onCreate inflates
 * the layout once, keeps it in view1 and wires the rows to DoClickListener, whose back button
 * switches the pager to position 1. onCreateView hands back that same view each time the pager
 * asks for it, first detaching it from any earlier parent. The remaining lifecycle callbacks only
 * log their name under the tag "huahua".
 */
package com.mp.yinhua.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mp.yinhua.R;

public class fragment1 extends Fragment {
	private View view1;
	private ViewPager index_viewpager;
	private ImageView set_function_back;// 返回按钮
	private ImageView version_new;// 最新版本
	private RelativeLayout set_share;// 分享按钮
	private RelativeLayout set_feedback;// 反馈
	private LinearLayout set_banben;//版本
	private LinearLayout set_cache;// 清理缓存
	private RelativeLayout set_aboutus;// 关于我们
	private RelativeLayout set_my_loginout;// 退出登录按钮
	
	 @Override   
	    public void onCreate(Bundle savedInstanceState) {   
	        super.onCreate(savedInstanceState);
	        
	        // Requires the activity's content view containing index_viewpager to be set before
	        // this fragment's onCreate runs; otherwise findViewById yields null here.
	        index_viewpager = (ViewPager)getActivity().findViewById(R.id.index_viewpager); 
	        
	        /*
	         * 解析set布局并实例化成View对象，以viewpager为父容器计算布局参数，但不添加进去
	         */ 
	        LayoutInflater inflater = getActivity().getLayoutInflater(); 
	        // Inflated in onCreate rather than in onCreateView, so the same View and its listeners
	        // survive when the pager destroys and re-creates this page's view.
	        view1 = inflater.inflate(R.layout.set,
	                (ViewGroup)getActivity().findViewById(R.id.index_viewpager), 
	                false);  

	        set_function_back = (ImageView) view1.findViewById(R.id.set_function_back);
			version_new = (ImageView) view1.findViewById(R.id.version_new);
			set_share = (RelativeLayout) view1.findViewById(R.id.set_share);
			set_feedback = (RelativeLayout) view1.findViewById(R.id.set_feedback);
			set_banben = (LinearLayout) view1.findViewById(R.id.set_banben);
			set_cache = (LinearLayout) view1.findViewById(R.id.set_cache);
			set_aboutus = (RelativeLayout) view1.findViewById(R.id.set_aboutus);
			set_my_loginout = (RelativeLayout) view1.findViewById(R.id.set_my_loginout);
			set_function_back.setOnClickListener(new DoClickListener());
			set_share.setOnClickListener(new DoClickListener());
			set_feedback.setOnClickListener(new DoClickListener());
			set_banben.setOnClickListener(new DoClickListener());
			set_cache.setOnClickListener(new DoClickListener());
			set_aboutus.setOnClickListener(new DoClickListener());
			set_my_loginout.setOnClickListener(new DoClickListener());
	    } 
	 
	// 复用onCreate中创建的视图，返回前先清空它原来的父容器
	    @Override   
	    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){   
	        // A View may have only one parent, and adding it to a second one throws
	        // IllegalStateException, so the old parent is emptied first; removeAllViewsInLayout
	        // removes every child of that parent, not just view1.
	        ViewGroup p = (ViewGroup)view1.getParent();
			if(p!=null){
				p.removeAllViewsInLayout();
			}
			return view1;
		}   
	    
	    @Override   
	    public void onDestroy(){   
	        super.onDestroy();   
	        Log.v("huahua", "fragment1-->onDestroy()"); 
	    }
	     
	    @Override   
	    public void onPause(){   
	        super.onPause();   
	        Log.v("huahua", "fragment1-->onPause()");   
	    }   
	    @Override   
	    public void onResume(){   
	        super.onResume();   
	        Log.v("huahua", "fragment1-->onResume()");   
	    }   
	    @Override   
	    public void onStart(){   
	        super.onStart();   
	        Log.v("huahua", "fragment1-->onStart()");   
	    }   
	    @Override   
	    public void onStop(){   
	        super.onStop();   
	        Log.v("huahua", "fragment1-->onStop()");   
	    }
	    
	    class DoClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.set_function_back:
					// The back button moves the pager to position 1 rather than finishing
					// anything, because this screen is a pager page and not an activity.
					index_viewpager.setCurrentItem(1);
					break;

				}

			}

		}
}
