/*
 * Exercises CustomEditFragment's image slots at two membership levels, with the fragment hosted
 * alone in a plain FragmentActivity. Before the inherited smsLogin and buy(2) calls, each slot is
 * locked behind a gate view that opens PayActivity. After them, a tap picks an image that is
 * copied into app storage and recorded in the custom_edit_imgs preferences. The slot can then be
 * sent to a home card through WidgetPrefs, and a long press clears it again. Slot views are
 * numbered from 1 while preference keys count from 0, so img_square_2 maps to img_path_1.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.dstapp.util.AgreementPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The six custom slots of the card tab. */
public class CustomEditTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Adds the fragment with commitNow so that its views can be found as soon as this method
     * returns.
     */
    private static FragmentActivity host() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CustomEditFragment()).commitNow();
        return host;
    }

    /**
     * Returns which drawable resource an image view shows, or 0 when it has none. A picture
     * decoded from a file reports a different id than ic_add, which is how these tests tell a
     * filled slot from an empty one.
     */
    private static int shownRes(ImageView v) {
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void belowVip3TheSlotsAreFrozenAndOpenPay() {
        FragmentActivity host = host();
        ImageView square = host.findViewById(R.id.img_square_1);
        assertEquals(R.drawable.ic_add, shownRes(square));
        assertFalse(square.isClickable());
        // While locked, the square takes no clicks; the gate view over it handles the tap and
        // starts PayActivity.
        host.findViewById(R.id.gate_square_1).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        host.findViewById(R.id.btn_cast_to_vip_1).performClick();
        // No dialog is shown, so the cast button does nothing while the slot is locked.
        assertNull(ShadowDialog.getLatestDialog());

        // A page detached and attached again, as ViewPager2 does, still follows the level.
        ViewGroup gate = host.findViewById(R.id.gate_square_1);
        // The lock badge is the gate's last child. It must hide once the level rises, even after
        // its page has been removed from the window and added back.
        View badge = gate.getChildAt(gate.getChildCount() - 1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        ViewGroup content = host.findViewById(android.R.id.content);
        View page = content.getChildAt(0);
        content.removeView(page);
        content.addView(page);
        smsLogin();
        buy(2);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void atVip3APickIsCopiedShownClearedAndCastToAHomeCard() throws Exception {
        smsLogin();
        buy(2);
        FragmentActivity host = host();
        // Four bytes are enough here, because the only check on the copy is that its length
        // matches.
        File picked = new File(app.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[]{9, 8, 7, 6});
        }
        ImageView square = host.findViewById(R.id.img_square_2);
        square.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The copy finishes asynchronously, so the test waits for its key rather than reading it
        // at once.
        waitFor(() -> app.getSharedPreferences("custom_edit_imgs", Context.MODE_PRIVATE).contains("img_path_1"));
        String copy = app.getSharedPreferences("custom_edit_imgs", Context.MODE_PRIVATE).getString("img_path_1", "");
        // The copy lives under filesDir with the prefix custom_edit_img_1_ plus a suffix, not at
        // the picked path.
        assertTrue(copy.startsWith(new File(app.getFilesDir(), "custom_edit_img_1_").getPath()));
        assertEquals(4, new File(copy).length());
        waitFor(() -> shownRes(square) != R.drawable.ic_add);

        host.findViewById(R.id.btn_cast_to_vip_2).performClick();
        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the list targets the second home card: it writes key
        // selected_vip_image_path_1, and the toast names Item 2.
        shadowOf(items).clickOnItem(1);
        assertEquals(copy, app.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).getString("selected_vip_image_path_1", ""));
        assertEquals("已发送到 Item 2", ShadowToast.getTextOfLatestToast());

        AgreementPrefs.setAgreed(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.rv_home_list);
        // A 20000-pixel-high layout binds every card, so view holders exist at positions 0 and 1.
        cards.measure(0, 0);
        cards.layout(0, 0, 1080, 20000);
        // Only the card chosen in the dialog shows the VIP image.
        assertEquals(View.VISIBLE, cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_vip_image).getVisibility());
        assertEquals(View.GONE, cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_vip_image).getVisibility());

        // A long press deletes the copied file, removes its key and puts the placeholder back.
        square.performLongClick();
        assertEquals("已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(copy).exists());
        assertFalse(app.getSharedPreferences("custom_edit_imgs", Context.MODE_PRIVATE).contains("img_path_1"));
        assertEquals(R.drawable.ic_add, shownRes(square));

        // A pick whose copy ends after the page is gone is still kept.
        host.findViewById(R.id.img_square_3).performClick();
        pick = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The fragment is removed before the copy can finish, yet the key for square 3 must still
        // appear. The save therefore does not depend on the page staying attached.
        host.getSupportFragmentManager().beginTransaction().remove(host.getSupportFragmentManager().getFragments().get(0)).commitNow();
        waitFor(() -> app.getSharedPreferences("custom_edit_imgs", Context.MODE_PRIVATE).contains("img_path_2"));
    }
}
