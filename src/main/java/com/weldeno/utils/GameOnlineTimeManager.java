/*
 * Tracks each account's online time per calendar day and calls a listener once the day's total
 * reaches 60 minutes. start() binds one package-and-user record as the current one, resets it if
 * its stored date is not today, and schedules a main-thread runnable that at most every 5 seconds
 * folds the running session into the stored daily total and moves the session start to now. stop()
 * folds the session in, cancels the runnable and unbinds the record. Four stored values per record
 * carry the state: the date, the accumulated millis, the session start (0 when none) and an
 * expired flag, which the query methods also read.
 */
package com.weldeno.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 游戏在线时长统计管理器（单例模式）
 *
 * 设计目标：
 * 1. 不依赖心跳接口，不主动访问服务器
 * 2. 采用“进入游戏开始计时，退出游戏暂停”的思路（按天累计，超过 1 小时即视为超时）
 * 3. 不同账号（packageName + userId）独立计时
 * 4. 数据存储在 SharedPreferences 中，保证进程重启后仍然有效
 * 5. 防篡改：不在 SharedPreferences 中存储“总结束时间”，只存储“当日累计在线时长”和“当前会话开始时间”
 * 6. 开始/到点判定基于系统时间，负的时间差按 0 处理
 * 7. 每天自动归零：检测到自然日切换后自动重置，新的一天不会继承前一天的累计时长
 *
 * 使用方式：
 * // 玩家正式进入游戏：
 * GameOnlineTimeManager.getInstance().start(context, userId, listener);
 *
 * // 玩家从后台切换、弹广告等：
 * GameOnlineTimeManager.getInstance().stop();
 *
 * // 下次从游戏退出后再次进入：
 * GameOnlineTimeManager.getInstance().start(context, userId, listener);
 *
 *
 * 注意：本类只负责做时长统计与超时回调，接完玩家进入游戏的时机和退出游戏的时机即可
 */
public final class GameOnlineTimeManager {

    private static final String TAG = "GameOnlineTimeManager";
    /**
     * While this is false, debugLog returns at once and writes nothing, though callers still build
     * their message strings.
     */
    private static final boolean DEBUG_LOG_ENABLED = false;

    /**
     * 保存在 Storage 中的 key 前缀
     */
    private static final String KEY_DATE_PREFIX = "online_date_";
    /**
     * Like the date prefix, each of these is followed by the record key from buildRecordKey, so
     * every package-and-user pair gets its own four entries.
     */
    private static final String KEY_ACCUMULATED_TIME_PREFIX = "online_accumulated_";
    /**
     * A value of 0 or less means no session is running; otherwise it is the epoch millis at which
     * the not yet accumulated stretch began.
     */
    private static final String KEY_SESSION_START_PREFIX = "online_session_start_";
    /**
     * Set true only by notifyTimeExceeded and back to false by a day change or reset(); while it
     * is true, start() calls the listener and schedules nothing.
     */
    private static final String KEY_EXPIRED_PREFIX = "online_expired_";

    /**
     * 每天最长在线时长：60 分钟
     */
    private static final long MAX_ONLINE_TIME_MILLIS = 60L * 60L * 1000L;

    /**
     * 每隔 5 秒 checkpoint 一次，避免意外退出时丢失太多时长
     */
    private static final long CHECKPOINT_INTERVAL_MILLIS = 5L * 1000L;

    // ==================== 回调接口 ====================

    /**
     * 超时回调接口
     * 当单日累计在线时长达到 60 分钟时被触发
     */
    public interface OnTimeExceededListener {
        /**
         * 当单日累计在线时长达到 60 分钟时回调
         */
        void onTimeExceeded();
    }

    /**
     * Created when the class loads; start, stop and the query methods all lock on this one object,
     * so they never interleave.
     */
    private static final GameOnlineTimeManager INSTANCE = new GameOnlineTimeManager();

    public static GameOnlineTimeManager getInstance() {
        return INSTANCE;
    }

    // ==================== 主线程 Handler ====================

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending check posted to mainHandler, or null when there is none; cancelCurrentTimer
     * removes it before each new post, so this class keeps at most one check queued.
     */
    private Runnable timeoutRunnable;

    // ==================== 状态字段 ====================

    /**
     * 最近一次调用 start() 时的 Application Context，用于访问 Storage
     */
    private Context storageContext;

    /**
     * 当前正在计时的用户记录 key
     */
    private String currentRecordKey;

    /**
     * 当前会话的超时回调（允许外部更新）
     */
    private OnTimeExceededListener currentListener;

    /**
     * Only INSTANCE calls this, so every caller shares the same bound user, listener and timer.
     */
    private GameOnlineTimeManager() {
        // 私有构造函数，强制单例
    }

    // ==================== 对外唯一入口：开始 / 继续计时 ====================

    /**
     * 开始或继续计时（进入游戏主界面时调用）
     *
     * 内部流程：
     * 1. 基于当前系统时间的自然日，检查是否需要重置当天计时
     * 2. 若当天尚未超时，则从现有“当天累计 + 本次开始时间”继续计时
     * 3. 在主线程安排一个定时检查，用于到点时触发超时逻辑
     *
     * @param context    调用方提供的 Context（内部会降级为 ApplicationContext 访问 Storage）
     * @param userId     当前登录用户 id（不同账号独立计时）
     * @param listener   当天在线时长达到 1 小时时的回调（可为空）
     */
    public synchronized void start(Context context, String userId,
                                   OnTimeExceededListener listener) {
        // A null context or an empty user id returns without touching the current session, the
        // listener or the timer.
        if (context == null || TextUtils.isEmpty(userId)) {
            return;
        }

        // 将调用方 Context 降级为 ApplicationContext，避免泄漏 Activity 之类的组件
        storageContext = context.getApplicationContext();

        // 为当前用户构造唯一的记录 key：packageName + userId
        // 这里使用“长度_值”的格式：先写长度，再写内容，例如 4_abcd1_x
        // 这样做是为了避免不同的 packageName + userId 组合在拼接之后出现相同字符串
        // 例如：pkgA + "1x" 与 pkgA1 + "x" 在简单拼接时都会变成 "pkgA1x"，会发生 key 冲突
        String packageName = storageContext.getPackageName();
        // For example, package "com.a" and user "42" give "5_com.a2_42".
        String recordKey = buildRecordKey(packageName, userId);
        debugLog("start() 用户开始/继续计时，userId=" + userId + "，日期=" + getTodayKey());

        // 如果当前用户与之前记录的用户不同，先暂停旧用户然后切换
        if (!TextUtils.equals(currentRecordKey, recordKey)) {
            // Order matters: pauseCurrentSession reads currentRecordKey, so the old user's session
            // is folded into the old record before the field is overwritten below.
            pauseCurrentSession();
            cancelCurrentTimer();
            // A session start stored for the new user was left by a process killed while playing:
            // the time up to its last checkpoint is already in the total, so the gap is not online time.
            SpUtil.putLong(storageContext, KEY_SESSION_START_PREFIX + recordKey, 0L);
        }

        // 记录当前正在计时的用户 key 和监听器，后续定时器和回调都以此为基础
        currentRecordKey = recordKey;
        // A repeated start() for the same user keeps the stored session start and only replaces
        // the listener.
        currentListener = listener;

        // 基于“自然日”检查是否需要重置，若跨天则清零累计时长与会话开始时间
        resetIfNewDay(storageContext, recordKey);

        // Checked after resetIfNewDay, so a flag from an earlier day is already cleared; on a day
        // that has already expired, every start() calls the listener again while currentRecordKey
        // stays bound.
        if (SpUtil.getBoolean(storageContext, KEY_EXPIRED_PREFIX + recordKey, false)) {
            debugLog("start() 当天已达到 60 分钟上限，拒绝重新计时");
            // 已有超时标记，直接回调，不再重新计时
            if (currentListener != null) {
                currentListener.onTimeExceeded();
            }
            return;
        }

        // 读取当前会话开始时间
        long sessionStart = SpUtil.getLong(storageContext, KEY_SESSION_START_PREFIX + recordKey, 0L);

        // 如果没有有效的会话开始时间，则以当前系统时间作为起点
        if (sessionStart <= 0L) {
            // A start time is kept only when start() is called again while this user is timed.
            sessionStart = System.currentTimeMillis();
            SpUtil.putLong(storageContext, KEY_SESSION_START_PREFIX + recordKey, sessionStart);
        }

        // The bound user's elapsed session time is included, which is 0 for a fresh start, so e.g.
        // 15 minutes stored earlier today leaves 45 minutes.
        long remaining = getRemainingTimeOfRecord(storageContext, recordKey);
        debugLog("start() 当前会话开始时间=" + formatClockTime(sessionStart)
                + "，当天已累计=" + formatDuration(getAccumulatedTime(storageContext, recordKey))
                + "，剩余=" + formatDuration(remaining));

        // 启动定时器，在即将到达单日上限时触发超时逻辑
        // 这里启动的是“当天周期任务”，只要玩家不跨天、不被暂停，就会一直执行，直到满 60 分钟后触发回调
        scheduleNextCheck(remaining);
    }

    // ==================== 对外唯一暂停计时入口 ====================

    /**
     * 暂停计时（玩家退出游戏/切后台时调用）
     *
     * - 将当前会话的时长累计到“当天总累计”
     * - 清除当前会话开始时间，避免退出期间计入在线时长
     * - 取消定时器，等待下次进入游戏时再 start()
     *
     * 注意：
     * - 单日累计以 60 分钟为上限
     */
    public synchronized void stop() {
        // With no bound user, pauseCurrentSession returns at once and only the timer and fields
        // are cleared.
        debugLog("stop() 收到暂停计时请求");
        // 只做“累计 + 清空当前会话”
        pauseCurrentSession();

        // 取消超时检查定时器
        cancelCurrentTimer();

        // 清空当前用户上下文，等待下一次 start() 重新绑定
        currentListener = null;
        // A runnable that still runs checks this field first and returns without touching storage.
        currentRecordKey = null;

        debugLog("stop() 计时已暂停，等待下次登录后继续累计");
    }

    // ==================== 对外查询辅助方法 ====================

    /**
     * 计算某个用户当天还剩余多少在线时长（单位：毫秒）
     *
     * 实现思路：
     * - 优先使用当天累计时间（online_accumulated_）
     * - 如果当前有会话开始时间（online_session_start_），则用“现在时间 - 会话开始时间”让剩余时长实时变化
     *
     * @param context 调用方 Context
     * @param userId  用户 id
     * @return 剩余毫秒数（0 表示已无剩余）
     */
    public synchronized long getRemainingTime(Context context, String userId) {
        if (context == null || TextUtils.isEmpty(userId)) {
            return 0L;
        }

        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        String recordKey = buildRecordKey(packageName, userId);

        // Unlike a pure read, this may write: on a new day it clears the stored values for this
        // user even when another user is the one being timed.
        resetIfNewDay(appContext, recordKey);
        // Elapsed session time is added only when this user is the bound one, so for any other
        // account the result is 60 minutes minus its stored total, floored at 0.
        return getRemainingTimeOfRecord(appContext, recordKey);
    }

    /**
     * 查询当前用户今日是否已经超过 1 小时
     *
     * - 当“已达到当天 60 分钟上限”并触发过一次超时回调后，会写入 online_expired_=true
     * - 之后当天本方法会一直返回 true，方便游戏侧决定是否禁止玩家继续游戏或限制操作
     *
     * @param context 调用方 Context
     * @param userId  用户 id
     * @return true 表示当天累计时长已经达到或超过 1 小时
     */
    public synchronized boolean isTimeExceeded(Context context, String userId) {
        if (context == null || TextUtils.isEmpty(userId)) {
            return false;
        }

        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        String recordKey = buildRecordKey(packageName, userId);

        resetIfNewDay(appContext, recordKey);

        // 首选依据“超过上限”标记位判断：一旦到达过 60 分钟并触发回调，就一直返回 true
        boolean expired = SpUtil.getBoolean(appContext, KEY_EXPIRED_PREFIX + recordKey, false);
        if (expired) {
            debugLog("isTimeExceeded() userId=" + userId + "，结果=已超时（本地超时标记为 true）");
            return true;
        }

        long accumulated = getAccumulatedTime(appContext, recordKey);
        long sessionStart = SpUtil.getLong(appContext, KEY_SESSION_START_PREFIX + recordKey, 0L);
        if (sessionStart > 0L && TextUtils.equals(recordKey, currentRecordKey)) {
            // A live session counts, and a negative gap from a clock set backwards counts as 0.
            // This can report true before the timer has set the expired flag. A start stored for a
            // user who is not being timed was left by a killed process and does not count.
            accumulated += Math.max(0L, System.currentTimeMillis() - sessionStart);
        }

        // For example, 50 minutes stored plus a session begun 12 minutes ago gives 62 minutes, so
        // this returns true.
        boolean exceeded = accumulated >= MAX_ONLINE_TIME_MILLIS;
        debugLog("isTimeExceeded() userId=" + userId
                + "，当天累计=" + formatDuration(accumulated)
                + "，上限=" + formatDuration(MAX_ONLINE_TIME_MILLIS)
                + "，结果=" + (exceeded ? "已超时" : "未超时"));
        return exceeded;
    }

    /**
     * 手动重置某个用户当前的当天累计时间
     *
     * @param context 调用方 Context
     * @param userId  用户 id
     */
    public synchronized void reset(Context context, String userId) {
        // Only the stored values are removed; if this user is bound, the pending check still runs,
        // finds no date matching today and restarts the day through resetCurrentDayRecord.
        if (context == null || TextUtils.isEmpty(userId)) {
            return;
        }

        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        String recordKey = buildRecordKey(packageName, userId);

        SpUtil.remove(appContext, KEY_DATE_PREFIX + recordKey);
        SpUtil.remove(appContext, KEY_ACCUMULATED_TIME_PREFIX + recordKey);
        SpUtil.remove(appContext, KEY_SESSION_START_PREFIX + recordKey);
        SpUtil.remove(appContext, KEY_EXPIRED_PREFIX + recordKey);
        debugLog("reset() 已清除用户当天计时记录，userId=" + userId);
    }

    // ==================== 内部工具方法 ====================

    private String buildRecordKey(String packageName, String userId) {
        // 使用长度前缀的方式拼接，可从语义上避免：
        // pkgA + "1x" 与 pkgA1 + "x" 在简单拼接时都会变成 "pkgA1x" 的冲突问题
        // 值格式：{pkgLen}_{pkg}{uidLen}_{uid}
        return packageName.length() + "_" + packageName + userId.length() + "_" + userId;
    }

    /**
     * 如果检测到已经跨到新的自然日，则重置该用户当天的累计计时
     */
    private void resetIfNewDay(Context context, String recordKey) {
        // 使用系统时间格式化为“yyyy-MM-dd”作为日期标记
        String todayKey = getTodayKey();
        // Only the formatted day is compared, so a system clock moved to another date also resets
        // the record.
        String recordedDate = SpUtil.getString(context, KEY_DATE_PREFIX + recordKey, "");

        // 如果本地记录的日期与当前自然日不同，认为进入了“新的一天”
        if (!TextUtils.equals(todayKey, recordedDate)) {
            // 刷新日期标记，并清除当天累计 & 会话开始时间 & 超时标记，让新的一天从 00:00:00 开始
            SpUtil.putString(context, KEY_DATE_PREFIX + recordKey, todayKey);
            // Zeroing the session start discards time played before the day changed, so the new
            // day begins from nothing.
            SpUtil.putLong(context, KEY_ACCUMULATED_TIME_PREFIX + recordKey, 0L);
            SpUtil.putLong(context, KEY_SESSION_START_PREFIX + recordKey, 0L);
            // 清除当天“是否已超时”的标记，确保新的一天可以重新计时
            SpUtil.putBoolean(context, KEY_EXPIRED_PREFIX + recordKey, false);
            debugLog("resetIfNewDay() 检测到跨自然日，已重置当天计时，旧日期="
                    + recordedDate + "，新日期=" + todayKey);
        }
    }

    /**
     * 将当前会话的本轮累计时间“结算”到当天累计中
     *
     * - 若记录日期不是今天，先将当天累计与超时标记归零
     * - 单日累计以 60 分钟为上限
     */
    private void pauseCurrentSession() {
        // Needs a bound user; a caller that switches users must call this before changing
        // currentRecordKey.
        if (storageContext == null || TextUtils.isEmpty(currentRecordKey)) {
            return;
        }

        String recordKey = currentRecordKey;
        long sessionStart = SpUtil.getLong(storageContext, KEY_SESSION_START_PREFIX + recordKey, 0L);
        if (sessionStart <= 0L) {
            // 当前没有处于计时状态，无需结算
            return;
        }

        String recordedDate = SpUtil.getString(storageContext, KEY_DATE_PREFIX + recordKey, "");
        String todayKey = getTodayKey();

        boolean isNewDay = !TextUtils.equals(todayKey, recordedDate);

        // On a date change the whole session counts toward the new day, e.g. a session begun at
        // 23:50 and paused at 00:10 stores 20 minutes under the new date.
        if (isNewDay) {
            SpUtil.putString(storageContext, KEY_DATE_PREFIX + recordKey, todayKey);
            SpUtil.putLong(storageContext, KEY_ACCUMULATED_TIME_PREFIX + recordKey, 0L);
            SpUtil.putBoolean(storageContext, KEY_EXPIRED_PREFIX + recordKey, false);
        }

        // If the clock was set back before sessionStart the difference is negative and counts as 0
        // instead of lowering the total.
        long newSessionMillis = Math.max(0L, System.currentTimeMillis() - sessionStart);

        long accumulated = getAccumulatedTime(storageContext, recordKey);
        // Capped at the daily limit, e.g. 55 minutes stored plus an 8-minute session stores 60
        // minutes, not 63.
        long newAccumulated = Math.min(MAX_ONLINE_TIME_MILLIS, accumulated + newSessionMillis);

        SpUtil.putLong(storageContext, KEY_ACCUMULATED_TIME_PREFIX + recordKey, newAccumulated);
        // 清除会话开始时间，停止计时
        SpUtil.putLong(storageContext, KEY_SESSION_START_PREFIX + recordKey, 0L);
        debugLog("pauseCurrentSession() 本阶段=" + formatDuration(newSessionMillis)
                + "，暂停后当天累计=" + formatDuration(newAccumulated));
    }

    /**
     * 在新自然日开始时重置当前用户的当天累计时间，并马上启动下一天的计时。
     */
    private synchronized void resetCurrentDayRecord() {
        // Unlike resetIfNewDay, this starts a fresh session at now instead of clearing it, so
        // timing goes on across midnight without a new start().
        if (storageContext == null || TextUtils.isEmpty(currentRecordKey)) {
            return;
        }

        String recordKey = currentRecordKey;
        SpUtil.putString(storageContext, KEY_DATE_PREFIX + recordKey, getTodayKey());
        SpUtil.putLong(storageContext, KEY_ACCUMULATED_TIME_PREFIX + recordKey, 0L);
        SpUtil.putLong(storageContext, KEY_SESSION_START_PREFIX + recordKey, System.currentTimeMillis());
        SpUtil.putBoolean(storageContext, KEY_EXPIRED_PREFIX + recordKey, false);
        debugLog("resetCurrentDayRecord() 已进入新的一天，计时从 00:00:00 重新开始");
    }

    /**
     * 到达单日上限时通知业务层，并停止当前用户的后续计时。
     */
    private synchronized void notifyTimeExceeded() {
        if (storageContext == null || TextUtils.isEmpty(currentRecordKey)) {
            return;
        }

        String recordKey = currentRecordKey;
        // The flag makes the timer fire the callback at most once per day; start() on an expired
        // day calls the listener by itself.
        if (SpUtil.getBoolean(storageContext, KEY_EXPIRED_PREFIX + recordKey, false)) {
            return;
        }

        // Folding the session in first leaves the capped total stored and the session start at 0
        // before the flag is set.
        pauseCurrentSession();
        SpUtil.putBoolean(storageContext, KEY_EXPIRED_PREFIX + recordKey, true);
        // Nothing is posted again and the calling runnable does not reschedule either, so timing
        // stays stopped until the next start().
        cancelCurrentTimer();

        debugLog("notifyTimeExceeded() 当天累计已达到 60 分钟，准备执行超时回调");
        // When reached from the timer, the listener runs on the main thread while this object's
        // lock is still held.
        if (currentListener != null) {
            currentListener.onTimeExceeded();
        }
    }

    /**
     * 获取某个 recordKey 当天的累计计时（毫秒）
     */
    private long getAccumulatedTime(Context context, String recordKey) {
        return SpUtil.getLong(context, KEY_ACCUMULATED_TIME_PREFIX + recordKey, 0L);
    }

    /**
     * 在主线程上安排下一次超时检查任务
     *
     * 定时器的作用：
     * - 在“到达单日 60 分钟上限”之前，最多每 5 秒检查一次并保存累计进度
     * - 一旦检测到达上限，就通知业务层，并停止当前用户的后续计时
     *
     * 执行逻辑：
     * 1. runnable 在到点时被主线程调用。
     * 2. 若跨天，则只重置当天记录，并马上开始下一天计时。
     * 3. 若没有跨天，则归并当前会话到当天累计时长
     * 4. 读取归并后的累计时长，计算还剩多少毫秒达到上限。
     * 5. 若剩余时间小于等于 0，说明已经到上限，则调用超时回调。
     * 6. 若剩余时间大于 0，说明还未到上限，则重新安排一次 scheduleNextCheck，继续周期性检查
     * 7. 超时后定时器自行停止，直到下一次 start() 重新启动
     */
    private synchronized void scheduleNextCheck(long delayMillis) {
        cancelCurrentTimer();

        // The delay is the smallest of 5 seconds, the remaining time and the time to midnight,
        // floored at 1 ms; e.g. 3 seconds left gives 3000, 40 minutes left gives 5000, and 2
        // seconds before midnight gives 2000.
        long safeDelay = Math.max(1L, Math.min(CHECKPOINT_INTERVAL_MILLIS, Math.min(delayMillis, getMillisToNextDay())));

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // stop() clears the key, so a run that happens after it does nothing.
                if (storageContext == null || TextUtils.isEmpty(currentRecordKey)) {
                    return;
                }

                // Because the delay never passes midnight, only the time since the previous
                // checkpoint is left uncounted when the new day starts here.
                if (!TextUtils.equals(getTodayKey(), SpUtil.getString(storageContext, KEY_DATE_PREFIX + currentRecordKey, ""))) {
                    resetCurrentDayRecord();
                    // The full 60 minutes only serves as an upper bound; the next call cuts the
                    // delay to 5 seconds again.
                    scheduleNextCheck(MAX_ONLINE_TIME_MILLIS);
                    return;
                }

                // Folding the session in on each run leaves at most about 5 seconds unsaved if the
                // process is killed.
                checkpointCurrentSession();

                long remaining = getRemainingTimeOfRecord(storageContext, currentRecordKey);
                // For example, 59:58 stored with a 2-second delay leaves 0 at the next run, so the
                // listener fires and the timer stops.
                if (remaining <= 0L) {
                    notifyTimeExceeded();
                } else {
                    scheduleNextCheck(remaining);
                }
            }
        };

        mainHandler.postDelayed(timeoutRunnable, safeDelay);
    }

    /**
     * Unlike pauseCurrentSession, this keeps the session running by moving its start to now, and
     * it does not check the date, which the runnable does first.
     */
    private synchronized void checkpointCurrentSession() {
        if (storageContext == null || TextUtils.isEmpty(currentRecordKey)) {
            return;
        }

        String recordKey = currentRecordKey;
        long sessionStart = SpUtil.getLong(storageContext, KEY_SESSION_START_PREFIX + recordKey, 0L);
        if (sessionStart <= 0L) {
            return;
        }

        long sessionElapsed = Math.max(0L, System.currentTimeMillis() - sessionStart);
        long accumulated = Math.min(MAX_ONLINE_TIME_MILLIS,
                getAccumulatedTime(storageContext, recordKey) + sessionElapsed);
        SpUtil.putLong(storageContext, KEY_ACCUMULATED_TIME_PREFIX + recordKey, accumulated);

        long now = System.currentTimeMillis();
        SpUtil.putLong(storageContext, KEY_SESSION_START_PREFIX + recordKey, now);
        debugLog("checkpoint() 本阶段=" + formatDuration(sessionElapsed)
                + "，当天累计=" + formatDuration(accumulated)
                + "，剩余=" + formatDuration(Math.max(0L, MAX_ONLINE_TIME_MILLIS - accumulated))
                + "，保存时间=" + formatClockTime(now));
    }

    /**
     * Elapsed session time counts only for the bound user, and the result is floored at 0, e.g. a
     * 70-minute total gives 0.
     */
    private long getRemainingTimeOfRecord(Context context, String recordKey) {
        long accumulated = getAccumulatedTime(context, recordKey);
        long sessionStart = SpUtil.getLong(context, KEY_SESSION_START_PREFIX + recordKey, 0L);
        if (sessionStart > 0L && TextUtils.equals(recordKey, currentRecordKey)) {
            accumulated += Math.max(0L, System.currentTimeMillis() - sessionStart);
        }
        return Math.max(0L, MAX_ONLINE_TIME_MILLIS - accumulated);
    }

    /**
     * Uses the default calendar and time zone: one day ahead at 00:00:00.000 minus now, e.g. at
     * 23:59:58.500 this gives 1500; the 1 ms floor keeps the delay positive.
     */
    private long getMillisToNextDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return Math.max(1L, calendar.getTimeInMillis() - System.currentTimeMillis());
    }

    /**
     * 取消当前挂起的超时检查任务（若有）
     */
    private void cancelCurrentTimer() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * 当前系统时间格式化为“yyyy-MM-dd”的日期字符串，用于自然天判断
     */
    private String getTodayKey() {
        // A new formatter is built on each call and uses the default time zone, so a time zone
        // change can also count as a new day.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return fmt.format(System.currentTimeMillis());
    }

    private String formatClockTime(long timeMillis) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return fmt.format(timeMillis);
    }

    private String formatDuration(long millis) {
        // Hours are not wrapped at 24, e.g. 3723004 ms gives 01:02:03.004.
        long safeMillis = Math.max(0L, millis);
        long h = safeMillis / (1000L * 60L * 60L);
        long m = (safeMillis / (1000L * 60L)) % 60L;
        long s = (safeMillis / 1000L) % 60L;
        long ms = safeMillis % 1000L;
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", h, m, s, ms);
    }

    private void debugLog(String message) {
        if (!DEBUG_LOG_ENABLED) {
            return;
        }
        LogUtil.debugLog(TAG, message);
    }
}
