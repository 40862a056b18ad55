/*
 * Hosts RecordFragment and drives its add/edit dialog and long-press menu. Results are checked
 * against the list and against record_count and record_text_<index> in the preferences. Blank text
 * is refused, long texts are shortened on the buttons, an edit rewrites a record in place, the
 * first menu entry moves a record to index 0, and the second deletes it and closes the gap.
 */
package com.example.dstapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Records added, edited, pinned and deleted, kept in "record_data". */
public class RecordTest extends AppTest {

    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    /**
     * These preferences are read from the same file the fragment writes, so every step can be
     * checked in storage as well as on screen.
     */
    private final SharedPreferences records = host.getSharedPreferences("record_data", Context.MODE_PRIVATE);

    /**
     * Measures and lays out into a tall 1080 × 5000 area on every call, so every row has a view
     * holder before a position is looked up.
     */
    private RecyclerView list() {
        RecyclerView rv = host.findViewById(R.id.rv_record_list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }

    private Button item(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_record_item);
    }

    /**
     * Adding and editing both show a dialog with et_record_text and iv_confirm_save, so one helper
     * fills in and saves either.
     */
    private static void write(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_record_text)).setText(text);
        dialog.findViewById(R.id.iv_confirm_save).performClick();
    }

    private void add(String text) {
        host.findViewById(R.id.iv_add_record).performClick();
        write(text);
    }

    @Test
    public void recordsAreAddedEditedPinnedAndDeleted() {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecordFragment()).commitNow();
        host.findViewById(R.id.iv_add_record).performClick();
        write("   ");
        assertEquals("请输入记录内容", ShadowToast.getTextOfLatestToast());
        // The refused save must not raise the count.
        assertEquals(0, records.getInt("record_count", 0));

        // The dialog from the refused add is dismissed so the next latest dialog is a fresh one.
        ShadowDialog.getLatestDialog().dismiss();
        add("第一条");
        add("第二条记录写得比十个字更长一些");
        add("第三条");
        assertEquals(3, records.getInt("record_count", 0));
        // The second record has 15 characters. Its button shows the first ten followed by an
        // ellipsis.
        assertEquals("第二条记录写得比十个…", item(1).getText().toString());

        item(0).performClick();
        assertEquals("第一条", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_record_text)).getText().toString());
        write("改过的第一条");
        assertEquals("改过的第一条", records.getString("record_text_0", ""));
        // Editing rewrites record_text_0 in place, and the count stays at 3.
        assertEquals(3, records.getInt("record_count", 0));

        item(2).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // Menu entry 0 on item 2 moves the third record to index 0, shifting the edited first
        // record to index 1.
        assertEquals("第三条", records.getString("record_text_0", ""));
        assertEquals("改过的第一条", records.getString("record_text_1", ""));

        item(1).performLongClick();
        // The order is now third, edited first, second. Entry 1 on item 1 deletes the edited first
        // record.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals(2, records.getInt("record_count", 0));
        assertEquals("第二条记录写得比十个字更长一些", records.getString("record_text_1", ""));
        // The second record moves up to index 1, and the old last key is removed, not left behind.
        assertEquals(null, records.getString("record_text_2", null));
        assertEquals(2, list().getAdapter().getItemCount());
    }
}
