/*
 * Builds the app's main screen as a five-page swipe pager: settings, the user's profile, a grid of
 * the user's own posts, a list of the user's collections, and a form for adding a collection. On
 * creation it reads the stored uid and username, inflates every page, opens on the post grid and,
 * when the network is up, starts four background tasks. Those tasks fetch the post list, the
 * collection list, the unread-notice count and the profile bio, each storing parsed JSON in shared
 * activity fields and updating the views in onPostExecute. Further pages of posts load from grid
 * scrolling, and the collection list reloads or loads more through its own refresh callbacks.
 */
package com.mp.yinhua;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.adapter.CollectionAdapter;
import com.mp.yinhua.adapter.MomentAdapter;
import com.mp.yinhua.utils.CommonUtil;
import com.mp.yinhua.utils.DragListViewNoFooter;
import com.mp.yinhua.utils.HeaderGridView;
import com.mp.yinhua.utils.JSONParser;
import com.mp.yinhua.utils.MyApplication;
import com.mp.yinhua.utils.PersistentCookieStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the scroll listener for the post grid and as the refresh and load-more listener for the
 * collection list, so paging for both lists is driven from methods of this activity.
 */
public class IndexActivity extends Activity implements AbsListView.OnScrollListener,
        DragListViewNoFooter.OnRefreshLoadingMoreListener {
    private ViewPager index_viewpager;// 滑动
    private ImageView index_image, set_function_back, version_new,
            my_set, my_back, my_photo, my_notice_new, moment_list_my,
            moment_list_collection, collection_list_back, collection_list_add,
            add_collection_back, add_collection_erweima;
    private TextView my_info, my_notice, my_name, add_collection_add;
    private EditText moment_list_header_edit, add_collection_edit;
    private HeaderGridView moment_list_gridview;
    private DragListViewNoFooter collection_list_listview;
    private RelativeLayout moment_list_nodata,
            collection_list_header_create, set_share, set_feedback,
            set_aboutus, set_my_loginout;
    private LinearLayout collection_list_nodata, set_banben, set_cache;
    private CollectionAdapter collectionAdapter;
    private List<View> listViews;
    private LayoutInflater inflater;
    private CommonUtil commonUtil;
    private JSONParser jp;
    private MyApplication myApplication;
    private com.mp.yinhua.imageutils.ImageLoader imageLoader;
    private ImageLoader cImageLoader;
    private SharedPreferences sp;
    /**
     * formhash is overwritten by whichever of the post or collection tasks finishes parsing last;
     * noticeCount starts at "0" so the notice badge stays hidden until a fetch returns a different
     * value.
     */
    private String formhash = "", uid = "", username = "", noticeCount = "0";
    private String myInfo = "";
    /**
     * Position just past the last visible grid row, recorded on every scroll and compared with the
     * item count when scrolling stops.
     */
    private int lastItemIndex;
    /**
     * Reassigned to a fresh list by every post task, so it only ever holds the rows of the most
     * recent request, not the whole grid.
     */
    private List<Map<String, Object>> momentList = new ArrayList<Map<String, Object>>();
    private MomentAdapter momentAdapter;
    /**
     * The page number is held here and not in the task, so a load-more task can continue from
     * where the previous task stopped; momentNextPage is the server's "nextpage" string, and only
     * "1" allows another request.
     */
    private int momentPage = 0;
    private String momentNextPage = "0";
    private String spacebgimage = "";
    /**
     * Same paging scheme as the posts, but the code treats a "nextpage" of "0" as the end of the
     * collection list.
     */
    private int collectionPage = 0;
    private String collectionNextPage = "0";
    private List<Map<String, Object>> collectionList = new ArrayList<Map<String, Object>>();
    private TextView my_info_text;
    private PersistentCookieStore myCookieStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        initAttr();
        // All four requests are skipped when there is no network, so the pages keep their inflated
        // defaults and nothing is fetched until a refresh or scroll starts a task.
        if (commonUtil.isNetworkAvailable()) {
            new GetMyMoment(1).execute();
            new GetCollection(1).execute();
            new GetNotice().execute();
            new GetMyInfo().execute();
        }
    }

    private void initAttr() {
        commonUtil = new CommonUtil(this);
        jp = new JSONParser(this);
        myApplication = (MyApplication) getApplication();
        imageLoader = com.mp.yinhua.imageutils.ImageLoader.getInstance();
        cImageLoader = ImageLoader.getInstance();
        // uid and username are read from private preferences, so an empty uid is sent in the
        // profile and avatar requests if none was saved.
        sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        uid = sp.getString("uid", "");
        username = sp.getString("username","");

        index_viewpager = (ViewPager) findViewById(R.id.index_viewpager);
        index_image = (ImageView) findViewById(R.id.index_image);
        // The filter lays a semi-transparent black layer over the background image so the text on
        // top stays readable, including over the blurred image that is set later.
        index_image.setColorFilter(Color.parseColor("#60000000"));



        // The list order fixes the page indices used throughout: 0 settings, 1 profile, 2 post
        // grid, 3 collection list, 4 add collection.
        listViews = new ArrayList<>();
        inflater = LayoutInflater.from(this);
        listViews.add(view1());
        listViews.add(view2());
        listViews.add(view3());
        listViews.add(view4());
        listViews.add(view5());

        // A limit of 2 around the starting page 2 keeps all five pages attached at first, so the
        // views bound in view1 through view5 already exist when the tasks update them.
        index_viewpager.setOffscreenPageLimit(2);
        // 页面适配器
        index_viewpager.setAdapter(new pagerAdapter(listViews));
        index_viewpager.setOnPageChangeListener(new MyPageChangeListener());
        // 设置在第三个页面
        index_viewpager.setCurrentItem(2);
    }

    /**
     * 设置页面
     */
    private View view1() {
        View view1 = inflater.inflate(R.layout.set, null);
        set_function_back = (ImageView) view1
                .findViewById(R.id.set_function_back);
        version_new = (ImageView) view1.findViewById(R.id.version_new);
        set_share = (RelativeLayout) view1.findViewById(R.id.set_share);
        set_feedback = (RelativeLayout) view1.findViewById(R.id.set_feedback);
        set_banben = (LinearLayout) view1.findViewById(R.id.set_banben);
        set_cache = (LinearLayout) view1.findViewById(R.id.set_cache);
        set_aboutus = (RelativeLayout) view1.findViewById(R.id.set_aboutus);
        set_my_loginout = (RelativeLayout) view1
                .findViewById(R.id.set_my_loginout);

        set_function_back.setOnClickListener(new DoClickListener());
        set_share.setOnClickListener(new DoClickListener());
        set_feedback.setOnClickListener(new DoClickListener());
        set_banben.setOnClickListener(new DoClickListener());
        set_cache.setOnClickListener(new DoClickListener());
        set_aboutus.setOnClickListener(new DoClickListener());
        set_my_loginout.setOnClickListener(new DoClickListener());

        return view1;
    }

    /**
     * 我的资料界面
     */
    private View view2() {
        View view2 = inflater.inflate(R.layout.my, null);
        my_set = (ImageView) view2.findViewById(R.id.my_set);
        my_back = (ImageView) view2.findViewById(R.id.my_back);
        my_photo = (ImageView) view2.findViewById(R.id.my_photo);
        my_notice_new = (ImageView) view2.findViewById(R.id.my_notice_new);
        my_name = (TextView) view2.findViewById(R.id.my_name);
        my_info = (TextView) view2.findViewById(R.id.my_info);
        my_info_text = (TextView) view2.findViewById(R.id.my_info_text);
        my_notice = (TextView) view2.findViewById(R.id.my_notice);
        // Loads the large avatar for the stored uid straight into the profile photo view while the
        // page is built.
        imageLoader.loadImage(commonUtil.getImageUrl(uid, "big"),
                my_photo, true);
        my_name.setText(username);

        my_set.setOnClickListener(new DoClickListener());
        my_back.setOnClickListener(new DoClickListener());
        my_photo.setOnClickListener(new DoClickListener());
        my_info.setOnClickListener(new DoClickListener());
        my_notice.setOnClickListener(new DoClickListener());

        return view2;
    }

    /**
     * 我的图片Gridview
     */
    private View view3() {
        View view3 = inflater.inflate(R.layout.moment_list, null);
        moment_list_gridview = (HeaderGridView) view3
                .findViewById(R.id.moment_list_gridview);
        // Registering this activity lets onScroll and onScrollStateChanged detect when the grid
        // reaches its bottom.
        moment_list_gridview.setOnScrollListener(this);
        moment_list_nodata = (RelativeLayout) view3
                .findViewById(R.id.moment_list_nodata);
        moment_list_my = (ImageView) view3.findViewById(R.id.moment_list_my);
        moment_list_collection = (ImageView) view3
                .findViewById(R.id.moment_list_collection);
        moment_list_my.setOnClickListener(new DoClickListener());
        moment_list_collection.setOnClickListener(new DoClickListener());
        // The search field is added as a grid header, so it scrolls with the posts and counts in
        // the grid's item total.
        View view3_header = inflater.inflate(R.layout.moment_list_header, null);
        moment_list_header_edit = (EditText) view3_header
                .findViewById(R.id.moment_list_header_edit);
        moment_list_header_edit.setHintTextColor(Color.parseColor("#ffffff"));
        moment_list_gridview.addHeaderView(view3_header);

        return view3;
    }

    /**
     * Receives the edited bio from MyInfoEdit, which both profile click cases start with request
     * code 111.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 111 is taken as a saved edit; the "intro" extra then replaces both
        // myInfo and the shown text, just as GetMyInfo does after a fetch.
        if (resultCode == 111) {
            myInfo = data.getStringExtra("intro");
            my_info_text.setText(myInfo);
        }
    }

    /**
     * 收藏列表
     */
    private View view4() {
        View view4 = inflater.inflate(R.layout.collection_list, null);
        collection_list_back = (ImageView) view4
                .findViewById(R.id.collection_list_back);
        collection_list_add = (ImageView) view4
                .findViewById(R.id.collection_list_add);
        collection_list_listview = (DragListViewNoFooter) view4
                .findViewById(R.id.collection_list_listview);
        // Pull-to-refresh and load-more on this list call onRefresh and onLoadMore, which start
        // GetCollection with index 1 or 2.
        collection_list_listview.setOnRefreshListener(this);
        collection_list_nodata = (LinearLayout) view4
                .findViewById(R.id.collection_list_nodata);
        View view4_header = inflater.inflate(R.layout.collection_list_header,
                null);
        collection_list_header_create = (RelativeLayout) view4_header
                .findViewById(R.id.collection_list_header_create);
        // The "create" row is a list header, so it stays above the collections and is present even
        // when the list is empty.
        collection_list_listview.addHeaderView(view4_header);

        collection_list_back.setOnClickListener(new DoClickListener());
        collection_list_add.setOnClickListener(new DoClickListener());
        collection_list_header_create.setOnClickListener(new DoClickListener());

        return view4;
    }

    /**
     * 添加一个收藏
     */
    private View view5() {
        View view5 = inflater.inflate(R.layout.add_collection, null);
        add_collection_back = (ImageView) view5
                .findViewById(R.id.add_collection_back);
        add_collection_erweima = (ImageView) view5
                .findViewById(R.id.add_collection_erweima);
        add_collection_edit = (EditText) view5
                .findViewById(R.id.add_collection_edit);
        add_collection_edit.setHintTextColor(Color.parseColor("#ffffff"));
        add_collection_add = (TextView) view5
                .findViewById(R.id.add_collection_add);
        add_collection_back.setOnClickListener(new DoClickListener());
        add_collection_erweima.setOnClickListener(new DoClickListener());
        add_collection_add.setOnClickListener(new DoClickListener());
        return view5;
    }

    /**
     * 自绘点击监听接口
     */
    class DoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Back and forward buttons are mapped to the fixed page indices built in initAttr; ids
            // with no case here, such as the settings rows, do nothing when clicked.
            switch (v.getId()) {
                case R.id.set_function_back:
                    index_viewpager.setCurrentItem(1);
                    break;
                case R.id.moment_list_collection:
                    index_viewpager.setCurrentItem(3);
                    break;
                case R.id.moment_list_my:
                    index_viewpager.setCurrentItem(1);
                    break;
                case R.id.my_set:
                    index_viewpager.setCurrentItem(0);
                    break;
                case R.id.my_back:
                    index_viewpager.setCurrentItem(2);
                    break;
                case R.id.collection_list_back:
                    index_viewpager.setCurrentItem(2);
                    break;
                case R.id.collection_list_add:
                    index_viewpager.setCurrentItem(4);
                    break;
                case R.id.add_collection_back:
                    index_viewpager.setCurrentItem(3);
                    break;
                // Both the photo and the bio text open the profile editor for a result, so the bio
                // returns through onActivityResult.
                case R.id.my_photo:
                    Intent intent = new Intent(IndexActivity.this,
                            MyInfoEdit.class);
                    startActivityForResult(intent, 111);
                    break;
                case R.id.my_info:
                    Intent intent1 = new Intent(IndexActivity.this,
                            MyInfoEdit.class);
                    startActivityForResult(intent1, 111);
                    break;
            }
        }
    }

    class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {

        }
    }

    /**
     * Viewpage适配器
     */
    class pagerAdapter extends PagerAdapter {
        /**
         * Serves the five prebuilt page views, so pages are never re-inflated; the pager only
         * attaches and detaches them.
         */
        private List<View> mlistView;

        public pagerAdapter(List<View> mlistView) {
            this.mlistView = mlistView;
        }

        @Override
        public int getCount() {
            return mlistView.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page object is the view itself, so identity comparison is enough to match them.
            return arg0 == arg1;
        }

        /**
         * Returns the same view it adds, which is the key that isViewFromObject later compares.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mlistView.get(position), 0);
            return mlistView.get(position);
        }

        /**
         * Removes the view without discarding it, so a page swiped back into range is re-added
         * with its state and listeners intact.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mlistView.get(position));
        }
    }

    // 获取我的图片
    class GetMyMoment extends AsyncTask<String, String, String> {
        /**
         * index 1 means a first or fresh load, any other value means append the next page; Net
         * records whether a response arrived.
         */
        private int index = 0;
        private boolean Net = true;

        public GetMyMoment(int index) {
            this.index = index;
        }

        @Override
        protected String doInBackground(String... params) {
            // Example: after loading pages 1 and 2, a new task with index 1 sets the page back to
            // 1, while one with index 2 asks for page 3.
            if (index == 1) {
                momentPage = 1;
            } else {
                momentPage = momentPage + 1;
            }
            // A fresh list for this request only; onPostExecute either wraps it in a new adapter
            // or appends it to the current one.
            momentList = new ArrayList<Map<String, Object>>();
            List<NameValuePair> myparams = new ArrayList<NameValuePair>();
            String url = CommonUtil.SERVER_IP
                    + "home.php?mod=space&do=thread&view=me&from=space&v=2&appflag=1&page="
                    + momentPage;
            // A null response marks the task as offline; a response whose JSON lacks an expected
            // key only logs the exception and keeps whatever rows were added before it.
            JSONObject json = jp.makeHttpRequest(url, "GET", myparams);
            if (json == null) {
                Net = false;
            } else {
                try {
                    JSONObject data = json.getJSONObject("data");
                    formhash = data.getString("formhash");
                    momentNextPage = data.getString("nextpage");
                    spacebgimage = CommonUtil.SERVER_IP
                            + data.getString("spacebgimage");
                    JSONArray array = data.getJSONArray("list");
                    // The first page starts with a marker row whose "index" is "0", while every
                    // real post row gets "index" "1", letting the adapter tell the two apart.
                    if (index == 1) {// 加号格子只在第一页
                        momentList.add(new HashMap<String, Object>(Collections.singletonMap("index", "0")));
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json_data = array.getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("index", "1");
                        map.put("tid", json_data.get("tid"));
                        map.put("subject", json_data.get("subject"));
                        map.put("subjectnoempty", json_data.get("subjectnoempty"));
                        map.put("image", CommonUtil.SERVER_IP
                                + json_data.get("image"));
                        momentList.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only a non-null response reaches the view updates; otherwise the offline notice is
            // shown and the grid is left as it was.
            if (Net) {
                // The space background comes from the same response and is fetched again on every
                // page load.
                cImageLoader.loadImage(spacebgimage, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        index_image.setImageResource(R.drawable.welcome_bg);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // A successful load shows the image blurred with radius 6 behind all the
                        // pages; a failed load falls back to the bundled welcome background.
                        index_image.setImageBitmap(commonUtil.fastblur(loadedImage, 6));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                // A first-page load replaces the adapter, which drops any rows appended earlier,
                // while later pages extend the adapter's own list in place.
                if (index == 1) {
                    // A size of 1 means only the marker row was added and the server returned no
                    // posts, so the empty-state view is shown.
                    if (momentList.size() == 1) {
                        moment_list_nodata.setVisibility(View.VISIBLE);
                    } else {
                        moment_list_nodata.setVisibility(View.GONE);
                    }
                    momentAdapter = new MomentAdapter(IndexActivity.this,
                            momentList);
                    moment_list_gridview.setAdapter(momentAdapter);
                } else {
                    // Appending to the adapter's list, not to momentList, is what keeps earlier
                    // pages visible after the field is replaced by the next task.
                    momentAdapter.mList.addAll(momentList);
                    momentAdapter.notifyDataSetChanged();
                }
            } else {
                commonUtil.nonet();
            }

        }
    }

    /**
     * Loads the next post page when the grid comes to rest at its end.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: first visible 10 and 6 visible give 16; with 16 items in the grid the bottom is
        // showing, so another page may be requested.
        if (scrollState == SCROLL_STATE_IDLE
                && lastItemIndex == view.getCount()) {
            if (index_viewpager.getCurrentItem() == 2) {
                // The request also requires the grid page to be the current page and the last
                // response to have reported "nextpage" as "1".
                if (momentNextPage.equals("1")) {
                    if (commonUtil.isNetworkAvailable()) {
                        new GetMyMoment(2).execute();
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Only this value is kept; the other scroll counts are not stored.
        lastItemIndex = firstVisibleItem + visibleItemCount;
    }

    // 获取用户的通知信息
    class GetNotice extends AsyncTask<String, String, String> {
        /**
         * Fetches the unread-notice count for the profile page badge.
         */
        private boolean Net = true;

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> myparams = new ArrayList<NameValuePair>();
            String url = CommonUtil.SERVER_IP
                    + "api/appxq/myprompt.php?op=getcountnew&v=2";
            JSONObject json = jp.makeHttpRequest(url, "GET", myparams);
            if (json == null) {
                Net = false;
            } else {
                try {
                    JSONObject data = json.getJSONObject("data");
                    // The count is kept as the server's string, so the badge check below compares
                    // text, not a number.
                    noticeCount = data.getString("countnewnotice");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (Net) {
                // Exactly "0" hides the new-notice marker; any other string, including a missing
                // or non-numeric one, shows it.
                if (noticeCount.equals("0")) {
                    my_notice_new.setVisibility(View.GONE);
                } else {
                    my_notice_new.setVisibility(View.VISIBLE);
                }
            } else {
                commonUtil.nonet();
            }
        }
    }

    // 获取收藏列表
    class GetCollection extends AsyncTask<String, String, String> {
        /**
         * Same index and Net meaning as GetMyMoment, applied to the collection list and its paging
         * field.
         */
        private int index = 0;
        private boolean Net = true;

        public GetCollection(int index) {
            this.index = index;
        }

        @Override
        protected String doInBackground(String... params) {
            // index 1 restarts at page 1 for a refresh, any other value advances collectionPage by
            // one for load-more.
            if (index == 1) {
                collectionPage = 1;
            } else {
                collectionPage = collectionPage + 1;
            }
            // Per-request list, handled in onPostExecute the same way as the post rows.
            collectionList = new ArrayList<Map<String, Object>>();
            List<NameValuePair> myparams = new ArrayList<NameValuePair>();
            String url = CommonUtil.SERVER_IP
                    + "forum.php?mod=collection&op=my&appflag=1&page="
                    + collectionPage;
            JSONObject json = jp.makeHttpRequest(url, "GET", myparams);
            if (json == null) {
                Net = false;
            } else {
                try {
                    JSONObject data = json.getJSONObject("data");
                    formhash = data.getString("formhash");
                    collectionNextPage = data.getString("nextpage");
                    JSONArray array = data.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json_data = array.getJSONObject(i);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("ctid", json_data.get("ctid"));
                        map.put("name", json_data.get("name"));
                        // Builds the summary line from two counts; for example threadnum 12 and
                        // follownum 3 give "12个瞬间·3个成员".
                        map.put("message", json_data.get("threadnum") + "个瞬间·"
                                + json_data.get("follownum") + "个成员");
                        map.put("icon",
                                CommonUtil.SERVER_IP + json_data.get("icon"));
                        map.put("banner",
                                CommonUtil.SERVER_IP + json_data.get("banner"));
                        collectionList.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (Net) {
                // Unlike the posts there is no marker row, so an empty result with index 1 shows
                // the empty-state layout.
                if (index == 1) {
                    if (collectionList.size() == 0) {
                        collection_list_nodata.setVisibility(View.VISIBLE);
                    } else {
                        collection_list_nodata.setVisibility(View.GONE);
                    }
                    collectionAdapter = new CollectionAdapter(
                            IndexActivity.this, collectionList);
                    collection_list_listview.setAdapter(collectionAdapter);
                    // Only the index 1 path ends the pull-to-refresh state, since only onRefresh
                    // starts a task with that index.
                    collection_list_listview.onRefreshComplete();
                    // The list is told true when "nextpage" is "0" and false for any other value,
                    // on both the refresh and the append path.
                    if (collectionNextPage.equals("0")) {
                        collection_list_listview
                                .onLoadMoreComplete(true);
                    } else {
                        collection_list_listview
                                .onLoadMoreComplete(false);
                    }
                } else {
                    // Later pages extend the adapter's list so earlier collections stay in view.
                    collectionAdapter.mList.addAll(collectionList);
                    collectionAdapter.notifyDataSetChanged();
                    if (collectionNextPage.equals("0")) {
                        collection_list_listview
                                .onLoadMoreComplete(true);
                    } else {
                        collection_list_listview
                                .onLoadMoreComplete(false);
                    }
                }
            } else {
                commonUtil.nonet();
            }
        }
    }

    // 请求版本更新信息
    class GetVersion extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> myparams = new ArrayList<NameValuePair>();
            String url = CommonUtil.SERVER_IP
                    + "";
            jp.makeHttpRequest(url, "GET", myparams);
            return null;
        }
    }

    /**
     * Pull-to-refresh reloads the collection list from page 1 and rebuilds its adapter; nothing
     * happens without a network.
     */
    @Override
    public void onRefresh() {
        if (commonUtil.isNetworkAvailable()) {
            new GetCollection(1).execute();
        }
    }

    @Override
    public void onLoadMore() {
        if (commonUtil.isNetworkAvailable()) {
            new GetCollection(2).execute();
        }
    }

    // 获取个人信息
    class GetMyInfo extends AsyncTask<String, String, String> {
        /**
         * Fetches the profile for the stored uid and fills the bio text on the profile page.
         */
        private boolean Net = true;

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> myparams = new ArrayList<NameValuePair>();
            String url = CommonUtil.SERVER_IP
                    + "home.php?mod=space&do=profile&uid=" + uid
                    + "&from=space&appflag=1";
            JSONObject json = jp.makeHttpRequest(url, "GET", myparams);
            if (json == null) {
                Net = false;
            } else {
                try {
                    // The bio is read from data.profile.bio.value; if any level is missing, the
                    // exception is logged and myInfo keeps its last value, which is then shown.
                    JSONObject data = json.getJSONObject("data");
                    JSONObject profile = data.getJSONObject("profile");
                    JSONObject bio = profile.getJSONObject("bio");
                    myInfo = bio.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (Net) {
                // This overwrites the text view even when a bio set by onActivityResult is already
                // shown, so whichever update runs last wins.
                my_info_text.setText(myInfo);
            } else {
                commonUtil.nonet();
            }
        }
    }
}
