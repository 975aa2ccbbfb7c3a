/*
 * Configures the shared base application for mahjong. On creation it seeds the tile-set
 * preference. It answers host, port and key queries from "mahjong."-prefixed system properties,
 * falling back to the base values only for hosts and port. It reports fixed logging and build
 * flags and names the mahjong activity, factory, adapter, preferences and table-options classes
 * the base framework asks for.
 */
package com.galrodex.mahjong3d;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.mainhall.MainHallAdapter;
import com.syvavex.base.mainhall.PreferencesActivity;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.TableOptions;
import com.galrodex.mahjong3d.game.GameActivity;
import com.galrodex.mahjong3d.game.MahjongGameFactory;
import com.galrodex.mahjong3d.mainhall.CreateTableActivity;
import com.galrodex.mahjong3d.mainhall.MahjongPreferencesActivity;
import com.galrodex.mahjong3d.mainhall.MainHallAdpaterExtended;
import com.galrodex.mahjong3d.model.MahjongModelFactory;
import com.galrodex.mahjong3d.model.MahjongTableOptions;

/**
 * The mahjong application. Keys and server addresses come from settings (JVM system properties,
 * read at call time); an unset key stays empty and an unset host keeps the base defaults:
 * mahjong.webHost (host:port of the web API), mahjong.gameHost, mahjong.gamePort,
 * mahjong.amplitudeKey, mahjong.billingApiKey, mahjong.googleClientServerId,
 * mahjong.twitterKey, mahjong.twitterSecretKey, mahjong.twitterRedirectURI.
 */
public class MahjongApplication extends BaseApplication {

    /**
     * The cast succeeds only when the base class holds a MahjongApplication; otherwise it throws
     * ClassCastException.
     */
    public static MahjongApplication getInstance() {
        return (MahjongApplication) BaseApplication.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The tile set's default depends on the locale, so R.xml.preferences cannot hold it; like
        // the other defaults it is stored only while the user has chosen none.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The contains check keeps a value the user already chose. apply() writes in the
        // background, so onCreate does not wait on storage.
        if (!preferences.contains(MahjongPreferencesActivity.KEY_TILE_SET)) {
            preferences.edit().putString(MahjongPreferencesActivity.KEY_TILE_SET, MahjongPreferencesActivity.getDefaultTileStyle().val).apply();
        }
    }

    /**
     * Adds the prefix, so setting("webHost") reads mahjong.webHost. An absent property gives "",
     * never null.
     */
    private static String setting(String name) {
        return System.getProperty("mahjong." + name, "");
    }

    @Override
    public String getWebHost() {
        String webHost = setting("webHost");
        // An empty value counts as unset and hands the decision to the base class.
        return TextUtils.isEmpty(webHost) ? super.getWebHost() : webHost;
    }

    @Override
    public String getTestGameHost() {
        String gameHost = setting("gameHost");
        return TextUtils.isEmpty(gameHost) ? super.getTestGameHost() : gameHost;
    }

    @Override
    public int getTestGamePort() {
        String gamePort = setting("gamePort");
        // A set value is parsed as a decimal int; a value such as "80a" throws
        // NumberFormatException instead of falling back.
        return TextUtils.isEmpty(gamePort) ? super.getTestGamePort() : Integer.parseInt(gamePort);
    }

    /**
     * Unlike the hosts, the keys have no base fallback: an unset property returns "".
     */
    @Override
    public String getTwitterKey() {
        return setting("twitterKey");
    }

    @Override
    public String getTwitterSecretKey() {
        return setting("twitterSecretKey");
    }

    @Override
    public String getTwitterRedirectURI() {
        return setting("twitterRedirectURI");
    }

    @Override
    public String getGoogleClientServerId() {
        return setting("googleClientServerId");
    }

    @Override
    public String getAmplitudeKey() {
        return setting("amplitudeKey");
    }

    @Override
    public String getBillingApiKey() {
        return setting("billingApiKey");
    }

    @Override
    public boolean isLogEnabled() {
        // Fixed answers: logging is on, never written to a file, and the build is reported as
        // non-debug.
        return true;
    }

    @Override
    public boolean logToFile() {
        return false;
    }

    @Override
    public boolean isDebugBuild() {
        return false;
    }

    @Override
    public String getVersionName() {
        // The version name of this package. If the lookup throws NameNotFoundException, the method
        // returns "" instead.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * These overrides hand the base framework the mahjong-specific classes for table creation, the
     * game screen, factories, main-hall adapter, preferences and table options.
     */
    @Override
    public Class<? extends Activity> getCreateTableActivity() {
        return CreateTableActivity.class;
    }

    @Override
    public Class<? extends Game> getGameClass() {
        return GameActivity.class;
    }

    @Override
    public Class<? extends AbstractGameFactory> getGameFactoryClass() {
        return MahjongGameFactory.class;
    }

    @Override
    public Class<? extends AbstractModelFactory> getModelFactoryClass() {
        return MahjongModelFactory.class;
    }

    @Override
    public Class<? extends MainHallAdapter> getMainHallAdapterClass() {
        return MainHallAdpaterExtended.class;
    }

    @Override
    public Class<? extends PreferencesActivity> getPreferencesActivityClass() {
        return MahjongPreferencesActivity.class;
    }

    @Override
    public Class<? extends TableOptions> getTableOptionsClass() {
        return MahjongTableOptions.class;
    }

    @Override
    public int getMainHallHeaderLayouyId() {
        return R.layout.main_hall_table_header_mahjong;
    }
}
