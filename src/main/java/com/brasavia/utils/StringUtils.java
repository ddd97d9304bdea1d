/*
 * Static string, number, URL and view helpers that need no setup and share no state apart from
 * fixed constants. Values are formatted with fixed decimal places using half-up rounding. Strings
 * are checked against a pattern or for blankness. A URL query is built from an object's fields via
 * objectToMap and Joint. A view can be moved to screen coordinates adjusted by the status bar
 * height. File paths are split at the last separator.
 */
package com.brasavia.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能：字符串处理.
 */
public class StringUtils {
    /**
     * Matches "1" followed by exactly ten digits, 11 characters in total; for example
     * "10000000000" matches and "1000000000" does not.
     */
    private static final String V_MOBILE = "^(1)[0-9]{10}$"; // 匹配手机号
    private static String deviceID;


    public static Map<Object, Object> objectToMap(Object obj) throws Exception {
        if (obj == null) return null;
        Map map = new HashMap<Object, Object>();
        // getDeclaredFields returns the class's own fields, static and private ones included but
        // not inherited ones; setAccessible lets the private ones be read.
        Field[] declaredFields = obj.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            field.setAccessible(true);
            map.put(field.getName(), field.get(obj));
        }
        return map;
    }


    public static String Joint(String url, Map<Object, Object> remap) {
        if (url.indexOf("?") < 0) {
            url += "?";
        }
        if (remap != null) {
            for (Object key : remap.keySet()) {
                try {
                    // A null value becomes the text "null" through String.valueOf, which is not
                    // empty, so it is encoded and sent as "null". Keys are appended without
                    // encoding.
                    if(TextUtils.isEmpty(String.valueOf(remap.get(key)))){
                        url += (key + "=" + "&");
                    }else{
                        url += (key + "=" + URLEncoder.encode(String.valueOf(remap.get(key)), "UTF-8") + "&");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return url;
    }

    /**
     * 将数字格式化为保留两位小数的字符串
     */
    public static String getDoubleNumber(double number){
        DecimalFormat format=new DecimalFormat("0.00");
        format.setRoundingMode(RoundingMode.HALF_UP);
        // Zero returns "0" and not "0.00"; other values keep two decimals, so 1.5 gives "1.50" and
        // 0.125 gives "0.13".
        if(number==0)
            return "0";
        return format.format(number);
    }

    /**
     * 获得金额 默认 保留两位小数
     */
    public static String getDoubleNumber(BigDecimal e) {
        if (e == null) return "";
        // A BigDecimal rounds from its exact decimal value, so 1.005 gives "1.01".
        return e.setScale(2, RoundingMode.HALF_UP).toString();
    }

    public static String getDoubleNumber(BigDecimal e, String defualt) {
        if (e == null) return defualt;
        return e.setScale(2, RoundingMode.HALF_UP).toString();
    }

    public static String getSingleNumber(BigDecimal e) {
        // Null counts as zero, giving "0.0".
        if (e == null) e = new BigDecimal(0);
        return e.setScale(1, RoundingMode.HALF_UP).toString();
    }

    /**
     * 得到货币符号
     */
    public static String getRMB(){
        return "\uFFE5";
    }

    /**
     * 验证手机号
     */
    public static boolean Mobile(String mobile) {
        return match(V_MOBILE, mobile);
    }

    /**
     * 字符串是否匹配
     */
    private static boolean match(String regex, String input) {
        // A null or blank pattern or input returns false, and matches() needs the whole input to
        // fit the pattern.
        if (regex == null || regex.trim().equals("") || input == null || input.trim().equals(""))
            return false;
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(input);
        return m.matches();
    }

    public static boolean IsNull(String str) {
        // A string of only whitespace counts as null.
        return (str == null || str.trim().length() == 0);
    }

    public static String Null(String str) {
        return IsNull(str) ? "" : str;
    }

    public static String Null(String str, String defaultValue) {
        return IsNull(str) ? defaultValue : str;
    }

    /**
     * 格式化参数，目前总是返回空字符串
     */
    public static String transformParam(Map<Object, Object> param) {
        return "";
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density ;
        //scale = 1.5 or ...
        return (int)(0.5f + dpValue * scale);
    }

    // 通过反射获取状态栏高度，失败时返回50
    public static int statusBarHeight(Context context){
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = 50;
        try {
            // The internal dimen class holds the resource id as a static field; any failure along
            // the chain leaves the 50 pixel fallback.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
           e1.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * 重新设置控件位置，减去状态栏高度
     */
    public static void setResetLocation(Context context, int[] xy, View view){
        setViewLocation(statusBarHeight(context), xy,  view);
    }

    private static void setViewLocation(int statusBar, int[] xy, View view) {
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;
        l = xy[0];
        // Only the top is shifted by the status bar height and the size is kept; for example xy
        // {100, 300} with a 75 pixel bar gives top 225.
        t = xy[1] - statusBar;
        r = l + view.getWidth();
        b = t + view.getHeight();
        view.layout(l, t, r, b);
        // The new layout params pin the same left and top as margins, so the view keeps this
        // position when it is laid out again; any earlier layout params are replaced.
        RelativeLayout.LayoutParams relative = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
        relative.leftMargin = view.getLeft();
        relative.topMargin = view.getTop();
        relative.setMargins(view.getLeft(), view.getTop(), 0, 0);
        view.setLayoutParams(relative);
    }

    /**
     *  将json字符串转换Map
     */
    public static Map<Object, Object> beanToMap(String jsonStr) {
        Type type = new TypeToken<Map<Object, Object>>() {
        }.getType();
        // Gson reads untyped JSON numbers as Double, so "1" in the input comes back as 1.0.
        return new Gson().fromJson(jsonStr, type);
    }


    /**
     * 去除空格
     */
    public static  String replaceBlank(String str){
        String returns = "";
        if(str != null){
            // \s already covers tab, CR and LF; replaceAll deletes every whitespace character, and
            // a null input gives "".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            returns = m.replaceAll("");
        }
        return returns;
    }

    public static String getSubFileName(int id,String oldPath){
        if(oldPath==null){
            return "";
        }
        // The id is joined to the file name without a separator: id 3 and "/a/b.jpg" give
        // "data/data/com.brasavia.clouddisk/dataCache/3b.jpg".
        return "data/data/com.brasavia.clouddisk/dataCache/" + id + getFileName(oldPath);
    }
    public static String getFileName(String oldPath){
        if(oldPath!=null) {
            // With no separator, lastIndexOf gives -1 and the +1 makes it 0, so the whole string
            // is returned: "b.jpg" stays "b.jpg".
            return oldPath.substring(oldPath.lastIndexOf(File.separator)+1, oldPath.length());
        }else{
            return "";
        }
    }
    private static String getFilePath(String oldPath){
        if(oldPath!=null) {
            // The trailing separator is kept: "/a/b.jpg" gives "/a/", and a path with no separator
            // gives "".
            return oldPath.substring(0,oldPath.lastIndexOf(File.separator)+1);
        }else{
            return "";
        }
    }
}
