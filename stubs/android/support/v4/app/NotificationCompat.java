/*
 * Stand-in for the support library's NotificationCompat, with the shortened member names the app
 * was built against. It hands on to the framework's Notification.Builder; only the members the
 * app calls.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Notification.Builder(Context, String) exists only from API 26, while the support
            // library's Builder also takes a channel id on older versions and ignores it there.
            builder = new Notification.Builder(context, channelId);
        }

        /** setContentTitle. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText. */
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setTicker. */
        public Builder c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** setSmallIcon. */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentIntent. */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setLargeIcon. */
        public Builder a(Bitmap icon) {
            return setLargeIcon(icon);
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** setContent. */
        public Builder a(RemoteViews views) {
            builder.setCustomContentView(views);
            return this;
        }

        /** setOngoing. */
        public Builder a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** setAutoCancel. */
        public Builder b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setStyle. */
        public Builder a(BigPictureStyle style) {
            return setStyle(style);
        }

        public Builder setStyle(BigPictureStyle style) {
            builder.setStyle(style.style);
            return this;
        }

        /** build. */
        public Notification a() {
            return builder.build();
        }
    }

    public static class BigPictureStyle {
        final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        /** bigPicture. */
        public BigPictureStyle a(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        /** setSummaryText. */
        public BigPictureStyle a(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }
    }
}
