/*
 * Routes full-screen ad requests to many ad network SDKs and turns their callbacks into the few
 * events of PrineRelInterstitialEventListener. getInterstitial first answers from
 * PrineRelInterstitialCacheManager when the placement has a stored item. Otherwise it switches on
 * the network name, checks the API level, probes for the SDK class, may start the network's
 * initialization, and hands off to a per-network show method that registers callbacks and starts a
 * load. Those callbacks funnel into loaded, noFill, clicked, closed, completed, shown and
 * rewarded, which post to a main-looper Handler and resolve the final listener through
 * EventListenerMap. Some networks first claim a key in singletonWaitingResponse, which noFill and
 * closed release.
 */
package prinerel.sdk;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelCloseOverviewActivity;
import prinerel.sdk.base.PrineRelInterstitialCacheManager;
import prinerel.sdk.base.PrineRelLocation;
import prinerel.sdk.base.PrineRelLog;
import prinerel.sdk.base.PrineRelPreferences;
import prinerel.sdk.base.PrineRelRequest;
import prinerel.sdk.base.PrineRelUtil;
import prinerel.sdk.listener.PrineRelAdListener;
import prinerel.sdk.listener.PrineRelInitializationListener;
import prinerel.sdk.listener.PrineRelInterstitialEventListener;
import prinerel.sdk.listener.PrineRelRequestListenerJSON;
import prinerel.sdk.model.PrineRelBannerResponseItem;
import prinerel.sdk.model.PrineRelItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.appbrain.AdId;
import com.appbrain.AdOptions;
import com.appbrain.AppBrain;
import com.appbrain.AppBrainUserData;
import com.appbrain.InterstitialBuilder;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.appnext.ads.fullscreen.RewardedVideo;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.ads.interstitial.InterstitialConfig;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnVideoEnded;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.artofclick.publisher_sdk.Ads.InterstitialAOC;
import com.artofclick.publisher_sdk.Configs.AdvertisingListener;
import com.artofclick.publisher_sdk.Configs.ErrorCode;
import com.avocarrot.androidsdk.AvocarrotInterstitial;
import com.avocarrot.androidsdk.AvocarrotInterstitialListener;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.cydersoft.core.VidemobSDK;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.flymob.sdk.common.ads.FailResponse;
import com.flymob.sdk.common.ads.interstitial.FlyMobInterstitial;
import com.flymob.sdk.common.ads.interstitial.IFlyMobInterstitialListener;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.inlocomedia.android.ads.AdError;
import com.inlocomedia.android.ads.AdRequest;
import com.inlocomedia.android.ads.interstitial.InterstitialAd;
import com.inlocomedia.android.ads.interstitial.InterstitialAdListener;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.InMobiNative;
import com.inneractive.api.ads.sdk.InneractiveActivityOrientationMode;
import com.inneractive.api.ads.sdk.InneractiveAdManager;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveFullscreenVideoConfig;
import com.inneractive.api.ads.sdk.InneractiveInterstitialView;
import com.inneractive.api.ads.sdk.InneractiveUserConfig;
import com.inneractive.api.ads.sdk.InneractiveVideoConfig;
import com.inneractive.api.ads.sdk.InterstitialVideoSkipMode;
import com.instal.common.AdErrorCode;
import com.instal.mobileads.InstalInterstitial;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.loopme.LoopMeInterstitial;
import com.loopme.common.LoopMeError;
import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mobusi.adsmobusi.MobusiAd;
import com.mobusi.adsmobusi.MobusiAdListener;
import com.mobusi.adsmobusi.MobusiAdType;
import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.mraid.AdInfo;
import com.noqoush.adfalcon.android.sdk.ADFAd;
import com.noqoush.adfalcon.android.sdk.ADFInterstitial;
import com.noqoush.adfalcon.android.sdk.ADFListener;
import com.noqoush.adfalcon.android.sdk.ADFTargetingParams;
import com.noqoush.adfalcon.android.sdk.constant.ADFErrorCode;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.interstitial.RevMobFullscreen;
import com.rfm.sdk.RFMAdRequest;
import com.rfm.sdk.RFMAdView;
import com.rfm.sdk.RFMAdViewListener;
import com.rfm.sdk.RFMInterstitialAd;
import com.rfm.sdk.RFMInterstitialAdViewListener;
import com.smaato.soma.video.RewardedVideoListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.tappx.sdk.android.TappxAdError;
import com.tappx.sdk.android.TappxInterstitial;
import com.tappx.sdk.android.TappxInterstitialListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.vungle.publisher.VunglePub;
import com.youappi.ai.sdk.YouAPPi;
import com.youappi.ai.sdk.ads.CardAd;

import io.display.sdk.Controller;
import io.display.sdk.EventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.pubnative.library.interstitial.PubnativeInterstitial;
import net.pubnative.library.video.PubnativeVideo;

import org.json.JSONObject;

/**
 * Process-wide manager that loads full-screen ads from many ad networks for PrineRel. It keeps the
 * per-network singleton guard and the listener redirection used for cached ads. All results are
 * delivered on the main thread.
 */
public class PrineRelInterstitialManager {

    /**
     * Guards creation of INSTANCE only. The singleton request list uses waitingResponseLock.
     */
    private static final Object lock = new Object();
    /**
     * Held around every read and change of singletonWaitingResponse, in addSingletonArray and
     * removeFromSingletonArray. Callers on different threads therefore see one consistent list.
     */
    private static final Object waitingResponseLock = new Object();
    /**
     * Volatile so that the unlocked first null check in getInstance sees either null or a fully
     * constructed manager. The double-checked locking there relies on this.
     */
    private static volatile PrineRelInterstitialManager INSTANCE = null;

    /**
     * The last AdColony ad reported by onRequestFilled. showAdColony's reward listener is set
     * through the static AdColony.setRewardListener rather than per ad. Its completed and rewarded
     * events pass this field, which holds whichever ad filled most recently, not necessarily the
     * ad from the same request.
     */
    private AdColonyInterstitial lastLoadedAdcolonyAd;
    /**
     * RevMob session returned by RevMob.start or RevMob.startWithListener in showRevmob. The
     * session-start callback in showRevmob reads this field to create the fullscreen or
     * rewarded-video object.
     */
    private RevMob REVMOB;
    /**
     * The fullscreen or rewarded-video object created in showRevmob. The RevMob listener passes
     * this field to loaded when its callback fires, so the value sent is whatever the field holds
     * at that moment. A later showRevmob call assigns a new object here.
     */
    private RevMobFullscreen REVMOB_AD;
    /**
     * Bound to the main looper. Every listener event goes through post on it, so callers receive
     * onLoad, onFail, onClick, onDismiss, onComplete, onShown and onReward on the UI thread, in
     * the order the helpers were called. It also runs the deferred Unity Ads start and the 300 ms
     * delay in applovinClosed.
     */
    private Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Keys from getSingletonKey for requests that have claimed their network and not yet ended in
     * noFill or closed. A key is present at most once, because addSingletonArray adds it only when
     * absent. failed does not remove keys.
     */
    private ArrayList<String> singletonWaitingResponse = new ArrayList<>();
    /**
     * Maps the listener that originally loaded a cached ad to the listener that was later given
     * that ad. getMainEventListener follows these links when an event is delivered. Entries are
     * added only in getInterstitial, when a cached ad changes hands.
     */
    private HashMap<PrineRelInterstitialEventListener, PrineRelInterstitialEventListener> EventListenerMap = new HashMap<>();

    /**
     * Lazily creates the process-wide manager with double-checked locking. The unsynchronized
     * check skips the lock once INSTANCE is set. The second check inside the lock stops two
     * threads that both saw null from building two managers.
     */
    public static PrineRelInterstitialManager getInstance() {
        if (INSTANCE == null) {
            synchronized (lock) {
                if (INSTANCE == null) {
                    INSTANCE = new PrineRelInterstitialManager();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Starts one ad request and returns before it completes. The result arrives later on the main
     * thread as onLoad or onFail on the resolved listener, followed for loaded ads by events such
     * as onClick, onComplete, onReward or onDismiss. nextAdResponseItem must not be null, because
     * the cache lookup reads it before the try. Several show methods dereference activity.get(),
     * for example through getApplicationContext(). A NullPointerException from a collected
     * activity is caught below and becomes failed.
     */
    public void getInterstitial(final PrineRelBannerResponseItem nextAdResponseItem, final WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) {
        // The cache is keyed by PlacementId alone, so a stored ad is reused whatever network or
        // type this item names. The cast requires the cache to hold PrineRelItem objects.
        final PrineRelItem fromCache = (PrineRelItem) PrineRelInterstitialCacheManager.getInstance().getFromCache(nextAdResponseItem.PlacementId);
        if (fromCache != null) {
            PrineRelLog.log("PrineRel_Interstitial Response from CACHE : " + nextAdResponseItem.Network + " " + nextAdResponseItem.Type);
            // The cached ad's SDK callbacks still hold the listener of the request that loaded it.
            // Mapping that old listener to the new one makes getMainEventListener send its later
            // click, complete and dismiss events to the current caller. A listener that loaded the
            // ad itself needs no mapping, and one to itself would never end that lookup.
            if (fromCache.OLD_EVENT_LISTENER != eventListener) {
                EventListenerMap.put(fromCache.OLD_EVENT_LISTENER, eventListener);
            }
            // Unpacks the cached ad array: element 0 becomes ad and element 1 becomes ad2, with
            // null for any element the array lacks. A null or empty array yields (null, null), and
            // a one-element array yields (ad, null). The item's EXPIRES_AT is passed on, whereas
            // fresh loads pass 0. No network call, singleton claim or preference record is made on
            // this path.
            returnInterstitial(fromCache.getAd() == null || fromCache.getAd().length <= 0 ? null : fromCache.getAd()[0], fromCache.getAd() == null || fromCache.getAd().length <= 1 ? null : fromCache.getAd()[1], nextAdResponseItem, eventListener, fromCache.EXPIRES_AT);
            return;
        }

        try {
            // The network name picks the branch. A null Network makes the String switch throw
            // NullPointerException, and a null Type makes Type.equals throw it. Both are caught by
            // the generic catch below and reported through failed. An unknown name reaches default
            // and also fails.
            switch (nextAdResponseItem.Network) {
                case "PRINEREL":
                    // Only the "banner" type exists for the house network. showPrinerel fetches
                    // that ad as JSON from the PrineRel ad server.
                    if (nextAdResponseItem.Type.equals("banner")) {
                        showPrinerel(nextAdResponseItem, activity, eventListener);
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "ADMOB":
                case "ADX":
                    // ADMOB and ADX share one path. The Class.forName probe throws
                    // ClassNotFoundException when the Google Mobile Ads classes are absent, which
                    // the catch below logs and turns into failed. The three types map to an
                    // interstitial, an app-install native ad and a rewarded video.
                    Class.forName("com.google.android.gms.ads.MobileAds");
                    if (nextAdResponseItem.Type.equals("banner")) {
                        showAdMob(nextAdResponseItem, activity, eventListener);
                    } else if (nextAdResponseItem.Type.equals("native_install")) {
                        showAdmobNative(nextAdResponseItem, activity, eventListener);
                    } else if (nextAdResponseItem.Type.equals("video")) {
                        showAdMobVideo(nextAdResponseItem, activity, eventListener);
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "MOPUB":
                    // MoPub needs API 16 or higher. The class probed depends on the type, so each
                    // type requires only its own MoPub class to be present.
                    if (Build.VERSION.SDK_INT >= 16) {
                        if (nextAdResponseItem.Type.equals("banner")) {
                            Class.forName("com.mopub.mobileads.MoPubInterstitial");
                            showMopub(nextAdResponseItem, activity, eventListener);
                        } else if (nextAdResponseItem.Type.equals("native")) {
                            Class.forName("com.mopub.nativeads.MoPubNative");
                            showMoPubNative(nextAdResponseItem, activity, eventListener);
                        } else if (nextAdResponseItem.Type.equals("video")) {
                            Class.forName("com.mopub.mobileads.MoPubRewardedVideos");
                            showMoPubVideo(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "INMOBI":
                    // InMobi needs API 15. Requests without init ids fail at once. If the network
                    // is not yet initialized, initNetwork is started and the request proceeds in
                    // the same call instead of failing, unlike ADCOLONY below. "banner" and
                    // "video" share showInMobi, while "native" goes through the house-ad
                    // interstitial.
                    if (Build.VERSION.SDK_INT >= 15) {
                        Class.forName("com.inmobi.sdk.InMobiSdk");
                        if (!PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network))
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                        if (nextAdResponseItem.Type.equals("banner") || nextAdResponseItem.Type.equals("video")) {
                            showInMobi(nextAdResponseItem, activity, eventListener);
                        } else if (nextAdResponseItem.Type.equals("native")) {
                            showInMobiNative(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "ADCOLONY":
                    if (Build.VERSION.SDK_INT >= 14) {
                        Class.forName("com.adcolony.sdk.AdColony");
                        if (!PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        // When the network is not initialized, initNetwork is started but this
                        // request still fails. The first request after startup therefore reports
                        // onFail, and a later one can load once initialization has finished.
                        // VUNGLE, CHARTBOOST, IRONSOURCE, APPLOVIN, INLOCO and LEADBOLT follow the
                        // same init-then-fail rule.
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        if (nextAdResponseItem.Type.equals("banner") || nextAdResponseItem.Type.equals("video")) {
                            showAdColony(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "VUNGLE":
                    if (Build.VERSION.SDK_INT >= 11) {
                        // Besides the Vungle publisher class, the probe also requires
                        // dagger.Module and javax.inject.Inject, so a build lacking either fails
                        // here with ClassNotFoundException. Only "video" is served.
                        Class.forName("com.vungle.publisher.VunglePub");
                        Class.forName("dagger.Module");
                        Class.forName("javax.inject.Inject");
                        if (!PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        if (nextAdResponseItem.Type.equals("video")) {
                            showVungle(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "AMAZON":
                    // No API-level gate or init ids are checked for Amazon. showAmazon registers
                    // the app key itself from AdSpaceId.
                    Class.forName("com.amazon.device.ads.AdLayout");
                    if (nextAdResponseItem.Type.equals("banner")) {
                        showAmazon(nextAdResponseItem, activity, eventListener);
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "FACEBOOK":
                    // Facebook needs API 15. "banner" loads an interstitial and "video" a rewarded
                    // video, but the probe checks only the interstitial class for both types.
                    if (Build.VERSION.SDK_INT >= 15) {
                        Class.forName("com.facebook.ads.InterstitialAd");
                        if (nextAdResponseItem.Type.equals("banner")) {
                            showFacebook(nextAdResponseItem, activity, eventListener);
                        } else if (nextAdResponseItem.Type.equals("video")) {
                            showFacebookVideo(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "FLURRY":
                    // Flurry requires API 10 and init ids, and it starts initialization without
                    // failing the request. "native" uses FlurryAdNative through the house-ad
                    // interstitial, while "banner" and "video" both use FlurryAdInterstitial.
                    if (Build.VERSION.SDK_INT >= 10) {
                        Class.forName("com.flurry.android.ads.FlurryAdInterstitial");
                        if (!PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }

                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network))
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);

                        if (nextAdResponseItem.Type.equals("banner") || nextAdResponseItem.Type.equals("video")) {
                            showFlurry(nextAdResponseItem, activity, eventListener);
                        } else if (nextAdResponseItem.Type.equals("native")) {
                            showFlurryNative(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "CHARTBOOST":
                    // Chartboost has no API gate. Like ADCOLONY, it fails the request when
                    // initialization had to be started here.
                    Class.forName("com.chartboost.sdk.Chartboost");
                    if (!PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                        PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }

                    if (nextAdResponseItem.Type.equals("banner") || nextAdResponseItem.Type.equals("video")) {
                        showChartboost(nextAdResponseItem, activity, eventListener);
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "LOOPME":
                    // LoopMe requires API 19, the highest gate in this switch. Below that level,
                    // every LoopMe type fails.
                    if (Build.VERSION.SDK_INT >= 19) {
                        Class.forName("com.loopme.LoopMeBanner");
                        if (nextAdResponseItem.Type.equals("banner") || nextAdResponseItem.Type.equals("video")) {
                            showLoopMe(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "ADFALCON":
                    // AdFalcon also needs Gson on the class path, and only "banner" is served.
                    Class.forName("com.noqoush.adfalcon.android.sdk.ADFView");
                    Class.forName("com.google.gson.Gson");
                    if (nextAdResponseItem.Type.equals("banner")) {
                        showAdFalcon(nextAdResponseItem, activity, eventListener);
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "MOBFOX":
                    // MobFox needs API 16, and the probe targets the SDK's interstitial activity
                    // class.
                    if (Build.VERSION.SDK_INT >= 16) {
                        Class.forName("com.mobfox.sdk.interstitialads.InterstitialActivity");
                        if (nextAdResponseItem.Type.equals("banner")) {
                            showMobfox(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "MILLENIAL":
                    // MILLENIAL and NEXTAGE below run the same checks and both end in
                    // showMillennialMedia. They differ only in the network name used for init ids,
                    // initialization and the preference record.
                    if (Build.VERSION.SDK_INT >= 16) {
                        Class.forName("com.millennialmedia.InlineAd");
                        if (!PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }

                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network))
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);

                        if (nextAdResponseItem.Type.equals("banner")) {
                            showMillennialMedia(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "NEXTAGE":
                    if (Build.VERSION.SDK_INT >= 16) {
                        Class.forName("com.millennialmedia.InlineAd");
                        if (!PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }

                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network))
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);

                        if (nextAdResponseItem.Type.equals("banner")) {
                            showMillennialMedia(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "MEDIABRIX":
                    // MediaBrix has no API gate and no init-id check. showMediaBrix initializes
                    // the SDK with AdSpaceId on each request.
                    Class.forName("com.mediabrix.android.api.MediabrixAPI");
                    if (nextAdResponseItem.Type.equals("banner") || nextAdResponseItem.Type.equals("video")) {
                        showMediaBrix(nextAdResponseItem, activity, eventListener);
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "IRONSOURCE":
                    // ironSource needs API 11 and an initialized network; otherwise init starts
                    // and the request fails. The inner switch returns from getInterstitial for
                    // unknown types, so the preference record after the outer switch is skipped
                    // for them.
                    if (Build.VERSION.SDK_INT >= 11) {
                        Class.forName("com.ironsource.mediationsdk.IronSource");
                        if (!PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                            case "offerwall":
                                showIronsource(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "FLYMOB":
                    // FlyMob has no API, init-id or initialization checks. "banner" and "video"
                    // both go to one FlyMobInterstitial load.
                    Class.forName("com.flymob.sdk.common.ads.interstitial.FlyMobInterstitial");
                    switch (nextAdResponseItem.Type) {
                        case "banner":
                        case "video":
                            showFlymob(nextAdResponseItem, activity, eventListener);
                            break;
                        default:
                            failed(nextAdResponseItem, eventListener);
                            return;
                    }
                    break;
                case "NATIVEX":
                    // NativeX combines the API 11 check with the init-id check, so a missing init
                    // id takes the same else branch as an old device. No initialization is started
                    // here; showNativex passes the first init id directly to the fetch call.
                    if (Build.VERSION.SDK_INT >= 11 && PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.nativex.monetization.MonetizationManager");
                        Class.forName("com.google.gson.Gson");
                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                            case "offerwall":
                                showNativex(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "APPLOVIN":
                    // AppLovin needs API 15, init ids and a finished initialization. Otherwise it
                    // starts init and fails, as ADCOLONY does.
                    if (Build.VERSION.SDK_INT >= 15) {
                        Class.forName("com.applovin.sdk.AppLovinSdk");
                        if (!PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        if (nextAdResponseItem.Type.equals("banner") || nextAdResponseItem.Type.equals("video")) {
                            showApplovin(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "UNITYAD":
                    // Unity Ads is the one network here whose request waits for initialization
                    // instead of failing. When it is not yet initialized, initNetwork is given a
                    // listener and getInterstitial returns at once, leaving the result to that
                    // listener.
                    if (Build.VERSION.SDK_INT >= 16 && PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.unity3d.ads.UnityAds");
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network, new PrineRelInitializationListener() {
                                @Override
                                public void onInitialized() {
                                    // The show step runs from a Runnable posted to HANDLER.
                                    // showUnityAds therefore runs on the main thread, whichever
                                    // thread onInitialized is called on.
                                    HANDLER.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            switch (nextAdResponseItem.Type) {
                                                case "banner":
                                                case "video":
                                                    showUnityAds(nextAdResponseItem, activity, eventListener);
                                                    break;
                                                default:
                                                    failed(nextAdResponseItem, eventListener);
                                                    break;
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(String error) {
                                    // An initialization error ends the request with failed. That
                                    // posts onFail without touching the singleton list or
                                    // frequency capping.
                                    failed(nextAdResponseItem, eventListener);
                                }
                            });
                            // Returning here skips both the synchronous switch below and the
                            // preference record after the outer switch. showUnityAds writes that
                            // record itself once it claims the singleton slot.
                            return;
                        }

                        // Already initialized, so the request is dispatched in the same call.
                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                                showUnityAds(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "REVMOB":
                    // RevMob needs API 14. No init ids are required because showRevmob starts its
                    // session with AdSpaceId.
                    if (Build.VERSION.SDK_INT >= 14) {
                        Class.forName("com.revmob.RevMob");
                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                                showRevmob(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "TAPJOY":
                    // Tapjoy has no API gate. It needs init ids and starts initialization without
                    // failing. showTapjoy reports no fill unless Tapjoy.isConnected() is true, so
                    // a request made before the connection is up ends in onFail.
                    if (PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.tapjoy.Tapjoy");
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                        }

                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                            case "offerwall":
                                showTapjoy(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "SMAATO":
                    // Smaato needs API 15 and init ids. showSmaato parses the first init id and
                    // AdSpaceId as long values.
                    if (Build.VERSION.SDK_INT >= 15 && PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.smaato.soma.interstitial.Interstitial");
                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                                showSmaato(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "PUBNATIVE":
                    // PubNative needs API 10 and init ids. Both types call the same showPubnative,
                    // which chooses interstitial or video from Type; only the class probed differs
                    // here.
                    if (Build.VERSION.SDK_INT >= 10 && PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        if (nextAdResponseItem.Type.equals("banner")) {
                            Class.forName("net.pubnative.library.interstitial.PubnativeInterstitial");
                            showPubnative(nextAdResponseItem, activity, eventListener);
                        } else if (nextAdResponseItem.Type.equals("video")) {
                            Class.forName("net.pubnative.library.video.PubnativeVideo");
                            showPubnative(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "APPNEXT":
                    // Appnext needs API 14 and no init ids. showAppnext reads the first init id
                    // only as a mute flag.
                    if (Build.VERSION.SDK_INT >= 14) {
                        Class.forName("com.appnext.ads.interstitial.Interstitial");
                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                                showAppnext(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "RUBICON":
                    // Rubicon needs init ids but starts no initialization. showRubicon reads two
                    // init ids, a site id and a size id.
                    if (PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.rfm.sdk.RFMInterstitialAd");
                        if (nextAdResponseItem.Type.equals("banner")) {
                            showRubicon(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "DISPLAYIO":
                    // display.io needs init ids. After initialization is started if needed,
                    // Controller.getInstance().isInitialized() must already be true at this check,
                    // or the request fails.
                    if (PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("io.display.sdk.Controller");
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                        }

                        if (Controller.getInstance().isInitialized()) {
                            switch (nextAdResponseItem.Type) {
                                case "banner":
                                case "video":
                                    showDisplayIO(nextAdResponseItem, activity, eventListener);
                                    break;
                                default:
                                    failed(nextAdResponseItem, eventListener);
                                    return;
                            }
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "FYBER":
                    // Fyber needs API 14 and init ids, and it starts initialization and proceeds.
                    // showFyber serves "banner", "video" and "offerwall".
                    if (Build.VERSION.SDK_INT >= 14 && PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.fyber.requesters.RequestCallback");
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                        }

                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                            case "offerwall":
                                showFyber(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "HEYZAP":
                    // Heyzap needs API 14 and init ids. HeyzapAds.hasStarted() must also be true
                    // at this moment, otherwise the request fails even though initialization may
                    // have just been requested.
                    if (Build.VERSION.SDK_INT >= 14 && PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.heyzap.sdk.ads.HeyzapAds");
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                        }

                        if (HeyzapAds.hasStarted()) {
                            switch (nextAdResponseItem.Type) {
                                case "banner":
                                case "video":
                                    showHeyzap(nextAdResponseItem, activity, eventListener);
                                    break;
                                default:
                                    failed(nextAdResponseItem, eventListener);
                                    return;
                            }
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "CONVERSANT":

                    // Conversant has no API gate and no init check. The probe looks for the SDK's
                    // fullscreen activity class.
                    Class.forName("com.greystripe.sdk.GSFullscreenActivity");

                    if (nextAdResponseItem.Type.equals("banner")) {
                        showConversant(nextAdResponseItem, activity, eventListener);
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "STARTAPP":
                    // StartApp needs init ids and starts initialization without failing.
                    // showStartApp maps "banner" to a full-page ad and "video" to a rewarded
                    // video.
                    if (PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.startapp.android.publish.adsCommon.StartAppAd");
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                        }

                        if (nextAdResponseItem.Type.equals("banner") || nextAdResponseItem.Type.equals("video")) {
                            showStartApp(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "INLOCO":
                    // InLoco needs API 14 and init ids. Like ADCOLONY, it fails the request while
                    // it starts initialization.
                    if (Build.VERSION.SDK_INT >= 14 && PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.inlocomedia.android.InLocoMedia");

                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }

                        if (nextAdResponseItem.Type.equals("banner")) {
                            showInLocoMedia(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "AVOCARROT":
                    // Avocarrot needs API 16 and init ids. Initialization is started if needed and
                    // the request continues.
                    if (Build.VERSION.SDK_INT >= 16 && PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.avocarrot.androidsdk.AvocarrotInterstitial");
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                        }
                        if (nextAdResponseItem.Type.equals("banner")) {
                            showAvocarrot(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "INSTAL":
                    // Instal has no API, init-id or initialization checks, and only "banner" is
                    // served.
                    Class.forName("com.instal.mobileads.InstalInterstitial");
                    if (nextAdResponseItem.Type.equals("banner")) {
                        showInstal(nextAdResponseItem, activity, eventListener);
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "ARTOFCLICK":
                    // ArtOfClick needs API 10, and only "banner" is served.
                    if (Build.VERSION.SDK_INT >= 10) {
                        Class.forName("com.artofclick.publisher_sdk.Ads.InterstitialAOC");
                        if (nextAdResponseItem.Type.equals("banner")) {
                            showArtOfClick(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "APPBRAIN":
                    // AppBrain has no API gate. Only "banner" is served, and showAppBrain claims a
                    // singleton slot.
                    Class.forName("com.appbrain.AppBrain");
                    if (nextAdResponseItem.Type.equals("banner")) {
                        showAppBrain(nextAdResponseItem, activity, eventListener);
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "VIDEMOB":
                    // Videmob needs API 15 and serves "video" only.
                    if (Build.VERSION.SDK_INT >= 15) {
                        Class.forName("com.cydersoft.core.VidemobSDK");
                        if (nextAdResponseItem.Type.equals("video")) {
                            showVidemob(nextAdResponseItem, activity, eventListener);
                        } else {
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "YOUAPPI":
                    // YouAppi needs API 16 and init ids. showYouAppi checks isAvailable and issues
                    // no load call of its own.
                    if (Build.VERSION.SDK_INT >= 16 && PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.youappi.ai.sdk.YouAPPi");
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                        }

                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                                showYouAppi(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "MOBUSI":
                    // Mobusi needs API 15 and no init ids.
                    if (Build.VERSION.SDK_INT >= 15) {
                        Class.forName("com.mobusi.adsmobusi.MobusiAd");
                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                                showMobusi(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;

                case "LEADBOLT":
                    // Leadbolt needs init ids and a finished initialization; otherwise init starts
                    // and the request fails. showLeadbolt then checks readiness synchronously.
                    if (PrineRelUtil.hasInitIds(nextAdResponseItem.Network)) {
                        Class.forName("com.apptracker.android.track.AppTracker");
                        if (!PrineRelUtil.isNetworkInitialized(nextAdResponseItem.Network)) {
                            PrineRel.getInstance().initNetwork(nextAdResponseItem.Network);
                            failed(nextAdResponseItem, eventListener);
                            return;
                        }
                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                                showLeadbolt(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "INNERACTIVE":
                    // Inneractive needs API 14. showInnerActive initializes the SDK manager itself
                    // on each request.
                    if (Build.VERSION.SDK_INT >= 14) {
                        Class.forName("com.inneractive.api.ads.sdk.InneractiveAdView");
                        switch (nextAdResponseItem.Type) {
                            case "banner":
                            case "video":
                                showInnerActive(nextAdResponseItem, activity, eventListener);
                                break;
                            default:
                                failed(nextAdResponseItem, eventListener);
                                return;
                        }
                    } else {
                        failed(nextAdResponseItem, eventListener);
                        return;
                    }
                    break;
                case "TAPPX":

                    // Tappx has no API gate, and only "banner" is served.
                    Class.forName("com.tappx.sdk.android.AdRequest");

                    switch (nextAdResponseItem.Type) {
                        case "banner":
                            showTappx(nextAdResponseItem, activity, eventListener);
                            break;
                        default:
                            failed(nextAdResponseItem, eventListener);
                            return;
                    }
                    break;
                default:
                    // Unknown network names fail without any class probe.
                    failed(nextAdResponseItem, eventListener);
                    return;
            }

            // Reached only after a show method was called, because every failing branch above
            // returns first. It records code 1 for the network and placement. UNITYAD is skipped
            // because its request may still be waiting for initialization; showUnityAds records it
            // instead.
            if (!nextAdResponseItem.Network.equals("UNITYAD")) {
                PrineRelPreferences.getInstance().setAdNetworkData(1, nextAdResponseItem.Network, "X", nextAdResponseItem.PlacementId);
            }
        } catch (ClassNotFoundException e) {
            // Thrown by a Class.forName probe when the network's SDK classes are not in the app.
            PrineRelLog.log(nextAdResponseItem.Network + " SDK files does not exist in the app. Please add proper SDK.");
            failed(nextAdResponseItem, eventListener);
        } catch (Exception e) {
            // Any other exception from the checks or from a show method ends the request with
            // failed. One example is a NumberFormatException from parsing AdSpaceId.
            failed(nextAdResponseItem, eventListener);
            e.printStackTrace();
        }
    }

    /**
     * Loads an In Loco interstitial for ad unit AdSpaceId with no singleton claim. The object the
     * SDK hands to each callback is passed on as the ad.
     */
    private void showInLocoMedia(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final InterstitialAd interstitial = new InterstitialAd(activity.get());
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onAdReady(InterstitialAd interstitialAd) {
                loaded(interstitialAd, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdError(InterstitialAd interstitialAd, AdError adError) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdOpened(InterstitialAd interstitialAd) {
                // Opening the ad is reported to the caller as a click; there is no separate open
                // event.
                clicked(interstitialAd, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClosed(InterstitialAd interstitialAd) {
                closed(interstitialAd, null, bannerResponseItem, eventListener);
            }
        };
        interstitial.setInterstitialAdListener(interstitialAdListener);
        AdRequest request = new AdRequest();
        request.setAdUnitId(bannerResponseItem.AdSpaceId);
        interstitial.loadAd(request);
    }

    /**
     * Claims the DISPLAYIO slot, replaces the Controller's event listener with this request's, and
     * reports loaded straight away without issuing a load. A later onNoAds still turns into
     * noFill. Ad objects are null throughout.
     */
    private void showDisplayIO(final PrineRelBannerResponseItem bannerResponseItem, final WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        // Controller.setEventListener holds one listener, so the slot stops a second request from
        // taking over the callbacks of the first. The second request gets failed, which leaves the
        // first request's key in place.
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        Controller.getInstance().setEventListener(new EventListener() {
            @Override
            public void onNoAds(String s) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdCompleted(String s) {
                completed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClose(String s) {
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClick(String s) {
                clicked(null, null, bannerResponseItem, eventListener);
            }
        });

        // Nothing is fetched before this, so loaded means only that the listener is installed.
        loaded(null, null, bannerResponseItem, eventListener);
    }

    /**
     * Loads an Appnext interstitial for "banner" or a rewarded video for "video". Other types do
     * nothing here, but getInterstitial passes only these two.
     */
    private void showAppnext(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (bannerResponseItem.Type.equals("banner")) {
            String[] initId = PrineRel.getInstance().getInitId(bannerResponseItem.Network);
            // A null or empty init-id array gives "", so the ad is muted only when the first init
            // id is exactly "true".
            String firstInitId = initId != null && initId.length > 0 ? initId[0] : "";
            final InterstitialConfig config = new InterstitialConfig();
            config.setMute(firstInitId.equals("true"));

            // The interstitial object itself is passed as the ad to loaded, clicked and closed.
            final Interstitial ad = new Interstitial(activity.get(), bannerResponseItem.AdSpaceId, config);
            ad.setOnAdLoadedCallback(new OnAdLoaded() {
                @Override
                public void adLoaded() {
                    loaded(ad, null, bannerResponseItem, eventListener);
                }
            });
            ad.setOnAdClickedCallback(new OnAdClicked() {
                @Override
                public void adClicked() {
                    clicked(ad, null, bannerResponseItem, eventListener);
                }
            });
            ad.setOnAdErrorCallback(new OnAdError() {
                @Override
                public void adError(String s) {
                    PrineRelLog.log("APPNEXT error  : " + s);
                    noFill(bannerResponseItem, eventListener);
                }
            });
            ad.setOnAdClosedCallback(new OnAdClosed() {
                @Override
                public void onAdClosed() {
                    closed(ad, null, bannerResponseItem, eventListener);
                }
            });
            ad.loadAd();
        } else if (bannerResponseItem.Type.equals("video")) {
            final RewardedVideo rewardedVideo = new RewardedVideo(activity.get(), bannerResponseItem.AdSpaceId);
            rewardedVideo.setOnAdLoadedCallback(new OnAdLoaded() {
                @Override
                public void adLoaded() {
                    loaded(rewardedVideo, null, bannerResponseItem, eventListener);
                }
            });
            rewardedVideo.setOnAdClickedCallback(new OnAdClicked() {
                @Override
                public void adClicked() {
                    clicked(rewardedVideo, null, bannerResponseItem, eventListener);
                }
            });
            rewardedVideo.setOnAdErrorCallback(new OnAdError() {
                @Override
                public void adError(String s) {
                    PrineRelLog.log("APPNEXT error  : " + s);
                    noFill(bannerResponseItem, eventListener);
                }
            });
            rewardedVideo.setOnAdClosedCallback(new OnAdClosed() {
                @Override
                public void onAdClosed() {
                    closed(rewardedVideo, null, bannerResponseItem, eventListener);
                }
            });
            rewardedVideo.setOnVideoEndedCallback(new OnVideoEnded() {
                @Override
                public void videoEnded() {
                    // Only the video branch reports onComplete, from the SDK's video-ended
                    // callback.
                    completed(rewardedVideo, null, bannerResponseItem, eventListener);
                }
            });
            rewardedVideo.loadAd();
        }
    }

    /**
     * Loads a PubNative interstitial or video, passing the activity, the first init id and
     * AdSpaceId to load.
     */
    private void showPubnative(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        // Read before the type check. An empty init-id array throws ArrayIndexOutOfBoundsException
        // here and a null one NullPointerException, which getInterstitial turns into failed.
        String initId = PrineRel.getInstance().getInitId(bannerResponseItem.Network)[0];
        if (bannerResponseItem.Type.equals("banner")) {
            final PubnativeInterstitial ad = new PubnativeInterstitial();
            ad.setListener(new PubnativeInterstitial.Listener() {
                @Override
                public void onPubnativeInterstitialLoadFinish(PubnativeInterstitial pubnativeInterstitial) {
                    loaded(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onPubnativeInterstitialLoadFail(PubnativeInterstitial pubnativeInterstitial, Exception e) {
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onPubnativeInterstitialClick(PubnativeInterstitial pubnativeInterstitial) {
                    clicked(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onPubnativeInterstitialHide(PubnativeInterstitial pubnativeInterstitial) {
                    closed(ad, null, bannerResponseItem, eventListener);
                }

                // Show and impression callbacks are ignored. Only load, fail, click and hide are
                // reported, plus finish for video.
                @Override
                public void onPubnativeInterstitialShow(PubnativeInterstitial pubnativeInterstitial) {

                }

                @Override
                public void onPubnativeInterstitialImpressionConfirmed(PubnativeInterstitial pubnativeInterstitial) {

                }
            });
            ad.load(activity.get(), initId, bannerResponseItem.AdSpaceId);

        } else if (bannerResponseItem.Type.equals("video")) {
            final PubnativeVideo ad = new PubnativeVideo();
            ad.setListener(new PubnativeVideo.Listener() {
                @Override
                public void onPubnativeVideoLoadFinish(PubnativeVideo pubnativeVideo) {
                    loaded(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onPubnativeVideoLoadFail(PubnativeVideo pubnativeVideo, Exception e) {
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onPubnativeVideoShow(PubnativeVideo pubnativeVideo) {

                }

                @Override
                public void onPubnativeVideoFinish(PubnativeVideo pubnativeVideo) {
                    completed(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onPubnativeVideoStart(PubnativeVideo pubnativeVideo) {

                }

                @Override
                public void onPubnativeVideoClick(PubnativeVideo pubnativeVideo) {
                    clicked(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onPubnativeVideoHide(PubnativeVideo pubnativeVideo) {
                    closed(ad, null, bannerResponseItem, eventListener);
                }
            });
            ad.load(activity.get(), initId, bannerResponseItem.AdSpaceId);
        }
    }

    /**
     * Loads a Smaato interstitial for "banner" or a rewarded video for "video". Both need numeric
     * publisher and ad space ids.
     */
    private void showSmaato(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (bannerResponseItem.Type.equals("banner")) {
            final com.smaato.soma.interstitial.Interstitial ad = new com.smaato.soma.interstitial.Interstitial(activity.get());
            com.smaato.soma.interstitial.InterstitialAdListener interstitialAdListener = new com.smaato.soma.interstitial.InterstitialAdListener() {
                @Override
                public void onReadyToShow() {
                    loaded(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onWillShow() {

                }

                @Override
                public void onWillOpenLandingPage() {

                }

                @Override
                public void onWillClose() {
                    // onWillClose is used as the dismiss event.
                    closed(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onFailedToLoadAd() {
                    noFill(bannerResponseItem, eventListener);
                }
            };
            ad.setInterstitialAdListener(interstitialAdListener);
            // Long.parseLong requires the first init id and AdSpaceId to be decimal integers. For
            // example "123" parses, while "abc" throws NumberFormatException, which
            // getInterstitial turns into failed.
            ad.getAdSettings().setPublisherId(Long.parseLong(PrineRel.getInstance().getInitId(bannerResponseItem.Network)[0]));
            ad.getAdSettings().setAdspaceId(Long.parseLong(bannerResponseItem.AdSpaceId));
            // User targeting comes from PrineRelSDKSettings and is the same object source for both
            // types.
            ad.setUserSettings(PrineRelSDKSettings.getSmaatoUserSettings());
            ad.asyncLoadNewBanner();
        } else if (bannerResponseItem.Type.equals("video")) {
            final com.smaato.soma.video.RewardedVideo ad = new com.smaato.soma.video.RewardedVideo(activity.get());
            RewardedVideoListener rewardedVideoListener = new RewardedVideoListener() {
                @Override
                public void onReadyToShow() {
                    loaded(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onWillShow() {

                }

                @Override
                public void onWillOpenLandingPage() {

                }

                @Override
                public void onWillClose() {
                    closed(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onFailedToLoadAd() {
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onFirstQuartileCompleted() {

                }

                @Override
                public void onSecondQuartileCompleted() {

                }

                @Override
                public void onThirdQuartileCompleted() {

                }

                @Override
                public void onRewardedVideoCompleted() {
                    // Only onRewardedVideoCompleted reports onComplete; the start and quartile
                    // callbacks are ignored.
                    completed(ad, null, bannerResponseItem, eventListener);
                }
            };
            ad.setRewardedVideoListener(rewardedVideoListener);
            ad.getAdSettings().setPublisherId(Long.parseLong(PrineRel.getInstance().getInitId(bannerResponseItem.Network)[0]));
            ad.getAdSettings().setAdspaceId(Long.parseLong(bannerResponseItem.AdSpaceId));
            ad.setUserSettings(PrineRelSDKSettings.getSmaatoUserSettings());
            // Auto-close is disabled for the rewarded video only.
            ad.disableAutoClose(true);
            ad.asyncLoadNewBanner();
        }
    }

    /**
     * Requests Tapjoy content for placement AdSpaceId when Tapjoy reports a connection, and
     * otherwise answers noFill at once.
     */
    private void showTapjoy(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (Tapjoy.isConnected()) {
            final TJPlacementListener tJPlacementListener = new TJPlacementListener() {
                @Override
                public void onRequestSuccess(TJPlacement tJPlacement) {
                    // A successful request with no content is a no fill. When content is
                    // available, this callback reports nothing and the result waits for
                    // onContentReady.
                    if (!tJPlacement.isContentAvailable()) {
                        noFill(bannerResponseItem, eventListener);
                    }
                }

                @Override
                public void onContentShow(TJPlacement tj_placement) {
                }

                @Override
                public void onContentReady(TJPlacement tj_placement) {
                    // The TJPlacement from the callback is passed as the ad.
                    loaded(tj_placement, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onContentDismiss(TJPlacement tj_placement) {
                    closed(tj_placement, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onRequestFailure(TJPlacement tj_placement, TJError tj_error) {
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onPurchaseRequest(TJPlacement tj_placement, TJActionRequest tj_actionRequest, String s) {

                }

                @Override
                public void onRewardRequest(TJPlacement tj_placement, TJActionRequest tj_actionRequest, String s, int i) {

                }
            };
            final TJPlacementVideoListener tJVideoListener = new TJPlacementVideoListener() {
                @Override
                public void onVideoStart(TJPlacement tj_placement) {

                }

                @Override
                public void onVideoError(TJPlacement tj_placement, String s) {
                    // A video error is reported as noFill. TAPJOY has no singleton key, so this
                    // records frequency capping and frees nothing.
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onVideoComplete(TJPlacement tj_placement) {
                    completed(tj_placement, null, bannerResponseItem, eventListener);
                }
            };
            TJPlacement placement = new TJPlacement(activity.get(), bannerResponseItem.AdSpaceId, tJPlacementListener);
            if (bannerResponseItem.Type.equals("video")) {
                // The video listener is attached only for "video"; "banner" and "offerwall"
                // placements report no completion.
                placement.setVideoListener(tJVideoListener);
            }
            placement.requestContent();
        } else {
            noFill(bannerResponseItem, eventListener);
        }

    }

    /**
     * Claims a REVMOB slot whose key includes the type. It then starts or reuses a RevMob session
     * and creates a fullscreen for "banner" or a rewarded video for "video".
     */
    private void showRevmob(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        final RevMobAdsListener listener = new RevMobAdsListener() {
            @Override
            public void onRevMobAdReceived() {
                // Passes the REVMOB_AD field as it is when the callback runs.
                loaded(REVMOB_AD, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRevMobAdNotReceived(String message) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onRevMobAdDismissed() {
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRevMobAdClicked() {
                // A click is reported as onClick followed at once by onDismiss, which also
                // releases the slot.
                clicked(null, null, bannerResponseItem, eventListener);
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRevMobRewardedVideoLoaded() {
                loaded(REVMOB_AD, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRevMobRewardedVideoCompleted() {
                // A completed rewarded video likewise sends onComplete and then onDismiss.
                completed(null, null, bannerResponseItem, eventListener);
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRevMobRewardedVideoNotCompletelyLoaded() {
                noFill(bannerResponseItem, eventListener);
            }
        };
        // Without a session, the ad can only be created once onRevMobSessionStarted fires. With a
        // session, it is created right away. Both paths use the current PrineRel activity, not the
        // weak reference passed in.
        if (RevMob.session() == null) {
            REVMOB = RevMob.startWithListener(PrineRel.getInstance().getActivity(), new RevMobAdsListener() {
                @Override
                public void onRevMobSessionStarted() {
                    if (bannerResponseItem.Type.equals("banner")) {
                        REVMOB_AD = REVMOB.createFullscreen(PrineRel.getInstance().getActivity(), listener);
                    } else if (bannerResponseItem.Type.equals("video")) {
                        REVMOB_AD = REVMOB.createRewardedVideo(PrineRel.getInstance().getActivity(), listener);
                    }
                }

                @Override
                public void onRevMobSessionNotStarted(String message) {
                    // A session that fails to start ends the request as a no fill.
                    noFill(bannerResponseItem, eventListener);
                }
            }, bannerResponseItem.AdSpaceId);
        } else {
            REVMOB = RevMob.start(PrineRel.getInstance().getActivity());
            if (bannerResponseItem.Type.equals("banner")) {
                REVMOB_AD = REVMOB.createFullscreen(PrineRel.getInstance().getActivity(), listener);
            } else if (bannerResponseItem.Type.equals("video")) {
                REVMOB_AD = REVMOB.createRewardedVideo(PrineRel.getInstance().getActivity(), listener);
            }
        }

    }

    /**
     * Claims the UNITYAD slot, records the request, then checks Unity Ads for a ready placement.
     * There is no load call, so fill depends on AdSpaceId being ready at this moment.
     */
    private void showUnityAds(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        // Replaces the record getInterstitial skips for UNITYAD, and is written only after the
        // slot is claimed.
        PrineRelPreferences.getInstance().setAdNetworkData(1, bannerResponseItem.Network, "X", bannerResponseItem.PlacementId);

        IUnityAdsListener mainListener = new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String s) {
            }

            @Override
            public void onUnityAdsStart(String s) {
                // Unity Ads and Chartboost are the only paths here that report onShown; for Unity
                // Ads it comes from playback start.
                shown(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                // A finish always sends onDismiss. onComplete precedes it only for
                // FinishState.COMPLETED, so a skipped video gives onDismiss alone.
                if (finishState == UnityAds.FinishState.COMPLETED)
                    completed(null, null, bannerResponseItem, eventListener);
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                noFill(bannerResponseItem, eventListener);
            }
        };

        if (UnityAds.isInitialized()) {
            if (UnityAds.isReady(bannerResponseItem.AdSpaceId)) {
                // The static Unity Ads listener is set only when the placement is ready. On no
                // fill, whatever listener was set before stays.
                UnityAds.setListener(mainListener);
                loaded(null, null, bannerResponseItem, eventListener);
            } else {
                noFill(bannerResponseItem, eventListener);
            }
        } else {
            noFill(bannerResponseItem, eventListener);
        }
    }

    /**
     * Loads an AppLovin interstitial for "banner" or an incentivized interstitial for "video".
     * Both use the SDK instance for PrineRel's context rather than the passed activity.
     */
    private void showApplovin(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (bannerResponseItem.Type.equals("banner")) {
            // The dialog is built on the current PrineRel activity. Its hide callback goes through
            // applovinClosed, which also opens the close overview screen.
            final AppLovinInterstitialAdDialog interstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(PrineRel.getInstance().getContext()), PrineRel.getInstance().getActivity());
            interstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    applovinClosed(interstitialAdDialog, appLovinAd, bannerResponseItem, eventListener);
                }
            });
            interstitialAdDialog.setAdClickListener(new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd appLovinAd) {
                    clicked(interstitialAdDialog, appLovinAd, bannerResponseItem, eventListener);
                }
            });

            AppLovinSdk.getInstance(PrineRel.getInstance().getContext()).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    // The only fresh load here that fills ad2: the dialog is sent as ad and the
                    // received AppLovinAd as ad2, so the caller receives both.
                    loaded(interstitialAdDialog, appLovinAd, bannerResponseItem, eventListener);
                }

                @Override
                public void failedToReceiveAd(int i) {
                    noFill(bannerResponseItem, eventListener);
                }
            });
        } else if (bannerResponseItem.Type.equals("video")) {
            final AppLovinIncentivizedInterstitial interstitialAd = AppLovinIncentivizedInterstitial.create(AppLovinSdk.getInstance(PrineRel.getInstance().getContext()));
            interstitialAd.preload(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    // A received ad counts only if the incentivized interstitial also reports that
                    // it is ready to display; otherwise it is a no fill.
                    if (interstitialAd.isAdReadyToDisplay()) {
                        loaded(interstitialAd, null, bannerResponseItem, eventListener);
                    } else
                        noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void failedToReceiveAd(int i) {
                    noFill(bannerResponseItem, eventListener);
                }
            });
        }
    }

    /**
     * Claims the NATIVEX slot and fetches a NativeX ad statelessly for the first init id and
     * AdSpaceId. Only fetch outcomes are mapped, so there are no click, close or completion
     * events, and the ad object passed to loaded is null.
     */
    private void showNativex(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        String initId = PrineRel.getInstance().getInitId(bannerResponseItem.Network)[0];
        MonetizationManager.fetchAdStateless(activity.get(), initId, bannerResponseItem.AdSpaceId, new OnAdEventV2() {
            @Override
            public void onEvent(AdEvent adEvent, AdInfo adInfo, String s) {
                // FETCHED and ALREADY_FETCHED both count as loaded, and NO_AD, ERROR and EXPIRED
                // count as no fill. Other AdEvent values are ignored.
                switch (adEvent) {
                    case FETCHED:
                    case ALREADY_FETCHED:
                        loaded(null, null, bannerResponseItem, eventListener);
                        break;
                    case NO_AD:
                    case ERROR:
                    case EXPIRED:
                        noFill(bannerResponseItem, eventListener);
                        break;

                }
            }
        });
    }

    /**
     * Claims an IRONSOURCE slot keyed by type. A banner, a video and an offerwall request can run
     * together, but two of the same type cannot. Each branch removes the previous listener of its
     * kind before setting this request's.
     */
    private void showIronsource(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        if (bannerResponseItem.Type.equals("banner")) {
            IronSource.removeInterstitialListener();
            IronSource.setInterstitialListener(new InterstitialListener() {
                @Override
                public void onInterstitialAdReady() {
                    loaded(null, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onInterstitialAdOpened() {
                }

                @Override
                public void onInterstitialAdClosed() {
                    closed(null, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onInterstitialAdShowSucceeded() {

                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                    // A show failure after loading is reported as no fill, which records frequency
                    // capping and frees the slot.
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onInterstitialAdClicked() {
                    clicked(null, null, bannerResponseItem, eventListener);
                }
            });
            IronSource.loadInterstitial();
        } else if (bannerResponseItem.Type.equals("video")) {
            IronSource.removeRewardedVideoListener();
            IronSource.setRewardedVideoListener(new com.ironsource.mediationsdk.sdk.RewardedVideoListener() {
                @Override
                public void onRewardedVideoAdOpened() {
                }

                @Override
                public void onRewardedVideoAdStarted() {

                }

                @Override
                public void onRewardedVideoAdEnded() {

                }

                @Override
                public void onRewardedVideoAdRewarded(Placement placement) {
                    // The rewarded callback is the completion signal; the ended callback is
                    // ignored.
                    completed(null, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    closed(null, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onRewardedVideoAvailabilityChanged(boolean b) {

                }

                @Override
                public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
                    noFill(bannerResponseItem, eventListener);
                }
            });

            // Video availability is checked synchronously. No load is started here, so fill
            // depends on the SDK already having a video available.
            if (IronSource.isRewardedVideoAvailable()) {
                loaded(null, null, bannerResponseItem, eventListener);
            } else {
                noFill(bannerResponseItem, eventListener);
            }
        } else if (bannerResponseItem.Type.equals("offerwall")) {
            IronSource.removeOfferwallListener();
            IronSource.setOfferwallListener(new OfferwallListener() {
                @Override
                public boolean onOfferwallAdCredited(int i, int i1, boolean b) {
                    // Offerwall credits are not passed to the caller; the method returns false and
                    // reports nothing.
                    return false;
                }

                @Override
                public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {

                }

                @Override
                public void onOfferwallAvailable(boolean b) {

                }

                @Override
                public void onOfferwallOpened() {

                }

                @Override
                public void onOfferwallShowFailed(IronSourceError ironSourceError) {
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onOfferwallClosed() {
                    closed(null, null, bannerResponseItem, eventListener);
                }
            });

            // The same synchronous availability check is used for the offerwall.
            if (IronSource.isOfferwallAvailable()) {
                loaded(null, null, bannerResponseItem, eventListener);
            } else {
                noFill(bannerResponseItem, eventListener);
            }
        }
    }

    /**
     * Loads a FlyMob interstitial for the zone given by AdSpaceId, which must parse as an int.
     */
    private void showFlymob(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        // Integer.parseInt throws NumberFormatException for a non-numeric or out-of-range id such
        // as "3000000000", and getInterstitial turns that into failed.
        final FlyMobInterstitial ad = new FlyMobInterstitial(activity.get(), Integer.parseInt(bannerResponseItem.AdSpaceId));

        IFlyMobInterstitialListener listener = new IFlyMobInterstitialListener() {
            @Override
            public void loaded(FlyMobInterstitial interstitialAd) {
                // A loaded callback counts only when it carries an interstitial that reports
                // isLoaded.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    // The FlyMob listener declares its own loaded, clicked, closed and failed
                    // methods. Java stops looking at the innermost class that declares a method
                    // name, so an unqualified loaded(...) with four arguments would not compile
                    // against the outer method. Hence PrineRelInterstitialManager.this.
                    PrineRelInterstitialManager.this.loaded(ad, null, bannerResponseItem, eventListener);
                } else {
                    noFill(bannerResponseItem, eventListener);
                }
            }

            @Override
            public void shown(FlyMobInterstitial interstitialAd) {

            }

            @Override
            public void clicked(FlyMobInterstitial interstitialAd) {
                PrineRelInterstitialManager.this.clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void closed(FlyMobInterstitial interstitialAd) {
                PrineRelInterstitialManager.this.closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void expired(FlyMobInterstitial interstitialAd) {
                // Expiry after loading is reported as no fill.
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void failed(FlyMobInterstitial interstitialAd, FailResponse failResponse) {
                noFill(bannerResponseItem, eventListener);
            }
        };

        ad.addListener(listener);
        ad.load();

    }

    /**
     * Fetches a house ad from the PrineRel server as JSON. The JSONObject itself becomes the ad
     * passed to loaded, and no click or close events come from this path.
     */
    private void showPrinerel(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) {

        // A collected activity gives null here, and the getResources call below then throws
        // NullPointerException, which getInterstitial turns into failed.
        Context context = activity.get();
        // Query parameters sent to the PrineRel ad server: AdSpaceId, device GUID, screen width in
        // pixels, device model, API level, network operator and app version. The context comes
        // from the caller's weak reference.
        String url = "?k=" + bannerResponseItem.AdSpaceId
                + "&uId=" + PrineRelPreferences.getInstance().getGUID()
                + "&w=" + context.getResources().getDisplayMetrics().widthPixels
                + "&channel=3"
                + "&device_model=" + PrineRelUtil.deviceInfo()
                + "&os_version=" + Build.VERSION.SDK_INT
                + "&gsm_op=" + PrineRelUtil.networkOperatorName(context)
                + "&version=" + PrineRelUtil.appVersion(context);
        // Coordinates are appended only when location tracking has started and found a fix. The
        // query then ends with "&lat=" and "&lon=" followed by the two values.
        if (PrineRelLocation.isStarted() && PrineRelLocation.getInstance().isFound())
            url += "&lat=" + PrineRelLocation.getInstance().latitude()
                    + "&lon=" + PrineRelLocation.getInstance().longitude();

        PrineRelRequestListenerJSON requestListenerJSON = new PrineRelRequestListenerJSON() {
            @Override
            public void onError(String url, Exception e) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                if (jsonObject == null) {
                    // A null response is treated as no fill, the same as a request error.
                    noFill(bannerResponseItem, eventListener);
                } else {
                    try {
                        // optInt returns 0 when Type is absent, so any JSON without a Type of -1
                        // counts as an ad.
                        if (jsonObject.optInt("Type", 0) == -1) // NOADS return {Type:-1}
                            noFill(bannerResponseItem, eventListener);
                        else
                            loaded(jsonObject, null, bannerResponseItem, eventListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        noFill(bannerResponseItem, eventListener);
                    }
                }
            }
        };

        // The listener is bound to the request object, and the query string built above is passed
        // to execute.
        PrineRelRequest request = new PrineRelRequest("https://adserver.example/adx/getmobile.ashx", requestListenerJSON);
        request.execute(url);
    }

    /**
     * Loads a Facebook interstitial for placement AdSpaceId. Displayed and impression callbacks
     * are ignored, and the local ad object is reported rather than the callback argument.
     */
    private void showFacebook(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final com.facebook.ads.InterstitialAd ad = new com.facebook.ads.InterstitialAd(activity.get(), bannerResponseItem.AdSpaceId);
        com.facebook.ads.InterstitialAdListener interstitialAdListener = new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad1) {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onError(final com.facebook.ads.Ad ad1, final com.facebook.ads.AdError adError) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClicked(final com.facebook.ads.Ad ad1) {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialDisplayed(final com.facebook.ads.Ad ad1) {
            }

            @Override
            public void onInterstitialDismissed(final com.facebook.ads.Ad ad1) {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad1) {

            }
        };
        ad.setAdListener(interstitialAdListener);
        ad.loadAd();
    }

    /**
     * Loads a Facebook rewarded video for placement AdSpaceId. Completion gives onComplete and
     * closing gives onDismiss.
     */
    private void showFacebookVideo(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final com.facebook.ads.RewardedVideoAd ad = new com.facebook.ads.RewardedVideoAd(activity.get(), bannerResponseItem.AdSpaceId);
        com.facebook.ads.RewardedVideoAdListener rewardedVideoAdListener = new com.facebook.ads.RewardedVideoAdListener() {
            @Override
            public void onError(final com.facebook.ads.Ad ad1, final com.facebook.ads.AdError adError) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdLoaded(final com.facebook.ads.Ad ad1) {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClicked(final com.facebook.ads.Ad ad1) {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad1) {

            }

            @Override
            public void onRewardedVideoCompleted() {
                completed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRewardedVideoClosed() {
                closed(ad, null, bannerResponseItem, eventListener);
            }
        };
        ad.setAdListener(rewardedVideoAdListener);
        ad.loadAd();
    }

    /**
     * Claims the CHARTBOOST slot, shared by both types, and installs the static delegate. It
     * reports loaded only if the "Default" location already has a cached ad of the requested type.
     */
    private void showChartboost(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        Chartboost.setDelegate(new ChartboostDelegate() {

            @Override
            public void didFailToLoadInterstitial(String location,
                                                  CBError.CBImpressionError error) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void didFailToLoadRewardedVideo(String location,
                                                   CBError.CBImpressionError error) {
                // CHARTBOOST_WILL_DISPLAY is reset to false below before the cache check and set
                // true by willDisplayVideo. A rewarded-video load failure after a video has
                // started displaying is therefore not reported as no fill.
                if (!PrineRelSDKSettings.CHARTBOOST_WILL_DISPLAY)
                    noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                // Completion sends onShown, onComplete and onReward, with the SDK's reward amount,
                // in that order.
                shown(null, null, bannerResponseItem, eventListener);
                completed(null, null, bannerResponseItem, eventListener);
                rewarded(null, null, bannerResponseItem, reward, eventListener);
            }

            @Override
            public void didCloseInterstitial(String location) {
                // An interstitial close sends onShown before onDismiss, while a rewarded-video
                // close sends only onDismiss.
                shown(null, null, bannerResponseItem, eventListener);
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void didCloseRewardedVideo(String location) {
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void didClickInterstitial(String location) {
                clicked(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void didClickRewardedVideo(String s) {
                clicked(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public boolean shouldDisplayRewardedVideo(String location) {
                return super.shouldDisplayRewardedVideo(location);
            }

            @Override
            public void willDisplayVideo(String location) {
                PrineRelSDKSettings.CHARTBOOST_WILL_DISPLAY = true;
                super.willDisplayVideo(location);
            }
        });

        PrineRelSDKSettings.CHARTBOOST_WILL_DISPLAY = false;

        // && binds tighter than ||, so this reads (video and a rewarded video is cached) or
        // (banner and an interstitial is cached). Any other Type value is a no fill.
        if (bannerResponseItem.Type.equals("video") && Chartboost.hasRewardedVideo("Default") || bannerResponseItem.Type.equals("banner") && Chartboost.hasInterstitial("Default")) {
            loaded(null, null, bannerResponseItem, eventListener);
            // Chartboost's onStart and onResume are called with the request's activity after
            // loaded is posted.
            Chartboost.onStart(activity.get());
            Chartboost.onResume(activity.get());
        } else {
            // A cache miss asks Chartboost to cache an ad of that type and reports no fill now, so
            // a later request can find it cached.
            if (bannerResponseItem.Type.equals("video"))
                Chartboost.cacheRewardedVideo("Default");
            else if (bannerResponseItem.Type.equals("banner"))
                Chartboost.cacheInterstitial("Default");
            noFill(bannerResponseItem, eventListener);
        }

    }

    /**
     * Claims the ADCOLONY slot and requests an interstitial for zone AdSpaceId. "banner" and
     * "video" use the same request call and differ only in whether a reward listener is set.
     */
    private void showAdColony(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                // Stored before loaded so the reward listener can pass this ad.
                lastLoadedAdcolonyAd = ad;
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                super.onClosed(ad);
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                super.onClicked(ad);
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                noFill(bannerResponseItem, eventListener);
            }
        };

        if (bannerResponseItem.Type.equals("video")) {
            // Installed only for "video". A reward sends onComplete and then onReward with the
            // SDK's reward amount.
            AdColony.setRewardListener(new AdColonyRewardListener() {
                @Override
                public void onReward(AdColonyReward adColonyReward) {
                    completed(lastLoadedAdcolonyAd, null, bannerResponseItem, eventListener);
                    rewarded(lastLoadedAdcolonyAd, null, bannerResponseItem, adColonyReward.getRewardAmount(), eventListener);
                }
            });
        }

        AdColony.requestInterstitial(bannerResponseItem.AdSpaceId, listener);
    }

    /**
     * Loads a LoopMe interstitial for AdSpaceId, with optional year-of-birth and gender targeting
     * from PrineRel, and allows caching over mobile networks.
     */
    private void showLoopMe(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final LoopMeInterstitial ad = LoopMeInterstitial.getInstance(bannerResponseItem.AdSpaceId, activity.get().getApplicationContext());

        // An age of 0 or less is treated as unknown. Otherwise the year of birth is the current
        // year minus the age, so an age of 30 gives a year 30 below the current one.
        if (PrineRel.getInstance().getAge() > 0)
            ad.setYearOfBirth(Calendar.getInstance().get(Calendar.YEAR) - PrineRel.getInstance().getAge());
        // PrineRel gender 1 maps to "female" and 0 to "male". Any other value leaves gender unset.
        switch (PrineRel.getInstance().getGender()) {
            case 1:
                ad.setGender("female");
                break;
            case 0:
                ad.setGender("male");
                break;
            default:
        }

        ad.useMobileNetworkForCaching(true);
        ad.setListener(new LoopMeInterstitial.Listener() {
            @Override
            public void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial loopMeInterstitial) {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onLoopMeInterstitialLoadFail(LoopMeInterstitial loopMeInterstitial, LoopMeError loopMeError) {
                noFill(bannerResponseItem, eventListener);

            }

            @Override
            public void onLoopMeInterstitialShow(LoopMeInterstitial loopMeInterstitial) {

            }

            @Override
            public void onLoopMeInterstitialHide(LoopMeInterstitial loopMeInterstitial) {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onLoopMeInterstitialClicked(LoopMeInterstitial loopMeInterstitial) {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial loopMeInterstitial) {
                // Reaching the end of the video is the completion signal.
                completed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onLoopMeInterstitialLeaveApp(LoopMeInterstitial loopMeInterstitial) {

            }

            @Override
            public void onLoopMeInterstitialExpired(LoopMeInterstitial loopMeInterstitial) {
                noFill(bannerResponseItem, eventListener);
            }
        });

        ad.load();

    }


    /**
     * Loads an AdFalcon interstitial for AdSpaceId with age and gender targeting. The
     * ADFInterstitial built here is the ad passed to the caller.
     */
    private void showAdFalcon(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        ADFTargetingParams targetingParams = new ADFTargetingParams();
        if (PrineRel.getInstance().getAge() > 0)
            targetingParams.setAge(PrineRel.getInstance().getAge());
        // PrineRel gender 1 is sent as AdFalcon gender 2, and 0 as 1. Other values leave gender
        // unset.
        switch (PrineRel.getInstance().getGender()) {
            case 1:
                targetingParams.setGender(2);
                break;
            case 0:
                targetingParams.setGender(1);
                break;
            default:
        }

        final ADFInterstitial ad = new ADFInterstitial(activity.get(), bannerResponseItem.AdSpaceId, null, targetingParams);
        ad.setListener(new ADFListener() {
            @Override
            public void onLoadAd(ADFAd adfAd) {
                // Only a loaded ADFInterstitial is reported; other ADFAd kinds produce no event.
                if ((Object) adfAd instanceof ADFInterstitial) {
                    loaded(ad, null, bannerResponseItem, eventListener);
                }
            }

            @Override
            public void onPresentAdScreen(ADFAd adfAd) {
                // Presenting the ad screen is counted as a click.
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onDismissAdScreen(ADFAd adfAd) {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onLeaveApplication() {

            }

            @Override
            public void onError(ADFAd adfAd, ADFErrorCode adfErrorCode, String s) {
                noFill(bannerResponseItem, eventListener);
            }
        });

        ad.loadInterstitialAd();

    }

    /**
     * Loads a MobFox interstitial, with AdSpaceId as the inventory hash.
     */
    private void showMobfox(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final com.mobfox.sdk.interstitialads.InterstitialAd ad = new com.mobfox.sdk.interstitialads.InterstitialAd(activity.get());

        com.mobfox.sdk.interstitialads.InterstitialAdListener listener = new com.mobfox.sdk.interstitialads.InterstitialAdListener() {
            @Override
            public void onInterstitialFailed(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd, Exception e) {
                // The listener is detached on failure before reporting, so this MobFox ad sends no
                // further callbacks to the caller.
                ad.setListener(null);
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialLoaded(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd) {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialShown(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd) {

            }

            @Override
            public void onInterstitialClicked(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd) {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialFinished() {
            }

            @Override
            public void onInterstitialClosed(com.mobfox.sdk.interstitialads.InterstitialAd interstitialAd) {
                closed(ad, null, bannerResponseItem, eventListener);
            }
        };

        ad.setListener(listener);
        ad.setInventoryHash(bannerResponseItem.AdSpaceId);
        ad.load();
    }

    /**
     * Loads a Millennial Media interstitial for placement AdSpaceId, and is used for both
     * MILLENIAL and NEXTAGE.
     */
    private void showMillennialMedia(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final com.millennialmedia.InterstitialAd ad = com.millennialmedia.InterstitialAd.createInstance(bannerResponseItem.AdSpaceId);
        com.millennialmedia.InterstitialAd.InterstitialListener listener = new com.millennialmedia.InterstitialAd.InterstitialListener() {
            @Override
            public void onLoaded(com.millennialmedia.InterstitialAd interstitialAd) {
                // onLoaded counts only when the ad reports ready. An exception thrown while
                // posting loaded is printed and swallowed, so no onFail follows it.
                if (interstitialAd.isReady()) {
                    try {
                        loaded(ad, null, bannerResponseItem, eventListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    noFill(bannerResponseItem, eventListener);
                }
            }

            @Override
            public void onLoadFailed(com.millennialmedia.InterstitialAd interstitialAd, com.millennialmedia.InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onShown(com.millennialmedia.InterstitialAd interstitialAd) {

            }

            @Override
            public void onShowFailed(com.millennialmedia.InterstitialAd interstitialAd, com.millennialmedia.InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                // A show failure is reported as no fill, and so is the expiry below.
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onClicked(com.millennialmedia.InterstitialAd interstitialAd) {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdLeftApplication(com.millennialmedia.InterstitialAd interstitialAd) {

            }

            @Override
            public void onClosed(com.millennialmedia.InterstitialAd interstitialAd) {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onExpired(com.millennialmedia.InterstitialAd interstitialAd) {
                noFill(bannerResponseItem, eventListener);
            }
        };
        ad.setListener(listener);
        ad.load(activity.get(), null);
    }

    /**
     * Registers AdSpaceId as the Amazon app key on every request and loads an interstitial with
     * geolocation targeting on.
     */
    private void showAmazon(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        AdRegistration.setAppKey(bannerResponseItem.AdSpaceId);
        AdRegistration.registerApp(activity.get());

        final com.amazon.device.ads.InterstitialAd ad = new com.amazon.device.ads.InterstitialAd(activity.get());
        DefaultAdListener defaultAdListener = new DefaultAdListener() {
            @Override
            public void onAdLoaded(Ad ad1, AdProperties adProperties) {
                // The Ad object from the callback, not the local interstitial, is passed to
                // loaded, clicked and closed.
                loaded(ad1, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdFailedToLoad(Ad ad1, com.amazon.device.ads.AdError adError) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdDismissed(Ad ad1) {
                closed(ad1, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdExpired(Ad ad1) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdExpanded(Ad ad1) {
                // Expansion is counted as a click.
                clicked(ad1, null, bannerResponseItem, eventListener);
            }
        };

        ad.setListener(defaultAdListener);
        ad.loadAd(new AdTargetingOptions().enableGeoLocation(true));
    }

    /**
     * Loads an AdMob interstitial for ad unit AdSpaceId, using the request builder from
     * PrineRelSDKSettings.
     */
    private void showAdMob(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final com.google.android.gms.ads.InterstitialAd ad = new com.google.android.gms.ads.InterstitialAd(activity.get());
        ad.setAdUnitId(bannerResponseItem.AdSpaceId);
        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                // A load callback while the ad is not loaded produces no event at all, so the
                // request then neither loads nor fails.
                if (ad.isLoaded()) {
                    loaded(ad, null, bannerResponseItem, eventListener);
                }
            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdLeftApplication() {
                // Leaving the application is counted as a click.
                super.onAdLeftApplication();
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClosed() {
                closed(ad, null, bannerResponseItem, eventListener);
            }
        };
        ad.setAdListener(adListener);
        com.google.android.gms.ads.AdRequest adRequest = PrineRelSDKSettings.getAdRequestBuilder(activity.get()).build();
        ad.loadAd(adRequest);
    }

    /**
     * Loads a rewarded video for ad unit AdSpaceId into the rewarded video instance that MobileAds
     * returns for the activity.
     */
    private void showAdMobVideo(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(activity.get());
        RewardedVideoAdListener rewardedVideoListener = new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // A reward sends onComplete and then onReward with the reward item's amount.
                completed(ad, null, bannerResponseItem, eventListener);
                rewarded(ad, null, bannerResponseItem, rewardItem.getAmount(), eventListener);
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                // Leaving the application is counted as a click.
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                noFill(bannerResponseItem, eventListener);
            }
        };
        ad.setRewardedVideoAdListener(rewardedVideoListener);
        com.google.android.gms.ads.AdRequest adRequest = PrineRelSDKSettings.getAdRequestBuilder(activity.get()).build();
        ad.loadAd(bannerResponseItem.AdSpaceId, adRequest);
    }

    /**
     * Loads a MoPub interstitial on the current PrineRel activity rather than the passed weak
     * reference.
     */
    private void showMopub(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final MoPubInterstitial ad = new MoPubInterstitial(PrineRel.getInstance().getActivity(), bannerResponseItem.AdSpaceId);
        MoPubInterstitial.InterstitialAdListener listener = new MoPubInterstitial.InterstitialAdListener() {

            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // A load callback for an ad that is not ready produces no event.
                if (ad.isReady()) {
                    loaded(ad, null, bannerResponseItem, eventListener);
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial,
                                             MoPubErrorCode errorCode) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                closed(ad, null, bannerResponseItem, eventListener);
            }
        };

        ad.setInterstitialAdListener(listener);
        String keywords = PrineRelSDKSettings.getMopubKeywords();
        // Keywords are set only when non-empty, so an empty string leaves the ad without them.
        if (keywords.length() > 0)
            ad.setKeywords(keywords);
        ad.load();

    }

    /**
     * Claims the "MOPUB*video" slot, calls MoPub.onCreate with the activity, sets the static
     * rewarded-video listener and loads AdSpaceId with no mediation settings.
     */
    private void showMoPubVideo(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        MoPub.onCreate(activity.get());
        MoPubRewardedVideoListener listener = new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                loaded(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onRewardedVideoStarted(String adUnitId) {

            }

            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onRewardedVideoClosed(String adUnitId) {
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
                completed(null, null, bannerResponseItem, eventListener);
                // Completion is always followed by onReward. An unsuccessful reward still sends
                // onReward, with amount 0.
                if (reward.isSuccessful()) {
                    rewarded(null, null, bannerResponseItem, reward.getAmount(), eventListener);
                } else {
                    rewarded(null, null, bannerResponseItem, 0, eventListener);
                }
            }
        };
        MoPubRewardedVideos.setRewardedVideoListener(listener);
        MoPubRewardedVideos.loadRewardedVideo(bannerResponseItem.AdSpaceId, new MediationSettings[0]);
    }

    /**
     * Claims the INMOBI slot, whose key has no type, so "banner" and "video" requests exclude each
     * other. It then loads an interstitial for the placement parsed from AdSpaceId.
     */
    private void showInMobi(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        InMobiInterstitial.InterstitialAdListener2 listener = new InMobiInterstitial.InterstitialAdListener2() {
            @Override
            public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                // A successful load counts only if the interstitial is ready.
                if (inMobiInterstitial.isReady()) {
                    loaded(inMobiInterstitial, null, bannerResponseItem, eventListener);
                } else {
                    noFill(bannerResponseItem, eventListener);
                }
            }

            @Override
            public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
            }

            @Override
            public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                // Any ad interaction is reported as a click.
                clicked(inMobiInterstitial, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {

            }

            @Override
            public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {

            }

            @Override
            public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                closed(inMobiInterstitial, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                // A completed reward action is reported as completion.
                completed(inMobiInterstitial, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

            }
        };
        // Long.parseLong throws NumberFormatException for a non-numeric AdSpaceId, which
        // getInterstitial turns into failed.
        InMobiInterstitial interstitial = new InMobiInterstitial(activity.get(), Long.parseLong(bannerResponseItem.AdSpaceId), listener);
        interstitial.load();
    }

    /**
     * Loads an InMobi native ad kept in the PrineRel house-ad interstitial. loaded gets null ad
     * objects, and there is no singleton claim on this path.
     */
    private void showInMobiNative(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        InMobiNative.NativeAdListener nativeAdListener = new InMobiNative.NativeAdListener() {
            @Override
            public void onAdLoadSucceeded(InMobiNative inMobiNative) {
                loaded(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdDisplayed(InMobiNative inMobiNative) {
                // A displayed native ad is reported as a click.
                clicked(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdDismissed(InMobiNative inMobiNative) {
            }

            @Override
            public void onUserLeftApplication(InMobiNative inMobiNative) {
            }
        };

        // The native ad is handed to the PrineRel house-ad interstitial, which reports actions to
        // the listener. Only action 164 is forwarded, as a dismiss. Other actions are ignored. The
        // next line reads the stored ad back to start the load.
        prinerel.sdk.housead.InterstitialAd.set(new InMobiNative(Long.parseLong(bannerResponseItem.AdSpaceId), nativeAdListener), new PrineRelAdListener() {
            @Override
            public void onAction(int action) {
                switch (action) {
                    case 164:
                        closed(null, null, bannerResponseItem, eventListener);
                        break;
                }
            }
        });
        ((InMobiNative) prinerel.sdk.housead.InterstitialAd.get("INMOBI")).load();
    }

    /**
     * Fetches a Flurry native ad held in the house-ad interstitial under "FLURRY". loaded gets
     * null ad objects.
     */
    private void showFlurryNative(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        FlurryAdNativeListener adNativeListener = new FlurryAdNativeListener() {
            @Override
            public void onFetched(FlurryAdNative fan) {
                loaded(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onShowFullscreen(FlurryAdNative fan) {

            }

            @Override
            public void onCloseFullscreen(FlurryAdNative fan) {

            }

            @Override
            public void onAppExit(FlurryAdNative fan) {

            }

            @Override
            public void onClicked(FlurryAdNative fan) {
                clicked(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onImpressionLogged(FlurryAdNative fan) {

            }

            @Override
            public void onExpanded(FlurryAdNative fan) {

            }

            @Override
            public void onCollapsed(FlurryAdNative fan) {

            }

            @Override
            public void onError(FlurryAdNative fan, FlurryAdErrorType adErrorType, int errorCode) {
                ((FlurryAdNative) prinerel.sdk.housead.InterstitialAd.get("FLURRY")).removeTrackingView();
                // After the tracking view is removed from the stored native ad, the error is
                // reported as no fill.
                noFill(bannerResponseItem, eventListener);
            }
        };

        // The ad is stored before the listener is attached and the fetch starts, so the error
        // handler above can read it back by the key "FLURRY".
        prinerel.sdk.housead.InterstitialAd.set(new FlurryAdNative(activity.get().getApplicationContext(), bannerResponseItem.AdSpaceId), new PrineRelAdListener() {
            @Override
            public void onAction(int action) {
                switch (action) {
                    case 164:
                        closed(null, null, bannerResponseItem, eventListener);
                        break;
                }
            }
        });
        ((FlurryAdNative) prinerel.sdk.housead.InterstitialAd.get("FLURRY")).setListener(adNativeListener);
        ((FlurryAdNative) prinerel.sdk.housead.InterstitialAd.get("FLURRY")).fetchAd();

    }

    /**
     * Loads a Flurry interstitial for ad space AdSpaceId. "banner" and "video" share it, and
     * onVideoCompleted supplies completion.
     */
    private void showFlurry(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        FlurryAdInterstitial adInterstitial = new FlurryAdInterstitial(activity.get(), bannerResponseItem.AdSpaceId);
        adInterstitial.setListener(new FlurryAdInterstitialListener() {
            @Override
            public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
                loaded(flurryAdInterstitial, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {
            }

            @Override
            public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
            }

            @Override
            public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
                closed(flurryAdInterstitial, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {

            }

            @Override
            public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
                clicked(flurryAdInterstitial, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {
                completed(flurryAdInterstitial, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int i) {
                noFill(bannerResponseItem, eventListener);
            }
        });
        adInterstitial.fetchAd();
    }

    /**
     * Claims the VUNGLE slot, replaces all Vungle event listeners with this request's, then
     * reports loaded or no fill from whether an ad is playable now. No load is started.
     */
    private void showVungle(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        // Clearing first stops listeners from earlier requests from sending events for this ad to
        // their callers.
        VunglePub.getInstance().clearEventListeners();

        final com.vungle.publisher.EventListener eventListener2 = new com.vungle.publisher.EventListener() {
            // At the end of an ad, completion and click are each reported only if the SDK flags
            // them, and always before dismissal. A view that was both successful and clicked
            // yields onComplete, onClick, then onDismiss.
            public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                if (wasSuccessfulView) {
                    completed(null, null, bannerResponseItem, eventListener);
                }
                if (wasCallToActionClicked) {
                    clicked(null, null, bannerResponseItem, eventListener);
                }
                closed(null, null, bannerResponseItem, eventListener);
            }

            public void onAdStart() {
            }

            public void onAdPlayableChanged(boolean isAdPlayable) {
            }

            @Override
            public void onAdUnavailable(String s) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onVideoView(boolean b, int i, int i1) {
            }
        };
        VunglePub.getInstance().addEventListeners(eventListener2);

        if (VunglePub.getInstance().isAdPlayable()) {
            loaded(null, null, bannerResponseItem, eventListener);
        } else {
            noFill(bannerResponseItem, eventListener);
        }
    }

    /**
     * Requests a Rubicon interstitial using the first two init ids as site id and size id. An
     * init-id array with fewer than two entries throws ArrayIndexOutOfBoundsException, which
     * getInterstitial turns into failed.
     */
    private void showRubicon(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        String siteId = PrineRel.getInstance().getInitId(bannerResponseItem.Network)[0];
        String sizeId = PrineRel.getInstance().getInitId(bannerResponseItem.Network)[1];

        RFMAdRequest rfmAdRequest = new RFMAdRequest();
        rfmAdRequest.setRFMParams("http://mrp.rubiconproject.com", siteId, sizeId);
        rfmAdRequest.setRFMAdAsInterstitial(true);

        final RFMInterstitialAd ad = new RFMInterstitialAd(activity.get().getApplicationContext());
        RFMInterstitialAdViewListener listener = new RFMInterstitialAdViewListener() {
            @Override
            public void onAdRequested(String s, boolean b) {
            }

            @Override
            public void onAdReceived(RFMAdView view) {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdFailed(RFMAdView view) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdStateChangeEvent(RFMAdView view, RFMAdViewListener.RFMAdViewEvent rfmAdViewEvent) {
            }

            @Override
            public void onAdResized(RFMAdView view, int i, int i1) {
            }

            @Override
            public void didDisplayAd(RFMAdView view) {
            }

            @Override
            public void didFailedToDisplayAd(RFMAdView view, String error) {
                // A display failure after the ad was received is reported as no fill.
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialAdWillDismiss(RFMAdView view) {
            }

            @Override
            public void onInterstitialAdDismissed(RFMAdView view) {
                closed(ad, null, bannerResponseItem, eventListener);
            }
        };

        ad.setRFMInterstitialAdListener(listener);
        ad.requestRFMAd(rfmAdRequest);

    }

    /**
     * Claims a MEDIABRIX slot keyed by type, initializes MediaBrix with AdSpaceId, resumes it for
     * the activity and loads a fixed zone name.
     */
    private void showMediaBrix(final PrineRelBannerResponseItem bannerResponseItem, final WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        IAdEventsListener listener = new IAdEventsListener() {
            @Override
            public void onStarted(String s) {
                // The same zone is loaded again when the SDK reports it has started, so one
                // request can issue two load calls.
                MediabrixAPI.getInstance().load((Context) activity.get(), "Android_Rally", null);
            }

            @Override
            public void onAdReady(String s) {
                loaded(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdShown(String s) {

            }

            @Override
            public void onAdRewardConfirmation(String s) {
                // Reward confirmation is the completion signal.
                completed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClicked(String s) {
                clicked(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClosed(String s) {
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdUnavailable(String s) {
                noFill(bannerResponseItem, eventListener);
            }
        };
        MediabrixAPI.getInstance().initialize(activity.get().getApplicationContext(), "https://mobile.mediabrix.com/v2/manifest", bannerResponseItem.AdSpaceId, listener);
        MediabrixAPI.getInstance().onResume(activity.get());
        MediabrixAPI.getInstance().load(activity.get(), "Android_Rally", null); // call load explicitly this time
    }

    /**
     * Claims the HEYZAP slot, shared across types, and sets the static status and incentive result
     * listeners. It then fetches the interstitial for "banner" or the incentivized ad for "video".
     */
    private void showHeyzap(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        com.heyzap.sdk.ads.InterstitialAd.setOnStatusListener(new HeyzapAds.OnStatusListener() {
            @Override
            public void onShow(String s) {

            }

            @Override
            public void onClick(String s) {
                clicked(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onHide(String s) {
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onFailedToShow(String s) {
                // Failing to show is reported as no fill.
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAvailable(String s) {
                loaded(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onFailedToFetch(String s) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAudioStarted() {
            }

            @Override
            public void onAudioFinished() {
            }
        });

        IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() {
            @Override
            public void onComplete(String s) {
                // A completed incentive reports onComplete, while an incomplete one reports only
                // onDismiss.
                completed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onIncomplete(String s) {
                closed(null, null, bannerResponseItem, eventListener);
            }
        });

        if (bannerResponseItem.Type.equals("banner"))
            com.heyzap.sdk.ads.InterstitialAd.fetch();
        else if (bannerResponseItem.Type.equals("video")) {
            IncentivizedAd.fetch();
        }
    }

    /**
     * Claims the FYBER slot and requests an interstitial, rewarded video or offerwall for
     * placement AdSpaceId. The Intent handed to onAdAvailable becomes the ad passed to loaded.
     */
    private void showFyber(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        // This callback reports only availability, so Fyber requests produce no click, close or
        // completion events here.
        final RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onAdAvailable(Intent intent) {
                loaded(intent, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdNotAvailable(AdFormat adFormat) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onRequestError(RequestError requestError) {
                noFill(bannerResponseItem, eventListener);
            }
        };

        if (bannerResponseItem.Type.equals("banner")) {
            InterstitialRequester requester = InterstitialRequester.create(requestCallback);
            requester.withPlacementId(bannerResponseItem.AdSpaceId).request(activity.get().getApplicationContext());
        } else if (bannerResponseItem.Type.equals("video")) {
            RewardedVideoRequester requester = RewardedVideoRequester.create(requestCallback);
            // For video, the SDK's notice to the user on completion is turned off. For the
            // offerwall, closeOnRedirect is false.
            requester.withPlacementId(bannerResponseItem.AdSpaceId).notifyUserOnCompletion(false).request(activity.get().getApplicationContext());
        } else if (bannerResponseItem.Type.equals("offerwall")) {
            OfferWallRequester requester = OfferWallRequester.create(requestCallback);
            requester.withPlacementId(bannerResponseItem.AdSpaceId).closeOnRedirect(false).request(activity.get().getApplicationContext());
        }
    }

    /**
     * Fetches a Conversant fullscreen ad for AdSpaceId. onFetchedAd counts only if the ad reports
     * ready.
     */
    private void showConversant(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final GSFullscreenAd ad = new GSFullscreenAd(activity.get().getApplicationContext(), bannerResponseItem.AdSpaceId);
        GSAdListener listener = new GSAdListener() {

            @Override
            public void onFetchedAd(GSAd ad1) {
                if (ad.isAdReady())
                    loaded(ad, null, bannerResponseItem, eventListener);
                else
                    noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onFailedToFetchAd(GSAd ad1, GSAdErrorCode errorCode) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClickthrough(GSAd ad1) {
                // A click-through sends onClick followed by onDismiss. CONVERSANT has no singleton
                // key, so the dismiss frees nothing.
                clicked(ad, null, bannerResponseItem, eventListener);
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdDismissal(GSAd ad1) {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdExpansion(GSAd ad1) {
            }

            @Override
            public void onAdCollapse(GSAd ad1) {

            }

            @Override
            public void onAdResize(GSAd ad1, int width, int height, int offsetX, int offsetY) {
            }
        };
        ad.addListener(listener);
        ad.fetch();
    }

    /**
     * Loads a StartApp full-page ad for "banner" or a rewarded video for "video". A received ad
     * counts only if isReady is true.
     */
    private void showStartApp(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final StartAppAd startAppAd = new StartAppAd(activity.get().getApplicationContext());
        AdEventListener adEventListener = new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad receivedAd) {
                if (startAppAd.isReady())
                    loaded(startAppAd, null, bannerResponseItem, eventListener);
                else
                    noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad receivedAd) {
                noFill(bannerResponseItem, eventListener);
            }
        };
        if (bannerResponseItem.Type.equals("banner"))
            startAppAd.loadAd(StartAppAd.AdMode.FULLPAGE, adEventListener);
        else if (bannerResponseItem.Type.equals("video"))
            startAppAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, adEventListener);
    }

    private void showAvocarrot(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        // The first init id is passed as the SDK's first identifier, and the ad is built on the
        // current PrineRel activity.
        String initId = PrineRel.getInstance().getInitId(bannerResponseItem.Network)[0];
        final AvocarrotInterstitial ad = new AvocarrotInterstitial(PrineRel.getInstance().getActivity(), initId, bannerResponseItem.AdSpaceId);
        ad.setListener(new AvocarrotInterstitialListener() {
            // Each callback calls the superclass method before reporting to the caller.
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdError(com.avocarrot.androidsdk.AdError adError) {
                super.onAdError(adError);
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdDisplayed() {
                super.onAdDisplayed();
            }

            @Override
            public void onAdDismissed() {
                super.onAdDismissed();
                closed(ad, null, bannerResponseItem, eventListener);
            }
        });
        ad.loadAd();
    }

    /**
     * Sets the ArtOfClick unit id and listener, then calls display. onAdLoaded reports loaded with
     * the InterstitialAOC object.
     */
    private void showArtOfClick(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final InterstitialAOC ad = new InterstitialAOC(activity.get());
        ad.setUnitId(bannerResponseItem.AdSpaceId);
        AdvertisingListener listener = new AdvertisingListener() {
            @Override
            public void onAdLoaded() {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdFailed(ErrorCode errorCode) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdDisplayed() {
            }

            @Override
            public void onAdClicked() {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdClosed() {
                closed(ad, null, bannerResponseItem, eventListener);
            }
        };
        ad.setAdListener(listener);
        ad.display();
    }

    /**
     * Loads an Instal interstitial for AdSpaceId; shown callbacks are ignored.
     */
    private void showInstal(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final InstalInterstitial ad = new InstalInterstitial(activity.get(), bannerResponseItem.AdSpaceId);
        com.instal.mobileads.InterstitialAdListener listener = new com.instal.mobileads.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(InstalInterstitial instalInterstitial) {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialFailed(InstalInterstitial instalInterstitial, AdErrorCode adErrorCode) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialShown(InstalInterstitial instalInterstitial) {

            }

            @Override
            public void onInterstitialClicked(InstalInterstitial instalInterstitial) {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialDismissed(InstalInterstitial instalInterstitial) {
                closed(ad, null, bannerResponseItem, eventListener);
            }
        };
        ad.setInterstitialAdListener(listener);
        ad.load();
    }

    /**
     * Claims the APPBRAIN slot, sets AppBrain user data from PrineRel gender and location, and
     * preloads a fullscreen interstitial with a custom ad id. The builder itself is passed as the
     * ad.
     */
    private void showAppBrain(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        AppBrainUserData appBrainUserData = AppBrainUserData.create();
        // Gender 1 becomes female and 0 becomes male; other values leave gender unset.
        switch (PrineRel.getInstance().getGender()) {
            case 1:
                appBrainUserData.setGender(AppBrainUserData.Gender.FEMALE);
                break;
            case 0:
                appBrainUserData.setGender(AppBrainUserData.Gender.MALE);
                break;
            default:
        }
        // Location is added only when tracking has started and a fix exists.
        if (PrineRelLocation.isStarted() && PrineRelLocation.getInstance().isFound())
            appBrainUserData.setLocation(PrineRelLocation.getInstance().location());
        AppBrain.getAds().setUserData(appBrainUserData);

        final InterstitialBuilder builder = InterstitialBuilder.create();
        builder.setAdId(AdId.custom(bannerResponseItem.AdSpaceId));
        builder.setListener(new com.appbrain.InterstitialListener() {

            @Override
            public void onAdLoaded() {
                loaded(builder, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdFailedToLoad(com.appbrain.InterstitialListener.InterstitialError interstitialError) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onPresented() {

            }

            // Clicks are not reported for this network.
            @Override
            public void onClick() {

            }

            @Override
            public void onDismissed(boolean hasDownloadedApp) {
                closed(builder, null, bannerResponseItem, eventListener);
            }
        });
        builder.setScreenType(AdOptions.ScreenType.FULLSCREEN);
        builder.preload(activity.get().getApplicationContext());
    }


    /**
     * Requests a Videmob video with autoplay off. Both a lost connection and no available ad are
     * reported as no fill.
     */
    private void showVidemob(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {

        final VidemobSDK ad = new VidemobSDK(activity.get(), bannerResponseItem.AdSpaceId);
        ad.setAdListener(new com.cydersoft.core.AdListener() {

            @Override
            public void onVideoAdReady() {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onNoConnection() {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdDismissed() {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdNotAvailable() {
                noFill(bannerResponseItem, eventListener);
            }
        });
        ad.setAutoplayEnabled(false);
        ad.requestAd();

    }

    /**
     * Checks YouAppi for an already available card ad ("banner") or rewarded video ("video"). No
     * load call is made, so an unavailable ad is an immediate no fill.
     */
    private void showYouAppi(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (bannerResponseItem.Type.equals("banner")) {
            final CardAd ad = YouAPPi.getInstance().cardAd();
            // The card ad takes the rewarded-video listener type, and onRewarded is its completion
            // signal.
            ad.setCardAdListener(new com.youappi.ai.sdk.ads.RewardedVideoAd.RewardedVideoAdListener() {
                @Override
                public void onInitSuccess() {

                }

                @Override
                public void onLoadFailed(Exception e) {
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onAvailabilityChanged(boolean isAvailable) {
                }

                @Override
                public void onPreloadFailed(Exception e) {

                }

                @Override
                public void onVideoStart() {

                }

                @Override
                public void onVideoEnd() {

                }

                @Override
                public void onCardShow() {

                }

                @Override
                public void onCardClick() {
                    clicked(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onCardClose() {
                    closed(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onRewarded() {
                    completed(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onVideoSkipped(int progress) {

                }
            });

            if (ad.isAvailable())
                loaded(ad, null, bannerResponseItem, eventListener);
            else {
                // The listener is removed before reporting no fill.
                ad.setCardAdListener(null);
                noFill(bannerResponseItem, eventListener);
            }

        } else if (bannerResponseItem.Type.equals("video")) {
            final com.youappi.ai.sdk.ads.RewardedVideoAd ad = YouAPPi.getInstance().rewaredVideoAd();
            ad.setRewardedListener(new com.youappi.ai.sdk.ads.RewardedVideoAd.RewardedVideoAdListener() {
                @Override
                public void onInitSuccess() {

                }

                @Override
                public void onLoadFailed(Exception e) {
                    noFill(bannerResponseItem, eventListener);
                }

                @Override
                public void onAvailabilityChanged(boolean isAvailable) {
                }

                @Override
                public void onPreloadFailed(Exception e) {

                }

                @Override
                public void onVideoStart() {

                }

                @Override
                public void onVideoEnd() {

                }

                @Override
                public void onCardShow() {

                }

                @Override
                public void onCardClick() {
                    clicked(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onCardClose() {
                    closed(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onRewarded() {
                    completed(ad, null, bannerResponseItem, eventListener);
                }

                @Override
                public void onVideoSkipped(int progress) {

                }
            });

            if (ad.isAvailable())
                loaded(ad, null, bannerResponseItem, eventListener);
            else {
                // Same removal for the rewarded video when it is not available.
                ad.setRewardedListener(null);
                noFill(bannerResponseItem, eventListener);
            }
        }
    }

    /**
     * Loads a Mobusi ad for AdSpaceId. Both the banner-closed and the screen-closed callbacks
     * report onDismiss.
     */
    private void showMobusi(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final MobusiAd ad = new MobusiAd(activity.get());
        ad.load(bannerResponseItem.AdSpaceId, new MobusiAdListener() {
            @Override
            public void onAdsLoaded(MobusiAdType mobusiAdType, String s) {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdReceiveFailed(String s) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onAdBannerShowed() {

            }

            @Override
            public void onAdBannerClosed() {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdBannerClicked() {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdScreenOpened(MobusiAdType mobusiAdType) {

            }

            @Override
            public void onAdScreenClosed(MobusiAdType mobusiAdType) {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onAdScreenClicked(MobusiAdType mobusiAdType) {

            }

            @Override
            public void onAdError(MobusiAdType mobusiAdType, String s) {
                noFill(bannerResponseItem, eventListener);
            }
        });
    }

    /**
     * Claims the LEADBOLT slot and sets the static module listener, then reports loaded if the
     * placement is already cached.
     */
    private void showLeadbolt(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        if (!addSingletonArray(bannerResponseItem)) {
            failed(bannerResponseItem, eventListener);
            return;
        }

        AppTracker.setModuleListener(new AppModuleListener() {
            @Override
            public void onModuleLoaded(String s) {

            }

            @Override
            public void onModuleFailed(String s, String s1, boolean b) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onModuleCached(String s) {
            }

            @Override
            public void onModuleClosed(String s) {
                closed(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onModuleClicked(String s) {
                clicked(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onMediaFinished(boolean b) {
                // A finished media item reports completion only when its flag is true.
                if (b) {
                    completed(null, null, bannerResponseItem, eventListener);
                }
            }
        });

        if (AppTracker.isAdReady(bannerResponseItem.AdSpaceId)) {
            loaded(null, null, bannerResponseItem, eventListener);
        } else {
            // A cache miss starts caching the placement and reports no fill now, so a later
            // request can find it ready.
            AppTracker.loadModuleToCache(PrineRel.getInstance().getContext(), bannerResponseItem.AdSpaceId);
            noFill(bannerResponseItem, eventListener);
        }

    }

    /**
     * Initializes the Inneractive manager and sets video bitrate limits of 1024 for Wi-Fi and 512
     * for 3G. It then loads a fullscreen interstitial with age, gender and keyword targeting.
     */
    private void showInnerActive(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        InneractiveAdManager.initialize(PrineRel.getInstance().getContext());

        InneractiveVideoConfig config = new InneractiveVideoConfig();

        config.setMaxWifiBitrate(1024);
        config.setMax3gBitrate(512);

        InneractiveAdManager.setVideoParams(config);

        final InneractiveInterstitialView ad = new InneractiveInterstitialView(activity.get(), bannerResponseItem.AdSpaceId);
        InneractiveUserConfig userConfig = new InneractiveUserConfig();
        if (PrineRel.getInstance().getAge() > 0)
            userConfig.setAge(PrineRel.getInstance().getAge());
        switch (PrineRel.getInstance().getGender()) {
            case 1:
                userConfig.setGender(InneractiveUserConfig.Gender.FEMALE);
                break;
            case 0:
                userConfig.setGender(InneractiveUserConfig.Gender.MALE);
                break;
            default:
        }
        if (PrineRel.getInstance().getInterests() != null) {
            ad.setKeywords(PrineRel.getInstance().getInterests());
        }
        ad.setUserParams(userConfig);
        ad.setInterstitialAdListener(new InneractiveInterstitialView.InneractiveInterstitialAdListener() {
            @Override
            public void inneractiveInterstitialFailed(InneractiveInterstitialView inneractiveInterstitialView, InneractiveErrorCode inneractiveErrorCode) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void inneractiveInterstitialLoaded(InneractiveInterstitialView inneractiveInterstitialView) {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void inneractiveInterstitialShown(InneractiveInterstitialView inneractiveInterstitialView) {

            }

            @Override
            public void inneractiveInterstitialClicked(InneractiveInterstitialView inneractiveInterstitialView) {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void inneractiveInterstitialDismissed(InneractiveInterstitialView inneractiveInterstitialView) {
                closed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void inneractiveInterstitialVideoCompleted(InneractiveInterstitialView inneractiveInterstitialView) {
                completed(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void inneractiveAdWillOpenExternalApp(InneractiveAdView inneractiveAdView) {

            }

            @Override
            public void inneractiveInternalBrowserDismissed(InneractiveAdView inneractiveAdView) {
                // Closing the in-ad browser is reported as a dismiss, as is the interstitial
                // dismissal above.
                closed(ad, null, bannerResponseItem, eventListener);
            }
        });

        InneractiveFullscreenVideoConfig videoConfig = new InneractiveFullscreenVideoConfig();
        // "banner" uses the MinTime skip mode and "video" disables skipping. Both lock to sensor
        // landscape.
        if (bannerResponseItem.Type.equals("banner"))
            videoConfig.setSkipMode(InterstitialVideoSkipMode.MinTime);
        else if (bannerResponseItem.Type.equals("video"))
            videoConfig.setSkipMode(InterstitialVideoSkipMode.Disabled);
        videoConfig.setActivityOrientationMode(InneractiveActivityOrientationMode.SENSOR_LANDSCAPE);

        ad.setVideoConfig(videoConfig);
        ad.loadAd();
    }

    /**
     * Loads a Tappx interstitial for AdSpaceId with auto-show off, so the SDK's loaded callback is
     * passed to the caller as loaded. Gender, age and keyword targeting are added to the request.
     */
    private void showTappx(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        final TappxInterstitial ad = new TappxInterstitial(activity.get(), bannerResponseItem.AdSpaceId);
        ad.setAutoShowWhenReady(false);
        ad.setListener(new TappxInterstitialListener() {
            @Override
            public void onInterstitialLoaded(TappxInterstitial tappxInterstitial) {
                loaded(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialLoadFailed(TappxInterstitial tappxInterstitial, TappxAdError tappxAdError) {
                noFill(bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialShown(TappxInterstitial tappxInterstitial) {
            }

            @Override
            public void onInterstitialClicked(TappxInterstitial tappxInterstitial) {
                clicked(ad, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onInterstitialDismissed(TappxInterstitial tappxInterstitial) {
                closed(ad, null, bannerResponseItem, eventListener);
            }
        });
        com.tappx.sdk.android.AdRequest request = new com.tappx.sdk.android.AdRequest();
        switch (PrineRel.getInstance().getGender()) {
            case 1:
                request.gender(com.tappx.sdk.android.AdRequest.Gender.FEMALE);
                break;
            case 0:
                request.gender(com.tappx.sdk.android.AdRequest.Gender.MALE);
                break;
            default:
        }
        // Age is sent only when positive, and interests only when not null.
        if (PrineRel.getInstance().getAge() > 0)
            request.age(PrineRel.getInstance().getAge());
        if (PrineRel.getInstance().getInterests() != null) {
            request.keywords(PrineRel.getInstance().getInterests());
        }

        ad.loadAd(request);
    }

    /**
     * Loads an AdMob app-install native ad, with landscape images returned as URLs. It stores the
     * ad in the house-ad interstitial and reports loaded with null ad objects.
     */
    private void showAdmobNative(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                .setReturnUrlsForImageAssets(true)
                .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                .build();

        AdLoader adLoader = new AdLoader.Builder(activity.get().getApplicationContext(),
                bannerResponseItem.AdSpaceId)
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {

                    @Override
                    public void onAppInstallAdLoaded(final NativeAppInstallAd nativeAppInstallAd) {
                        prinerel.sdk.housead.InterstitialAd.set(nativeAppInstallAd, new PrineRelAdListener() {
                            @Override
                            public void onAction(int action) {
                                switch (action) {
                                    case 164:
                                        closed(null, null, bannerResponseItem, eventListener);
                                        break;
                                }
                            }
                        });
                        loaded(null, null, bannerResponseItem, eventListener);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        clicked(null, null, bannerResponseItem, eventListener);
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        noFill(bannerResponseItem, eventListener);
                    }
                })
                .withNativeAdOptions(nativeAdOptions)
                .build();

        // Uses the publisher request from PrineRelSDKSettings, not the builder used for AdMob
        // interstitials.
        adLoader.loadAd(PrineRelSDKSettings.getPublisherAdRequest(activity.get()).build());
    }

    /**
     * Requests a MoPub native ad rendered with the prinerel_native_full layout. On load it stores
     * the ad in the house-ad interstitial and reports loaded with null ad objects.
     */
    private void showMoPubNative(final PrineRelBannerResponseItem bannerResponseItem, WeakReference<Activity> activity, final PrineRelInterstitialEventListener eventListener) throws Exception {
        MoPubNative mpn = new MoPubNative(activity.get(), bannerResponseItem.AdSpaceId, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {

                    // Sent when the native ad is clicked on the screen
                    @Override
                    public void onClick(View view) {
                        clicked(null, null, bannerResponseItem, eventListener);
                    }

                    // Sent when the native ad is shown on the screen
                    @Override
                    public void onImpression(View view) {
                    }
                });
                prinerel.sdk.housead.InterstitialAd.set(nativeAd, new PrineRelAdListener() {
                    @Override
                    public void onAction(int action) {
                        switch (action) {
                            case 164:
                                closed(null, null, bannerResponseItem, eventListener);
                                break;
                        }
                    }
                });
                loaded(null, null, bannerResponseItem, eventListener);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                noFill(bannerResponseItem, eventListener);
            }
        });
        // Build the view binder using your own layout resource.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.prinerel_native_full)
                .titleId(R.id.ad_headline)
                .textId(R.id.ad_body)
                .iconImageId(R.id.ad_app_icon)
                .mainImageId(R.id.ad_image)
                .callToActionId(R.id.ad_call_to_action).build();
        mpn.registerAdRenderer(new MoPubStaticNativeAdRenderer(viewBinder));

        // Requests title, text, call-to-action, main image, icon and star rating assets.
        EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.STAR_RATING);
        RequestParameters.Builder builder = new RequestParameters.Builder();
        builder.desiredAssets(desiredAssets);
        // Location is added only when tracking has started and found a fix.
        if (PrineRelLocation.isStarted() && PrineRelLocation.getInstance().isFound())
            builder.location(PrineRelLocation.getInstance().location());
        String keywords = PrineRelSDKSettings.getMopubKeywords();
        if (keywords.length() > 0)
            builder.keywords(keywords);
        // Make the ad request
        RequestParameters rp = builder.build();
        mpn.makeRequest(rp);
    }

    /**
     * Reports the dismiss at once. After 300 ms it opens PrineRelCloseOverviewActivity over the
     * current PrineRel activity, if there is one. Any exception from starting it is swallowed.
     */
    private void applovinClosed(Object ad, Object ad2, PrineRelBannerResponseItem bannerResponseItem, PrineRelInterstitialEventListener eventListener) {
        closed(ad, ad2, bannerResponseItem, eventListener);
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The activity is read when the runnable runs, 300 ms after the close, not
                    // when the ad closed.
                    if (PrineRel.getInstance().getActivity() != null) {
                        Intent intent = new Intent(PrineRel.getInstance().getActivity(), PrineRelCloseOverviewActivity.class);
                        PrineRel.getInstance().getActivity().startActivity(intent);
                    }
                } catch (Exception ignored) {
                }
            }
        }, 300);
    }

    /**
     * Posts onReward with the amount. Like the other helpers, it does nothing for a null listener
     * and resolves the listener only at delivery, so a cache mapping added in the meantime still
     * applies.
     */
    private void rewarded(final Object ad, final Object ad2, final PrineRelBannerResponseItem bannerResponseItem, final int amount, final PrineRelInterstitialEventListener eventListener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    getMainEventListener(eventListener).onReward(bannerResponseItem, amount);
            }
        });

    }

    /**
     * Posts onShown; only the Unity Ads and Chartboost paths call it.
     */
    private void shown(final Object ad, final Object ad2, final PrineRelBannerResponseItem bannerResponseItem, final PrineRelInterstitialEventListener eventListener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    getMainEventListener(eventListener).onShown(bannerResponseItem);
            }
        });
    }

    /**
     * Posts onClick. It neither records frequency capping nor touches the singleton list.
     */
    private void clicked(final Object ad, final Object ad2, final PrineRelBannerResponseItem bannerResponseItem, final PrineRelInterstitialEventListener eventListener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    getMainEventListener(eventListener).onClick(bannerResponseItem);
            }
        });
    }

    /**
     * Records code 3 for the network and placement and clears the no-fill key before posting
     * onLoad with expiresAt 0. For example, ZoneId 7 and PlacementId "42" give the key
     * "NFFC*7*42", the same key noFill records. The singleton slot stays claimed until closed or
     * noFill.
     */
    private void loaded(final Object ad, final Object ad2, final PrineRelBannerResponseItem bannerResponseItem, final PrineRelInterstitialEventListener eventListener) {
        PrineRelPreferences.getInstance().setAdNetworkData(3, bannerResponseItem.Network, "X", bannerResponseItem.PlacementId);
        PrineRelUtil.clearNffc("NFFC*" + bannerResponseItem.ZoneId + "*" + bannerResponseItem.PlacementId);

        returnInterstitial(ad, ad2, bannerResponseItem, eventListener, 0);
    }

    /**
     * Shared by fresh loads and cache hits. The listener is resolved on the main thread just
     * before onLoad.
     */
    private void returnInterstitial(final Object ad, final Object ad2, final PrineRelBannerResponseItem bannerResponseItem, final PrineRelInterstitialEventListener eventListener, final long expiresAt) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    getMainEventListener(eventListener).onLoad(ad, ad2, bannerResponseItem, expiresAt);
            }
        });
    }

    /**
     * Posts onFail only, leaving the singleton list and frequency capping alone. The
     * rejected-duplicate paths rely on this, because the key there belongs to the request already
     * in flight.
     */
    private void failed(final PrineRelBannerResponseItem bannerResponseItem, final PrineRelInterstitialEventListener eventListener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    getMainEventListener(eventListener).onFail(bannerResponseItem);
            }
        });
    }

    /**
     * Records the no-fill key, releases the slot, then posts onFail. To the listener, this onFail
     * looks the same as the one from failed.
     */
    private void noFill(final PrineRelBannerResponseItem bannerResponseItem, final PrineRelInterstitialEventListener eventListener) {
        PrineRelUtil.keepFrequencyCapping("NFFC*" + bannerResponseItem.ZoneId + "*" + bannerResponseItem.PlacementId);

        removeFromSingletonArray(bannerResponseItem);

        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    getMainEventListener(eventListener).onFail(bannerResponseItem);
            }
        });
    }

    /**
     * Posts onComplete, with no change to the slot or capping.
     */
    private void completed(final Object ad, final Object ad2, final PrineRelBannerResponseItem bannerResponseItem, final PrineRelInterstitialEventListener eventListener) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    getMainEventListener(eventListener).onComplete(bannerResponseItem);
            }
        });
    }

    /**
     * Releases the slot before posting onDismiss, so the next request for that network can claim
     * it before the caller has handled the dismiss.
     */
    private void closed(final Object ad, final Object ad2, final PrineRelBannerResponseItem bannerResponseItem, final PrineRelInterstitialEventListener eventListener) {
        removeFromSingletonArray(bannerResponseItem);
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    getMainEventListener(eventListener).onDismiss(bannerResponseItem);
            }
        });
    }

    /**
     * Follows EventListenerMap links until a listener has no entry. For example, with L1 mapped to
     * L2 and L2 to L3, an event for L1 goes to L3. With no entry, the listener itself is returned.
     */
    private PrineRelInterstitialEventListener getMainEventListener(PrineRelInterstitialEventListener eventListener) {
        while (true) {
            if (EventListenerMap.get(eventListener) != null) {
                eventListener = EventListenerMap.get(eventListener);
            } else {
                break;
            }
        }
        return eventListener;
    }

    /**
     * Removes the key under the lock. For networks with an empty key this removes nothing, because
     * "" is never added.
     */
    protected void removeFromSingletonArray(PrineRelBannerResponseItem bannerResponseItem) {
        synchronized (waitingResponseLock) {
            singletonWaitingResponse.remove(getSingletonKey(bannerResponseItem));
        }
    }

    /**
     * Returns true when the request may go ahead. An empty key means the network is not exclusive,
     * and the method returns true without taking the lock or recording anything. Otherwise the key
     * is recorded unless already present, in which case it returns false and the caller reports
     * failed.
     */
    private boolean addSingletonArray(PrineRelBannerResponseItem bannerResponseItem) {
        boolean add = true;

        String key = getSingletonKey(bannerResponseItem);

        if (!key.equals("")) {
            synchronized (waitingResponseLock) {
                // The check and the add happen under the same waitingResponseLock block, so two
                // threads cannot both see the key absent and both claim it.
                if (singletonWaitingResponse.contains(key)) {
                    PrineRelLog.log("PrineRel_Interstitial request stopped because of SINGLETON " + bannerResponseItem.Network + " " + bannerResponseItem.Type);
                    add = false;
                } else {
                    singletonWaitingResponse.add(key);
                }
            }
        }

        return add;
    }

    /**
     * For the first ten networks listed, the key is the network name plus "*", so all types share
     * one slot, for example "CHARTBOOST*". For IRONSOURCE, REVMOB, VUNGLE, MOPUB and MEDIABRIX the
     * type is appended, so "IRONSOURCE*video" and "IRONSOURCE*banner" are separate slots.
     */
    private String getSingletonKey(PrineRelBannerResponseItem bannerResponseItem) {
        if (bannerResponseItem.Network.equals("DISPLAYIO")
                || bannerResponseItem.Network.equals("UNITYAD")
                || bannerResponseItem.Network.equals("NATIVEX")
                || bannerResponseItem.Network.equals("CHARTBOOST")
                || bannerResponseItem.Network.equals("ADCOLONY")
                || bannerResponseItem.Network.equals("HEYZAP")
                || bannerResponseItem.Network.equals("FYBER")
                || bannerResponseItem.Network.equals("APPBRAIN")
                || bannerResponseItem.Network.equals("LEADBOLT")
                || bannerResponseItem.Network.equals("INMOBI")
                || bannerResponseItem.Network.equals("IRONSOURCE")
                || bannerResponseItem.Network.equals("REVMOB")
                || bannerResponseItem.Network.equals("VUNGLE")
                || bannerResponseItem.Network.equals("MOPUB")
                || bannerResponseItem.Network.equals("MEDIABRIX")) {

            return bannerResponseItem.Network + "*"
                    + (bannerResponseItem.Network.equals("DISPLAYIO")
                    || bannerResponseItem.Network.equals("UNITYAD")
                    || bannerResponseItem.Network.equals("NATIVEX")
                    || bannerResponseItem.Network.equals("CHARTBOOST")
                    || bannerResponseItem.Network.equals("ADCOLONY")
                    || bannerResponseItem.Network.equals("HEYZAP")
                    || bannerResponseItem.Network.equals("FYBER")
                    || bannerResponseItem.Network.equals("APPBRAIN")
                    || bannerResponseItem.Network.equals("LEADBOLT")
                    || bannerResponseItem.Network.equals("INMOBI") ? "" : bannerResponseItem.Type);
        }

        // Every other network gets an empty key, which tells addSingletonArray to skip the check.
        return "";
    }
}
