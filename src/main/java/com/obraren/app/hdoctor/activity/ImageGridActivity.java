/*
 * Shows a record's sign images in a grid and lets the user add local photos, compress them and
 * upload them. initData sends a request whose reply reaches requestHandler, which stores mSignInfo
 * and fills imageUrls from the record's image list. Picked photos are appended to several parallel
 * lists, and imageUrls is then rebuilt from imagePathArray. The upload button runs compressMore,
 * which compresses the picked paths one after another and passes the results to
 * uploadFilesToServer. A successful upload calls refreshSignDataFromServer, which empties the
 * local lists and repeats the request; a back press while the progress dialog shows sets
 * bCancelUpload and cancels the pending post.
 */
package com.obraren.app.hdoctor.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obraren.app.hdoctor.HttpRestClient.ClientResponse;
import com.obraren.app.hdoctor.HttpRestClient.HDoctorRestClientUsage;
import com.obraren.app.hdoctor.R;
import com.obraren.app.hdoctor.entity.SignInfo;
import com.obraren.app.hdoctor.utils.ConstantValue;
import com.obraren.app.hdoctor.utils.ImageUtil;
import com.obraren.app.hdoctor.utils.MessageTypeConfig;
import com.obraren.app.hdoctor.utils.PermissionUtils;
import com.obraren.app.hdoctor.utils.SpUtil;
import com.obraren.app.hdoctor.utils.ToastUtil;
import com.obraren.app.hdoctor.view.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;
import org.xutils.http.body.MultipartBody;
import org.xutils.x;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class ImageGridActivity extends Activity {


    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected static final String tag = "ImageGridActivity";

    private DisplayImageOptions options;
    /**
     * Set by requestHandler from the "signinfo" entry of a successful reply. Uploads return early
     * while it is null, and its object id is sent with each upload.
     */
    private SignInfo mSignInfo =null;
    private Activity mContext =null;

    private List<String> imagePathArray = new ArrayList<String>();
    private  ImageAdapter mImageAdapter= new ImageAdapter();
    private TextView tv_upload;
    private FloatingActionButton fab;
    /**
     * Holds one File per locally added image. Its size is checked against the pick limit and
     * decides whether the delete buttons and the upload button show.
     */
    private List<File> fileLists = new ArrayList<File>();
    Uri cameraUri ;
    String imagePaths;
    private ProgressDialog mProgressDialog;
    /**
     * Cleared when the upload button is pressed and set by a back press while the progress dialog
     * shows. compressMore checks it after each compressed image to stop the chain.
     */
    private boolean bCancelUpload;
    /**
     * Handle of the running xUtils post, kept so a back press can cancel it; it is nulled after
     * cancelling.
     */
    private org.xutils.common.Callback.Cancelable mUploadCancelable;


    private RelativeLayout mNoDataLayout,mLoadingLayout;
    private ImageView mLoadingImage;
    private AnimationDrawable mLoadingAnim;
    private ImageButton backBtn;
    private GridView gridView;

    /**
     * The grid's data. It is null until the first data arrives, and getCount then returns 0. After
     * that it holds either the server image URLs or a copy of imagePathArray, whichever was
     * assigned last.
     */
    private ArrayList<String> imageUrls;
    /**
     * Raw picker paths in pick order. These, not fileLists, are what the upload button compresses
     * and sends.
     */
    private ArrayList<String> mPhotosPathList = new ArrayList<String>();
    /**
     * Compressed file paths of the current upload. It is replaced by the task chain's list once
     * every image has been compressed.
     */
    private ArrayList<String> mNewList = new ArrayList<String>();
    private String mUploadUrl ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_grid);

        mContext =this;
        // initUI runs before initData because the reply to initData's request is handled by
        // requestHandler, which uses the views, the add button and the loading animation looked up
        // in initUI.
        initUI();
        initData();
    }

    private void initUI() {
        options = ImageUtil.getDisplayOptions(R.drawable.default_sign_image);

        mNoDataLayout = (RelativeLayout)findViewById(R.id.layout_no_data);
        mLoadingImage = (ImageView)findViewById(R.id.iv_animation);
        // The loading image's background must be an AnimationDrawable, or this cast throws.
        mLoadingAnim = (AnimationDrawable)mLoadingImage.getBackground();
        mLoadingLayout = (RelativeLayout)findViewById(R.id.layout_animation);
        // The loading animation only starts if it isn't already showing.
        if(View.GONE == mLoadingLayout.getVisibility()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mLoadingAnim.start();
        }
        backBtn = (ImageButton)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gridView = (GridView) findViewById(R.id.gridview);
        // The adapter reads imageUrls at draw time, so the grid stays empty until a list is
        // assigned and notifyDataSetChanged is called.
        gridView.setAdapter(mImageAdapter);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's photo limit is what remains of the overall cap. If the cap were 9
                // and 3 files were already added, maxCount would be 6. At or above the cap, only a
                // hint toast shows.
                int count = fileLists.size();
                if (count >= ConstantValue.MAX_SIGN_PIC_UPLOAD_COUNT)
                {
                    String strMaxHint =  String.format(getResources().getString(R.string.sign_image_max_hint),ConstantValue.MAX_SIGN_PIC_UPLOAD_COUNT);
                    ToastUtil.show(mContext,strMaxHint);
                }
                else
                {
                    int maxCount = ConstantValue.MAX_SIGN_PIC_UPLOAD_COUNT - count;
                    PhotoPicker.builder()
                            .setPhotoCount(maxCount)
                            .setShowCamera(true)
                            .setShowGif(true)
                            .setPreviewEnabled(false)
                            .start(mContext, PhotoPicker.REQUEST_CODE);
                }
            }
        });

        tv_upload = (TextView)findViewById(R.id.tv_upload);
        tv_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier cancel so the new compression chain can run to the upload.
                bCancelUpload = false;
                compressMore(mPhotosPathList);
            }
        });
    }

    private void initData() {

        // The sign info query URL comes from the starting intent. The reply arrives later as a
        // message to requestHandler.
        Bundle bundle=this.getIntent().getExtras();
        String url = bundle.getString(ConstantValue.Extra.QUERY_SIGN_INFO);
        HDoctorRestClientUsage.getSignInfo(url,requestHandler);

        String base ="http://app-server.example";
        // A saved "testUrl" preference longer than one character replaces the built-in base
        // address. In either case the upload endpoint path is appended to the base.
        String testUrl = SpUtil.getString(mContext,"testUrl","");
        if(testUrl.length() > 1 )
            base=testUrl;

        mUploadUrl = base + ConstantValue.SIGN_IMAGE_UPLOAD_URL;
    }



    /**
     * Copies imageUrls into an array so the pager receives every image currently in the grid along
     * with the tapped index.
     */
    private void startImagePagerActivity(int position) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        int count = imageUrls.size();
        String[] images = new String[count];
        for(int i=0;i<count;i++){
            images[i] = imageUrls.get(i);
        }
        intent.putExtra(ConstantValue.Extra.IMAGES, images);
        intent.putExtra(ConstantValue.Extra.IMAGE_POSITION, position);
        startActivity(intent);
    }

    private void deleteImage(int position) {

        // imageUrls, fileLists, imagePathArray and mPhotosPathList are removed at the same index, so
        // they must stay in the same order.
        imageUrls.remove(position);
        mPhotosPathList.remove(position);
        fileLists.remove(position);
        imagePathArray.remove(position);
        // Once no local files remain, the upload button is hidden. The adapter refresh also hides
        // the delete buttons, since their visibility depends on fileLists.
        if(fileLists.size() == 0)
        {
           tv_upload.setVisibility(View.INVISIBLE);
        }
        mImageAdapter.notifyDataSetChanged();
    }
    /**
     * Adapter over imageUrls. getItem returns null, so everything works from the position alone.
     */
    public class ImageAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final RelativeLayout imageLayout;
            ImageView imageView;
            ImageButton deleteBtn;
            // Click listeners are attached only when a cell is inflated, so the position is kept
            // in the view tags as a string and rewritten on every bind. The listeners parse the
            // tag at click time, so a recycled cell acts on its current position.
            if (convertView == null) {
                imageLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
                imageView = (ImageView) imageLayout.findViewById(R.id.image);
                imageView.setTag(Integer.toString(position));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.valueOf((String) v.getTag());
                        startImagePagerActivity(position);
                    }
                });
                deleteBtn = (ImageButton) imageLayout.findViewById(R.id.deleteBtn);
                deleteBtn.setTag(Integer.toString(position));
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.valueOf((String) v.getTag());
                        deleteImage(position);
                    }
                });

            }else
            {
                 // A recycled cell keeps the listeners it got at inflation; only its tags change
                 // below.
                 imageLayout = (RelativeLayout) convertView;

                 imageView = (ImageView)imageLayout.findViewById(R.id.image);
                 imageView.setTag(Integer.toString(position));
                 deleteBtn = (ImageButton) imageLayout.findViewById(R.id.deleteBtn);
                 deleteBtn.setTag(Integer.toString(position));
            }

            imageView.setImageResource(R.drawable.default_sign_image);// 设置图片显示的缺省值,为了减少图片加载时间空白
            // Delete buttons show only while local files exist, so server images loaded by
            // showSignImage have no visible delete button.
            if (fileLists.size() > 0)
                deleteBtn.setVisibility(View.VISIBLE);
            else
                deleteBtn.setVisibility(View.INVISIBLE);

            imageLoader.displayImage(imageUrls.get(position), imageView, options);// 加载图片

            return imageLayout;
        }
    }

    /**
     * Offers gallery or camera in a custom dialog, and each branch dismisses the dialog. The
     * camera branch first checks the camera and storage permissions and opens the settings screen
     * when lacksPermissions reports true.
     */
    protected void uploadImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View content = View.inflate(mContext, R.layout.dialog_image_upload, null);
        builder.setView(content);
        final AlertDialog dialog = builder.show();
        ImageButton galaryBtn = (ImageButton) content.findViewById(R.id.fromGalary);
        galaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhotoFromGallery();
                dialog.dismiss();
            }
        });
        ImageButton cameraBtn = (ImageButton) content.findViewById(R.id.fromCamera);
        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] PERMISSIONS_STORAGE = {Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                boolean bPermissions = PermissionUtils.lacksPermissions(mContext,PERMISSIONS_STORAGE);
                if(bPermissions == true)
                {
                    dialog.dismiss();
                    PermissionUtils.openSettingActivity(mContext,getResources().getString(R.string.lacksPermissions_hint));
                }else {
                    takePhotoFromCamera();
                    dialog.dismiss();
                }
            }
        });

    }


    private void takePhotoFromCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture gets a unique name from the current time in milliseconds, in a temp folder
        // on external storage. The file's Uri is kept in cameraUri for the result handler.
        imagePaths = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp/" + System.currentTimeMillis() + ".jpg";
        File vFile = new File(imagePaths);

        // For a new path, the parent folders are created. If a file already exists at the path, it
        // is deleted so the camera writes a fresh one.
        if (!vFile.exists()) {
            File vDirPath = vFile.getParentFile();
            vDirPath.mkdirs();
        } else {
            if (vFile.exists())
                vFile.delete();
        }

        cameraUri = Uri.fromFile(vFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // The request code is matched in onActivityResult.
        startActivityForResult(Intent.createChooser(cameraIntent, "Image Browser"), ConstantValue.REQUEST_UPLOAD_FILE_FROM_CAMERA_CODE);

    }

    /**
     * Opens the same PhotoPicker as the floating button, with the same cap check against
     * fileLists.
     */
    private void takePhotoFromGallery() {
        int count = fileLists.size();
        if (count >= ConstantValue.MAX_SIGN_PIC_UPLOAD_COUNT)
        {
            String strMaxHint =  String.format(getResources().getString(R.string.sign_image_max_hint),ConstantValue.MAX_SIGN_PIC_UPLOAD_COUNT);
            ToastUtil.show(mContext,strMaxHint);
        }
        else
        {
            int maxCount = ConstantValue.MAX_SIGN_PIC_UPLOAD_COUNT - count;
            PhotoPicker.builder()
                    .setPhotoCount(maxCount)
                    .setShowCamera(true)
                    .setShowGif(true)
                    .setPreviewEnabled(false)
                    .start(this, PhotoPicker.REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results other than RESULT_OK are ignored. Each branch appends to the local lists and
        // replaces imageUrls with a fresh copy of imagePathArray, so the grid then shows only
        // local images.
        if (resultCode == RESULT_OK) {
            if (requestCode == ConstantValue.REQUEST_UPLOAD_FILE_FROM_GALLERY_CODE)
            {
                // This branch adds the returned content URI only to imagePathArray; fileLists and
                // mPhotosPathList are left unchanged.
                Uri result = intent == null ? null : intent.getData();
                if (result != null) {

                    imagePathArray.add(result.toString());
                    int imagePathArrayCount =imagePathArray.size();
                    imageUrls = new ArrayList<>();
                    for( int i =0 ;i < imagePathArrayCount; i++)
                        imageUrls.add(imagePathArray.get(i));

                    mImageAdapter.notifyDataSetChanged();
                }
            }
            else if (requestCode == ConstantValue.REQUEST_UPLOAD_FILE_FROM_CAMERA_CODE)
            {
                // If the capture file is absent, cameraUri is reset to an empty Uri and nothing is
                // added.
                File file = new File(cameraUri.getPath());
                if (!file.exists()) {
                    cameraUri = Uri.parse("");
                }
                else
                {
                    fileLists.add(file);

                    imagePathArray.add("file://"+file.getPath());
                    int imagePathArrayCount =imagePathArray.size();
                    imageUrls = new ArrayList<>();
                    for( int i =0 ;i < imagePathArrayCount; i++)
                        imageUrls.add(imagePathArray.get(i));

                    mImageAdapter.notifyDataSetChanged();
                }
            }
            else if (requestCode == PhotoPicker.REQUEST_CODE)
            {
                if(intent != null)
                {
                    // Each selected path goes into mPhotosPathList, fileLists and imagePathArray
                    // in the same loop pass, so one pick lands at the same index in all three.
                    ArrayList<String> photos  = intent.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
                    for (int i = 0; i < photos.size(); i++) {
                        mPhotosPathList.add(photos.get(i));
                        fileLists.add(new File(photos.get(i)));
                        imagePathArray.add("file://"+photos.get(i));

                    }

                    int imagePathArrayCount =imagePathArray.size();
                    imageUrls = new ArrayList<>();
                    for( int i =0 ;i < imagePathArrayCount; i++)
                        imageUrls.add(imagePathArray.get(i));

                    // Once photos are added, the upload button shows and the no-data layout is
                    // hidden.
                    if (fileLists.size() > 0)
                    {
                        tv_upload.setVisibility(View.VISIBLE);
                        mNoDataLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                       tv_upload.setVisibility(View.INVISIBLE);
                    }

                    mImageAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The dialog is created once with dialogCallBack and then reused. The isShowing check keeps
     * the calls from compressMore and from the upload's onStarted from showing it twice.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(ImageGridActivity.this, getString(R.string.sign_image_upload), dialogCallBack);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

    }
    /**
     * Progress is reset to 0 before dismissing, so the next upload starts from an empty bar.
     */
    private void cancelProgressDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setProgress(0);
            mProgressDialog.dismiss();
        }
    }
    /**
     * Runs when the progress dialog reports a back key and does the same as onKeyDown. It sets the
     * cancel flag before dismissing the dialog, so the compression chain stops as well as the
     * post.
     */
    private ProgressDialog.DialogCallBack dialogCallBack = new ProgressDialog.DialogCallBack() {
        @Override
        public void onBackKeyDown() {
            if (mProgressDialog != null && mProgressDialog.isShowing())
            {
                bCancelUpload = true;
                cancelProgressDialog();
                if(mUploadCancelable !=null)
                {
                    mUploadCancelable.cancel();
                    mUploadCancelable =null;
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;

        // Back is consumed only while the progress dialog shows: it sets the cancel flag, closes
        // the dialog and cancels any running post. Otherwise the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && (mProgressDialog != null) && mProgressDialog.isShowing() == true)
        {
            bCancelUpload = true;
            cancelProgressDialog();

            if(mUploadCancelable !=null)
            {
                mUploadCancelable.cancel();
                mUploadCancelable = null;
            }
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
    /**
     * Sends one multipart POST with the record's obj_id and every path that exists as a file, all
     * under the same signpic field name. Missing files are skipped. Nothing is sent when sign info
     * is null or the list is empty.
     */
    private void uploadFilesToServer(ArrayList<String> strFilePath)
    {
        if(mSignInfo ==null)
            return;

        if(strFilePath.size() ==0)
            return;

        String strObjId = mSignInfo.getObjid();
        RequestParams params = new RequestParams(mUploadUrl);
        List<KeyValue> list = new ArrayList<KeyValue>();
        list.add(new KeyValue("obj_id", strObjId));

        for(int i = 0; i < strFilePath.size(); i++)
        {
            File file = new File(strFilePath.get(i));
            if (file.exists())
            {
                list.add(new KeyValue("signpic", file));
            }
        }

        MultipartBody multipartBody = new MultipartBody(list, "UTF-8");
        params.setRequestBody(multipartBody);
        params.setMultipart(true);
        // The connect timeout is 20 seconds and the read timeout is 30 seconds.
        params.setConnectTimeout(20000);
        params.setReadTimeout(30000);
        mUploadCancelable = x.http().post(params, new org.xutils.common.Callback.ProgressCallback<String>() {
            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                // The dialog is normally already showing from compressMore.
                showProgressDialog();
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                if (mProgressDialog != null)
                {
                    // Progress is the percentage of bytes sent. For example, 512 of 2048 bytes
                    // gives 25.
                    int progress = (int)((float)current/(float)total * 100);
                    mProgressDialog.setProgress(progress);
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void onSuccess(String result) {

                // 成功获取数据
                JSONObject obj = null;
                // The success toast shows only when the reply parses as JSON, but the refresh
                // below runs in either case.
                try {
                    obj = new JSONObject(result);
                    Toast.makeText(mContext, getResources().getString(R.string.upload_success), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();

                }

               // Reloads from the server, which also clears the local lists so uploaded photos are
               // not sent again.
               refreshSignDataFromServer();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(mContext, "错误:"+ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

                // Closes the progress dialog once the request ends.
                cancelProgressDialog();
            }
        });
    }
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the activity,
     * so replies are handled on the main thread.
     */
    Handler requestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // sign info request result
                case MessageTypeConfig.GetSignInfoMsg.MSGTYPE_GET_INFO:

                    // The loading animation stops whatever the outcome of the request.
                    if(mLoadingLayout.getVisibility() == View.VISIBLE) {
                        mLoadingAnim.stop();
                        mLoadingLayout.setVisibility(View.GONE);
                    }

                    ClientResponse response = (ClientResponse)msg.obj;
                    ClientResponse.ResponseCode responseCode = response.getResponseCode();

                    if (responseCode == ClientResponse.ResponseCode.Succeed) {

                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> obj = (HashMap<String, Object>)response.getObj();

                        // A successful reply holds the record under "signinfo". When that entry is
                        // null, the no-data layout shows and the add button keeps its current
                        // visibility.
                        mSignInfo = (SignInfo)obj.get("signinfo");
                        if(mSignInfo !=null)
                        {
                            fab.setVisibility(View.VISIBLE);
                            mNoDataLayout.setVisibility(View.GONE);
                            showSignImage();
                        }
                        else
                            mNoDataLayout.setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        mNoDataLayout.setVisibility(View.VISIBLE);
                        ToastUtil.show(ImageGridActivity.this,getString(R.string.network_not_available));
                    }
                    break;

            }
        }
    };

    /**
     * Needs a sign images string longer than one character. A value such as "[]" passes and gives
     * an empty grid, while null, empty or one-character values show the no-data layout. Each entry
     * is appended to getWtxFile, so an entry "a.jpg" becomes that prefix followed by a.jpg.
     */
    private void showSignImage()
    {
        JSONArray imageJsonArray ;
        try {
            String strImages = mSignInfo.getSignImages();

            if(strImages !=null && strImages.length()>1)
            {
                imageJsonArray = new JSONArray(mSignInfo.getSignImages());

                int count = imageJsonArray.length();
                imageUrls = new ArrayList<>();
                for (int i = 0; i < count; i++)
                {
                    String imageName = imageJsonArray.get(i).toString();
                    imageUrls.add(mSignInfo.getWtxFile()+imageName);
                }

                mImageAdapter.notifyDataSetChanged();
            }else
                mNoDataLayout.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
            mNoDataLayout.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Builds one Task per path and runs them one at a time. Only the first task is posted here,
     * and each successful compression posts the next, so Luban never works on two images at once.
     * The compressed paths collect in newList in input order and are uploaded after the last one.
     */
    private void compressMore(List<String> pathList) {

            // The list is final and local so the Task callbacks can share it. Popping removes each
            // task as it is scheduled.
            final LinkedList<Runnable> taskList = new LinkedList<>();
            final ArrayList<String> newList = new ArrayList<>();
            final Handler handler = new Handler();
            // Emptied before the chain starts; it is reassigned only when every image compresses
            // successfully.
            mNewList.clear();
            showProgressDialog();

            for (String path : pathList) {
                // Compresses one image, then starts the next task or uploads when all are done
                class Task implements Runnable {

                    String path;

                    Task(String path) {
                        this.path = path;
                    }

                    @Override
                    public void run() {

                        Luban.with(mContext)
                                .load(new File(path))
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(File file) {

                                        // A cancel during compression empties the remaining tasks
                                        // and drops this result, so no upload follows. The back
                                        // handler has already closed the dialog.
                                        if(bCancelUpload == true)
                                        {
                                            taskList.clear();
                                            mNewList.clear();
                                        }else {
                                            newList.add(file.getPath());

                                            // The next task is posted to the handler rather than
                                            // run directly, so it starts after this callback
                                            // returns.
                                            if (!taskList.isEmpty()) {
                                                Runnable runnable = taskList.pop();
                                                handler.post(runnable);
                                            } else {

                                                // After the last image, mNewList takes the whole
                                                // compressed list; for example, three picked paths
                                                // give three compressed paths, uploaded in one
                                                // request.
                                                mNewList = newList;
                                                uploadFilesToServer(mNewList);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // 有一张图片压缩失败就结束本次上传，关闭进度框并提示
                                        cancelProgressDialog();
                                        Toast.makeText(mContext, "错误:"+e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }).launch();
                    }
                }

                // Tasks are queued in pathList order, so the upload keeps the pick order.
                taskList.add(new Task(path));
            }

            // Starts the chain with the first task; the rest are posted one by one from onSuccess.
            handler.post(taskList.pop());
    }

    private void refreshSignDataFromServer()
    {
        // The upload and add buttons are hidden and the loading animation runs until
        // requestHandler handles the new reply, which shows the add button again if a record is
        // found.
        tv_upload.setVisibility(View.INVISIBLE);
        fab.setVisibility(View.INVISIBLE);

        // Same check as in initUI: only starts the animation when the loading layout is GONE.
        if(View.GONE == mLoadingLayout.getVisibility()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mLoadingAnim.start();
        }

        // All local lists are emptied together so they stay aligned. initData then repeats the
        // request, and its reply refills imageUrls from the server.
        mPhotosPathList.clear();
        fileLists.clear();
        imagePathArray.clear();
        mNewList.clear();
        imageUrls.clear();
        mImageAdapter.notifyDataSetChanged();

        initData();
    }
}
