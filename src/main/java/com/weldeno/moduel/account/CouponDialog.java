/*
 * Builds one row per coupon from the muu_coupon_item layout inside the muu_coupon_list container.
 * Each row shows the title, the order amount with either a reduction or a bonus, the time limit
 * and the remaining uses. The rows are added once, in initDialog, which BaseDialog calls at the
 * first show(); a later show() reuses them. Each show() stores today's date under SP_COUPON_CHECK,
 * and the close button only dismisses.
 */
package com.weldeno.moduel.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldeno.base.BaseDialog;
import com.weldeno.base.MuuConsts;
import com.weldeno.moduel.account.bean.CouponBean;
import com.weldeno.utils.SpUtil;
import com.weldeno.utils.TimeUtils;
import com.weldeno.utils.ViewUtil;

import java.util.List;

/**
 * The day's coupon list after login. Showing it marks today as checked, so the list is asked for
 * once a day (the "flag@@date" value MuuFloatClass.couponRequest reads).
 */
public class CouponDialog extends BaseDialog {

    /**
     * Kept by reference, so changes made to the list after construction but before the first
     * show() appear in the rows.
     */
    private final List<CouponBean> coupons;

    public CouponDialog(Activity activity, List<CouponBean> coupons) {
        super(activity, "muu_coupon_dialog");
        this.coupons = coupons;
    }

    @Override
    protected void initDialog() {
        // The container must be a LinearLayout; the cast fails for any other view type.
        LinearLayout list = (LinearLayout) getView("muu_coupon_list");
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Looked up once, outside the loop; each row is inflated with the list as parent for its
        // layout params but not attached (false), then added explicitly.
        int rowLayout = ViewUtil.getLayoutRs(activity, "muu_coupon_item");
        for (CouponBean bean : coupons) {
            View row = inflater.inflate(rowLayout, list, false);
            ((TextView) row.findViewById(ViewUtil.getIdRs(activity, "muu_coupon_item_title"))).setText(bean.getTitle());
            // type "3" is a price reduction, otherwise extra coins are given (as in TaskAdapter)
            String extra = TextUtils.equals(bean.getType(), "3")
                    ? getString("string_more_reduce_4") + bean.getReduceCoin()
                    : getString("string_more_give_4") + bean.getGiveCoin();
            ((TextView) row.findViewById(ViewUtil.getIdRs(activity, "muu_coupon_item_amount")))
                    .setText(getString("muu_coupon_order_coin") + bean.getOrderCoin() + "  " + extra);
            ((TextView) row.findViewById(ViewUtil.getIdRs(activity, "muu_coupon_item_limit")))
                    .setText(getString("muu_coupon_limit_time") + bean.getLimitTime());
            ((TextView) row.findViewById(ViewUtil.getIdRs(activity, "muu_coupon_item_remain")))
                    .setText(getString("muu_coupon_remain_times") + bean.getRemainTimes());
            list.addView(row);
        }
        // The close button only dismisses; the back key and outside taps follow BaseDialog's
        // cancelable setting, which is true by default.
        getView("muu_coupon_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        // Today is marked only after super.show() returns, so a show that throws leaves the day
        // unchecked and the list is asked for again.
        super.show();
        // Showing again on the same day writes the same "1@@" plus date value, so the check stays
        // set.
        SpUtil.putString(activity, MuuConsts.SP_COUPON_CHECK, "1" + MuuConsts.SPLIT_STRING + TimeUtils.getTimeString());
    }
}
