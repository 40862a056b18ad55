/*
 * Runs the home screen: a RecyclerView of countdown events stored as indexed keys in the
 * "event_data" SharedPreferences, plus an animated pet image that plays frame animations, slides
 * sideways, speaks short lines through TextToSpeech and can change outfits. Events are loaded from
 * preferences when the view is created and again on every resume. Pin and delete re-read the
 * stored list, reorder or trim it, rewrite every key through writeBackToPrefs and then reload.
 * initCat sets up the pet, restores the saved outfit prefix and starts a main-looper loop that
 * plays shuffled passes over all actions, while clicks cut in with a random action. onDestroyView
 * stops speech, the loop and the list adapter.
 */
package com.example.dstapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HomeFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments bundle in onCreate; they stay null when the fragment was built
     * without arguments.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Null until initCat finds the view and null again after onDestroyView, so pet methods return
     * early on null.
     */
    private ImageView ivPet;
    /**
     * loadEvents clears and refills this same instance rather than replacing it, and the item
     * click listener indexes into it by adapter position.
     */
    private List<Event> eventData = new ArrayList<>();
    private HomeAdapter homeAdapter;
    
    /**
     * First half of the drawable name "prefix_action"; initCat overwrites it with the value saved
     * in "cat_prefs".
     */
    private String currentPetPrefix = "cat";
    /**
     * Last action passed to switchPetAction; while it is empty, switchOutfit does nothing because
     * there is no action to replay.
     */
    private String currentAction = "";
    /**
     * Parallel to OUTFIT_PREFIXES by index; index 0 is the free outfit and every other index needs
     * VIP.
     */
    private static final String[] OUTFIT_NAMES = {"默认", "衣服A", "衣服B", "衣服C"};
    private static final String[] OUTFIT_PREFIXES = {"cat", "cat_a", "cat_b", "cat_c"};
    // 宠物每次点击展示的动作，随机抽取一个动画并播放
    private String[] actionNames;
    /**
     * One generator is shared by click action picks and dialogue picks.
     */
    private Random random;
    /**
     * Created in initTTS, configured asynchronously once the engine reports success, and shut down
     * and nulled in onDestroyView.
     */
    private TextToSpeech tts;

    // 自动播放：100 秒一轮播满所有动作
    private static final long AUTO_TOTAL_MS = 100_000L;
    // 自动播放队列，打乱后逐个播放
    private final List<String> autoQueue = new ArrayList<>();
    /**
     * Index of the next action in autoQueue; once it reaches the queue size the queue is refilled
     * and reshuffled.
     */
    private int autoIndex = 0;
    /**
     * The same Runnable instance is posted each time, so one removeCallbacks call in onDestroyView
     * cancels whichever post is pending.
     */
    private Handler autoHandler;
    private Runnable autoRunnable;

    // 移动边距（dp），宠物距屏幕边缘保留的距离
    private static final float WALK_EDGE_DP = 26f;
    // 移动时长占动画时长的比例（走完再停，避免交叠）
    private static final float WALK_DURATION_RATIO = 0.85f;
    // 手动点击时专门给移动用一个更长窗口，保证滑完能看清
    private static final long WALK_CLICK_MS = 1600L;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Packs both values into the arguments bundle so they can be read again in onCreate.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent when the fragment is created directly through the constructor, as
        // the add-button transaction does for another fragment.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // RecyclerView 配置
        RecyclerView rvHomeList = view.findViewById(R.id.rv_home_list);
        rvHomeList.setLayoutManager(new LinearLayoutManager(requireContext()));
        
        // 加载真实事件数据
        loadEvents();
        
        // HomeAdapter 配置
        homeAdapter = new HomeAdapter(eventData);
        homeAdapter.setVipStatus(true); // 保持 VIP，否则删除/置顶按钮会被隐藏
        rvHomeList.setAdapter(homeAdapter);

        // 置顶 / 删除 回调
        homeAdapter.setOnActionListener(new HomeAdapter.OnActionListener() {
            @Override public void onPin(int position) { pinEvent(position); }
            @Override public void onDelete(int position) { deleteEvent(position); }
        });
        
        // Stores the same count that loadEvents has just written.
        requireContext().getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .edit().putInt("total_item_count", eventData.size()).apply();
        
        homeAdapter.setOnItemClickListener((position) -> {
            Event item = eventData.get(position);
            String title = item.getTheme() + " " + item.getBigText();

            Intent intent = new Intent(requireContext(), EditEventActivity.class);
            // The id sent is the one-based list position, not a stored key: position 0 sends 1.
            intent.putExtra("item_id", position + 1);
            intent.putExtra("theme", item.getTheme());
            intent.putExtra("subTheme", item.getSubTheme());   // "日期"
            intent.putExtra("bigText", item.getBigText());     // "天数"
            intent.putExtra("imagePath", item.getImagePath());
            startActivity(intent);
        });

        // 添加按钮事件
            view.findViewById(R.id.btn_add_event).setOnClickListener(v -> {
    // Replaces the nav host content and adds the transaction to the back stack, so Back returns
    // here and onResume reloads the list.
    requireActivity().getSupportFragmentManager().beginTransaction()
            .replace(R.id.nav_host_fragment, new AddEventFragment())
            .addToBackStack(null)
            .commit();
});

        // 宠物交互
        initCat(view);

        // 换装入口
        View outfitSwitcher = view.findViewById(R.id.tv_outfit_switcher);
        // The switcher is optional in the layout; without it the outfit picker cannot be opened.
        if (outfitSwitcher != null) {
            outfitSwitcher.setOnClickListener(v -> showOutfitPicker());
        }
    }

    /**
     * 从 SharedPreferences 读取所有事件数据
     */
    private void loadEvents() {
        // Clearing first keeps repeated calls (onViewCreated and then onResume) from duplicating
        // rows.
        eventData.clear();
        SharedPreferences prefs = requireContext().getSharedPreferences("event_data", Context.MODE_PRIVATE);
        // A missing or zero count means nothing is saved, so the defaults below are shown but not
        // written to "event_data".
        int count = prefs.getInt("event_count", 0);
        
        // 加载真实数据
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String theme = prefs.getString("event_" + i + "_theme", "");
                String date = prefs.getString("event_" + i + "_date", "");
                String countDay = prefs.getString("event_" + i + "_countdown", "0");
                String imagePath = prefs.getString("event_" + i + "_imagePath", "");
                
                // Entries with an empty theme are skipped, so list positions can differ from
                // stored indices: with count 3 and index 1 themeless, rows 0 and 1 come from
                // stored 0 and 2.
                if (!TextUtils.isEmpty(theme)) {
                    Event item = new Event(theme, date, countDay, 
                            TextUtils.isEmpty(imagePath) ? null : imagePath);
                    eventData.add(item);
                }
            }
        } else {
            // 默认数据
            eventData.add(new Event("日常", "2026-11-19", "01", null));
            eventData.add(new Event("学习", "2026-07-19", "85", null));
            eventData.add(new Event("运动", "2027-11-19", "320", null));
            eventData.add(new Event("阅读", "2026-01-19", "42", null));
            eventData.add(new Event("恋爱", "2026-08-19", "01", null));
            eventData.add(new Event("纪念日", "2027-01-19", "89", null));
            eventData.add(new Event("国庆", "2026-11-19", "300", null));
            eventData.add(new Event("开会", "2026-11-19", "49", null));
            eventData.add(new Event("打羽毛球", "2026-11-19", "01", null));
            eventData.add(new Event("打篮球", "2026-11-19", "185", null));
            eventData.add(new Event("旅游", "2026-11-19", "220", null));
            eventData.add(new Event("爬山", "2026-11-19", "82", null));
            
        }
        // On the first call from onViewCreated the adapter does not exist yet, since it is built
        // after loading.
        if (homeAdapter != null) {
            homeAdapter.notifyDataSetChanged();
        }
        
        // 保存全局 total_item_count
        requireContext().getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .edit().putInt("total_item_count", eventData.size()).apply();
    }
    /**
     * 置顶事件（把指定位置的事件移动到列表第一位），并保存到 SharedPreferences
     */
    private void pinEvent(int position) {
        // 1. 读取当前所有事件
        SharedPreferences prefs = requireContext().getSharedPreferences("event_data", Context.MODE_PRIVATE);
        // Works from the stored data rather than eventData, so the position is applied to the list
        // rebuilt below.
        int count = prefs.getInt("event_count", 0);
        
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String theme = prefs.getString("event_" + i + "_theme", "");
            String date = prefs.getString("event_" + i + "_date", "");
            String countdown = prefs.getString("event_" + i + "_countdown", "0");
            String imagePath = prefs.getString("event_" + i + "_imagePath", "");
            if (!TextUtils.isEmpty(theme)) {
                events.add(new Event(theme, date, countdown, imagePath));
            }
        }
        
        // Out-of-range positions are ignored; when nothing is stored the rebuilt list is empty and
        // every position returns here.
        if (position < 0 || position >= events.size()) return;
        
        // 2. 从原位置移除，放到第一位
        Event pinned = events.remove(position);
        events.add(0, pinned);
        
        // 3. 写回 SharedPreferences
        writeBackToPrefs(prefs, events);
        
        // 4. 刷新列表
        loadEvents();
        if (homeAdapter != null) homeAdapter.notifyDataSetChanged();
        
        android.widget.Toast.makeText(requireContext(), "已置顶", android.widget.Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 删除事件（从列表中移除指定位置的事件），并保存到 SharedPreferences
     */
    private void deleteEvent(int position) {
        SharedPreferences prefs = requireContext().getSharedPreferences("event_data", Context.MODE_PRIVATE);
        int count = prefs.getInt("event_count", 0);
        // Logged at error level so the count and list size show up under the DEBUG tag.
        Log.e("DEBUG", "event_count = " + count + ", size = " + eventData.size());
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String theme = prefs.getString("event_" + i + "_theme", "");
            String date = prefs.getString("event_" + i + "_date", "");
            String countdown = prefs.getString("event_" + i + "_countdown", "0");
            String imagePath = prefs.getString("event_" + i + "_imagePath", "");
            if (!TextUtils.isEmpty(theme)) {
                events.add(new Event(theme, date, countdown, imagePath));
            }
        }
        // Same bounds rule as pinEvent: nothing is stored or changed for a bad position.
        if (position < 0 || position >= events.size()) return;
        events.remove(position);
        writeBackToPrefs(prefs, events);
        loadEvents();
        if (homeAdapter != null) homeAdapter.notifyDataSetChanged();
        android.widget.Toast.makeText(requireContext(), "已删除", android.widget.Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 把事件列表写回 SharedPreferences（置顶/删除后调用）
     */
    private void writeBackToPrefs(SharedPreferences prefs, List<Event> events) {
        // SharedPreferences applies clear() before the puts in the same edit, so keys for indices
        // past the new size disappear: deleting one of 3 events leaves event_count 2 and no
        // event_2_* keys.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putInt("event_count", events.size());
        for (int i = 0; i < events.size(); i++) {
            Event e = events.get(i);
            editor.putString("event_" + i + "_theme", e.getTheme());
            // The date key is filled from getSubTheme and the countdown key from getBigText.
            editor.putString("event_" + i + "_date", e.getSubTheme());
            editor.putString("event_" + i + "_countdown", e.getBigText());
            // A null image path is stored as an empty string.
            editor.putString("event_" + i + "_imagePath",
                    e.getImagePath() != null ? e.getImagePath() : "");
        }
        // apply() updates the in-memory values at once, so the loadEvents call right after this
        // sees the new list even before the disk write finishes.
        editor.apply();
    }
    


    @Override
    public void onResume() {
        // onResume also runs right after the first onViewCreated, so events load twice when the
        // screen first appears.
        super.onResume();
        // 每次返回首页时重新加载数据
        loadEvents();
        if (homeAdapter != null) {
            homeAdapter.notifyDataSetChanged();
        }
    }

    private void initCat(View view) {
        ivPet = view.findViewById(R.id.iv_pet);
        // Without the pet view there are no actions, no TTS and no auto-play.
        if (ivPet == null) return;

        random = new Random();
        // These strings serve both as drawable name suffixes in switchPetAction and as the values
        // applyWalkMovement compares; smile appears 3 times out of 9, so it comes up a third of
        // the time on clicks and three times per auto-play round.
        actionNames = new String[]{
                getString(R.string.action_smile),
                getString(R.string.action_walk_left),
                getString(R.string.action_walk_right),
                getString(R.string.action_smile),
                getString(R.string.action_sleep),
                getString(R.string.action_play_ball),
                getString(R.string.action_eat),
                getString(R.string.action_lie),
                getString(R.string.action_smile)
        };

        ivPet.setOnClickListener(v -> onPetClicked());

        // 初始化 TTS 语音
        initTTS();

        // 读取保存的换装配置并恢复
        SharedPreferences catCfg =
                requireContext().getSharedPreferences("cat_prefs", Context.MODE_PRIVATE);
        // Falls back to "cat" when no outfit was ever saved.
        currentPetPrefix = catCfg.getString("outfit_prefix", "cat");

        // 启动自动播放
        startAutoPlay();
    }

    /**
     * 按「皮肤前缀_动作名」查找帧动画资源并播放。
     */
    private void switchPetAction(String withAction) {
        // Recorded before the lookup, so switchOutfit can replay this action even when the lookup
        // fails.
        currentAction = withAction;
        try {
            // For example prefix "cat_a" and an action string yield the drawable name "cat_a_"
            // followed by that string.
            String resName = currentPetPrefix + "_" + withAction;
            // getIdentifier returns 0 when no drawable has that name.
            int resId = getResources().getIdentifier(resName, "drawable", requireContext().getPackageName());
            ivPet.setImageResource(resId);
            // If the drawable is not an AnimationDrawable the cast throws ClassCastException and
            // the catch block prints it; a null drawable casts to null and start() is skipped.
            AnimationDrawable anim = (AnimationDrawable) ivPet.getDrawable();
            if (anim != null) {
                anim.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 保存当前皮肤前缀（方便换装与下次恢复）
    private void switchOutfit(String prefix) {
        // The new prefix is neither applied nor saved until some action has played.
        if (ivPet == null || currentAction == null || currentAction.isEmpty()) return;
        currentPetPrefix = prefix;
        switchPetAction(currentAction);
        // 持久化
        SharedPreferences catCfg =
                requireContext().getSharedPreferences("cat_prefs", Context.MODE_PRIVATE);
        // Saved so initCat restores this outfit the next time the view is created.
        catCfg.edit().putString("outfit_prefix", prefix).apply();
    }

    private void showOutfitPicker() {
        // Returns when the fragment is no longer attached to a context.
        if (getContext() == null) return;
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_outfit_picker);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Example: a 1080 px wide screen gives a 972 px wide, 1749 px tall dialog.
            int width = (int) (dm.widthPixels * 0.9f);
            int height = (int) (width * 1.8f);
            dialog.getWindow().setLayout(width, height);
        }

        GridLayout grid = dialog.findViewById(R.id.grid_outfits);
        grid.setColumnCount(2);
        // 用 VipManager 的真实等级判断是否解锁高级皮肤
        final boolean isVip = VipManager.getVipLevel(requireContext()) >= 5;

        for (int i = 0; i < OUTFIT_PREFIXES.length; i++) {
            final String prefix = OUTFIT_PREFIXES[i];
            final String name = OUTFIT_NAMES[i];
            final boolean needVip = i != 0; // 默认皮肤免费，其他需要 VIP

            FrameLayout slot = new FrameLayout(getContext());
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Zero width with column weight 1 splits the two columns equally.
            lp.width = 0;
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            slot.setLayoutParams(lp);
            // The slot of the outfit in use gets a translucent white background.
            if (prefix.equals(currentPetPrefix)) {
                slot.setBackgroundColor(0x55FFFFFF);
            } else {
                slot.setBackgroundColor(0x00000000);
            }

            // 内容区（皮肤缩略图 + 名字）
            LinearLayout inner = new LinearLayout(getContext());
            inner.setOrientation(LinearLayout.VERTICAL);
            inner.setGravity(Gravity.CENTER);
            inner.setPadding(16, 16, 16, 16);
            inner.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            ImageView picker = new ImageView(getContext());
            // Each thumbnail is that outfit's "_smile" drawable; when none exists the image stays
            // empty.
            int resId = getResources().getIdentifier(prefix + "_smile", "drawable", getContext().getPackageName());
            if (resId != 0) picker.setImageResource(resId);
            // The size is 180 raw pixels, not density-scaled.
            picker.setLayoutParams(new LinearLayout.LayoutParams(180, 180));
            picker.setScaleType(ImageView.ScaleType.FIT_CENTER);

            TextView title = new TextView(getContext());
            title.setText(name);
            title.setTextSize(14);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 8, 0, 0);

            inner.addView(picker);
            inner.addView(title);
            slot.addView(inner);

            // The badge is drawn only on paid outfits while the user is below VIP level 5.
            if (needVip && !isVip) {
                // VIP 角标：带金色渐变底色的 TextView
                TextView lockBadge = new TextView(getContext());
                lockBadge.setText("VIP");
                lockBadge.setTextColor(0xFFFFFFFF);
                lockBadge.setTextSize(11);
                lockBadge.getPaint().setFakeBoldText(true);
                // Converts dp to pixels: at density 3, 8 dp is 24 px and 2 dp is 6 px.
                int padH = (int) (8 * getResources().getDisplayMetrics().density);
                int padV = (int) (2 * getResources().getDisplayMetrics().density);
                lockBadge.setPadding(padH, padV, padH, padV);
                android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                        new int[]{0xFFFFE066, 0xFFFFB300});
                float radius = 10 * getResources().getDisplayMetrics().density;
                badgeBg.setCornerRadius(radius);
                lockBadge.setBackground(badgeBg);

                FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lockParams.gravity = Gravity.END | Gravity.TOP;
                int m = (int) (8 * getResources().getDisplayMetrics().density);
                lockParams.setMargins(0, m, m, 0);
                lockBadge.setLayoutParams(lockParams);
                slot.addView(lockBadge);
            }

            // Level 5 or higher unlocks paid outfits; below that the pay screen opens and the
            // outfit stays unchanged.
            slot.setOnClickListener(v -> {
                if (!needVip) {
                    switchOutfit(prefix);
                    dialog.dismiss();
                } else if (VipManager.getVipLevel(requireContext()) >= 5) {
                    switchOutfit(prefix);
                    dialog.dismiss();
                } else {
                    VipNav.openPay(requireContext());
                    dialog.dismiss();
                }
            });

            grid.addView(slot);
        }

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 给 ivPet 施加「走动」位移动画。
     *
     * 策略：
     * 1. 给 ivPet 的所有祖先 ViewGroup 都关闭 clip，保证位移不会被裁掉。
     * 2. 基于 ivPet 当前窗口坐标 + 屏幕宽度，确定可走的左/右空间；
     *    如果指定方向空间不够，自动翻到另一侧。
     * 3. 两侧空间都不够时，按原方向给一个足够明显的偏移。
     *
     * @param action      动作文字：walk_left / walk_right 才会走动，其他只播放不走
     * @param durationMs  动画时长，位移时长按比例取自它
     */
    private void applyWalkMovement(//走动
            final String action,
            final long durationMs) {
        if (ivPet == null) return;
        final boolean isLeft  = action != null && action.equals(getString(R.string.action_walk_left));
        final boolean isRight = action != null && action.equals(getString(R.string.action_walk_right));
        // Cancelling stops a running slide where it is, so the pet stays at the offset it reached.
        if (!isLeft && !isRight) {
            // 其他动作，取消进行中的走动动画，原地播放
            ivPet.animate().cancel();
            return;
        }
        final float density = ivPet.getResources().getDisplayMetrics().density;
        final float edge = WALK_EDGE_DP * density;
        final float currentX = ivPet.getTranslationX();
        final int dir = isLeft ? -1 : 1;

        // 解开 ivPet 祖先的裁剪，保证位移不会被截断
        View ancestor = (View) ivPet.getParent();
        if (ancestor instanceof ViewGroup) {
            ((ViewGroup) ancestor).setClipChildren(false);
            ((ViewGroup) ancestor).setClipToPadding(false);
            // 顺着父链继续往上放开（最多到根 View）
            while (ancestor.getParent() instanceof View) {
                ancestor = (View) ancestor.getParent();
                if (ancestor instanceof ViewGroup) {
                    ((ViewGroup) ancestor).setClipChildren(false);
                    ((ViewGroup) ancestor).setClipToPadding(false);
                }
            }
        }

        // 窗口内 X 坐标，只用到 X
        int[] loc = new int[2];
        // The window position already reflects the current translationX, so both rooms are
        // measured from where the pet is drawn now.
        ivPet.getLocationInWindow(loc);
        int screenW = ivPet.getResources().getDisplayMetrics().widthPixels;

        // 允许向左/右的像素空间：当前左边距、右边距（减边界）
        float roomLeft  = Math.max(0f, loc[0] - edge);
        // Example: screenW 1080, density 3, edge 78, x 400, width 200 gives roomLeft 322 and
        // roomRight 1080-78-600 = 402.
        float roomRight = Math.max(0f, (screenW - edge) - (loc[0] + ivPet.getWidth()));

        // 目标偏移：优先沿原方向走，空间不足就翻面
        float roomAhead = (dir > 0) ? roomRight : roomLeft;
        // 最小走动距离（不短于 screenW*0.25 与 120dp），保证"明显走"
        float targetDelta = Math.max(screenW * 0.25f, 120f * density);
        float target;
        if (roomAhead >= targetDelta) {
            // The pet slides all the way to the edge margin on that side: walking right in the
            // example moves it by 402.
            target = currentX + dir * roomAhead;
        } else {
            // 原方向不够，翻个方向
            float roomBehind = (dir > 0) ? roomLeft : roomRight;
            if (roomBehind >= targetDelta) {
                // Walking left in the example: roomLeft 322 is below 360 but roomRight 402 is
                // enough, so the pet moves right by 402.
                target = currentX - dir * roomBehind;
            } else {
                // 两边都小，按原方向给一个"可见偏移"，让它动起来（动画不会被裁剪了）
                target = currentX + dir * Math.max(targetDelta, 120f * density);
            }
        }

        // 目标偏移与当前偏移近的话，再多补一点，防止"走得太短看不出"
        if (Math.abs(target - currentX) < 1f) {
            target = currentX + dir * Math.max(targetDelta, 120f * density);
        }

        // 日志：帮助排查看不到走动时真实 translationX 值
        Log.d("CatWalk", "action=" + action + " dir=" + dir
                + " currentX=" + currentX + " leftRoom=" + roomLeft + " rightRoom=" + roomRight
                + " targetX=" + target);

        // Example durations: clicks give 1600 × 0.85 = 1360 ms, an auto slot of 11111 ms gives
        // 9444 ms, and the floor is 200 ms.
        ivPet.animate().cancel();
        ivPet.animate()
                .translationX(target)
                .setDuration(Math.max(200L, (long) (durationMs * WALK_DURATION_RATIO)))
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    private void initTTS() {
        // The engine starts asynchronously; language, pitch and rate are set only once the
        // listener reports SUCCESS.
        tts = new TextToSpeech(requireContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.CHINA);
                tts.setPitch(1.2f);
                tts.setSpeechRate(1.0f);
            }
        });
    }

    private void onPetClicked() {
        if (ivPet == null || actionNames == null) return;
        // 1) 随机切一个动作动画
        String picked = actionNames[random.nextInt(actionNames.length)];
        switchPetAction(picked);

        // 2) 走动动作施加位移：真正能看出「走动」
        applyWalkMovement(picked, WALK_CLICK_MS);

        // 3) 语音播报简单台词
        String[] dialogues = getResources().getStringArray(R.array.pet_dialogues);
        String say = dialogues[random.nextInt(dialogues.length)];

        if (tts != null) {
            // Stopping first and then flushing the queue means only the newest line is heard.
            if (tts.isSpeaking()) tts.stop();
            tts.speak(say, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }

    /**
     * 开始自动播放循环：每 AUTO_TOTAL_MS / 动作数 播放一次动作 + 匹配时长的位移。
     * 所有动作都照顾到，打乱顺序保持新鲜。
     */
    private void startAutoPlay() {
        autoHandler = new Handler(Looper.getMainLooper());
        autoRunnable = new Runnable() {
            @Override
            public void run() {
                playNextAutoAction();
            }
        };
        // The first action runs once the pet has been laid out, so the walk margins are real.
        ivPet.post(autoRunnable);
    }

    private void playNextAutoAction() {
        if (ivPet == null) return;
        // 自动队列播完就重新打乱
        if (autoIndex >= autoQueue.size()) {
            autoQueue.clear();
            autoQueue.addAll(Arrays.asList(actionNames));
            // Each round plays every entry exactly once in random order.
            java.util.Collections.shuffle(autoQueue);
            autoIndex = 0;
        }
        // 每个动作占用的时长 = AUTO_TOTAL_MS / 动作数
        long slotMs = AUTO_TOTAL_MS / actionNames.length;
        String action = autoQueue.get(autoIndex);
        switchPetAction(action);
        // 位移时长按比例略短于播放时长
        applyWalkMovement(action, slotMs);
        autoIndex++;
        // The runnable reposts itself, so the loop runs until onDestroyView removes it or ivPet
        // becomes null.
        autoHandler.postDelayed(autoRunnable, slotMs);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // 停掉自动播放，防止 Fragment 销毁后定时器还在跑
        if (autoHandler != null && autoRunnable != null) {
            // Removes the single pending post of the auto-play runnable.
            autoHandler.removeCallbacks(autoRunnable);
        }
        // Dropping the adapter recycles every card, which stops its countdown timer.
        ((RecyclerView) requireView().findViewById(R.id.rv_home_list)).setAdapter(null);
        // Any action still queued, or a click handled later, returns early on null, and
        // playNextAutoAction then does not repost.
        ivPet = null;
    }
}
