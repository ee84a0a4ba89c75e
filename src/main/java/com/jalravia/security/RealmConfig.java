package com.jalravia.security;

import android.app.Application;
import android.graphics.Typeface;

import com.jalravia.security.customfonts.TypeFactory;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The Application. It sets up the default Realm and keeps itself in a static field, so code
 * without a Context (SpUtil, ToastUtil, API, CustomTextView) reaches the app through getApp().
 */
public class RealmConfig extends Application {

    private static RealmConfig app;

    private TypeFactory mFontFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        Realm.setDefaultConfiguration(config);
    }

    /**
     * Null until onCreate has run.
     */
    public static RealmConfig getApp() {
        return app;
    }

    /**
     * Maps the CustomTextView attribute to a face: 0 regular, 1 bold, 2 semibold.
     */
    public Typeface getTypeFace(int type) {
        if (mFontFactory == null) {
            mFontFactory = new TypeFactory(this);
        }
        switch (type) {
            case 1:
                return mFontFactory.getBold();
            case 2:
                return mFontFactory.getSemibold();
            default:
                return mFontFactory.getRegular();
        }
    }
}
