package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps: links a page marks with external=true, the browser and the stores.
 */
final class ExternalLinkHelper {
    /**
     * The store this build is made for: "google" (the default), "amazon" or "samsung".
     */
    static String store = "google";

    private ExternalLinkHelper() {
    }

    /**
     * True when the link carries the query parameter external=true.
     */
    static boolean isExternalUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri.isHierarchical() && "true".equals(uri.getQueryParameter("external"));
    }

    /**
     * Opens the link in the app that handles it; false when no app does.
     */
    static boolean tryOpenExternal(Context context, String url) {
        try {
            openExternalUrl(context, url);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the link in the browser, or whatever app handles it; throws ActivityNotFoundException
     * when none does.
     */
    static void openExternalUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens the store app at marketLink, or webLink in the browser when no store app is there.
     */
    static void openMarketLink(Context context, String marketLink, String webLink) {
        if (!tryOpenExternal(context, marketLink)) {
            tryOpenExternal(context, webLink);
        }
    }

    static boolean isAmazonBuild() {
        return "amazon".equals(store);
    }

    static boolean isSamsungBuild() {
        return "samsung".equals(store);
    }

    /**
     * The app id of a Google Play sublink such as "details?id=com.example", or "" when it has none.
     */
    static String getAmazonAppId(String marketSublink) {
        String id = Uri.parse("market://" + marketSublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The Samsung store link of the sublink's app, or null when it names no app.
     */
    static String getSamsungStoreLink(Context context, String marketSublink) {
        String id = getAmazonAppId(marketSublink);
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
    }
}
