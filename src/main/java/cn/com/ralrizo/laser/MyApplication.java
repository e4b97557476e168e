package cn.com.ralrizo.laser;

import android.app.Application;
import android.content.Context;

import cn.com.ralrizo.laser.helper.JniBmpHelper;

public class MyApplication extends Application {

    //dpi of the picture being worked on
    public static int resolution = 254;
    //mm per pixel that goes with the resolution
    public static double jingdu = 0.1;

    private static Context context;
    private JniBmpHelper jniBmpHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    //made when first asked for: the class loads native-lib
    public synchronized JniBmpHelper getJniBmpHelper() {
        if (jniBmpHelper == null) {
            jniBmpHelper = new JniBmpHelper();
        }
        return jniBmpHelper;
    }
}
