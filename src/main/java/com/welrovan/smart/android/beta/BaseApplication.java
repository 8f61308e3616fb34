package com.welrovan.smart.android.beta;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.unity3d.ads.UnityAds;
import com.vungle.ads.VungleAds;
import com.welrovan.smart.android.beta.common.ExtensionKt;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.ResetHelper;
import com.welrovan.smart.android.beta.utils.SdkInitOrchestrator;

import org.json.JSONObject;

/**
 * Process start-up shared by every process of the app: settings and the crash handler in all of
 * them, analytics and the theme service only in the main one. Also starts the ad SDKs once
 * consent allows it, and resets the launcher on request.
 */
public class BaseApplication extends Application {
    private static final String TAG = "BaseApplication";
    /** UMP consent status "obtained": the user answered the consent form. */
    private static final int CONSENT_OBTAINED = 3;

    private static final String INMOBI_ACCOUNT_ID = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
    private static final String IRONSOURCE_APP_KEY = "XXXXXXXXX";
    private static final String PANGLE_APP_ID = "XXXXXXX";
    private static final String UNITY_GAME_ID = "XXXXXXX";
    private static final String VUNGLE_APP_ID = "XXXXXXXXXXXXXXXXXXXXXXXX";

    private boolean mAdsStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedValues.appLaunchTime = System.currentTimeMillis();
        // The stored crash choice is read before the crash code gets it.
        SharedValues.initAllProcess(this, AppSettings.init(this).getCrash());
        LockSetting.init(getApplicationContext());
        if (ExtensionKt.isMainProcess(this)) {
            SharedValues.initAppProcess(this);
        } else {
            ExtensionKt.disableWebDirectory(this);
        }
    }

    /**
     * Called once consent allows ads (status is the UMP consent status). Starts the mediation
     * SDKs one after another, then marks AdMob loaded. Later calls do nothing.
     */
    public void initializeMobileAdsSdk(int status) {
        SharedValues.consentGranted = true;
        if (mAdsStarted) return;
        mAdsStarted = true;
        final Context context = getApplicationContext();
        final boolean gdprConsent = status == CONSENT_OBTAINED;
        SdkInitOrchestrator orchestrator = new SdkInitOrchestrator();
        orchestrator.addAsync("InMobi", onDone -> {
            JSONObject consent = new JSONObject();
            try {
                consent.put("gdpr_consent_available", gdprConsent);
                consent.put("gdpr", gdprConsent ? "1" : "0");
            } catch (Exception ignored) {
            }
            InMobiSdk.init(context, INMOBI_ACCOUNT_ID, consent, new InMobiInitListener(onDone));
        });
        orchestrator.addAsync("IronSource", onDone ->
                IronSourceAdQuality.getInstance().initialize(context, IRONSOURCE_APP_KEY, new IronSourceInitListener(onDone)));
        orchestrator.addAsync("Pangle", onDone -> PAGSdk.init(context, PANGLE_APP_ID, new PangleInitListener(onDone)));
        orchestrator.addAsync("Unity", onDone -> UnityAds.initialize(context, UNITY_GAME_ID, false, new UnityInitListener(onDone)));
        orchestrator.addAsync("Vungle", onDone -> VungleAds.init(context, VUNGLE_APP_ID, new VungleInitListener(onDone)));
        orchestrator.addAsync("AdMob", onDone -> {
            SharedValues.adMobLoaded = true;
            Log.d(TAG, "Ad SDKs started");
            onDone.run();
        });
        orchestrator.start();
    }

    /** Wipes the launcher's settings and databases and starts onboarding again. */
    public void resetApp(Activity host) {
        if (host instanceof FragmentActivity) {
            ResetHelper.INSTANCE.resetLauncher((FragmentActivity) host);
        } else {
            Log.w(TAG, "reset needs a FragmentActivity: " + host);
        }
    }
}
