/*
 * Drives the card tab, the card image preview and the skin screens against images that the
 * download service fetches from the stub server into files/card_images. Tests below VIP 3 expect
 * the preview actions to open the pay screen. Tests that log in and buy the month plan (VIP 3)
 * expect an image to be sent to a widget item, set as the wallpaper, or saved to a gallery capped
 * at six files. Lists are measured and laid out by hand, so their view holders exist without a
 * window.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The card tab, the image preview's actions, and the skins. */
public class CardTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs the service as a start command and waits until it stops itself, by which point the card
     * and skin images are on disk.
     */
    private void downloadCardImages() {
        ResourceDownloadService service = Robolectric.buildService(ResourceDownloadService.class)
                .create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Hosts the fragment in a plain activity.
     */
    private static FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment is committed now and the looper is drained, so the fragment's pager has
        // created its first child before the test looks it up.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /**
     * A list that is not attached to a window has no children, so measuring and laying it out at
     * 900 by 3000 binds the visible rows.
     */
    private static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 900, 3000);
        return rv;
    }

    private static String tabText(TabLayout tabs, int i) {
        return tabs.getTabAt(i).getText().toString();
    }

    @Test
    public void theCardTabListsTheDownloadedCardsAndOpensOne() {
        downloadCardImages();
        CardFragment card = new CardFragment();
        FragmentActivity host = host(card);
        TabLayout tabs = host.findViewById(R.id.tab_layout);
        // Four tabs, the first named "卡片" and the last "P图自定义".
        assertEquals(4, tabs.getTabCount());
        assertEquals("卡片", tabText(tabs, 0));
        assertEquals("P图自定义", tabText(tabs, 3));

        // "f0" is the tag ViewPager2's FragmentStateAdapter gives the fragment for item id 0, here
        // the first tab's page.
        RecyclerView grid = laidOut(card.getChildFragmentManager().findFragmentByTag("f0").requireView().findViewById(R.id.rv_card_grid));
        assertEquals(3, grid.getAdapter().getItemCount());
        // Position 1 is the second card, so the preview must be opened with card_2.png.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent preview = shadowOf(host).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(new File(app.getFilesDir(), "card_images/card/card_2.png").getAbsolutePath(),
                preview.getStringExtra(ImagePreviewActivity.EXTRA_IMAGE_PATH));

        // A decode that ends after its cell was bound to another card does not show.
        ImageView[] cells = new ImageView[3];
        for (int i = 0; i < 3; i++) cells[i] = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.iv_grid_image);
        // Waits until all three cells have finished their first decode.
        waitFor(() -> cells[0].getDrawable() != null && cells[1].getDrawable() != null && cells[2].getDrawable() != null);
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(0);
        Object shown = ((BitmapDrawable) cells[0].getDrawable()).getBitmap();
        // Rebinding the cell to position 1 starts a decode on another thread.
        grid.getAdapter().bindViewHolder(cell, 1);
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.yield();
        // Rebinding to position 2 before that result runs makes the posted result stale.
        grid.getAdapter().bindViewHolder(cell, 2);
        // Runs exactly one queued task, the stale result for position 1, which must leave the
        // cell's bitmap unchanged.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertSame(shown, ((BitmapDrawable) cells[0].getDrawable()).getBitmap());
        // The decode for position 2 finishes later and does replace the bitmap.
        waitFor(() -> ((BitmapDrawable) cells[0].getDrawable()).getBitmap() != shown);

        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        View theme = card.getChildFragmentManager().findFragmentByTag("f2").requireView();
        // The third tab's page is just a TextView with the placeholder text.
        assertEquals("定期持续更新中.....敬请期待", ((TextView) theme).getText().toString());
    }

    private ImagePreviewActivity preview() {
        Intent open = new Intent(app, ImagePreviewActivity.class)
                .putExtra(ImagePreviewActivity.EXTRA_IMAGE_PATH, new File(app.getFilesDir(), "card_images/card/card_1.png").getAbsolutePath());
        return Robolectric.buildActivity(ImagePreviewActivity.class, open).setup().get();
    }

    @Test
    public void belowVip3ThePreviewsActionsOpenThePayScreen() {
        downloadCardImages();
        ImagePreviewActivity preview = preview();
        assertNotNull(((ImageView) preview.findViewById(R.id.iv_preview_image)).getDrawable());
        preview.findViewById(R.id.gate_save_vip).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        preview.findViewById(R.id.gate_set_wallpaper).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // Below VIP 3, both actions go to the pay screen and show no dialog at all.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void atVip3AnImageIsCastToAnItemAndSetAsWallpaper() {
        downloadCardImages();
        smsLogin();
        // buy(2) is the month plan, which brings the user to VIP 3.
        buy(2);
        // Creates a widget instance, so there is an id whose stored bitmap can be read back.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyWidgetProvider.class, R.layout.widget_home_item);
        ImagePreviewActivity preview = preview();
        String path = new File(app.getFilesDir(), "card_images/card/card_1.png").getAbsolutePath();

        preview.findViewById(R.id.gate_save_vip).performClick();
        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        // Six items are offered; index 2 is "Item 3".
        assertEquals(6, items.getListView().getCount());
        shadowOf(items).clickOnItem(2);
        // Choosing index 2 writes the image path to the "item_3" preferences and to the zero-based
        // key selected_vip_image_path_2.
        assertEquals(path, app.getSharedPreferences("item_3", Context.MODE_PRIVATE).getString("image_path", ""));
        assertEquals(path, app.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).getString("selected_vip_image_path_2", ""));
        assertNotNull(WidgetUpdateHelper.getBitmapFromPrefs(app, widget));
        // A broadcast with ACTION_VIP_IMAGE_UPDATED must also have been sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ImagePreviewActivity.ACTION_VIP_IMAGE_UPDATED.equals(i.getAction())));
        assertEquals("已投屏到：Item 3", ShadowToast.getTextOfLatestToast());

        preview.findViewById(R.id.gate_set_wallpaper).performClick();
        assertEquals("壁纸设置成功", ShadowToast.getTextOfLatestToast());
        // The wallpaper shadow must now hold a system bitmap.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        Intent missing = new Intent(app, ImagePreviewActivity.class)
                .putExtra(ImagePreviewActivity.EXTRA_IMAGE_PATH, new File(app.getFilesDir(), "card_images/card/gone.png").getAbsolutePath());
        // A path to a file that does not exist must give the failure toast instead of a wallpaper.
        Robolectric.buildActivity(ImagePreviewActivity.class, missing).setup().get().findViewById(R.id.gate_set_wallpaper).performClick();
        assertEquals("设置壁纸失败：图片无法读取", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends a down and then an up event 50 ms apart at the child's center through the list, the
     * way a finger tap arrives.
     */
    private static void tap(RecyclerView rv, View child) {
        Rect r = new Rect();
        child.getHitRect(r);
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    @Test
    public void skinsListTheirCategoryAndOpenThePreview() throws Exception {
        downloadCardImages();
        // A folder may hold other files and folders beside its images.
        File yz = new File(app.getFilesDir(), "card_images/skin/yz");
        // The ".nomedia" file, the text file and the "thumbs" folder are added beside the real
        // images in the first category.
        assertTrue(new File(yz, ".nomedia").createNewFile() && new File(yz, "readme.txt").createNewFile() && new File(yz, "thumbs").mkdir());
        FragmentActivity host = host(new CardSkinFragment());
        TabLayout tabs = host.findViewById(R.id.tab_layout_skin_category);
        // Eleven category tabs, from "颜值" to "萌宠".
        assertEquals(11, tabs.getTabCount());
        assertEquals("颜值", tabText(tabs, 0));
        assertEquals("萌宠", tabText(tabs, 10));

        // "f0" is the first category's page, which the activity's own fragment manager holds.
        RecyclerView list = laidOut(host.getSupportFragmentManager().findFragmentByTag("f0").requireView()
                .findViewById(R.id.rv_skin_category_list));
        // Only the two images are listed; the added file, the text file and the folder are not.
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, list.getChildAt(0));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(SkinImagePreviewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("IMAGE_PATH").contains("card_images/skin/yz/yz_"));
        tap(list, list.getChildAt(1));
        String second = shadowOf(host).getNextStartedActivity().getStringExtra("IMAGE_PATH");
        // The second row must open a different image from the same folder.
        assertTrue(second.contains("card_images/skin/yz/yz_") && !second.equals(open.getStringExtra("IMAGE_PATH")));

        SkinImagePreviewActivity preview = Robolectric.buildActivity(SkinImagePreviewActivity.class, open).setup().get();
        // Without VIP, saving from the skin preview opens the pay screen.
        preview.findViewById(R.id.gate_save_vip).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        preview.findViewById(R.id.btn_set_wallpaper).performClick();
        Intent wallpaper = shadowOf(preview).getNextStartedActivity();
        assertEquals(WallpaperPreviewActivity.class.getName(), wallpaper.getComponent().getClassName());
        // Setting the wallpaper from a skin goes through WallpaperPreviewActivity with the same
        // path.
        assertEquals(open.getStringExtra("IMAGE_PATH"), wallpaper.getStringExtra("IMAGE_PATH"));
    }

    @Test
    public void atVip3SkinsAreSavedToTheGalleryWhichKeepsSix() {
        downloadCardImages();
        smsLogin();
        buy(2);
        File skins = new File(app.getFilesDir(), "card_images/skin");
        int saved = 0;
        // Each image in the four category folders is opened in its own preview and saved.
        for (String folder : new String[]{"yz", "fj", "dm", "yx"}) {
            for (File image : new File(skins, folder).listFiles()) {
                Intent open = new Intent(app, SkinImagePreviewActivity.class).putExtra("IMAGE_PATH", image.getAbsolutePath());
                SkinImagePreviewActivity preview = Robolectric.buildActivity(SkinImagePreviewActivity.class, open).setup().get();
                preview.findViewById(R.id.gate_save_vip).performClick();
                assertEquals("已保存到VIP相册！", ShadowToast.getTextOfLatestToast());
                saved++;
            }
        }
        // Eight saves in all, each of them confirmed by a toast.
        assertEquals(8, saved);
        // After eight saves the gallery holds six files.
        assertEquals(6, new File(app.getExternalFilesDir(null), "vip_gallery").list().length);
        // The saves also set the flag that marks the gallery as changed in the widget preferences.
        assertTrue(app.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).getBoolean("vip_gallery_changed", false));
    }
}
