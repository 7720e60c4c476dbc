/*
 * Takes a phone number on the first registration screen, checks it against a mobile-number pattern
 * and passes it as the "phone" extra to RegisterStepTwo. onResume closes the screen once a
 * non-empty "uid" is stored in the "userinfo" preferences, so a logged-in user does not stay on
 * it.
 */
package com.mp.yinhua.userinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.yinhua.R;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

public class RegisterStepOne extends Activity{
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private ImageView rso_back;
	private TextView rso_next;
	private EditText rso_edit;
	private String smscode = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step_one);
		initAttr();
	}
	
	/**
	 * 初始化组件
	 */
	private void initAttr(){
		rso_back = (ImageView)findViewById(R.id.rso_back);
		rso_next = (TextView)findViewById(R.id.rso_next);
		rso_edit = (EditText)findViewById(R.id.rso_edit);
		
		rso_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				RegisterStepOne.this.finish();
			}
		});
		rso_next.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isMobileNO()){
					Intent intent = new Intent(RegisterStepOne.this,
							RegisterStepTwo.class);
					// The number is sent untrimmed, which is sound here because isMobileNO only
					// passes text that matches the whole pattern.
					intent.putExtra("phone", rso_edit.getText().toString());
					startActivity(intent);
				}
			}});
	}
	/**
	 * 手机号码验证
	 */
	private boolean isMobileNO() {
		boolean b = false;
		String mobiles = rso_edit.getText().toString();
		// Needs exactly eleven digits: a 1, then 3, 5, 7 or 8, then nine more; e.g. 13812345678
		// matches, while 14812345678 and 1381234567 do not.
		String telRegex = "[1][3578]\\d{9}";// 正则表达式
		// Blank or whitespace-only input gets the toast without trying the pattern; other input is
		// matched untrimmed, so a trailing space also fails.
		if (mobiles.trim().equals("")) {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
			
		} else {
			if (mobiles.matches(telRegex)) {
				b = true;
			} else {
				Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
			}
		}
		return b;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		String loginStatus = getSharedPreferences("userinfo", Activity.MODE_PRIVATE).getString("uid", "");
		if(!loginStatus.equals("")){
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
