/*
 * Opens a store page for a link suffix read from a string resource, choosing the store through
 * ExternalLinkHelper's build checks and giving openMarketLink both an app link and a web fallback.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.widget.Toast;

public class Market135278 {
    public void runIntent(Context packageContext) {
        Context context = packageContext.getApplicationContext();
        String sMarketLink = context.getResources().getString(R.string.Market135278_sublink);

        if (ExternalLinkHelper.isAmazonBuild()) {
            String amazonId = ExternalLinkHelper.getAmazonAppId(sMarketLink);
            // An empty id means the link could not be mapped, so a toast is shown instead.
            if (amazonId.length() > 0) {
                String amazonMarket = "amzn://apps/" + amazonId;
                String amazonWebsite = "http://www.amazon.com/gp/mas/dl/" + amazonId;
                ExternalLinkHelper.openMarketLink(packageContext, amazonMarket, amazonWebsite);
            } else {
                Toast.makeText(packageContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (ExternalLinkHelper.isSamsungBuild()) {
            String samsungPackage = ExternalLinkHelper.getSamsungStoreLink(packageContext, sMarketLink);
            // A null or empty result opens nothing and shows no message.
            if (samsungPackage != null && !samsungPackage.equals("")) {
                ExternalLinkHelper.openMarketLink(packageContext, samsungPackage, samsungPackage);
            }
        } else {
            String googleMarket = "market://" + sMarketLink;
            // Suffixes starting "details?" or "developer?" get an extra "apps/" path segment in
            // the web fallback, so "details?id=x" ends in "store/apps/details?id=x", while
            // "search?q=y" ends in "store/search?q=y".
            String googleWeb = (sMarketLink.startsWith("details?") || sMarketLink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + sMarketLink : "http://play.google.com/store/" + sMarketLink;
            ExternalLinkHelper.openMarketLink(packageContext, googleMarket, googleWeb);
        }
    }
}
