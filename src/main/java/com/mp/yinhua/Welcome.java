/*
 * Serves as the entry screen for users with no stored login. A non-empty "uid" in the "userinfo"
 * preferences forwards straight to IndexPage and closes this screen. Otherwise it shows three
 * guide pages in a ViewPager with dot indicators, plus login and register buttons. selectPage
 * keeps the dots and each page's fade-in in step with the pager. onResume closes the screen once a
 * login or registration started from here has stored a uid, and MobclickAgent is paired across
 * onResume and onPause.
 */
package com.mp.yinhua;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎页：三页引导图 + 登录/注册
 */
public class Welcome extends Activity {
	private ViewPager welcome_viewpager;
	private View welcome_bottom;
	private TextView welcome_login, welcome_register;
	/**
	 * Both arrays hold three entries, matching the three inflated pages; selectPage indexes both
	 * by pager position.
	 */
	private ImageView[] welcome_select = new ImageView[3];
	private View[] pageBottoms = new View[3];
	private List<View> listViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 已登录直接进入首页
		if (!getSharedPreferences("userinfo", MODE_PRIVATE).getString("uid", "").equals("")) {
			startActivity(new Intent(Welcome.this, IndexPage.class));
			finish();
			return;
		}
		setContentView(R.layout.welcome);
		initAttr();
	}

	private void initAttr() {
		welcome_viewpager = (ViewPager) findViewById(R.id.welcome_viewpager);
		welcome_bottom = findViewById(R.id.welcome_bottom);
		welcome_login = (TextView) findViewById(R.id.welcome_login);
		welcome_register = (TextView) findViewById(R.id.welcome_register);
		welcome_select[0] = (ImageView) findViewById(R.id.welcome_select_1);
		welcome_select[1] = (ImageView) findViewById(R.id.welcome_select_2);
		welcome_select[2] = (ImageView) findViewById(R.id.welcome_select_3);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Each page is inflated once and kept in listViews, and the pager adds and removes these
		// same View objects.
		View welcome1 = inflater.inflate(R.layout.welcome1, null);
		pageBottoms[0] = welcome1.findViewById(R.id.welcome1_bottom);
		View welcome2 = inflater.inflate(R.layout.welcome2, null);
		pageBottoms[1] = welcome2.findViewById(R.id.welcome2_bottom);
		View welcome3 = inflater.inflate(R.layout.welcome3, null);
		pageBottoms[2] = welcome3.findViewById(R.id.welcome3_bottom);
		listViews.add(welcome1);
		listViews.add(welcome2);
		listViews.add(welcome3);

		welcome_viewpager.setAdapter(new WelcomeAdapter());
		// onPageSelected fires on page changes but not for the page shown first, hence the
		// explicit selectPage(0) below.
		welcome_viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectPage(position);
			}
		});
		selectPage(0);
		// welcome_bottom fades in once, while each page's own bottom part fades in again every
		// time that page is selected.
		welcome_bottom.startAnimation(fadeIn());

		welcome_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen stays open under the login screen; onResume finishes it on return
				// once a uid has been saved.
				startActivity(new Intent(Welcome.this, LoginActivity.class));
			}
		});
		welcome_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Welcome.this, RegisterOne.class));
			}
		});
	}

	// 切换圆点，并淡入当前页底部文字
	private void selectPage(int position) {
		for (int i = 0; i < welcome_select.length; i++) {
			// Example: position 1 sets the dots to unselected, selected, unselected.
			welcome_select[i].setImageResource(i == position ? R.drawable.welcome_selected : R.drawable.welcome_select);
		}
		if (pageBottoms[position] != null) {
			pageBottoms[position].startAnimation(fadeIn());
		}
	}

	private AlphaAnimation fadeIn() {
		// Each call creates a new animation, an alpha change from 0 to 1 over 800 ms, so the
		// animations of different views do not share state.
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(800);
		return anim;
	}

	class WelcomeAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page objects are the View instances themselves, so an identity comparison
			// matches them.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A View that already has a parent cannot be added again; destroyItem removes it
			// first, so the same stored View can be re-added later.
			container.addView(listViews.get(position));
			return listViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 登录或注册成功后回到这里时关闭自己
		SharedPreferences spf = getSharedPreferences("userinfo", MODE_PRIVATE);
		// Same preference check as in onCreate, repeated here because the uid may have been
		// written while this screen was in the background.
		if (!spf.getString("uid", "").equals("")) {
			finish();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
