// Stand-in for the Discord Social SDK's Java entry: the native stand-in (stubs/native) does the
// authorization, so only the activity it would present from is kept.
package com.discord.socialsdk;

import android.app.Activity;

public final class DiscordSocialSdkInit {
    private static Activity engineActivity;

    private DiscordSocialSdkInit() {
    }

    public static synchronized void setEngineActivity(Activity activity) {
        engineActivity = activity;
    }
}
