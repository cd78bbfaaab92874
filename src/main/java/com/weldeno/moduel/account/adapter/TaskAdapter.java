/*
 * Shows a list of tasks in a RecyclerView and sends the user to a browser page when a task's go-to
 * button is tapped. Each row shows the task title, an optional time limit split into day and hour
 * text, and coupon text. The row layout is chosen from the session's screen orientation when the
 * row is created. The button's click builds an auto-login address from the current session and the
 * system locale. setNewDataList only swaps the list reference, so the caller must ask the adapter
 * to refresh.
 */
package com.weldeno.moduel.account.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldeno.base.MuuConsts;
import com.weldeno.http.HttpConsts;
import com.weldeno.local.SdkSession;
import com.weldeno.moduel.account.bean.TaskBean;
import com.weldeno.utils.CryptionUtil;
import com.weldeno.utils.LanguageUtils;
import com.weldeno.utils.MetaDataUtil;
import com.weldeno.utils.SpUtil;
import com.weldeno.utils.TimeUtils;
import com.weldeno.utils.ViewUtil;
import com.weldeno.utils.WebviewUtils;
import com.rallero.api.R;

import java.util.List;

public class TaskAdapter  extends RecyclerView.Adapter<TaskAdapter.ViewHolder>{

    /**
     * May be null; getItemCount reports zero rows for a null or empty list, so binding never runs
     * against it.
     */
    private List<TaskBean> taskList;
    private Context mContext;
    /**
     * The context is kept for string lookups and for the click handler, which needs an Activity to
     * open the browser.
     */
    public TaskAdapter(Context context,List<TaskBean> taskList){
        mContext=context;
        this.taskList=taskList;
    }
    @Override
    public int getItemCount() {
        return taskList!=null&&taskList.size()>0?taskList.size():0;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.taskTitle.setText(taskList.get(position).getTitle());
        // A limit time of 0 hides both the label and the time block. Any other value turns both
        // visible again, which a recycled row needs if it last showed a task with no limit.
        if(taskList.get(position).getLimitTime()==0){
            holder.limitTimeTv.setVisibility(View.GONE);
            holder.timeLayout.setVisibility(View.GONE);
        }else {
            holder.limitTimeTv.setVisibility(View.VISIBLE);
            holder.timeLayout.setVisibility(View.VISIBLE);
            // Day and hour text both come from the same limit value, each formatted by TimeUtils.
            holder.taskDayTime.setText(TimeUtils.getTimeDay(taskList.get(position).getLimitTime()));
            holder.taskHourTime.setText(TimeUtils.getTimeHour(taskList.get(position).getLimitTime()));
        }

        TaskBean.CouponInfo couponInfo=taskList.get(position).getCouponInfo();
        // A recycled row keeps the text of the task bound before, so it is cleared first.
        holder.taskContent.setText("");
        if(couponInfo!=null){
            // Type "1" puts the give-coin amount after its localized prefix, and type "3" puts the
            // reduce amount after its own prefix. Any other type, or a missing coupon, leaves the
            // text empty.
            if(TextUtils.equals(couponInfo.getType(),"1")){
                holder.taskContent.setText(ViewUtil.getString(mContext,"string_more_give_4")+couponInfo.getGiveCoin());
            }else if(TextUtils.equals(couponInfo.getType(),"3")){
                holder.taskContent.setText(ViewUtil.getString(mContext,"string_more_reduce_4")+couponInfo.getReduceAmt());
            }
        }

        // A new listener is set on every bind. It reads session values when clicked, not when
        // bound.
        holder.taskGotoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is built from the payment URL plus "/" or the default host, then
                // "login/autoLogin" with game_id, the MD5 of the user id, the Base64 token, and
                // the upper-cased system language and country (for example "EN" and "US").
                // activity stays null when the context is not an Activity, and it is passed to the
                // lookups and to openByBrowser as it is.
                Activity activity=null;
                if(mContext instanceof Activity){
                    activity=(Activity)mContext;
                }
                // Online service type uses the stored payment host, otherwise the default one
                WebviewUtils.openByBrowser(activity,true,(HttpConsts.HOST_RECHARGE_ONLINE&&TextUtils.equals("1",MetaDataUtil.getKey(activity,"Service_Type"))
                        ?SpUtil.getString(activity,MuuConsts.SP_PAYMENT_URL,"")+"/":"https://portal.vendor.example/")+"login/autoLogin?game_id="+SdkSession.getInstance().getAppId()
                        +"&userid="+ CryptionUtil.encodeMd5(SdkSession.getInstance().getCurrentUserId())+"&token="+ CryptionUtil.enBase64(SdkSession.getInstance().getToken())+
                        "&language="+ LanguageUtils.getSystemPreferredLanguage().getLanguage().toUpperCase()+"&country="+ LanguageUtils.getSystemPreferredLanguage().getCountry().toUpperCase());

            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // viewType is ignored, so every row uses one of two layouts based on the session
        // orientation at creation time. Rows already created keep their layout.
        if(SdkSession.getInstance().getOrientation()== Configuration.ORIENTATION_PORTRAIT){
            view= LayoutInflater.from(parent.getContext()).inflate(R.layout.muu_task_adapter_por_item, parent, false);
        }else {
            view= LayoutInflater.from(parent.getContext()).inflate(R.layout.muu_task_adapter_item, parent, false);
        }
        return new ViewHolder(view);
    }

    /**
     * Both row layouts must contain every id looked up here, because onBindViewHolder uses the
     * views without null checks.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView taskTitle,taskDayTime,taskHourTime,limitTimeTv,taskGotoTv,taskContent;
        private LinearLayout timeLayout;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            taskTitle=itemView.findViewById(R.id.task_title_tv);
            taskDayTime=itemView.findViewById(R.id.task_time_day_tv);
            taskHourTime=itemView.findViewById(R.id.task_time_hour_tv);
            taskGotoTv=itemView.findViewById(R.id.task_go_to_tv);
            limitTimeTv=itemView.findViewById(R.id.timle_limit_tv);
            timeLayout=itemView.findViewById(R.id.task_time_layout);
            taskContent=itemView.findViewById(R.id.task_content);
        }
    }

    public void setNewDataList(List<TaskBean> taskList){
        this.taskList=taskList;
    }
}
