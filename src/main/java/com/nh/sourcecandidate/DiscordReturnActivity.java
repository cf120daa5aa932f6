package com.nh.sourcecandidate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class DiscordReturnActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // Any package other than the release id uses the dev scheme.
        String scheme = getPackageName().equals(ApkRelease.APPLICATION_ID)
                ? "chibiwars" : "chibiwars-dev";
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())
                && data != null
                && scheme.equals(data.getScheme())
                && "oauth".equals(data.getHost())
                && "/discord".equals(data.getPath())
                && data.getQuery() == null
                && data.getFragment() == null
                && data.getUserInfo() == null
                && data.getPort() == -1) {
            startActivity(new Intent(this, SourceGameActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }
}
