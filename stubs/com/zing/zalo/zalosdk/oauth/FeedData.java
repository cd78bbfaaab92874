// Stand-in for the Zalo SDK's com.zing.zalo.zalosdk.oauth.FeedData: the feed (message, link, app
// name) that OpenAPIService.shareFeed hands to the Zalo app.
package com.zing.zalo.zalosdk.oauth;

public class FeedData {

    private String msg;
    private String link;
    private String appName;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
