package com.ixritec.ralvitra.bean.export;

/** WeChat user info after a WeChat login (the avatar url is used). */
public class WXAccessTokenInfo {
    private String headimgurl;

    /**
     * Only the avatar url is kept, fixed at construction.
     */
    public WXAccessTokenInfo(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
