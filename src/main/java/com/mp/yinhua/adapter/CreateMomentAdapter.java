/*
 * Backs a draggable list of moment entries, each a map whose "type", "message" and "path" values
 * choose between an image row, a collection row and a text row. getView inflates a new row on
 * every call, shows the parts that fit the entry's type, and wires click handlers that change
 * mList in place and then call notifyDataSetChanged. The public fields subject, CHANGE_IMAGE,
 * CLICK_POSITION and deleteAid hold state for the hosting screen: handlers set them before opening
 * AlbumActivity or the TuSdk editor, and the editor's finish callback reads CLICK_POSITION.
 * Dragging goes through reorderItems and setHideItem, and when the static STOP_STATE flag is set,
 * setHideItem also regroups the entries.
 */
package com.mp.yinhua.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.yinhua.R;
import com.mp.yinhua.fragment.CreateMomentAddCollection;
import com.mp.yinhua.imageutils.ImageLoader;
import com.mp.yinhua.utils.DragGridBaseAdapter;
import com.mp.yinhua.utils.MyApplication;
import com.mp.yinhua.utils.picture.AlbumActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent.TuSdkComponentDelegate;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;

/**
 * CreateMomentAdapter:创建瞬间Adapter。
 */
public class CreateMomentAdapter extends BaseAdapter  implements DragGridBaseAdapter{

    /**
     * Created again on each beautify tap, so openEditAdvanced can take its activity() when no
     * fragment is given.
     */
    TuSdkHelperComponent componentHelper;
    /**
     * Keeps the caller's list itself when it is non-empty, so changes show on both sides. Every
     * entry needs non-null "type" and "message" values, because getView calls toString on them.
     */
    public List<Map<String, Object>> mList;
    private LayoutInflater mInflater;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * -1 means no row is hidden; otherwise getView makes the row at this index invisible.
     */
    private int mHidePosition = -1;
    /**
     * Mirrors the title field of row 0 and is written back into it on each bind, so the typed
     * title survives the row being inflated again.
     */
    public String subject="";
    /**
     * Set to true when row 0's image button opens the album; nothing in this class resets it.
     */
    public boolean CHANGE_IMAGE=false;
    /**
     * Index of the row whose add-image, add-photo or beautify button was last tapped. The editor
     * callback indexes mList with it, so it must still point at the same entry when editing
     * finishes.
     */
    public int CLICK_POSITION=-1;
    /**
     * Gathers the non-empty "message" values of image entries that are deleted or replaced by an
     * edit, each followed by a comma. For example, deleting entries whose messages are "12" and
     * then "7" leaves "12,7,".
     */
    public String deleteAid="";

    public CreateMomentAdapter(Context context, List<Map<String, Object>> pList) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.imageLoader=ImageLoader.getInstance();

        // A null or empty list is swapped for a new ArrayList, so later additions do not reach an
        // empty list the caller passed in.
        if (pList != null && pList.size() > 0) {
            this.mList = pList;
        } else {
            this.mList = new ArrayList<Map<String, Object>>();
        }
    }

    @Override
    public int getCount() {
        return this.mList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the index, so ids shift whenever entries are removed or reordered.
        return position;
    }

    /**
     * Shared by every collection row and reassigned each time one is bound. Click listeners read
     * the field when they are clicked, so they act on the array that was parsed most recently.
     */
    private JSONArray collectionArray;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is ignored and a new row is inflated each time, so every bind attaches fresh
        // listeners and watchers.
        final View v = mInflater.inflate(R.layout.create_moment_item, null);
        RelativeLayout create_moment_item_image_layout=(RelativeLayout) v.findViewById(R.id.create_moment_item_image_layout);
        final RelativeLayout create_moment_item_add_layout=(RelativeLayout) v.findViewById(R.id.create_moment_item_add_layout);
        final RelativeLayout create_moment_item_add=(RelativeLayout) v.findViewById(R.id.create_moment_item_add);
        RelativeLayout create_moment_item_add_image=(RelativeLayout) v.findViewById(R.id.create_moment_item_add_image);
        RelativeLayout create_moment_item_add_photo=(RelativeLayout) v.findViewById(R.id.create_moment_item_add_photo);
        RelativeLayout create_moment_item_add_text=(RelativeLayout) v.findViewById(R.id.create_moment_item_add_text);
        final ImageView create_moment_item_bg=(ImageView) v.findViewById(R.id.create_moment_item_bg);
        ImageView create_moment_item_beautiful_image=(ImageView) v.findViewById(R.id.create_moment_item_beautiful_image);
        final ImageView create_moment_item_delete_image=(ImageView) v.findViewById(R.id.create_moment_item_delete_image);
        final EditText create_moment_item_message=(EditText)v.findViewById(R.id.create_moment_item_message);
        final LinearLayout create_moment_item_menu=(LinearLayout) v.findViewById(R.id.create_moment_item_menu);
        final EditText create_moment_item_title=(EditText)v.findViewById(R.id.create_moment_item_title);
        LinearLayout create_moment_item_collection=(LinearLayout) v.findViewById(R.id.create_moment_item_collection);
        // Any type other than "image" or "collection" falls through to the editable text branch
        // further down.
        if (this.mList.get(position).get("type").toString().equals("image")) {
            create_moment_item_image_layout.setVisibility(View.VISIBLE);
            create_moment_item_message.setVisibility(View.GONE);
            create_moment_item_collection.setVisibility(View.GONE);
            // Entries with a non-empty message load their path with the flag true. The beautify
            // handler likewise treats such entries as cached files named by the md5 of the path.
            if (!this.mList.get(position).get("message").toString().equals("")) {
                imageLoader.loadImage(this.mList.get(position).get("path").toString(), create_moment_item_bg,true);
            }else{
                imageLoader.loadImage(this.mList.get(position).get("path").toString(), create_moment_item_bg,false);
            }
            // Row 0 holds the title field, and its corner button opens the album to swap the image
            // instead of deleting the entry.
            if (position==0) {
                create_moment_item_title.setVisibility(View.VISIBLE);
                create_moment_item_title.setHintTextColor(Color.WHITE);
                create_moment_item_title.setText(subject);
                create_moment_item_delete_image.setImageResource(R.drawable.do_image);
                create_moment_item_delete_image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CHANGE_IMAGE=true;
                        context.startActivity(new Intent(context,
                                AlbumActivity.class));
                    }
                });

                // Copies the title into subject after every edit, so the text survives rebinding.
                create_moment_item_title.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        subject=create_moment_item_title.getText().toString();
                    }
                });

            }else{
                create_moment_item_title.setVisibility(View.GONE);
                create_moment_item_delete_image.setImageResource(R.drawable.do_delete);
                // Uses the position captured at bind time. The removal shifts later entries up,
                // and notifyDataSetChanged rebinds every row, which refreshes the captured
                // indexes.
                create_moment_item_delete_image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!mList.get(position).get("message").toString().equals("")){
                            deleteAid=deleteAid+mList.get(position).get("message").toString()+",";
                        }
                        mList.remove(position);
                        notifyDataSetChanged();
                    }
                });
            }

        }else if (this.mList.get(position).get("type").toString().equals("collection")) {
            create_moment_item_collection.setVisibility(View.VISIBLE);
            create_moment_item_image_layout.setVisibility(View.GONE);
            create_moment_item_message.setVisibility(View.GONE);
            // Clears the container before one view is added for each JSON element.
            create_moment_item_collection.removeAllViews();

            try {
                // The message holds a JSON array of objects with "ctid", plus "banner" and "name"
                // when ctid is not "0". A parse error is only printed, so the container may end up
                // empty or partly filled.
                collectionArray=new JSONArray(this.mList.get(position).get("message").toString());
                for (int i = 0; i < collectionArray.length(); i++) {
                    final JSONObject c = collectionArray.getJSONObject(i);
                    View item = mInflater.inflate(R.layout.create_moment_addcollection, null);
                    ImageView create_moment_addcollection_bg=(ImageView) item.findViewById(R.id.create_moment_addcollection_bg);
                    TextView create_moment_addcollection_name=(TextView)item.findViewById(R.id.create_moment_addcollection_name);
                    TextView create_moment_addcollection_message=(TextView)item.findViewById(R.id.create_moment_addcollection_message);
                    ImageView create_moment_addcollection_delete=(ImageView) item.findViewById(R.id.create_moment_addcollection_delete);
                    RelativeLayout create_moment_addcollection_item=(RelativeLayout)item.findViewById(R.id.create_moment_addcollection_item);
                    TextView create_moment_addcollection_add=(TextView)item.findViewById(R.id.create_moment_addcollection_add);
                    TextView create_moment_addcollection_text=(TextView)item.findViewById(R.id.create_moment_addcollection_text);
                    // A ctid of "0" is drawn as the add button. It passes the current array as the
                    // "jsonArray" extra with request code 666, so the result goes to the hosting
                    // activity's onActivityResult, and context must be an Activity.
                    if(c.getString("ctid").equals("0")){
                        create_moment_addcollection_item.setVisibility(View.GONE);
                        create_moment_addcollection_add.setVisibility(View.VISIBLE);
                        create_moment_addcollection_add.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent=new Intent(context,CreateMomentAddCollection.class);
                                intent.putExtra("jsonArray",collectionArray.toString());
                                ((Activity)context).startActivityForResult(intent, 666);
                            }
                        });
                    }else{
                        // The header text shows only on the first element of the array.
                        if (i==0) {
                            create_moment_addcollection_text.setVisibility(View.VISIBLE);
                        }else{
                            create_moment_addcollection_text.setVisibility(View.GONE);
                        }
                        create_moment_addcollection_item.setVisibility(View.VISIBLE);
                        create_moment_addcollection_add.setVisibility(View.GONE);
                        imageLoader.loadImage(c.getString("banner"), create_moment_addcollection_bg,true);
                        create_moment_addcollection_name.setText(c.getString("name"));
                        create_moment_addcollection_delete.setVisibility(View.VISIBLE);

                        // The loop index is copied into a final local so the listener can capture
                        // it.
                        final int collectionIndex=i;
                        create_moment_addcollection_delete.setOnClickListener(new OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {
                                // JSONArray.remove needs a newer API level, which is why NewApi is
                                // suppressed. The first collection entry in mList is then replaced
                                // by a new entry holding the shortened array, added at the end, so
                                // [collection, text] becomes [text, collection].
                                collectionArray.remove(collectionIndex);
                                // The break stops the index loop right after the list changes, so
                                // no later entry is read at a shifted index.
                                for (int i = 0; i < mList.size(); i++) {
                                    if(mList.get(i).get("type").equals("collection")){
                                        mList.remove(i);

                                        Map<String, Object> item2 = new HashMap<String, Object>();
                                        item2.put("type", "collection");
                                        item2.put("message",collectionArray.toString());
                                        item2.put("path","");
                                        mList.add(item2);

                                        notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        });
                    }
                    create_moment_item_collection.addView(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // In text rows the message is editable, and the collection container is made visible
            // but nothing is added to it here.
            create_moment_item_image_layout.setVisibility(View.GONE);
            create_moment_item_message.setVisibility(View.VISIBLE);
            create_moment_item_title.setVisibility(View.GONE);
            create_moment_item_collection.setVisibility(View.VISIBLE);
            create_moment_item_message.setText(mList.get(position).get("message").toString());
            // Puts the cursor after the existing text.
            create_moment_item_message.setSelection(mList.get(position).get("message").toString().length());
            create_moment_item_message.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Writes straight into the entry's map without calling notifyDataSetChanged,
                    // so typing does not rebind the list and close the keyboard.
                    mList.get(position).put("message", create_moment_item_message.getText().toString());
                }
            });
        }

        // Collection rows never show the add button. Every row starts with its menu hidden.
        if (!this.mList.get(position).get("type").toString().equals("collection")) {
            create_moment_item_add.setVisibility(View.VISIBLE);
            create_moment_item_menu.setVisibility(View.GONE);
        }else{
            create_moment_item_add.setVisibility(View.GONE);
            create_moment_item_menu.setVisibility(View.GONE);
        }

        // Tapping add swaps the button for the menu, and this lasts until the row is bound again.
        create_moment_item_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                create_moment_item_add.setVisibility(View.GONE);
                create_moment_item_menu.setVisibility(View.VISIBLE);
            }
        });

        // CLICK_POSITION is recorded before the album opens. The album is started without a
        // request code, so the host has to read the field itself.
        create_moment_item_add_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CLICK_POSITION=position;
                context.startActivity(new Intent(context,AlbumActivity.class));
            }
        });

        create_moment_item_add_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CLICK_POSITION=position;
                Intent intent=new Intent(context,AlbumActivity.class);
                // The flag is passed as the string "true", not as a boolean.
                intent.putExtra("camera","true");
                context.startActivity(intent);
            }
        });

        create_moment_item_add_text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new blank text entry goes right after the tapped row. Tapping it on index 2
                // of four entries puts it at index 3 and moves the old index 3 to 4.
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("type", "text");
                item.put("message", "");
                item.put("path","");
                mList.add(position+1, item);
                notifyDataSetChanged();
            }
        });

        create_moment_item_beautiful_image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper is created here because openEditAdvanced takes its activity when no
                // fragment is passed.
                componentHelper=new TuSdkHelperComponent((Activity)context);
                CLICK_POSITION=position;
                // A non-empty message means the image is read from the loader's disk cache file
                // keyed by the md5 of the path; otherwise the path is opened as a local file.
                if(!mList.get(position).get("message").toString().equals("")){
                    File f=imageLoader.getDiskCacheDir(context,imageLoader.md5(mList.get(position).get("path").toString()));
                    Bitmap b=BitmapHelper.getBitmap(f);
                    if(f.exists()){
                        TuSdkResult result = new TuSdkResult();
                        result.image=b;
                        openEditAdvanced(result, null, null);
                    }else{
                        MyApplication.ShowToast(context, "文件加载失败，请清理缓存");
                    }
                }else{
                    // If the file cannot be decoded, a toast is shown and the editor does not
                    // open.
                    Bitmap b= BitmapHelper.getBitmap(new File(mList.get(position).get("path").toString()));
                    if(b==null){
                        MyApplication.ShowToast(context, "图片获取失败");
                    }else{
                        TuSdkResult result = new TuSdkResult();
                        result.image=b;
                        openEditAdvanced(result, null, null);
                    }
                }
            }
        });


        // INVISIBLE keeps the cell's space, so the grid keeps its layout while that row is being
        // dragged.
        if (position == mHidePosition) {
            v.setVisibility(View.INVISIBLE);
        }
        // The row at index 1 always opens with its menu already expanded, which overrides the add
        // and menu settings made above.
        if (this.mList.size()>0&&position==1) {
            create_moment_item_add.setVisibility(View.GONE);
            create_moment_item_menu.setVisibility(View.VISIBLE);
        }
        // Row 0 never shows the add area.
        if(position==0){
            create_moment_item_add_layout.setVisibility(View.GONE);
        }else{
            create_moment_item_add_layout.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        // Moves the entry by adjacent swaps. For example, old 1 and new 3 swap (1,2) and then
        // (2,3), so the entry lands at 3 and the two entries after it move up one place. The cast
        // requires HashMap entries. No notification is sent here, so the list only refreshes at
        // the next setHideItem call.
        HashMap<String, Object> temp =(HashMap<String, Object>) mList.get(oldPosition);
        if(oldPosition < newPosition){
            for(int i=oldPosition; i<newPosition; i++){
                Collections.swap(mList, i, i+1);
            }
        }else if(oldPosition > newPosition){
            for(int i=oldPosition; i>newPosition; i--){
                Collections.swap(mList, i, i-1);
            }
        }
        mList.set(newPosition, temp);
    }

    /**
     * Static, so every instance shares it. The next setHideItem call on any instance uses it and
     * clears it.
     */
    public static boolean STOP_STATE = false;

    @Override
    public void setHideItem(int hidePosition) {
        // Every call refreshes the list, whether or not STOP_STATE is set.
        this.mHidePosition = hidePosition;
        if (STOP_STATE) {
            STOP_STATE = false;
            if(this.mList.size()>0){
                // If the first entry is text, the first image after it moves to the front so row 0
                // is an image. For example, [text, image, image] becomes [image, text, image]. If
                // there is no image, nothing changes.
                if(this.mList.get(0).get("type").toString().equals("text")){
                    for (int i = 1; i < this.mList.size(); i++) {
                        if(this.mList.get(i).get("type").toString().equals("image")){
                            Map<String, Object> item=this.mList.get(i);
                            this.mList.remove(i);
                            this.mList.add(0, item);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }else{
                    // Otherwise, if the last entry is not a collection, the first collection found
                    // from index 1 moves to the end. For example, [image, collection, text]
                    // becomes [image, text, collection].
                    if(!this.mList.get(this.mList.size()-1).get("type").toString().equals("collection")){
                        for (int i = 1; i < this.mList.size(); i++) {
                            if(this.mList.get(i).get("type").toString().equals("collection")){
                                Map<String, Object> item=this.mList.get(i);
                                this.mList.remove(i);
                                this.mList.add(item);
                                notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }else {
            notifyDataSetChanged();
        }
    }

    private void openEditAdvanced(
            final TuSdkResult result,
            final Error error,
            final TuFragment lastFragment
    )
    {
        // Without a result, or with an error, the editor is not opened.
        if (result == null || error != null) return;

        TuSdkComponentDelegate delegate = new TuSdkComponentDelegate()
        {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error,
                                            TuFragment lastFragment) {
                // Runs when editing finishes. It points the entry at the edited file, records a
                // non-empty message in deleteAid and clears the message, so later binds load the
                // path with the flag false and beautify opens the path directly.
                mList.get(CLICK_POSITION).put("path", result.imageFile.toString());
                if(!mList.get(CLICK_POSITION).get("message").toString().equals("")){
                    deleteAid=deleteAid+mList.get(CLICK_POSITION).get("message").toString()+",";
                }
                mList.get(CLICK_POSITION).put("message","");
                notifyDataSetChanged();
            }
        };

        TuEditComponent component = null;

        // Both callers in this class pass null, so the editor is always opened from the helper's
        // activity.
        if (lastFragment == null) {
            component = TuSdkGeeV1.editCommponent(componentHelper.activity(), delegate);
        } else {
            component = TuSdkGeeV1.editCommponent(lastFragment, delegate);
        }
        // The edited image is not saved to the album; it goes to a temporary file, and the
        // callback reads result.imageFile for the new path.
        component.componentOption().editEntryOption().setSaveToAlbum(false);
        component.componentOption().editEntryOption().setSaveToTemp(true);


        // Auto dismiss closes the editor when it finishes, before the delegate's changes are
        // shown.
        component.setImage(result.image).setImageSqlInfo(result.imageSqlInfo)
                .setTempFilePath(result.imageFile).setAutoDismissWhenCompleted(true).showComponent();

    }

    /**
     * Rows for AddCollectionAdapter. Each map needs "ctid", plus "banner" and "name" when ctid is
     * not "0".
     */
    private List<Map<String, String>> cList;

    /**
     * Lists collections with the same layout as the collection rows in getView, but reuses views
     * through a holder.
     */
    private class AddCollectionAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return cList.size();
        }

        @Override
        public Object getItem(int position) {
            return cList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=null;

            // Views are looked up once per inflated row and kept in the tag, so recycled rows skip
            // findViewById.
            if(convertView==null){
                holder=new ViewHolder();
                convertView=mInflater.inflate(R.layout.create_moment_addcollection, null);
                holder.create_moment_addcollection_bg=(ImageView) convertView.findViewById(R.id.create_moment_addcollection_bg);
                holder.create_moment_addcollection_name=(TextView)convertView.findViewById(R.id.create_moment_addcollection_name);
                holder.create_moment_addcollection_message=(TextView)convertView.findViewById(R.id.create_moment_addcollection_message);
                holder.create_moment_addcollection_delete=(ImageView) convertView.findViewById(R.id.create_moment_addcollection_delete);
                holder.create_moment_addcollection_item=(RelativeLayout)convertView.findViewById(R.id.create_moment_addcollection_item);
                holder.create_moment_addcollection_add=(TextView)convertView.findViewById(R.id.create_moment_addcollection_add);
                holder.create_moment_addcollection_text=(TextView)convertView.findViewById(R.id.create_moment_addcollection_text);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            // A ctid of "0" is the add placeholder. Unlike getView, it starts the picker without
            // the "jsonArray" extra.
            if(cList.get(position).get("ctid").toString().equals("0")){
                holder.create_moment_addcollection_item.setVisibility(View.GONE);
                holder.create_moment_addcollection_add.setVisibility(View.VISIBLE);

                holder.create_moment_addcollection_add.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(context,CreateMomentAddCollection.class);
                        ((Activity)context).startActivityForResult(intent, 666);
                    }
                });
            }else{
                if (position==0) {
                    holder.create_moment_addcollection_text.setVisibility(View.VISIBLE);
                }else{
                    holder.create_moment_addcollection_text.setVisibility(View.GONE);
                }
                holder.create_moment_addcollection_item.setVisibility(View.VISIBLE);
                holder.create_moment_addcollection_add.setVisibility(View.GONE);
                imageLoader.loadImage(cList.get(position).get("banner").toString(), holder.create_moment_addcollection_bg,true);
                // The name is parsed as HTML here, while getView sets it as plain text.
                holder.create_moment_addcollection_name.setText(Html.fromHtml(cList.get(position).get("name").toString()));
                holder.create_moment_addcollection_delete.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Caches one row's views so a recycled row can be filled again without new lookups.
         */
        public final class ViewHolder{
            private ImageView create_moment_addcollection_bg;
            private TextView create_moment_addcollection_name;
            private TextView create_moment_addcollection_message;
            private ImageView create_moment_addcollection_delete;
            private RelativeLayout create_moment_addcollection_item;
            private TextView create_moment_addcollection_add;
            private TextView create_moment_addcollection_text;
            private RelativeLayout create_moment_item_add_layout;
        }
    }
}
