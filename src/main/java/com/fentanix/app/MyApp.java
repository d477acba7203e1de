/*
 * Application object shared by the activities: it lazily builds one AppApi, keeps the signed-in
 * user in memory, and persists that user's uid, name, avatar and cookie in preference files, one
 * file per key. On startup the cached user is rebuilt from those files, so saveLogin and
 * clearLogin keep memory and storage in step. getPath also prepares folders on external storage.
 */
package com.fentanix.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.fentanix.app.bean.BaseUser;
import com.fentanix.app.common.AppApi;

import java.io.File;

public class MyApp extends Application {

    private AppApi appApi;
    private BaseUser userInfo = new BaseUser();

    @Override
    public void onCreate() {
        super.onCreate();
        userInfo = initUserInfo();
    }

    /**
     * Returns null when external storage is not mounted. Otherwise it makes the base folder first
     * and then the optional subfolder, because mkdir creates no parent folders; for path "img" the
     * result ends in /fentanix/img.
     */
    public String getPath(String path) {
        String dirPath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fentanix";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            if (path != null) {
                dirPath += ("/" + path);
                dir = new File(dirPath);
                if (!dir.exists()) {
                    dir.mkdir();
                }
            }
        }
        return dirPath;
    }

    public AppApi getAppApi() {
        if (appApi == null) {
            appApi = new AppApi(this);
        }
        return appApi;
    }

    public void setPrefs(String key, String val) {
        // Each key is stored in its own preferences file named after the key, so clearPrefs on one
        // key leaves the other keys intact.
        SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putString(key, val);
        editor.commit();
    }

    public String getPrefs(String key, String defval) {
        SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(key, Context.MODE_PRIVATE);
        return appPrefs.getString(key, defval);
    }

    public void clearPrefs(String key) {
        SharedPreferences appPrefs = getApplicationContext().getSharedPreferences(key, Context.MODE_PRIVATE);
        appPrefs.edit().clear().commit();
    }

    public void saveLogin(BaseUser uinfo) {
        setPrefs("user.uid", String.valueOf(uinfo.getUid()));
        setPrefs("user.username", uinfo.getUsername());
        setPrefs("user.avatar", uinfo.getAvatar());
        setPrefs("user.cookie", uinfo.getCookie());
        userInfo = uinfo;
    }

    public void clearLogin() {
        clearPrefs("user.uid");
        clearPrefs("user.username");
        clearPrefs("user.avatar");
        clearPrefs("user.cookie");
        userInfo = new BaseUser();
    }

    public BaseUser initUserInfo() {
        userInfo = new BaseUser();
        // With nothing saved, uid defaults to 0 and the strings to empty; a stored uid that is not
        // numeric would make parseInt throw.
        userInfo.setUid(Integer.parseInt(getPrefs("user.uid", "0")));
        userInfo.setUsername(getPrefs("user.username", ""));
        userInfo.setAvatar(getPrefs("user.avatar", ""));
        userInfo.setCookie(getPrefs("user.cookie", ""));
        return userInfo;
    }

    public BaseUser getUserInfo() {
        return userInfo;
    }
}
