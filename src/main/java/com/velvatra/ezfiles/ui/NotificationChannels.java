/*
 * Brings the system's notification channels in line with an array of ChannelSpec entries.
 * setupChannels first deletes every existing channel whose id is absent from the specs, except
 * "miscellaneous". It then creates each spec that has no channel yet, or whose name, description
 * or importance differs from the existing channel. ChannelSpec is a plain mutable holder that
 * callers fill field by field before the call.
 */
package com.velvatra.ezfiles.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.List;
import java.util.Objects;

public class NotificationChannels {
	
	/**
	 * Fields left unset keep Java defaults: null description, 0 lightColor and null
	 * vibrationPattern. createChannel skips each of those.
	 */
	public static class ChannelSpec {
		public String id;
		public String name;
		public String description;
		public int importance;
		public boolean lightsEnabled;
        public int lightColor;
		public boolean vibrationEnabled;
        public long[] vibrationPattern;
        public boolean muted;
        public boolean showBadge;
    }

    /**
     * Only description, name and importance are compared. A spec that changes only lights,
     * vibration, sound or badge does not cause the channel to be created again.
     */
    private static boolean channelChanged(NotificationChannel channel, ChannelSpec spec) {
        if (!Objects.equals(spec.description, channel.getDescription()))
            return true;

        if (!Objects.equals(spec.name, channel.getName()))
            return true;

        if (spec.importance != channel.getImportance())
            return true;

        return false;
    }

    private static void createChannel(NotificationManager nm, ChannelSpec spec) {
        final NotificationChannel channel = new NotificationChannel(spec.id, spec.name, spec.importance);
        if (spec.description != null)
            channel.setDescription(spec.description);

        channel.enableLights(spec.lightsEnabled);
        // 0 counts as "no color", so the platform default light color stays in place.
        if (spec.lightColor != 0)
            channel.setLightColor(spec.lightColor);

        channel.enableVibration(spec.vibrationEnabled);
        if (spec.vibrationPattern != null)
            channel.setVibrationPattern(spec.vibrationPattern);

        if (spec.muted) {
        	// A null sound URI makes the channel silent. An unmuted spec keeps the platform's
        	// default sound.
        	channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }

        channel.setShowBadge(spec.showBadge);

        nm.createNotificationChannel(channel);
    }

    /**
     * A null list, as left when listing channels failed, makes every spec look new.
     */
    private static NotificationChannel findChannel(List<NotificationChannel> channels, String id) {
        if (channels == null)
            return null;

        for (NotificationChannel channel : channels) {
            if (id.equals(channel.getId()))
                return channel;
        }

        return null;
    }

    /**
     * Matching is by exact id string. A null specs array matches nothing.
     */
    private static boolean containsChannelId(ChannelSpec[] specs, String channelId) {
        if (specs == null)
            return false;

        for (ChannelSpec spec : specs) {
            if (channelId.equals(spec.id))
                return true;
        }

        return false;
    }

    public static void setupChannels(Context context, ChannelSpec[] specs) {
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;

        // Stays null if reading or deleting channels throws. The loop below then creates every
        // spec.
        List<NotificationChannel> channels = null;
        try {
            List<NotificationChannel> currentChannels = nm.getNotificationChannels();
            if (currentChannels != null) {
                for (NotificationChannel channel : currentChannels) {
                    String id = channel.getId();
                    if (!containsChannelId(specs, id)) {
                        // "miscellaneous" is the platform's default channel id, so it is never
                        // deleted.
                        if (id != null && !"miscellaneous".equals(id)) {
                            nm.deleteNotificationChannel(id);
                        }
                    }
                }
            }
            channels = currentChannels;
        } catch (NullPointerException e) {
            // ignore this error
        } catch (Exception e) {
            // to see the other errors
            ReportBuilder lReportBuilder = Reporter.create();
            lReportBuilder.begin();
            lReportBuilder.setName("Delete Channel Error");
            lReportBuilder.setThrowable(e);
            lReportBuilder.send();
        }

        // For example, with existing channels {operation, x} and specs {operation, service}, x was
        // deleted above. operation is recreated only if its name, description or importance
        // changed, and service is created.
        for (ChannelSpec spec : specs) {
            final NotificationChannel oldChannel = findChannel(channels, spec.id);
            if (oldChannel == null) {
                createChannel(nm, spec);
            } else {
                if (channelChanged(oldChannel, spec)) {
                    createChannel(nm, spec);
                }
            }
        }
	}
}
