/*
 * Calls app classes directly rather than through their screens. It covers LoginViewModel's login
 * against the stub server, VipManager's level refresh and fallback, AssetsUnzipHelper's one-time
 * extraction, and VipUiHelper's gating. It also covers SkinMainFragment's tabs, the slot storage
 * of two view models, VipImageLoader's decoding and cache, and VipGalleryAdapter's selection. Test
 * images are written to disk by image(), and asynchronous results are awaited with waitFor or by
 * idling the main looper.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.SavedStateHandle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The public calls that nothing in the app makes yet, called as their signatures offer. */
public class PublicCallsTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a solid-colour width × height PNG into the files directory and returns the file. PNG
     * is lossless, so the quality of 100 has no effect.
     */
    private File image(String name, int width, int height) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void performLoginStoresTheBearerTokenOrShowsTheServersMessage() throws Exception {
        String phone = newPhone();
        // A code is requested first, so the wrong code is checked against a number that has a code
        // issued.
        post("api/user/sendCode", "application/json", "{\"username\":\"" + phone + "\"}");
        LoginViewModel wrong = new LoginViewModel();
        wrong.performLogin(phone, "bad");
        waitFor(() -> wrong.getMessage().getValue() != null);
        // A wrong code sets only the message to the server's text; loginSuccess stays null.
        assertEquals("验证码错误", wrong.getMessage().getValue());
        assertNull(wrong.getLoginSuccess().getValue());

        LoginViewModel vm = new LoginViewModel();
        vm.performLogin(phone, smsCode(phone));
        waitFor(() -> vm.getLoginSuccess().getValue() != null);
        assertTrue(vm.getLoginSuccess().getValue());
        assertEquals("登录成功", vm.getMessage().getValue());
        // The stored token is "Bearer " followed by 32 word characters.
        assertTrue(app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("jwt_token", "").matches("Bearer \\w{32}"));
    }

    @Test
    public void refreshVipStatusTakesTheServersLevelOrFallsBack() {
        AtomicInteger level = new AtomicInteger();
        VipManager.refreshVipStatus(app, level::set);
        // With no login, the callback has already run with 2 by the time refreshVipStatus returns,
        // so no wait is needed.
        assertEquals(2, level.get());

        smsLogin();
        buy(2);
        // Resetting to 0 lets waitFor notice the next callback. After buy(2) the server reports 3.
        level.set(0);
        VipManager.refreshVipStatus(app, level::set);
        waitFor(() -> level.get() != 0);
        assertEquals(3, level.get());

        // commit() writes synchronously, so the next refresh already sees the unknown token.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("jwt_token", "unknown").commit();
        level.set(0);
        VipManager.refreshVipStatus(app, level::set);
        waitFor(() -> level.get() != 0);
        // When the server refuses the token, the callback gets the level stored earlier, 3, rather
        // than 2.
        assertEquals("the stored level stays when the server refuses", 3, level.get());
    }

    @Test
    public void assetsUnzipOnceAndKeepClimbingEntriesOut() throws Exception {
        // Builds an APK-shaped zip whose assets/images.zip holds three entries: a normal one, a
        // ../ entry that would land one directory up, and a __MACOSX entry. Each entry's content
        // is its own name, so an extracted file can be checked byte for byte.
        File apk = new File(app.getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(inner)) {
                for (String name : new String[]{"skins/a.png", "../outside.png", "__MACOSX/x"}) {
                    z.putNextEntry(new ZipEntry(name));
                    z.write(name.getBytes());
                    z.closeEntry();
                }
            }
            zip.putNextEntry(new ZipEntry("assets/images.zip"));
            zip.write(inner.toByteArray());
            zip.closeEntry();
        }
        // A fresh AssetManager is pointed at the zip through reflection on addAssetPath. The
        // ContextWrapper hands it out, so the helper reads images.zip from it while everything
        // else still comes from the app.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
        Context withAsset = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        AssetsUnzipHelper.checkAndUnzipIfNeeded(withAsset, "images.zip", "local");
        // Extraction lands in externalFilesDir/local.
        File dir = new File(app.getExternalFilesDir(null), "local");
        assertEquals("skins/a.png", new String(Files.readAllBytes(new File(dir, "skins/a.png").toPath())));
        // The climbing entry must not appear next to local, and the __MACOSX folder must not be
        // created.
        assertFalse(new File(app.getExternalFilesDir(null), "outside.png").exists());
        assertFalse(new File(dir, "__MACOSX").exists());

        // Only the file is deleted. The skins directory remains, so local is not empty and the
        // second call must skip extraction.
        assertTrue(new File(dir, "skins/a.png").delete());
        AssetsUnzipHelper.checkAndUnzipIfNeeded(withAsset, "images.zip", "local");
        assertFalse("a folder already filled is not extracted again", new File(dir, "skins/a.png").exists());
    }

    @Test
    public void bindGateBadgesOnceOpensPayAndHidesForAKnownLevel() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        View target = new View(activity);
        parent.addView(target);
        activity.setContentView(parent);
        VipUiHelper.bindGate(target, activity);
        VipUiHelper.bindGate(target, activity);
        // Binding the same view twice leaves the parent with only two children: the target and a
        // single added badge.
        assertEquals(2, parent.getChildCount());
        target.performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Before any level is known, the gated view stays visible, and a click opens the pay
        // screen.
        assertEquals(View.VISIBLE, target.getVisibility());

        Fragment fragment = new Fragment(R.layout.fragment_record);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View inFragment = fragment.requireView().findViewById(R.id.iv_add_record);
        // The fragment overload is tried on a view inside fragment_record, passing 0 as its last
        // argument.
        VipUiHelper.bindGate(inFragment, fragment, 0);
        assertEquals(View.VISIBLE, inFragment.getVisibility());

        // After VipManager.init and an idle of the posted work, a level is known and both gated
        // views become GONE.
        VipManager.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, target.getVisibility());
        assertEquals(View.GONE, inFragment.getVisibility());
    }

    @Test
    public void skinMainFragmentShowsElevenCategories() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SkinMainFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = host.findViewById(R.id.tab_layout_skin_category);
        // There are eleven category tabs, checked by the first and last titles.
        assertEquals(11, tabs.getTabCount());
        assertEquals("颜值", tabs.getTabAt(0).getText().toString());
        assertEquals("萌宠", tabs.getTabAt(10).getText().toString());
    }

    @Test
    public void viewModelsKeepSlotsAndCopyPicks() throws Exception {
        SharedVipViewModel shared = new SharedVipViewModel();
        shared.updateImage(1, 2, "/a.png");
        shared.updateImage(1, 5, "/b.png");
        shared.updateImage(2, 2, "/c.png");
        // Slots 2 and 5 for item 1 give a six-element array with null in the untouched slots. Item
        // 2's update does not leak into item 1.
        assertEquals(Arrays.asList(null, null, "/a.png", null, null, "/b.png"), Arrays.asList(shared.getImagesForItem(1)));
        // The LiveData value holds three entries after these three updates.
        assertEquals(3, shared.getVipImagesLiveData().getValue().size());

        SavedStateHandle state = new SavedStateHandle();
        CustomEditViewModel custom = new CustomEditViewModel(state);
        Uri picked = Uri.fromFile(image("pick.png", 4, 4));
        custom.saveImageUri(3, picked);
        assertEquals(picked, custom.getImageUri(3));
        // The URI is mirrored into the SavedStateHandle under img_uri_<slot>, so it survives the
        // view model being recreated from saved state.
        assertEquals(picked, state.get("img_uri_3"));
        custom.clearImageUri(3);
        assertNull(custom.getImageUri(3));

        Uri copy = custom.copyUriToInternalStorage(app, picked, 4);
        File copied = new File(copy.getPath());
        // The copy sits directly under filesDir, named with the prefix custom_edit_img_<slot>_,
        // and has the same byte length as the source.
        assertEquals(app.getFilesDir(), copied.getParentFile());
        assertTrue(copied.getName().startsWith("custom_edit_img_4_"));
        assertEquals(new File(picked.getPath()).length(), copied.length());
        // A source that does not exist yields null instead of throwing.
        assertNull(custom.copyUriToInternalStorage(app, Uri.fromFile(new File(app.getFilesDir(), "missing")), 4));
    }

    @Test
    public void vipImageLoaderDecodesCachesAndDropsStaleRequests() throws Exception {
        // init must come before any load so the loader has a context.
        VipImageLoader.init(app);
        File big = image("big.png", 1200, 1200);
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        VipImageLoader.LoadCallback callback = new VipImageLoader.LoadCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                loaded.set(bitmap);
            }

            @Override
            public void onImageFailed() {
                loaded.set(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
            }
        };
        VipImageLoader.switchTo(0);
        VipImageLoader.loadImageToCache(new VipImageLoader.ImageItem("big", big.getPath()), callback);
        waitFor(() -> loaded.get() != null);
        // The 1200 × 1200 source comes back 600 wide in RGB_565, so it is decoded at half size. It
        // is cached under its key "big".
        assertEquals(600, loaded.get().getWidth());
        assertEquals(Bitmap.Config.RGB_565, loaded.get().getConfig());
        assertNotNull(VipImageLoader.getCachedBitmap("big"));

        loaded.set(null);
        VipImageLoader.loadImageToCache(new VipImageLoader.ImageItem("other", image("o.png", 10, 10).getPath()), callback);
        // switchTo(1) is called right after the request for "other" is issued. After 200 ms and an
        // idle, the callback has still not fired.
        VipImageLoader.switchTo(1);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a request made before switchTo is dropped", loaded.get());

        ImageView view = new ImageView(app);
        VipImageLoader.loadImage(view, big.getPath());
        waitFor(() -> view.getDrawable() != null);
        // compressForWidget scales to the asked width of 300, and returns null for a missing file.
        assertEquals(300, VipImageLoader.compressForWidget(big.getPath(), 300).getWidth());
        assertNull(VipImageLoader.compressForWidget(new File(app.getFilesDir(), "none.png").getPath(), 300));
    }

    @Test
    public void vipGalleryShowsTheDefaultAndMovesTheSelection() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> paths = new ArrayList<>(Arrays.asList("/one.png", "/two.png", "/three.png"));
        VipGalleryAdapter adapter = new VipGalleryAdapter(activity, paths);
        List<String> clicked = new ArrayList<>();
        adapter.setOnGalleryItemClickListener((position, path) -> clicked.add(position + ":" + path));
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        // Measuring and laying out by hand gives the RecyclerView a 600 × 1200 area, so all three
        // rows bind and have view holders.
        rv.measure(0, 0);
        rv.layout(0, 0, 600, 1200);

        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 shows the super_deluxe_default drawable rather than its /one.png path.
        assertEquals(R.drawable.super_deluxe_default,
                shadowOf(((ImageView) first.findViewById(R.id.iv_gallery_image)).getDrawable()).getCreatedFromResId());
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        // With the item animator removed, a second layout applies the rebinding from the clicks at
        // once, so borders are read from the current holders.
        rv.setItemAnimator(null);
        rv.measure(0, 0);
        rv.layout(0, 0, 600, 1200);
        // The listener receives position and path for each click, in order.
        assertEquals(Arrays.asList("1:/two.png", "2:/three.png"), clicked);
        // Only the latest selection shows its border; row 1 loses its border when row 2 is picked.
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_selected_border).getVisibility());
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_selected_border).getVisibility());
    }
}
