/*
 * Sets up process-wide services when the app starts. onCreate starts crash reporting, opens the
 * "ismoker-db" database through greenDAO, builds the shared DaoSession, registers Config, and then
 * publishes itself for static access.
 */
package co.valdadex.zuweie.smokemachine20;

import android.app.Application;

import co.valdadex.zuweie.smokemachine20.ctrl.Config;
import co.valdadex.zuweie.smokemachine20.model.DaoMaster;
import co.valdadex.zuweie.smokemachine20.model.DaoSession;

import com.tencent.bugly.crashreport.CrashReport;

import org.greenrobot.greendao.database.Database;

public class SmokerApp extends Application {
    /**
     * This stays null until onCreate has run.
     */
    static SmokerApp inc;

    DaoSession mDaosession;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "ismoker-db");
        Database db = helper.getWritableDb();

        mDaosession = new DaoMaster(db).newSession();

        Config.register(this);
        inc = this;


    }

    public static SmokerApp getInstance() {
        return inc;
    }

    /**
     * A single session is created in onCreate and shared by all callers.
     */
    public DaoSession getDaosession() {
        return mDaosession;
    }
}
