/*
 * Checks three parts of PosterActivity. Blank text is refused with a toast and the placeholder
 * stays on the poster, while confirmed text replaces it. Both share buttons start a chooser
 * wrapping an ACTION_SEND that carries the text and a FileProvider PNG, and copying the invite
 * link with no code only toasts. JUnit makes a new instance per test method, so the field
 * initializer gives every test its own freshly set-up activity.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The poster's text, sharing and invite link. */
public class PosterTest extends AppTest {

    private final PosterActivity poster = Robolectric.buildActivity(PosterActivity.class).setup().get();

    @Test
    public void confirmedTextIsSharedAsAPngThroughTheChooser() {
        ((EditText) poster.findViewById(R.id.et_poster_text)).setText("  ");
        // Whitespace-only input counts as empty: the refusal toast appears and the poster keeps
        // its placeholder text.
        poster.findViewById(R.id.btn_confirm_text).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals("距离XXX还有XX天，我们认识已经有XX天了", ((TextView) poster.findViewById(R.id.tv_poster_text)).getText().toString());

        ((EditText) poster.findViewById(R.id.et_poster_text)).setText("距离毕业还有30天");
        poster.findViewById(R.id.btn_confirm_text).performClick();
        assertEquals("已更新到海报", ShadowToast.getTextOfLatestToast());
        assertEquals("距离毕业还有30天", ((TextView) poster.findViewById(R.id.tv_poster_text)).getText().toString());

        // Both share targets go through the same chooser path, so the loop applies identical
        // checks to each.
        for (int button : new int[]{R.id.btn_share_wechat, R.id.btn_share_xiaohongshu}) {
            poster.findViewById(button).performClick();
            Intent chooser = shadowOf(poster).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("距离毕业还有30天", share.getStringExtra(Intent.EXTRA_TEXT));
            Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream is a content URI under the app's fileprovider authority at
            // share/poster_share.png. The file behind it is checked below in the cache directory
            // and must be non-empty.
            assertEquals("content://com.example.dstapp.fileprovider/share/poster_share.png", image.toString());
        }
        assertTrue(new File(poster.getCacheDir(), "share/poster_share.png").length() > 0);
    }

    @Test
    public void withoutAnInviteCodeCopyingTheLinkOnlyToasts() {
        poster.findViewById(R.id.btn_copy_link).performClick();
        assertEquals("暂无邀请码", ShadowToast.getTextOfLatestToast());
        // Besides the toast, no primary clip may be placed on the clipboard.
        assertFalse(((ClipboardManager) poster.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }
}
