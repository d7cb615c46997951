// Stand-in for the Facebook SDK (sign-in service, not served here), written from the app's
// calls: only the member InviteFriendsFragment uses.
package com.facebook.share.widget;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.share.model.ShareLinkContent;

/**
 * Shares a link. The stand-in hands description and link to the system's share chooser
 * (ACTION_SEND, text/plain).
 */
public class ShareDialog {

    public static void show(Fragment fragment, ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        intent.putExtra(Intent.EXTRA_TEXT, content.getContentDescription() + "\n" + content.getContentUrl());
        fragment.startActivity(Intent.createChooser(intent, content.getContentTitle()));
    }
}
