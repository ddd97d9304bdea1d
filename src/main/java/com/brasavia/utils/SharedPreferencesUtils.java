/*
 * Stores login details, list sort settings, upload options and per-user backup settings in one
 * private SharedPreferences file that init() opens and every other method reads through the shared
 * static field. init() must run before any other method, because they all use that field without
 * checking it for null. The per-user settings store a JSON object under each key, mapping each
 * user name to a value, and pick the entry for whatever getUserName() returns at call time. That
 * makes saveUserData the step that decides whose entry is read or written. Each per-user getter
 * has an "_Old" partner that reads the same key as one plain value.
 */
package com.brasavia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavia.Config;
import com.brasavia.MyApplication;
import com.brasavia.entity.SaveCloudPathEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * SharedPreferences工具类。
 * 每次使用前要先调用init，初始化之后SharedPreferences才不会为空
 */

public class SharedPreferencesUtils {
    //单例对象
    private static SharedPreferencesUtils sharedPreferencesUtils;

    //SharedPreferences对象
    private static SharedPreferences mySharedPreferences;

    //初始化
    public static SharedPreferencesUtils init() {
        // The instance has no fields of its own, so it only matters as a return value; all state
        // lives in the static preferences field, which is opened once and then reused.
        if (sharedPreferencesUtils == null) {
            sharedPreferencesUtils = new SharedPreferencesUtils();
        }
        if (mySharedPreferences == null) {
            // The application context is used, so the preferences do not depend on whatever
            // Activity or Service calls init().
            mySharedPreferences = MyApplication.getInstance().getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
        }
        return sharedPreferencesUtils;
    }

    // The per-user object stored under key, or an empty one when it is unset or not such an object
    // (a value in the older plain format).
    private static JSONObject getUserObject(String key) {
        try {
            // The "{}" default makes an unset key parse as an empty object instead of throwing.
            return new JSONObject(mySharedPreferences.getString(key, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    //保存数据
    public static void saveUserData(String username, String token, String refreshToken) {
        // All three values go into one editor, so a single synchronous commit writes them
        // together; the boolean result of commit is ignored here and in every setter below.
        mySharedPreferences.edit().putString("userName", username).putString("token", token).putString("refreshToken", refreshToken).commit();
    }

    //获取用户名
    public static String getUserName() {
        return mySharedPreferences.getString("userName", "");
    }

    //获取Token
    public static String getToken() {
        return mySharedPreferences.getString("token", "");
    }

    //获取refreshToken值
    public static String getRefreshToken() {
        return mySharedPreferences.getString("refreshToken", "");
    }

    // 标记token是否有效
    public static void setTokenEnable(boolean enable){
        mySharedPreferences.edit().putBoolean("TokenEnable",enable).commit();
    }
    public static boolean getTokenEnable(){
        // An unset flag reads as true, so the token counts as usable until setTokenEnable(false)
        // is called.
        return mySharedPreferences.getBoolean("TokenEnable",true);
    }

    //登陆是否成功
    public static void saveLoginSuccess(boolean isSuccess) {
        mySharedPreferences.edit().putBoolean("isSuccess", isSuccess).commit();
    }
    public static boolean isLoginSuccess(){
        return mySharedPreferences.getBoolean("isSuccess", false);
    }

    //wifi设定保存
    public static void saveEnableWifi(boolean isEnable) {
        try {
            // If the key still holds a plain value from the older format, getUserObject returns an
            // empty object, so this save replaces the old value with an object that holds only the
            // current user.
            JSONObject jsObj = getUserObject("EnableWifi");
            // Only the current user's entry is replaced; entries of other user names stay.
            jsObj.put(getUserName(),isEnable);
            mySharedPreferences.edit().putString("EnableWifi", jsObj.toString()).commit();
        }catch (Exception e){
            e.getMessage();
        }
    }
    public static boolean isEnableWifi(){
        try{
            // The "" default fails to parse, so an unset key, a value in the older format and a
            // user with no entry all end in the catch and read as true. For example, with
            // {"u1":false} and current user "u2", getBoolean throws and the result is true.
            String json = mySharedPreferences.getString("EnableWifi","");
            JSONObject js = new JSONObject(json);
            return js.getBoolean(getUserName());
        }catch (Exception e){
            e.getMessage();
            return true;
        }
    }
    public static boolean isEnableWifi_Old(){
        // Reads the key as a plain boolean, as the older, non-per-user format stored it.
        return mySharedPreferences.getBoolean("EnableWifi", true);
    }

    //存储路径
    public static void setSavePosition(String savePath) {
        try{
            JSONObject js = getUserObject("SavePosition");
            js.put(getUserName(),savePath);
            mySharedPreferences.edit().putString("SavePosition",js.toString()).commit();
        }catch (Exception e){
            e.getMessage();
        }
    }
    public static String getSavePosition(){
        try{
            // The default path is not a JSON object, so when the key is unset the parse throws and
            // the catch returns that same path; a missing user entry gives the same result.
            String json = mySharedPreferences.getString("SavePosition",Config.DOWNLOAD_PATH);
            JSONObject js = new JSONObject(json);
            return js.getString(getUserName());
        }catch (Exception e){
            e.getMessage();
            return Config.DOWNLOAD_PATH;
        }
    }
    public static String getSavePosition_Old(){
        return mySharedPreferences.getString("SavePosition", Config.DOWNLOAD_PATH);
    }

    //排序顺序
    public static void setOrderBy(String orderBy) {
        mySharedPreferences.edit().putString("OrderBy", orderBy).commit();
    }
    public static String getOrderBy(){
        // Unset sort settings read as "desc" order on "update_date".
        return mySharedPreferences.getString("OrderBy", "desc");
    }

    //排序的关键字
    public static void setOrderType(String orderType) {
        mySharedPreferences.edit().putString("OrderType", orderType).commit();
    }
    public static String getOrderType(){
        return mySharedPreferences.getString("OrderType", "update_date");
    }

    public static void setTestLogin(boolean testLogin) {
        mySharedPreferences.edit().putBoolean("TestLogin", testLogin).commit();
    }
    public static boolean isTestLogin(){
        return mySharedPreferences.getBoolean("TestLogin", false);
    }

    //清除登录状态
    public static void clear() {
        // Only the login flag is reset; the user name, the tokens and every per-user setting stay
        // stored.
        mySharedPreferences.edit().putBoolean("isSuccess", false).commit();
    }

    //保存分片大小
    public static void setChunkSize(long chunkSize) {
        mySharedPreferences.edit().putLong("chunk_size", chunkSize).commit();
    }
    public static long getChunkSize(){
        // Default is 10 * 1024 * 1024 = 10,485,760.
        return mySharedPreferences.getLong("chunk_size", 10*1024*1024);
    }

    //保存储存类型
    public static void setStorage(String storage) {
        mySharedPreferences.edit().putString("storage", storage).commit();
    }
    public static String getStorage(){
        // Default storage type is "MOSS" when none was saved.
        return mySharedPreferences.getString("storage", "MOSS");
    }

//----------------------------------------------------------------保存图片自动备份数据---------------------------------------------------------------------------------

    /*****************************************图片自动备份*****************************************/
    //图片保存是否可用
    public static void setPicBackupEnable(boolean enable) {
        try {
            JSONObject jsObj = getUserObject("picEnable");
            jsObj.put(getUserName(),enable);
            mySharedPreferences.edit().putString("picEnable", jsObj.toString()).commit();
        }catch (Exception e){
            e.getMessage();
        }
    }
    public static boolean getPicBackupEnable(){
        try{
            String json = mySharedPreferences.getString("picEnable","");
            JSONObject js = new JSONObject(json);
            // Picture backup reads as off (false) when the key is unset, in the older format, or
            // has no entry for this user.
            return js.getBoolean(getUserName());
        }catch (Exception e){
            e.getMessage();
            return false;
        }
    }
    public static boolean getPicBackupEnable_Old(){
        return mySharedPreferences.getBoolean("picEnable", false);
    }

    // 视频自动备份是否开启
    public static void setVideoBackupEnable(boolean enable){
        try {
            JSONObject jsObj = getUserObject("VideoEnable");
            jsObj.put(getUserName(),enable);
            mySharedPreferences.edit().putString("VideoEnable",jsObj.toString()).commit();
        }catch (Exception e){
            e.getMessage();
        }
    }
    public static boolean getVideoBackupEnable(){
        try{
            String json = mySharedPreferences.getString("VideoEnable","");
            JSONObject js = new JSONObject(json);
            return js.getBoolean(getUserName());
        }catch (Exception e){
            e.getMessage();
            return false;
        }
    }
    public static boolean getVideoBackupEnable_Old(){
        return mySharedPreferences.getBoolean("VideoEnable",false);
    }

    // 视频备份路径
    public static void saveVideoBackupPath(ArrayList<SaveCloudPathEntity> list){
        Gson gson = new Gson();
        // The list becomes JSON array text, which is stored as a string value inside the per-user
        // object, for example {"u1":"[{...}]"}, so reading it back takes two parses.
        String json = gson.toJson(list);
        try {
            JSONObject jsObj = getUserObject("videoPath");
            jsObj.put(getUserName(),json);
            mySharedPreferences.edit().putString("videoPath", jsObj.toString()).commit();
        }catch (Exception e){
            e.getMessage();
        }
    }
    public static ArrayList<SaveCloudPathEntity> getVideoBackupPath(){
        try{
            String json = mySharedPreferences.getString("videoPath","");
            JSONObject js = new JSONObject(json);
            // Gets the user's array text, then Gson turns it into an ArrayList, which is Gson's
            // default for a List type. A null list saved earlier becomes the text "null", which
            // reads back as null and not as an empty list.
            String userJson = js.getString(getUserName());
            Gson gson = new Gson();
            ArrayList<SaveCloudPathEntity> list = gson.fromJson(userJson,new TypeToken<List<SaveCloudPathEntity>>(){}.getType());
            return list;
        }catch (Exception e){
            e.getMessage();
            // A list of no entries is returned on any failure, including a missing user entry.
            return new ArrayList<>();
        }
    }
    public static ArrayList<SaveCloudPathEntity> getVideoBackupPath_Old(){
        // The "[]" default gives an empty list when the key is unset.
        String json = mySharedPreferences.getString("videoPath","[]");
        Gson gson = new Gson();
        ArrayList<SaveCloudPathEntity> list = gson.fromJson(json,new TypeToken<List<SaveCloudPathEntity>>(){}.getType());
        return list;
    }

    // 视频备份网盘路径
    public static void saveVideoBackupDisk(String diskPath){
        try {
            JSONObject obj = getUserObject("videoDisk");
            obj.put(getUserName(),diskPath);
            mySharedPreferences.edit().putString("videoDisk",obj.toString()).commit();
        }catch (Exception e){
            e.getMessage();
        }
    }
    public static String getVideoBackupDisk(){
        try {
            String json = mySharedPreferences.getString("videoDisk","");
            JSONObject js = new JSONObject(json);
            // The disk path reads as "" when nothing was saved for the current user.
            return js.getString(getUserName());
        }catch (Exception e){
            e.getMessage();
            return "";
        }
    }
    public static String getVideoBackupDisk_Old(){
        return mySharedPreferences.getString("videoDisk","");
    }

    // 图片备份路径
    public static void savePicBackupPath(ArrayList<SaveCloudPathEntity> list){
        Gson gson = new Gson();
        String json = gson.toJson(list);
        try {
            JSONObject jsObj = getUserObject("picPath");
            jsObj.put(getUserName(),json);
            mySharedPreferences.edit().putString("picPath", jsObj.toString()).commit();
        }catch (Exception e){
            e.getMessage();
        }
    }
    public static ArrayList<SaveCloudPathEntity> getPicBackupPath(){
        try {
            String json = mySharedPreferences.getString("picPath","");
            JSONObject js = new JSONObject(json);
            // Same two-step read as getVideoBackupPath: the per-user string first, then the Gson
            // list.
            String userJson = js.getString(getUserName());
            Gson gson = new Gson();
            ArrayList<SaveCloudPathEntity> list = gson.fromJson(userJson,new TypeToken<List<SaveCloudPathEntity>>(){}.getType());
            return list;
        }catch (Exception e){
            e.getMessage();
            return new ArrayList<>();
        }
    }
    public static ArrayList<SaveCloudPathEntity> getPicBackupPath_Old(){
        // Parses the key's whole value as one array, as the older format stored it.
        String json = mySharedPreferences.getString("picPath","[]");
        Gson gson = new Gson();
        ArrayList<SaveCloudPathEntity> list = gson.fromJson(json,new TypeToken<List<SaveCloudPathEntity>>(){}.getType());
        return list;
    }

    // 图片备份网盘路径
    public static void savePicBackupDisk(String diskPath){
        try {
            JSONObject jsObj = getUserObject("picDisk");
            jsObj.put(getUserName(),diskPath);
            mySharedPreferences.edit().putString("picDisk", jsObj.toString()).commit();
        }catch (Exception e){
            e.getMessage();
        }
    }
    public static String getPicBackupDisk(){
        try {
            String json = mySharedPreferences.getString("picDisk","");
            JSONObject js = new JSONObject(json);
            // Reads as "" when the key is unset or has no entry for the current user.
            return js.getString(getUserName());
        }catch (Exception e){
            e.getMessage();
            return "";
        }
    }
    public static String getPicBackupDisk_Old(){
        return mySharedPreferences.getString("picDisk","");
    }
}
