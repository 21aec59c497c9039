/*
 * Shared constants for the app: request and permission codes, error codes, preference keys, intent
 * extra keys, server paths and fragment tags. The numeric codes are kept apart from each other so
 * that a result or permission callback can tell its source from the code alone.
 */
package com.obraren.app.hdoctor.utils;

/**
 常量池.
 */
public class ConstantValue {
	//图片上传按最大限制
	public static final int MAX_SIGN_PIC_UPLOAD_COUNT = 9;
    /**
     * This sub-activity request code is kept apart from the gallery and camera codes (1001, 1002),
     * so onActivityResult can branch on the code alone.
     */
    public static final int REQUEST_SUB_ACTIVITY_CODE = 2001;
    /**
     * 网络发生未知错误时统一发送次错误码
     */
    public static final int ERROR_CODE_UNKNOWN = -1;
    /**
     * 网络不可用时统一发此错误码
     */
    public static final int ERROR_CODE_NETWORK_NOT_AVAILABLE = -2;
    /**
     * These WTX keys are the names under which the user id, app id and OS type are stored or sent;
     * they are not the values themselves.
     */
    public static final String WTX_USER_ID = "WTX_USER_ID";
    public static final String WTX_APP_ID = "WTX_APP_ID";
    public static final String WTX_APP_OS_TYPE = "WTX_APP_OS_TYPE";

    public static class Extra{
        public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
        public static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
        public static final String QUERY_SIGN_INFO = "querySignInfo";
    }

    //系统权限请求码
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 101;
    /**
     * The permission request codes 100 and 101 differ, so onRequestPermissionsResult can tell the
     * location request from the camera request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 100;

    /**
     * These names are keys for a saved flag that shows whether the guide has been read, not the
     * flag itself.
     */
    public static final String GUIDE_HAS_READ = "guide_has_Read";
    public static final String GUIDE_HAS_READ_EXT = "guide_has_Read_Ext";
    //从相册上传图片
    public static final int REQUEST_UPLOAD_FILE_FROM_GALLERY_CODE = 1001;
    //从照相机上传图片
    public static final int REQUEST_UPLOAD_FILE_FROM_CAMERA_CODE = 1002;
    public static final String OPEN_ID_EXT = "OPEN_ID_EXT";
    //服务器地址
    public static final String BASE_URL = "https://service.example";
    //版本更新地址
    public static final String VERSION_UPDATE_URL = "http://192.168.2.209:8080/mytest/update.jason";
    /**
     * The paths below start with "/" and are relative, so they must be joined to a host such as
     * BASE_URL. The doctor and user health-education paths hold the same value.
     */
    public static final String CHECK_UPDATE_DOCTOR_URL = "/weixin/app/checkupdate/android/hdoctor-doctor";
    public static final String CHECK_UPDATE_USER_URL = "/weixin/app/checkupdate/android/hdoctor-user";
    public static final String USER_HOME_PAGE = "/weixin/app/index-user";
    public static final String DOCTOR_HOME_PAGE = "/weixin/app/index-doctor";
    public static final String DOCTOR_STUDIO_PAGE = "/weixin/mydesk/index";
    public static final String DOCTOR_HEALTH_EDUCATION_PAGE = "/weixin/healthyeducation/index";
    public static final String DOCTOR_PERSONAL_CENTER_PAGE = "/weixin/homedoctor/index";
    public static final String USER_SEARCH_HOSPITAL_PAGE = "/weixin/hospital/list";
    public static final String USER_SEARCH_DOCTOR_PAGE = "/weixin/homedoctor/doctor-list";
    public static final String USER_HEALTH_EDUCATION_PAGE = "/weixin/healthyeducation/index";
    public static final String USER_PERSONAL_CENTER_PAGE = "/weixin/healthcenter/index";
    //签名图片上传地址
    public static final String SIGN_IMAGE_UPLOAD_URL = "/weixin/api/uploadSignPic";

    public static final String OPEN_UPDATE = "open_update";
    /**
     * These tags name fragments in the fragment manager; each must stay unique, or a lookup by tag
     * returns the wrong fragment.
     */
    public static final String HOME_FRAGMENT_TAG = "HOME_FRAGMENT";
    public static final String STUDIO_FRAGMENT_TAG = "STUDIO_FRAGMENT";
    public static final String HEALTH_EDUCATION_FRAGMENT_TAG = "HEALTH_EDUCATION_FRAGMENT";
    public static final String PERSONAL_CENTER_FRAGMENT_TAG = "PERSONAL_CENTER_FRAGMENT";

    public static final String SEARCH_HOSPITAL_FRAGMENT_TAG = "SEARCH_HOSPITAL_FRAGMENT";
    public static final String SEARCH_DOCTOR_FRAGMENT_TAG = "SEARCH_DOCTOR_FRAGMENT";
    public static final String SUB_ACTIVITY_FRAGMENT_TAG = "SUB_ACTIVITY_FRAGMENT";
    /**
     * Login state uses 1 for success and -1 for unknown.
     */
    public static final int LOGIN_STATE_SUCCESS = 1;
    public static final int LOGIN_STATE_UNKNOWN = -1;
}
