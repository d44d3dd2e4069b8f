/* Stand-in for the unserved Aliyun push SDK: one pushed message. */
package com.alibaba.sdk.android.push.notification;

/**
 * A pushed message: its title and content text.
 */
public class CPushMessage {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
