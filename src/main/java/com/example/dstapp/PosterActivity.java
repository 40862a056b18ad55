/*
 * Builds a shareable invite poster. The screen shows editable text, a level badge taken from
 * stored preferences and the user's invite code, and it can render the poster view into an image.
 * Text typed in the edit box reaches the poster only when the confirm button is pressed, and the
 * share caption comes from the poster's text, not the edit box. Both share buttons render the
 * poster container to a bitmap and write it as a PNG into a share folder under the cache
 * directory. They then expose it through a FileProvider URI and hand it, with the caption, to the
 * system share chooser.
 */
package com.example.dstapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.example.dstapp.util.InviteUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;

public class PosterActivity extends AppCompatActivity {

    private View posterContainer;
    private EditText etPosterText;
    private TextView tvPosterText;
    private ImageView ivPosterLevelBadge;
    private TextView tvInviteCodeDisplay;
    /**
     * Filled once in onCreate. Callers test it with TextUtils.isEmpty, which also treats a null
     * result as no code, before building a link from it.
     */
    private String currentInviteCode = "";

    // 微信 AppID，请在微信开放平台申请后填入
    private static final String WX_APP_ID = "wxYourAppIdHere";
    private IWXAPI wxApi;

    private static final String SHARE_TEXT_SUFFIX = "\n\n邀请你一起用倒计数，注册即送VIP体验时长";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster);

        // 注册微信 API
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        wxApi.registerApp(WX_APP_ID);

        posterContainer = findViewById(R.id.poster_container);
        etPosterText = findViewById(R.id.et_poster_text);
        tvPosterText = findViewById(R.id.tv_poster_text);
        ivPosterLevelBadge = findViewById(R.id.iv_poster_level_badge);
        // The code is read before the label lookup so that both the label and the default text can
        // use it. An empty code leaves the label's layout text as it is.
        currentInviteCode = InviteUtil.getInviteCode(this);
        tvInviteCodeDisplay = findViewById(R.id.tv_invite_code);
        if (tvInviteCodeDisplay != null && !TextUtils.isEmpty(currentInviteCode)) {
            tvInviteCodeDisplay.setText("我的邀请码：" + currentInviteCode);
        }
        updatePosterLevelBadge();

        // 确保勋章在海报最上层
        if (ivPosterLevelBadge != null) {
            ivPosterLevelBadge.bringToFront();
            // bringToFront only reorders children by index, and siblings with a higher elevation
            // would still draw above the badge, so a Z of 10 is set as well.
            ivPosterLevelBadge.setElevation(10f);
        }

        String defaultText;
        // With a code, the default text ends with the same link string that getInviteLink builds,
        // on its own line. While that text is unchanged, getCurrentShareCaption will not append
        // the link a second time.
        if (!TextUtils.isEmpty(currentInviteCode)) {
            defaultText = "距离XXX还有XX天，我们认识已经有XX天了\nhttps://app-site.example/invite?code=" + currentInviteCode;
        } else {
            defaultText = "距离XXX还有XX天，我们认识已经有XX天了";
        }
        etPosterText.setText(defaultText);
        // Places the cursor after the last character, so the user edits from the end of the
        // prefilled text.
        etPosterText.setSelection(defaultText.length());
        // The poster starts with the same text as the editor. Later edits only reach it through
        // the confirm button.
        tvPosterText.setText(defaultText);

        ImageButton btnBack = findViewById(R.id.btn_poster_back);
        btnBack.setOnClickListener(v -> finish());

        Button btnConfirm = findViewById(R.id.btn_confirm_text);
        btnConfirm.setOnClickListener(v -> {
            // The trimmed text is what the poster shows, so leading and trailing blank lines are
            // dropped. Text made only of whitespace is rejected and leaves the poster unchanged.
            String text = etPosterText.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            } else {
                tvPosterText.setText(text);
                Toast.makeText(this, "已更新到海报", Toast.LENGTH_SHORT).show();
            }
        });

        Button btnShareWechat = findViewById(R.id.btn_share_wechat);
        btnShareWechat.setOnClickListener(v -> shareToWechatTimeline());

        Button btnShareXiaohongshu = findViewById(R.id.btn_share_xiaohongshu);
        btnShareXiaohongshu.setOnClickListener(v -> shareToXiaohongshu());

        Button btnCopyLink = findViewById(R.id.btn_copy_link);
        // The copy button is looked up as optional; when the layout lacks it, no listener is
        // attached and the link only travels inside the share caption.
        if (btnCopyLink != null) {
            btnCopyLink.setOnClickListener(v -> copyInviteLink());
        }
    }

    /**
     * Maps the role stored under role in app_prefs to a badge. Values 2 to 5 pick the matching
     * drawable. A value of 1, a missing value (default 1) or any other number, such as 0 or 7,
     * falls back to leve1.
     */
    private void updatePosterLevelBadge() {
        if (ivPosterLevelBadge == null) {
            return;
        }
        SharedPreferences sp = getSharedPreferences("app_prefs", MODE_PRIVATE);
        int role = sp.getInt("role", 1);
        int resId;
        switch (role) {
            case 5:
                resId = R.drawable.leve5;
                break;
            case 4:
                resId = R.drawable.leve4;
                break;
            case 3:
                resId = R.drawable.leve3;
                break;
            case 2:
                resId = R.drawable.leve2;
                break;
            default:
                resId = R.drawable.leve1;
                break;
        }
        ivPosterLevelBadge.setImageResource(resId);
    }

    /**
     * Renders the poster container into an ARGB_8888 bitmap of its measured size. When the
     * container has zero width or height, it is first measured and laid out at exactly 1080 by
     * 1440 pixels, so the image has a real size; otherwise the existing on-screen measurement is
     * used. Drawing happens synchronously on the calling thread, and each call returns a new
     * bitmap.
     */
    private Bitmap generatePosterBitmap() {
        // 如果海报容器还没有测量大小，强制测量和布局
        if (posterContainer == null || posterContainer.getWidth() == 0 || posterContainer.getHeight() == 0) {
            // 强制测量海报容器
            posterContainer.measure(
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY)
            );
            posterContainer.layout(0, 0, posterContainer.getMeasuredWidth(), posterContainer.getMeasuredHeight());
        }
        
        Bitmap bitmap = Bitmap.createBitmap(
                posterContainer.getMeasuredWidth(),
                posterContainer.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        posterContainer.draw(canvas);
        return bitmap;
    }

    // 分享到微信朋友圈 - 使用系统分享面板
    private void shareToWechatTimeline() {
        // The poster is rendered fresh on each tap, so text confirmed since the last share is
        // included.
        Bitmap shareBitmap = generatePosterBitmap();
        if (shareBitmap == null) {
            Toast.makeText(this, "海报未加载完成，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // 保存到分享目录
            File shareDir = new File(getCacheDir(), "share");
            // mkdirs creates the share folder under the cache directory on first use. The app's
            // FileProvider paths must cover this folder, or getUriForFile below throws and the
            // toast in the catch block is shown.
            if (!shareDir.exists()) {
                shareDir.mkdirs();
            }
            // The fixed file name means each share overwrites the previous image, and both share
            // buttons write to this same file.
            File shareImg = new File(shareDir, "poster_share.png");
            FileOutputStream fos = new FileOutputStream(shareImg);
            // PNG is lossless, so the encoder ignores the quality value of 90.
            shareBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

            // 使用 FileProvider 获取 Uri
            Uri shareUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    shareImg
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // A wildcard image type lets apps that accept images appear in the chooser; the
            // caption travels alongside as EXTRA_TEXT.
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getCurrentShareCaption());
            // Grants the chosen app temporary read access to the content URI; without it the
            // receiver could not open the cached file.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "分享到"));
        } catch (Exception e) {
            // Any exception from writing the file, building the URI or starting the chooser ends
            // here, and its message is shown to the user.
            Toast.makeText(this, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // 分享到小红书 - 使用系统分享面板
    private void shareToXiaohongshu() {
        // Runs the same steps as the timeline share, with the same file, caption and chooser. The
        // user picks the receiving app in the chooser, because the intent names no package.
        Bitmap shareBitmap = generatePosterBitmap();
        if (shareBitmap == null) {
            Toast.makeText(this, "海报未加载完成，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // 保存到分享目录
            File shareDir = new File(getCacheDir(), "share");
            if (!shareDir.exists()) {
                shareDir.mkdirs();
            }
            File shareImg = new File(shareDir, "poster_share.png");
            FileOutputStream fos = new FileOutputStream(shareImg);
            shareBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

            // 使用 FileProvider 获取 Uri
            Uri shareUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    shareImg
            );

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getCurrentShareCaption());
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "分享到"));
        } catch (Exception e) {
            Toast.makeText(this, "分享失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The caption is the confirmed poster text, plus the invite link on a new line when a code
     * exists and the text does not already hold the link.
     */
    private String getCurrentShareCaption() {
        // Reads the poster TextView rather than the edit box, so unconfirmed edits are left out.
        // Example: with code AB12 and poster text hi, the caption becomes hi, a newline, then the
        // link ending in code=AB12. If the text already contains that exact link, it is returned
        // unchanged.
        String caption = tvPosterText.getText().toString();
        if (!TextUtils.isEmpty(currentInviteCode) && !caption.contains(getInviteLink())) {
            caption += "\n" + getInviteLink();
        }
        return caption;
    }

    /**
     * Built by plain concatenation, so it matches character for character the link written into
     * the default poster text in onCreate, which the contains check in getCurrentShareCaption
     * relies on.
     */
    private String getInviteLink() {
        return "https://app-site.example/invite?code=" + currentInviteCode;
    }

    /**
     * Puts the invite link on the clipboard as plain text labelled invite_link. With no code, it
     * only shows a toast and leaves the clipboard untouched.
     */
    private void copyInviteLink() {
        if (TextUtils.isEmpty(currentInviteCode)) {
            Toast.makeText(this, "暂无邀请码", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("invite_link", getInviteLink());
        cm.setPrimaryClip(clip);
        Toast.makeText(this, "邀请链接已复制，快去分享给好友吧", Toast.LENGTH_SHORT).show();
    }
}
