/*
 * Shows the about screen. The back image closes it, and a text view shows the version name read
 * from the static MyApplication.localVersionName. onResume and onPause report the page's session
 * to the Umeng analytics agent.
 */
package com.mp.yinhua.userinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

public class AboutUsActivity extends Activity{
	
	private ImageView aboutus_image;
	private TextView about_version;
    private ImageView aboutus_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		
		aboutus_back = (ImageView) findViewById(R.id.aboutus_back);
		aboutus_image = (ImageView) findViewById(R.id.aboutus_image);
		RelativeLayout aboutus_top_layout = (RelativeLayout) findViewById(R.id.aboutus_top_layout);
		
		aboutus_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		aboutus_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		about_version = (TextView) findViewById(R.id.about_version);
		about_version.setText("版本: "+MyApplication.localVersionName);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Paired with the MobclickAgent.onPause call below, so each resume has a matching pause
	    // for the session count.
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
