package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's AppLinkData: the app-link service can't be reached here. The
 * deferred link of an app id is the one given to setDeferredAppLink (playing the ad click), else
 * there is none and the handler gets null.
 */
public class AppLinkData {
    private static final Map<String, Uri> deferredLinks = new HashMap<String, Uri>();
    private final Uri targetUri;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public static void setDeferredAppLink(String applicationId, Uri targetUri) {
        deferredLinks.put(applicationId, targetUri);
    }

    public static void fetchDeferredAppLinkData(Context context, String applicationId, CompletionHandler completionHandler) {
        Uri uri = deferredLinks.get(applicationId);
        completionHandler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
