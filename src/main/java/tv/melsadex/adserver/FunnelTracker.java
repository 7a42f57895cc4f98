/*
 * Reports ad-funnel events by filling a tracking URL template with an action name and placement id
 * through AdContentData.replaceMacros and passing the result to the listener's onTrackUrl. Two
 * flags and the last error tie events together: the combined "ad" event goes out once both the SDK
 * ad call and ad availability have been tracked, in either order, and a "noAd" event goes out once
 * both an error and the ad call have been seen. Placement and slot events are sent alone without
 * touching this state.
 */
package tv.melsadex.adserver;

import android.content.Context;
import android.support.annotation.NonNull;

import tv.melsadex.adserver.adData.AdContentData;
import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.utils.MelsadexError;

public class FunnelTracker {
    public static final String LOG_TAG = "FunnelTracker";

    /**
     * Bracketed placeholders for action, placement id, connectivity and timestamp are left for
     * replaceMacros to fill.
     */
    public static final String REQUEST_FUNNEL_TRACKING = "https://t.melsadex.tv/track?action=[ACTION]&pid=[PID]&connectivity=[BANDWIDTH]&[TIMESTAMP]";
    public static final String TRACKING_ACTION_FUNNEL_AD = "ad";
    public static final String TRACKING_ACTION_FUNNEL_AD_CALL_SDK = "adCall";
    public static final String TRACKING_ACTION_FUNNEL_AD_AVAILABLE_SUCCESS = "adAvailable-success";
    public static final String TRACKING_ACTION_FUNNEL_AD_AVAILABLE_ERROR = "adAvailable-error";
    public static final String TRACKING_ACTION_FUNNEL_NO_AD_ERROR = "noAd";
    public static final String TRACKING_ACTION_FUNNEL_AD_NOT_AVAILABLE_ERROR = "adNotAvailable";
    public static final String TRACKING_ACTION_FUNNEL_PLACEMENT_CALL = "placementCall";
    public static final String TRACKING_ACTION_FUNNEL_SLOT_AVAILABLE = "slotAvailable";
    public static final String TRACKING_ACTION_FUNNEL_NO_SLOT_AVAILABLE = "noSlot";

    @NonNull
    private AdServerListener listener;

    /**
     * Set by trackError and replayed by trackAdCallSDK, so an error reported before the ad call
     * still yields a noAd event.
     */
    private MelsadexError lastError;

    /**
     * Only ever set to true in this class, so once both flags are set, each further call to
     * trackAdAvailable or trackAdCallSDK sends "ad" again.
     */
    private boolean adCallSent = false;
    private boolean adAvailableSent = false;

    public FunnelTracker(@NonNull AdServerListener listener){
        this.listener = listener;
    }

    /**
     * A null error sends nothing; errors not listed, such as InternalError, send the bare noAd
     * action, and the rest append a suffix, so Timeout and ConnectionError both give
     * noAd-networkError.
     */
    private void trackNoAd(Context context, String pid, MelsadexError error) {
        if (error != null) {
            ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< trackNoAd");
            String noAdErrorAction = TRACKING_ACTION_FUNNEL_NO_AD_ERROR;
            switch (error) {
                case NotFilled:
                    noAdErrorAction += "-notFilled";
                    break;
                case AdServerBadResponse:
                    noAdErrorAction += "-badResponse";
                    break;
                case XmlError:
                    noAdErrorAction += "-vastError-" + error.getAdditionalError();
                    break;
                case WrongSettings:
                    noAdErrorAction += "-settingsError";
                    break;
                case Timeout:
                case ConnectionError:
                    noAdErrorAction += "-networkError";
                    break;
                case AdServerError:
                    noAdErrorAction += "-serverError";
                    break;
                case VastParseTimeout:
                    noAdErrorAction += "-parseTimeout";
                    break;
            }
            listener.onTrackUrl(AdContentData.replaceMacros(context, REQUEST_FUNNEL_TRACKING, noAdErrorAction, pid, null));
        }
    }

    public void trackAdAvailable(Context context, String pid) {
        ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< trackAdAvailable");
        listener.onTrackUrl(AdContentData.replaceMacros(context, REQUEST_FUNNEL_TRACKING, TRACKING_ACTION_FUNNEL_AD_AVAILABLE_SUCCESS, pid, null));
        adAvailableSent = true;

        // If the ad call was already tracked, this completes the pair and sends the combined ad
        // event.
        if (adCallSent) {
            ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< trackAd");
            listener.onTrackUrl(AdContentData.replaceMacros(context, REQUEST_FUNNEL_TRACKING, TRACKING_ACTION_FUNNEL_AD, pid, null));
        }
    }

    public void trackAdCallSDK(Context context, String pid) {
        ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< trackAdCall");
        listener.onTrackUrl(AdContentData.replaceMacros(context, REQUEST_FUNNEL_TRACKING, TRACKING_ACTION_FUNNEL_AD_CALL_SDK, pid, null));
        adCallSent = true;

        // An error tracked before this call gets its noAd event now, ahead of the combined ad
        // event.
        if(lastError != null ) {
            trackNoAd(context, pid, lastError);
        }

        if (adAvailableSent) {
            ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< trackAd");
            listener.onTrackUrl(AdContentData.replaceMacros(context, REQUEST_FUNNEL_TRACKING, TRACKING_ACTION_FUNNEL_AD, pid, null));
        }
    }

    public void trackError(Context context, String pid, MelsadexError error) {
        ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< trackError");
        // Unlike trackNoAd, network and server errors use the adNotAvailable prefix, and
        // InternalError gets a VAST suffix instead of falling through unlisted.
        String errorAction = null;
        // error must not be null, since a switch on a null enum throws NullPointerException.
        // Errors that are not listed leave the action null.
        switch (error) {
            case WrongSettings:
                errorAction = TRACKING_ACTION_FUNNEL_AD_AVAILABLE_ERROR + "-settings";
                break;
            case InternalError:
                errorAction = TRACKING_ACTION_FUNNEL_AD_AVAILABLE_ERROR + "-vast-" + error.getAdditionalError();
                break;
            case XmlError:
                errorAction = TRACKING_ACTION_FUNNEL_AD_AVAILABLE_ERROR + "-vast-" + error.getAdditionalError();
                break;
            case AdServerBadResponse:
                errorAction = TRACKING_ACTION_FUNNEL_AD_AVAILABLE_ERROR + "-badResponse";
                break;
            case Timeout:
            case ConnectionError:
                errorAction = TRACKING_ACTION_FUNNEL_AD_NOT_AVAILABLE_ERROR + "-networkError";
                break;
            case AdServerError:
                errorAction = TRACKING_ACTION_FUNNEL_AD_NOT_AVAILABLE_ERROR + "-serverError";
                break;
            case VastParseTimeout:
                errorAction = TRACKING_ACTION_FUNNEL_AD_AVAILABLE_ERROR + "-parseTimeout";
                break;
        }
        ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< " + errorAction);
        // Stored even when no action was mapped, so a later trackAdCallSDK still reports noAd for
        // it.
        lastError = error;

        if (errorAction != null) {
            listener.onTrackUrl(AdContentData.replaceMacros(context, REQUEST_FUNNEL_TRACKING, errorAction, pid, null));
        }

        // Without a prior ad call, the noAd event waits for trackAdCallSDK.
        if (adCallSent) {
            trackNoAd(context, pid, lastError);
        }
    }

    public void trackPlacementCallSDK(Context context, String pid) {
        listener.onTrackUrl(AdContentData.replaceMacros(context, REQUEST_FUNNEL_TRACKING, TRACKING_ACTION_FUNNEL_PLACEMENT_CALL, pid, null));
        ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< trackPlacementCall");
    }


    /**
     * Sends slotAvailable or noSlot depending on isAvailable, independent of the funnel flags.
     */
    public void trackSlotSDKAvailability(Context context, String pid, boolean isAvailable) {
        if (isAvailable) {
            ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< trackSlotAvailable");
            listener.onTrackUrl(AdContentData.replaceMacros(context, REQUEST_FUNNEL_TRACKING, TRACKING_ACTION_FUNNEL_SLOT_AVAILABLE, pid, null));
        } else {
            ConsoleLog.d(LOG_TAG, "<<<<<<<<<<<< trackNoSlot");
            listener.onTrackUrl(AdContentData.replaceMacros(context, REQUEST_FUNNEL_TRACKING, TRACKING_ACTION_FUNNEL_NO_SLOT_AVAILABLE, pid, null));
        }
    }
}
