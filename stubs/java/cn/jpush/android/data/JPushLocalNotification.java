// Stand-in for the JPush SDK (not served by any registry): a local notification's fields.
package cn.jpush.android.data;

/**
 * Holds the fields as they are set; the builder id is stored but never read back here.
 */
public class JPushLocalNotification {
    private long builderId;
    private long notificationId;
    private String title;
    private String content;
    private String extras;

    public void setBuilderId(long builderId) { this.builderId = builderId; }
    public void setNotificationId(long notificationId) { this.notificationId = notificationId; }
    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }
    public void setExtras(String extras) { this.extras = extras; }
    public long getNotificationId() { return notificationId; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getExtras() { return extras; }
}
