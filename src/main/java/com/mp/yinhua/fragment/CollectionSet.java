/*
 * Lets a user view and edit one collection's settings, identified by the ctid extra. On create,
 * and only when the network is up, GetDetail fetches the collection details into the string
 * fields. Its onPostExecute then fills the form, loads the banner, sets each switch and wires the
 * click handlers. Founders get a delete action, while other users get a quit action and fewer
 * rows. Each switch keeps its on/off state in its knob view's tag and posts a change at once
 * through DoSubmit, while DoSave sends the title and description together with any new banner. The
 * banner path runs from showUploadPop through a camera or gallery pick and a crop to
 * onActivityResult, which writes bg.jpg and sets collection_set_bg's tag to "1" so DoSave uploads
 * it through uploadFiles before saving.
 */
package com.mp.yinhua.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.page.IndexMy;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.mp.yinhua.utils.MyScrollView;
import com.mp.yinhua.utils.MyScrollViewListener;
import com.mp.yinhua.utils.PersistentCookieStore;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MyScrollViewListener so that scrolling the settings view can show or hide the top bar
 * image in onScrollChanged.
 */
public class CollectionSet extends Activity implements MyScrollViewListener
{
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader2;
	private PersistentCookieStore myCookieStore;
	private MyApplication myApplication;
	
	/**
	 * Taken from the launching intent and concatenated into every request URL; the strings below
	 * it are filled by GetDetail, and the flag fields are compared with "1" to mean on.
	 */
	private String ctid = "";
	/**
	 * Token read from the detail response and sent with the save, setting, delete and upload
	 * requests; it stays "" until GetDetail has parsed it.
	 */
	private String formhash = "";
	private String title = "";
	private String desc = "";
	private String perm = "";
	private String permemberinvite = "";
	private String permemberpublish = "";
	private String percomment = "";
	private String pershowmember = "";
	private String pernoticepush = "";
	private String permiteditthread = "";
	private String follownum = "";
	private String isfounder = "";
	/**
	 * Holds the full banner URL, with SERVER_IP prefixed, and is also the key DoSave uses to evict
	 * the old banner from both image caches.
	 */
	private String banner = "";
	private String icon = "";
	private String createid = "";
	private String createname = "";
	
	private boolean SetState = false;

	private EditText collection_set_name;
	private EditText collection_set_desc;
	
	private TextView collection_set_creater;
	private TextView collection_set_name_count_text;
	private TextView collection_set_delete_text;
	private TextView collection_set_submit;
	
	private RelativeLayout collection_set_creater_layout;
	private RelativeLayout collection_set_delete;
	private RelativeLayout collection_set_notice;
	private RelativeLayout collection_set_invite_other;
	private RelativeLayout collection_set_other_post;
	private RelativeLayout collection_set_name_list;
	private RelativeLayout collection_set_name_count;
	private RelativeLayout collection_set_invite_power;
	private RelativeLayout collection_set_invite;
	
	private ImageView collection_set_back;
	private ImageView collection_set_picture;
	private ImageView collection_set_bg;
	private ImageView collection_top_bg;
	private ImageView collection_set_invite_image_bg;
	private ImageView collection_set_invite_image_top;
	private ImageView collection_set_post_image_bg;
	private ImageView collection_set_post_image_top;
	private ImageView collection_set_name_image_bg;
	private ImageView collection_set_name_image_top;
	private ImageView collection_set_notice_image_bg;
	private ImageView collection_set_notice_image_top;
	private ImageView collection_set_invite_power_bg;
	private ImageView collection_set_invite_power_top;
	
	private MyScrollView collection_set_scrollview;
	private TranslateAnimation left_to_right;
	private TranslateAnimation right_to_left;
	
	private RelativeLayout upload_photo_pop_bg;
	private TextView upload_photo_pop_camera;
	private TextView upload_photo_pop_album;
	private TextView upload_photo_pop_cancel;
	private PopupWindow pop;
	private View view;
	/**
	 * File that uploadFiles streams to the server; onActivityResult writes the cropped banner to
	 * bg.jpg under the same Environment.getDataDirectory() and CommonUtil.UPDATA_PHOTO base.
	 */
	private String uploadFile = Environment.getDataDirectory() + CommonUtil.UPDATA_PHOTO+"bg.jpg";
	/**
	 * Last cropped bitmap decoded in onActivityResult; it is shown as the preview and compressed
	 * into bg.jpg.
	 */
	private Bitmap lastPhoto;
	/**
	 * Camera output path, empty until the camera option is chosen; onActivityResult crops this
	 * file and then deletes it.
	 */
	private String sdPath = "";
    // 照相
    public static final int PHOTOHRAPH = 1;
    // 缩放
    public static final int PHOTOZOOM = 2;
    // 剪切
    public static final int PHOTORESOULT = 3;
    // 取消
    public static final int NONE = 0;
    // 裁剪照片类型
    public static final String IMAGE_UNSPECIFIED = "image/*";
	
	/**
	 * Runs initAttr before GetDetail because the task's onPostExecute uses the views and
	 * animations that initAttr creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_set);
		// Slide-in transition; onBackPressed and the back button play the mirrored pair when
		// leaving.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);		
		initAttr();
		// Without a network the details are never loaded, so the fields stay empty and only the
		// back, picture and submit handlers from initAttr are wired.
		if (commonUtil.isNetworkAvailable())
		{
			new GetDetail().execute();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	private void initAttr()
	{
		jp = new JSONParser(CollectionSet.this);
		commonUtil = new CommonUtil(CollectionSet.this);
		// If the extra is missing, ctid is null and string concatenation puts the text null into
		// the request URLs.
		ctid = getIntent().getStringExtra("ctid");
		imageLoader = ImageLoader.getInstance();
		imageLoader2 = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		myApplication = (MyApplication)getApplication();
		// The cookie store is read by uploadFiles, which builds its Cookie header by hand because
		// that upload bypasses jp.
		myCookieStore = myApplication.getCookies();
		
		collection_set_back = (ImageView)findViewById(R.id.collection_set_back);
		collection_set_scrollview = (MyScrollView)findViewById(R.id.collection_set_scrollview);
		collection_set_scrollview.setScrollViewListener(this);
		collection_set_invite = (RelativeLayout)findViewById(R.id.collection_set_invite);
		collection_set_name = (EditText)findViewById(R.id.collection_set_name);
		collection_set_desc = (EditText)findViewById(R.id.collection_set_desc);
		collection_set_creater = (TextView)findViewById(R.id.collection_set_creater);		
		collection_set_invite_power = (RelativeLayout)findViewById(R.id.collection_set_invite_power);
		collection_set_creater_layout = (RelativeLayout)findViewById(R.id.collection_set_creater_layout);
		collection_top_bg = (ImageView)findViewById(R.id.collection_top_bg);
		// Semi-transparent black color filters darken the banner images so content drawn over them
		// stays readable; the main background gets the darker of the two.
		collection_top_bg.setColorFilter(Color.parseColor("#40000000"));
		collection_set_bg = (ImageView)findViewById(R.id.collection_set_bg);
		// A tag of "0" means no new banner has been picked; onActivityResult sets it to "1", and
		// DoSave uploads only in that case.
		collection_set_bg.setTag("0");
		collection_set_bg.setColorFilter(Color.parseColor("#60000000"));
		collection_set_picture = (ImageView)findViewById(R.id.collection_set_picture);
		collection_set_name_count_text = (TextView)findViewById(R.id.collection_set_name_count_text);
		collection_set_delete = (RelativeLayout)findViewById(R.id.collection_set_delete);
		collection_set_delete_text = (TextView)findViewById(R.id.collection_set_delete_text);
		collection_set_submit = (TextView)findViewById(R.id.collection_set_submit);
		collection_set_notice = (RelativeLayout)findViewById(R.id.collection_set_notice);
		collection_set_invite_other = (RelativeLayout)findViewById(R.id.collection_set_invite_other);
		collection_set_other_post = (RelativeLayout)findViewById(R.id.collection_set_other_post);
		collection_set_name_list = (RelativeLayout)findViewById(R.id.collection_set_name_list);
		collection_set_name_count = (RelativeLayout)findViewById(R.id.collection_set_name_count);
		collection_set_invite_image_bg = (ImageView)findViewById(R.id.collection_set_invite_image_bg);
		collection_set_invite_image_top = (ImageView)findViewById(R.id.collection_set_invite_image_top);
		collection_set_post_image_bg = (ImageView)findViewById(R.id.collection_set_post_image_bg);
		collection_set_post_image_top = (ImageView)findViewById(R.id.collection_set_post_image_top);
		collection_set_name_image_bg = (ImageView)findViewById(R.id.collection_set_name_image_bg);
		collection_set_name_image_top = (ImageView)findViewById(R.id.collection_set_name_image_top);	
		collection_set_notice_image_bg = (ImageView)findViewById(R.id.collection_set_notice_image_bg);
		collection_set_notice_image_top = (ImageView)findViewById(R.id.collection_set_notice_image_top);
		collection_set_invite_power_bg = (ImageView)findViewById(R.id.collection_set_invite_power_bg);
		collection_set_invite_power_top = (ImageView)findViewById(R.id.collection_set_invite_power_top);
		
		collection_set_back.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View arg0)
			{
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		collection_set_picture.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View arg0)
			{				
				showUploadPop();
			}
		});
		
		collection_set_submit.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				// When offline the tap does nothing. The title is checked after trimming, so "   "
				// is rejected, but the untrimmed text is what DoSave sends.
				if (commonUtil.isNetworkAvailable())
				{
					if (!collection_set_name.getText().toString().trim().equals(""))
					{					
						new DoSave().execute();
					}
					else
					{
						MyApplication.ShowToast(CollectionSet.this, "请输入标题后点击完成");
					}
				}
			}
		});
		
		// Moves a knob by 100% of its own width along X in 100 ms; setFillAfter keeps it at the
		// end position, and that resting place is how a switch looks when on.
		left_to_right = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		left_to_right.setDuration(100);
		left_to_right.setFillAfter(true);
		
		// Mirror of left_to_right; it slides a knob from one width to the right back to its layout
		// position, which is the off look.
		right_to_left = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0, 
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		right_to_left.setDuration(100);
		right_to_left.setFillAfter(true);	
	}
		
	/**
	 * 获取详情
	 */
	class GetDetail extends AsyncTask<String, String, String>
	{		
		/**
		 * Set to false only when jp returns null, which onPostExecute treats as no network.
		 */
		private boolean Net = true;
		
		@Override
		protected String doInBackground(String... arg0)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Plain GET with an empty parameter list; ctid and the app flags travel in the query
			// string.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=view&ctid="+ ctid+"&v=2&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null)
			{
				Net = false;
			}
			else
			{
				JSONObject data;
				try
				{
					// Each getString throws if its key is missing. The catch then leaves the
					// fields read so far set and the rest at their old values, and Net stays true,
					// so the form is still filled with partial data.
					data = json.getJSONObject("data");
					formhash = data.getString("formhash");		
					title = data.getString("name");
					permemberinvite = data.getString("permemberinvite");
					permemberpublish = data.getString("permemberpublish");
					percomment = data.getString("percomment");
					pershowmember = data.getString("pershowmember");
					pernoticepush = data.getString("pernoticepush");
					permiteditthread = data.getString("permiteditthread");
					follownum = data.getString("follownum");
					isfounder = data.getString("isfounder");
					desc = data.getString("desc");
					icon = data.getString("icon");
					createid = data.getString("uid");
					createname = data.getString("username");
					// The response gives a relative path; prefixing SERVER_IP makes the URL used
					// for loading and for cache eviction in DoSave.
					banner = CommonUtil.SERVER_IP + data.getString("banner");
					perm = data.getString("perm");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}		
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Only a null response counts as a network failure; a response that parses to partial
			// data still goes to the else branch.
			if (!Net)
			{
				commonUtil.nonet();
			}
			else
			{	
				collection_set_name.setText(title);
				collection_set_desc.setText(desc);
				collection_set_creater.setText(createname);
				collection_set_creater_layout.setOnClickListener(new OnClickListener()
				{					
					@Override
					public void onClick(View arg0)
					{	
						Intent intent = new Intent(CollectionSet.this, IndexMy.class);
						intent.putExtra("uid", createid);
						intent.putExtra("username", createname);
						startActivity(intent);
					}
				});
				
				// Loads without a target view, so the callbacks place the image. On failure a
				// default background is shown and the top bar image is cleared.
				imageLoader2.loadImage(banner,new ImageLoadingListener()
				{					
					@Override
					public void onLoadingStarted(String arg0, View arg1)
					{
						
					}					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
					{
						collection_set_bg.setImageResource(R.drawable.welcome_bg);
						collection_top_bg.setImageResource(0);
					}					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap bmp)
					{
						// The main background gets a copy blurred with radius 6, and the top bar
						// gets the sharp bitmap it shows once the user scrolls past 250.
						collection_set_bg.setImageBitmap(commonUtil.fastblur(bmp, 6));
						collection_top_bg.setImageBitmap(bmp);
					}					
					@Override
					public void onLoadingCancelled(String arg0, View arg1)
					{
						
					}
				});
				
				// For each flag equal to "1", the knob slides to its on position, its tag becomes
				// "1" and its track turns green. The click handlers read the tag, not the
				// animation, so the tag must always match the shown state.
				if (permemberinvite.equals("1"))
				{					
					collection_set_invite_image_top.startAnimation(left_to_right);
					collection_set_invite_image_top.setTag("1");
					collection_set_invite_image_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
				}
				else
				{
					
					collection_set_invite_image_top.setTag("0");
					collection_set_invite_image_bg.setBackgroundResource(R.drawable.bg_gray2_radiu5);
				}
				
				if (permemberpublish.equals("1"))
				{					
					collection_set_post_image_top.startAnimation(left_to_right);
					collection_set_post_image_top.setTag("1");
					collection_set_post_image_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
				}
				else
				{
					
					collection_set_post_image_top.setTag("0");
					collection_set_post_image_bg.setBackgroundResource(R.drawable.bg_gray2_radiu5);
				}
				
				if (pershowmember.equals("1"))
				{
					collection_set_name_image_top.startAnimation(left_to_right);
					collection_set_name_image_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
					collection_set_name_image_top.setTag("1");
				}
				else
				{
					collection_set_name_image_top.setTag("0");
				}
				
				if (pernoticepush.equals("1"))
				{					
					collection_set_notice_image_top.setTag("1");
					collection_set_notice_image_top.startAnimation(left_to_right);
					collection_set_notice_image_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
				}
				else
				{					
					collection_set_notice_image_top.setTag("0");
					collection_set_notice_image_bg.setBackgroundResource(R.drawable.bg_gray2_radiu5);
				}
				
				if (perm.equals("1"))
				{
					collection_set_invite_power_top.startAnimation(left_to_right);
					collection_set_invite_power_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
					collection_set_invite_power_top.setTag("1");
				}
				else
				{
					collection_set_invite_power_top.setTag("0");
				}
				
				// Shows the follower count from the response with a people suffix, for example
				// "12" becomes "12人".
				collection_set_name_count_text.setText(follownum+"人");				
				// Founders keep every row and get the delete action. Everyone else gets quit,
				// loses the four admin switch rows, and sees the member-count and invite rows only
				// when pershowmember or permemberinvite is "1".
				if (isfounder.equals("1"))
				{
					collection_set_delete_text.setText("删除记录集");
					collection_set_delete.setOnClickListener(new OnClickListener()
					{						
						@Override
						public void onClick(View arg0)
						{
							showDeletePop(true);
						}
					});
				}
				else
				{
					collection_set_delete_text.setText("退出记录集");
					collection_set_invite_other.setVisibility(View.GONE);
					collection_set_other_post.setVisibility(View.GONE);
					collection_set_name_list.setVisibility(View.GONE);
					collection_set_invite_power.setVisibility(View.GONE);					
					
					collection_set_delete.setOnClickListener(new OnClickListener()
					{						
						@Override
						public void onClick(View arg0)
						{
							showDeletePop(false);
						}
					});
					
					if (pershowmember.equals("1"))
					{
						collection_set_name_count.setVisibility(View.VISIBLE);
					}
					else
					{
						collection_set_name_count.setVisibility(View.GONE);
					}
					
					if (permemberinvite.equals("1"))
					{
						collection_set_invite.setVisibility(View.VISIBLE);
					}
					else
					{
						collection_set_invite.setVisibility(View.GONE);
					}
				}
				
				// The notice switch is wired for founders and members alike, since its row is
				// never hidden above.
				collection_set_notice.setOnClickListener(new OnClickListener()
				{	@Override
					public void onClick(View arg0)
					{
						// Each toggle works the same way: read the tag, flip it, animate and
						// recolor the knob, then post the new value with DoSubmit. When offline
						// the view still flips but no request is sent.
						if (collection_set_notice_image_top.getTag().toString().equals("1"))
						{
							collection_set_notice_image_top.setTag("0");							
							collection_set_notice_image_top.startAnimation(right_to_left);
							collection_set_notice_image_bg.setBackgroundResource(R.drawable.bg_gray2_radiu5);
							if (commonUtil.isNetworkAvailable())
							{					
								new DoSubmit("pernoticepush", "0").execute();
							}
						}
						else
						{
							collection_set_notice_image_top.setTag("1");
							collection_set_notice_image_top.startAnimation(left_to_right);
							collection_set_notice_image_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
							if (commonUtil.isNetworkAvailable())
							{
								
								new DoSubmit("pernoticepush", "1").execute();
							}
						}
					}
				});
				
				// Same toggle pattern, posting item permemberinvite; this row is hidden for
				// non-founders.
				collection_set_invite_other.setOnClickListener(new OnClickListener()
				{	
					@Override
					public void onClick(View arg0)
					{
						if (collection_set_invite_image_top.getTag().toString().equals("1"))
						{
							collection_set_invite_image_top.setTag("0");							
							collection_set_invite_image_top.startAnimation(right_to_left);
							collection_set_invite_image_bg.setBackgroundResource(R.drawable.bg_gray2_radiu5);
							if (commonUtil.isNetworkAvailable())
							{					
								new DoSubmit("permemberinvite", "0").execute();
							}
						}
						else
						{
							collection_set_invite_image_top.setTag("1");
							collection_set_invite_image_top.startAnimation(left_to_right);
							collection_set_invite_image_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
							if (commonUtil.isNetworkAvailable())
							{
								new DoSubmit("permemberinvite", "1").execute();
							}
						}
					}
				});
				
				// Same toggle pattern, posting item permemberpublish.
				collection_set_other_post.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						if (collection_set_post_image_top.getTag().toString().equals("1"))
						{
							collection_set_post_image_top.setTag("0");							
							collection_set_post_image_top.startAnimation(right_to_left);
							collection_set_post_image_bg.setBackgroundResource(R.drawable.bg_gray2_radiu5);
							if (commonUtil.isNetworkAvailable())
							{					
								new DoSubmit("permemberpublish", "0").execute();
							}							
						}
						else
						{
							collection_set_post_image_top.setTag("1");
							collection_set_post_image_top.startAnimation(left_to_right);
							collection_set_post_image_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
							if (commonUtil.isNetworkAvailable())
							{
								new DoSubmit("permemberpublish", "1").execute();
							}
						}
					}
				});
				
				// Same toggle pattern, posting item pershowmember.
				collection_set_name_list.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						if (collection_set_name_image_top.getTag().toString().equals("1"))
						{
							collection_set_name_image_top.setTag("0");							
							collection_set_name_image_top.startAnimation(right_to_left);
							collection_set_name_image_bg.setBackgroundResource(R.drawable.bg_gray2_radiu5);
							if (commonUtil.isNetworkAvailable())
							{							
								new DoSubmit("pershowmember", "0").execute();
							}
						}
						else
						{
							collection_set_name_image_top.setTag("1");
							collection_set_name_image_top.startAnimation(left_to_right);
							collection_set_name_image_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
							if (commonUtil.isNetworkAvailable())
							{
								
								new DoSubmit("pershowmember", "1").execute();
							}
						}
					}
				});
				
				// Same toggle pattern, posting item perm.
				collection_set_invite_power.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						if (collection_set_invite_power_top.getTag().toString().equals("1"))
						{
							collection_set_invite_power_top.setTag("0");							
							collection_set_invite_power_top.startAnimation(right_to_left);
							collection_set_invite_power_bg.setBackgroundResource(R.drawable.bg_gray2_radiu5);
							if (commonUtil.isNetworkAvailable())
							{							
								new DoSubmit("perm", "0").execute();
							}
						}
						else
						{
							collection_set_invite_power_top.setTag("1");
							collection_set_invite_power_top.startAnimation(left_to_right);
							collection_set_invite_power_bg.setBackgroundResource(R.drawable.bg_green_radiu5);
							if (commonUtil.isNetworkAvailable())
							{
								
								new DoSubmit("perm", "1").execute();
							}
						}
					}
				});
				
				// Opens InviteOther for this collection; the row is visible to non-founders only
				// when member invites are allowed.
				collection_set_invite.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						Intent intent = new Intent(CollectionSet.this,InviteOther.class);
						intent.putExtra("ctid", ctid);
						startActivity(intent);
					}
				});
				
				collection_set_name_count.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						Intent intent = new Intent(CollectionSet.this, Members.class);
						intent.putExtra("ctid", ctid);
						// Request code 22 has no branch in onActivityResult, so its result only
						// reaches super.
						startActivityForResult(intent, 22);
					}
				});
			}
		}
	}
	
	/**
	 * 保存
	 */
	class DoSave extends AsyncTask<String, String, String>
	{	
		/**
		 * Progress dialog shown in onPreExecute and dismissed first thing in onPostExecute,
		 * whatever the outcome.
		 */
		private Dialog pd;
		private String success = "";
		private boolean Net = true;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}
		
		@Override
		protected String doInBackground(String... arg0)
		{
			// Uploads the banner first only when a new one was picked. If the upload fails, the
			// task returns early with success still "" and Net still true, so no save request is
			// sent and the save-failed toast appears.
			if (collection_set_bg.getTag().toString().equals("1"))
			{				
				if (!uploadFiles()) return null;// 封面没有上传成功：不保存
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("title", collection_set_name.getText().toString()));
			params.add(new BasicNameValuePair("desc", collection_set_desc.getText().toString()));
			// Sends fixed values for perm, address and mapapimark; the perm switch itself is
			// posted separately by DoSubmit.
			params.add(new BasicNameValuePair("perm", "1"));
			params.add(new BasicNameValuePair("address", "无"));
			params.add(new BasicNameValuePair("mapapimark", "0,0"));
			params.add(new BasicNameValuePair("submitcollection", "1"));
			params.add(new BasicNameValuePair("collectionsubmit", "1"));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=edit&ctid="+ ctid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null)
			{
				Net = false;
			}
			else
			{
				try
				{
					// A result of "1" means saved; a missing key leaves success as "" and is
					// reported as a failure.
					success = json.getJSONObject("data").getString("result");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			pd.dismiss();
			if (!Net)
			{
				commonUtil.nonet();
			}
			else
			{
				if (success.equals("1"))
				{
					Intent intent = new Intent();
					intent.putExtra("delete", "0");
					intent.putExtra("update", "1");
					intent.putExtra("title", collection_set_name.getText().toString());
					// Result code 444 with delete "0", update "1" and the new title lets the
					// caller tell a save apart from a delete or quit and refresh its title.
					setResult(444, intent);
					
					// Drops the banner URL from the in-memory LRU cache and deletes the disk cache
					// file named by the md5 of that URL, so the next load of the same URL fetches
					// the new banner.
					imageLoader.mLruCache.remove(banner);
					File file = imageLoader.getDiskCacheDir(CollectionSet.this, imageLoader.md5(banner));
					file.delete();
								
					finish();
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}
				else
				{
					MyApplication.ShowToast(CollectionSet.this, "保存失败");
				}
			}
		}
	}
	
	/**
	 * 设置
	 */
	class DoSubmit extends AsyncTask<String, String, String>
	{	
		/**
		 * item is the setting key and value is "0" or "1"; both go into the query string of the
		 * setting request.
		 */
		private String item = "";
		private String value = "";
		
		public DoSubmit(String item,String value)
		{
			this.item = item;
			this.value = value;
		}
		
		@Override
		protected String doInBackground(String... arg0)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("settingsubmit", "1"));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=setting&ctid="+ ctid+"&item="+item+"&settingvalue="+value+"&appflag=1";
			// The response is discarded, so a failed setting request shows nothing to the user.
			jp.makeHttpRequest(url, "POST", params);
			return null;
		}
	}
	
	/**
	 * 删除记录集
	 */
	class DoDelete extends AsyncTask<String, String, String>
	{
		/**
		 * Stays true unless jp returns null; success stays "" if the response lacks data.result,
		 * which onPostExecute reports as a failure.
		 */
		private boolean Net = true;
		private String success = "";
		
		@Override
		protected String doInBackground(String... arg0)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			// ctid is sent both in the POST body and in the URL.
			params.add(new BasicNameValuePair("ctid", ctid));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=remove&ctid="+ ctid+"&appflag=1";
			JSONObject obj = jp.makeHttpRequest(url, "POST", params);
			if (obj == null)
			{
				Net = false;
				return null;
			}
			try
			{
				success = obj.getJSONObject("data").getString("result");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (!Net)
			{
				commonUtil.nonet();
			}
			else
			{	
				if (success.equals("1"))
				{
					Intent intent = new Intent();
					intent.putExtra("delete", "1");
					intent.putExtra("update", "0");
					// Result code 444 with delete "1" and update "0" marks a delete; DoQuit uses
					// update "2" for a quit.
					setResult(444, intent);
				
					MyApplication.ShowToast(CollectionSet.this, "删除成功");
					finish();
				}
				else
				{
					MyApplication.ShowToast(CollectionSet.this, "删除失败");
				}
			}
		}		
	}
	
	/**
	 * 退出记录集
	 */
	class DoQuit extends AsyncTask<String, String, String>
	{
		private boolean Net = true;
		private String success = "";
		
		@Override
		protected String doInBackground(String... arg0)
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Unlike the other write requests, this one sends no formhash, only ctid.
			params.add(new BasicNameValuePair("ctid", ctid));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=follow&op=unfo&ctid="+ ctid+"&appflag=1";
			JSONObject obj = jp.makeHttpRequest(url, "POST", params);
			if (obj == null)
			{
				Net = false;
				return null;
			}
			try
			{
				success = obj.getJSONObject("data").getString("result");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (!Net)
			{
				commonUtil.nonet();
			}
			else
			{	
				if (success.equals("1"))
				{
					Intent intent = new Intent();
					intent.putExtra("delete", "1");
					intent.putExtra("update", "2");
					// update "2" is what separates a quit from a delete (update "0") in the 444
					// result.
					setResult(444, intent);
				
					MyApplication.ShowToast(CollectionSet.this, "已退出");
					finish();
				}
				else
				{
					MyApplication.ShowToast(CollectionSet.this, "退出失败");
				}
			}
		}		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so the analytics agent can time this page.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 确认删除/退出弹窗 flag:true-删除,false退出
	 */
	private void showDeletePop(boolean flag)
	{		
		// Builds a new full-screen popup on every call. The empty BitmapDrawable background is
		// what lets outside touches and the back key dismiss a PopupWindow.
		View contentView=LayoutInflater.from(this).inflate(R.layout.back_pop, null);
		final PopupWindow pop2 = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		pop2.setAnimationStyle(R.style.pop_anim);
		pop2.setFocusable(true);
		pop2.setOutsideTouchable(true);
		pop2.setBackgroundDrawable(new BitmapDrawable());
		pop2.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		RelativeLayout back_outside = (RelativeLayout)contentView.findViewById(R.id.back_outside);	
		TextView back_content = (TextView)contentView.findViewById(R.id.back_content);	
		TextView back_cancel = (TextView)contentView.findViewById(R.id.back_cancel);
		TextView back_ok = (TextView)contentView.findViewById(R.id.back_ok);
		
		// true shows the delete prompt and runs DoDelete, false shows the quit prompt and runs
		// DoQuit. Either task runs only when online, and on success the task finishes the
		// activity.
		if (flag)
		{
			back_content.setText("确定删除？");
			back_ok.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if (commonUtil.isNetworkAvailable())
					{						
						new DoDelete().execute();
					}
				}
			});
		}
		else
		{
			back_content.setText("确定退出？");
			back_ok.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if (commonUtil.isNetworkAvailable())
					{						
						new DoQuit().execute();
					}
				}
			});
		}
	
		back_cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				pop2.dismiss();
			}
		});
		back_outside.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				pop2.dismiss();
			}
		});
		// A no-op click handler makes the message text clickable, so taps on it are consumed by
		// the text view itself.
		back_content.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{	
				
			}
		});
	}
	
	@Override
	public void onScrollChanged(MyScrollView scrollView, int x, int y,
			int oldx, int oldy)
	{
		// 250 is the scroll offset in pixels at which the top bar image appears: y = 300 shows it
		// and y = 100 hides it. The visibility checks skip redundant setVisibility calls on every
		// scroll event.
		if (y > 250)
		{
			if (collection_top_bg.getVisibility()==View.GONE)
			{
				collection_top_bg.setVisibility(View.VISIBLE);
			}
		} 
		else
		{
			if (collection_top_bg.getVisibility()==View.VISIBLE)
			{
				collection_top_bg.setVisibility(View.GONE);
			}		
		}		
	}
	
	/**
	 * 拍照pop
	 */
	private void showUploadPop()
	{		
		// The sheet and its views are inflated once and reused; the click listeners below are
		// reattached on every show.
		if (pop==null)
		{			
			view=LayoutInflater.from(this).inflate(R.layout.upload_photo_pop, null);
			pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, false);
			pop.setFocusable(true);
			pop.setAnimationStyle(R.style.pop_anim);
			upload_photo_pop_bg = (RelativeLayout)view.findViewById(R.id.upload_photo_pop_bg);
			upload_photo_pop_camera = (TextView)view.findViewById(R.id.upload_photo_pop_camera);
			upload_photo_pop_album = (TextView)view.findViewById(R.id.upload_photo_pop_album);
			upload_photo_pop_cancel = (TextView)view.findViewById(R.id.upload_photo_pop_cancel);
		}		

		// Shows the popup first, then animates the inner sheet that was inflated with it.
		pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		Animation anim = AnimationUtils.loadAnimation(CollectionSet.this,
				R.anim.upload_pop_anim);
		upload_photo_pop_bg.startAnimation(anim);
		
		upload_photo_pop_bg.setOnClickListener(new OnClickListener()
		{
				
			@Override
			public void onClick(View arg0)
			{
					
				pop.dismiss();
			}
		});
			
		upload_photo_pop_camera.setOnClickListener(new OnClickListener()
		{
				
			@Override
			public void onClick(View arg0)
			{
				// A fresh timestamped file in external storage on each camera use; passing it as
				// EXTRA_OUTPUT makes the camera write the full photo there.
				sdPath = Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + ".jpg";
				Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
				intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sdPath))); 
				// onActivityResult answers PHOTOHRAPH by cropping the file at sdPath.
				startActivityForResult(intent2, PHOTOHRAPH);
				
				pop.dismiss();		
			}
		});
			
		upload_photo_pop_album.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
				// onActivityResult answers PHOTOZOOM by cropping the picked image's URI.
				startActivityForResult(intent, PHOTOZOOM);
				
				pop.dismiss();
			}
		});
			
		upload_photo_pop_cancel.setOnClickListener(new OnClickListener()
		{				
			@Override
			public void onClick(View arg0)
			{					
				pop.dismiss();
			}
		});
	}
	
	/**
	 * 上传图片的方法，服务器收下时返回true
	 */
	private boolean uploadFiles()
	{
		// The boundary appears only in the enctype header; the request body is the raw bytes of
		// uploadFile.
		String boundary = "*****";
		
		URL url = null;
		DataOutputStream ds = null;
		FileInputStream fStream = null;
		
		try
		{
			// The query string names the collection, the banner type and the formhash; nothing
			// about the file goes into the URL.
			url = new URL(CommonUtil.SERVER_IP
					+ "misc.php?mod=uploadandroid_collection&formhash="
					+ formhash + "&target=collection&ctid=" + ctid + "&type=banner");
			fStream = new FileInputStream(uploadFile);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;boundary="
					 + boundary);

			// Joins cookies as name=value; pairs and skips any with an empty name or value. For
			// example, a=1 and b=2 give "a=1;b=2;".
			List<Cookie> cookies = myCookieStore.getCookies();
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);

				String cookieName = cookie.getName();
				String cookieValue = cookie.getValue();

				if (!TextUtils.isEmpty(cookieName)
						&& !TextUtils.isEmpty(cookieValue)) {
					sb.append(cookieName + "=");
					sb.append(cookieValue + ";");
				}
			}

			con.setRequestProperty("Cookie", sb.toString());
			
			ds = new DataOutputStream(con.getOutputStream());

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int length = 0;

			// Copies the file in 1024-byte chunks until read returns -1.
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}

			fStream.close();
			ds.flush();

			// Reads the whole response into one string, turning each byte into one char.
			InputStream is = con.getInputStream();

			int ch;
			StringBuffer b = new StringBuffer();
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			
			System.out.println(b.toString());
			
			ds.close();
			// Returns true only when data.result is "1"; any exception, such as a missing file, a
			// network error or bad JSON, returns false so DoSave skips the save.
			return new JSONObject(b.toString()).getJSONObject("data").getString("result").equals("1");
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
     * 裁剪图片方法实现
     */
    public void startPhotoZoom(Uri uri) {

        // Asks for a square 1:1 crop scaled to 500 by 500. Because return-data is false,
        // onActivityResult reads the result through data.getData() instead of a bitmap in the
        // extras.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, PHOTORESOULT);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// NONE is 0, the same value as Activity.RESULT_CANCELED, so a cancelled camera, pick or
		// crop stops here.
		if (resultCode == NONE)
			return;
	
		// 拍照后裁剪
		if (requestCode == PHOTOHRAPH) {
			// The camera branch comes before the null check because the photo is read from sdPath,
			// and with EXTRA_OUTPUT the returned intent can be null.
			startPhotoZoom(Uri.fromFile(new File(sdPath)));
		}
	
		// The gallery and crop branches both need the returned URI, so a null intent ends here.
		if (data == null)
			return;
	
		// 读取相册缩放图片
		if (requestCode == PHOTOZOOM) {
			startPhotoZoom(data.getData());
		}
		// 处理结果
		if (requestCode == PHOTORESOULT) {
			data.getExtras();
			try {
				// Decodes the cropped image through the content resolver; if it throws, the
				// exception is only printed.
				lastPhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (lastPhoto == null)
				return;// 裁剪的图片读取不出来
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Compresses at JPEG quality 75 into memory, then writes those bytes to bg.jpg.
			lastPhoto.compress(Bitmap.CompressFormat.JPEG, 75, stream);
			byte[] byteArray = stream.toByteArray();
			File file = new File(Environment.getDataDirectory() + CommonUtil.UPDATA_PHOTO, "bg.jpg");
			// Marks the banner as changed and shows the preview before the file is written; DoSave
			// later uploads it.
			collection_set_bg.setTag("1");
			collection_set_bg.setImageBitmap(lastPhoto);
			try {
				FileOutputStream fos = new FileOutputStream(file);
		        BufferedOutputStream bos = new BufferedOutputStream(fos);
                bos.write(byteArray);
				
				if (stream != null) {
					stream.close();
				}
				
				if (bos != null) {
					bos.close();
				}
				
				if (fos != null) {
					fos.close();
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
			// Removes the temporary camera photo once the crop result has been handled.
			if (!sdPath.equals("")) {
				File f = new File(sdPath);
				if (f.exists()) {
					f.delete();
				} else {
					System.out.println();
				}
				f.delete();
			}
	
			Uri uri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			// Looks up the file-system path behind the crop result URI through the DATA column;
			// managedQuery ties the cursor to the activity's lifecycle.
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			// 获得图片路径列的索引
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// 将光标移至开头 ，这个很重要，不小心很容易引起越界
			cursor.moveToFirst();
			// 最后根据索引值获取图片路径
			String path = cursor.getString(column_index);
	
			String cacheFilePath = "";
			if (path != null && !path.equals("")) {
				cacheFilePath = path;
			}

			File cacheFile = null;
			if (cacheFilePath != null && !cacheFilePath.equals("")) {
				cacheFile = new File(cacheFilePath);
				Uri localUri = Uri.fromFile(cacheFile);
				Intent localIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
				this.sendBroadcast(localIntent);

				if (cacheFile != null) {
					if (cacheFile.exists()) {
						cacheFile.delete();
					}
				}
			}

		}
		// Every path that gets past the early returns ends by passing the result to super,
		// including request code 22 from Members.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
