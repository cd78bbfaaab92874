package com.weldeno.muufloat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldeno.muufloat.anim.DefaultAnimator;
import com.weldeno.muufloat.enums.ShowPattern;
import com.weldeno.muufloat.enums.SidePattern;
import com.weldeno.muufloat.interfaces.OnFloatCallbacks;
import com.weldeno.muufloat.utils.LifecycleUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Floats inside an activity's window: a layout laid over the decor view at a location, dragged
 * by touch, settled at the left edge after a drag and, after the adsorb time without touch,
 * tucked into the edge by the border, faded to the adsorb alpha and with one child hidden.
 * Each float is known by its tag. Everything runs on the main thread.
 */
public class MuuFloat {

    private static final Map<String, Builder> FLOATS = new HashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static void dismiss(String tag) {
        dismiss(tag, false);
    }

    /** {@code force}: remove at once, without the exit animation. */
    public static void dismiss(String tag, boolean force) {
        Builder f = FLOATS.remove(tag);
        if (f != null) {
            f.remove(force);
        }
    }

    public static void hide(String tag) {
        Builder f = FLOATS.get(tag);
        if (f != null) {
            f.setShown(false);
        }
    }

    public static void show(String tag) {
        Builder f = FLOATS.get(tag);
        if (f != null) {
            f.setShown(true);
        }
    }

    /** Brings a tucked, faded float back (alpha 1, hidden child shown); it tucks again after the adsorb time. */
    public static void expand(String tag) {
        Builder f = FLOATS.get(tag);
        if (f != null) {
            f.restore();
            f.scheduleAdsorb();
        }
    }

    /** The layout given to setLayout, or null when no float has this tag. */
    public static View getFloatView(String tag) {
        Builder f = FLOATS.get(tag);
        return f == null ? null : f.view;
    }

    public static class Builder {
        private final Activity activity;
        private int layoutRes;
        private String tag = "MuuFloat";
        private boolean dragEnable = true;
        private boolean locationSet;
        private int locationX, locationY;
        private boolean immersionStatusBar;
        private int gravity = Gravity.TOP | Gravity.START;
        private int offsetX, offsetY;
        private int border;
        private boolean widthMatch, heightMatch;
        private DefaultAnimator animator;
        private float adsorbAlpha = 1f;
        private int adsorbAlphaTime = 3000;
        private int hideViewId;
        private OnFloatCallbacks callbacks;

        // set by show()
        private Activity host;
        private FloatLayout root;
        private View view;
        private boolean adsorbed;
        private int hiddenVisibility;
        private final Runnable adsorbRunnable = this::adsorb;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /** Only {@link ShowPattern#CURRENT_ACTIVITY} exists: the float is in the activity given to with(). */
        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        /** Only {@link SidePattern#RESULT_LEFT} exists: a released float settles at the left edge. */
        public Builder setSidePattern(SidePattern sidePattern) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            this.dragEnable = dragEnable;
            return this;
        }

        /** The float is in the activity's own window, which already gives its EditTexts the keyboard. */
        public Builder hasEditText(boolean hasEditText) {
            return this;
        }

        /** Top-left corner in px within the decor view; when set, it wins over setGravity. */
        public Builder setLocation(int x, int y) {
            this.locationSet = true;
            this.locationX = x;
            this.locationY = y;
            return this;
        }

        /** true: the float may sit over the status bar; false: it is kept below it. */
        public Builder setImmersionStatusBar(boolean immersionStatusBar) {
            this.immersionStatusBar = immersionStatusBar;
            return this;
        }

        /** Placement within the decor view when no location is set. */
        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            this.gravity = gravity;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            return this;
        }

        /** The float is placed by its left edge, so a change of its size keeps that edge (Gravity.START). */
        public Builder setLayoutChangedGravity(int gravity) {
            return this;
        }

        /** x in px when tucked into the left edge (negative: partly off screen, at most half the float). */
        public Builder setBorder(int border) {
            this.border = border;
            return this;
        }

        public Builder setMatchParent(boolean widthMatch, boolean heightMatch) {
            this.widthMatch = widthMatch;
            this.heightMatch = heightMatch;
            return this;
        }

        public Builder setAnimator(DefaultAnimator animator) {
            this.animator = animator;
            return this;
        }

        public Builder setAdsorbAlpha(float adsorbAlpha) {
            this.adsorbAlpha = adsorbAlpha;
            return this;
        }

        public Builder setAdsorbAlphaTime(int millis) {
            this.adsorbAlphaTime = millis;
            return this;
        }

        /** Id of the child hidden while the float is tucked; 0 for none. */
        public Builder setHideViewId(int viewId) {
            this.hideViewId = viewId;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public void show() {
            Activity act = activity != null ? activity : LifecycleUtils.getTopActivity();
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                created(false, "no activity to show the float in");
                return;
            }
            Builder old = FLOATS.get(tag);
            if (old != null) {
                if (old.host == act) {
                    created(false, "a float with tag " + tag + " is already shown");
                    return;
                }
                // the tag moves to the new activity
                dismiss(tag, true);
            }
            host = act;
            int width = widthMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = heightMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            root = new FloatLayout(act);
            view = LayoutInflater.from(act).inflate(layoutRes, root, false);
            root.addView(view, new FrameLayout.LayoutParams(width, height));
            ((ViewGroup) act.getWindow().getDecorView()).addView(root,
                    new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START));
            if (locationSet) {
                moveTo(locationX, locationY);
            } else {
                root.post(this::placeByGravity);
            }
            FLOATS.put(tag, this);
            if (animator != null) {
                animator.enter(root);
            }
            created(true, null);
            scheduleAdsorb();
        }

        private void created(boolean isCreated, String msg) {
            if (callbacks != null) {
                callbacks.createdResult(isCreated, msg, isCreated ? view : null);
            }
        }

        private void placeByGravity() {
            View parent = (View) root.getParent();
            if (parent == null) {
                return;
            }
            Rect out = new Rect();
            Gravity.apply(gravity, root.getWidth(), root.getHeight(),
                    new Rect(0, 0, parent.getWidth(), parent.getHeight()), offsetX, offsetY, out);
            moveTo(out.left, out.top);
        }

        /** Moves the float, kept inside the decor view once that has a size. */
        private void moveTo(float x, float y) {
            View parent = (View) root.getParent();
            if (parent.getWidth() > 0) {
                x = Math.max(0, Math.min(x, parent.getWidth() - root.getWidth()));
                y = Math.max(topLimit(), Math.min(y, parent.getHeight() - root.getHeight()));
            }
            root.setX(x);
            root.setY(y);
        }

        private int topLimit() {
            if (immersionStatusBar) {
                return 0;
            }
            int id = host.getResources().getIdentifier("status_bar_height", "dimen", "android");
            return id > 0 ? host.getResources().getDimensionPixelSize(id) : 0;
        }

        private void scheduleAdsorb() {
            HANDLER.removeCallbacks(adsorbRunnable);
            HANDLER.postDelayed(adsorbRunnable, adsorbAlphaTime);
        }

        private void adsorb() {
            if (adsorbed) {
                return;
            }
            adsorbed = true;
            View hideView = hideViewId == 0 ? null : view.findViewById(hideViewId);
            if (hideView != null) {
                hiddenVisibility = hideView.getVisibility();
                hideView.setVisibility(View.GONE);
            }
            view.setAlpha(adsorbAlpha);
            root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            root.setX(Math.max(border, -root.getMeasuredWidth() / 2f));
        }

        private void restore() {
            if (!adsorbed) {
                return;
            }
            adsorbed = false;
            View hideView = hideViewId == 0 ? null : view.findViewById(hideViewId);
            if (hideView != null) {
                hideView.setVisibility(hiddenVisibility);
            }
            view.setAlpha(1f);
            root.setX(0);
        }

        private void setShown(boolean shown) {
            root.setVisibility(shown ? View.VISIBLE : View.GONE);
            if (callbacks != null) {
                if (shown) {
                    callbacks.show(view);
                } else {
                    callbacks.hide(view);
                }
            }
        }

        private void remove(boolean force) {
            HANDLER.removeCallbacks(adsorbRunnable);
            Runnable detach = new Runnable() {
                @Override
                public void run() {
                    ViewGroup parent = (ViewGroup) root.getParent();
                    if (parent != null) {
                        parent.removeView(root);
                    }
                }
            };
            if (force || animator == null) {
                root.animate().cancel();
                detach.run();
            } else {
                animator.exit(root, detach);
            }
            if (callbacks != null) {
                callbacks.dismiss();
            }
        }

        /** Holds the layout; takes the gesture from its children once the finger moves past the touch slop. */
        private final class FloatLayout extends FrameLayout {
            private final int touchSlop;
            private float downX, downY, startX, startY;
            private boolean dragging;

            FloatLayout(Context context) {
                super(context);
                touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (FLOATS.get(tag) != Builder.this) {
                    return false; // dismissed, on its way out
                }
                if (callbacks != null) {
                    callbacks.touchEvent(view, event);
                }
                if (!dragEnable) {
                    return super.dispatchTouchEvent(event);
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        HANDLER.removeCallbacks(adsorbRunnable);
                        restore();
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = getX();
                        startY = getY();
                        dragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                            dragging = true;
                            // the children lose the gesture, so a drag is no click
                            MotionEvent cancel = MotionEvent.obtain(event);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                        }
                        if (dragging) {
                            moveTo(startX + dx, startY + dy);
                            if (callbacks != null) {
                                callbacks.drag(view, event);
                            }
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            dragging = false;
                            if (callbacks != null) {
                                callbacks.drag(view, event);
                            }
                            if (FLOATS.get(tag) != Builder.this) {
                                return true; // the release dismissed it (close area)
                            }
                            setX(0); // SidePattern.RESULT_LEFT
                            if (callbacks != null) {
                                callbacks.dragEnd(view);
                            }
                            scheduleAdsorb();
                            return true;
                        }
                        scheduleAdsorb();
                        break;
                }
                super.dispatchTouchEvent(event);
                return true;
            }
        }
    }
}
