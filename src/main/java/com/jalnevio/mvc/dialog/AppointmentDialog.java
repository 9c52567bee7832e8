/*
 * Shows a bottom popup where the user types follow-up reminder text and picks a date and time on
 * six linked wheels, then hands both to a SubmitListener. build() inflates the layout, wires the
 * wheels and fills them with the range from now to two years ahead. Every wheel selection goes
 * through one shared listener into resetData, which rebuilds all six lists from mCurrentCalendar
 * and moves the wheels to the nearest valid entries. The chosen values live in the m*Str and
 * m*Index fields, which submit() joins into a timestamp. isOutside() must be called before
 * build(), and build() must run before popOutShadow() or dismissPopup(), because the activity
 * window is only captured inside build().
 */
package com.jalnevio.mvc.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevio.datepicker.utils.WheelDateUtils;
import com.jalnevio.datepicker.wheel.WheelPicker;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppointmentDialog extends PopupWindow {
    private static final String TAG = "AppointmentDialog";
    /**
     * Supplies the inflater and the window whose alpha is dimmed while the popup is open.
     */
    private Activity activity;
    private SubmitListener submitListener;
    private View view;
    private Window window;
    private EditText etContent; //回访内容
    private WheelPicker yearWheel;
    private WheelPicker monthWheel;
    private WheelPicker dayWheel;
    private WheelPicker hourWheel;
    private WheelPicker minuteWheel;
    private WheelPicker secondWheel;


    //year、month、day、hour、minute、second 各自当前点击的时间
    private String mYearStr;
    /**
     * Each string holds the text of the wheel item currently treated as selected, and submit()
     * joins them into the timestamp.
     */
    private String mMonthStr;
    private String mDayStr;
    private String mHourStr;
    private String mMinuteStr;
    private String mSecondStr;

    //mYearIndex、mMonthIndex、mDayIndex、mHourIndex、mMinuteIndex、mSecondIndex
    // 对应以上各自时间的再WheelList中的索引
    private int mYearIndex;
    private int mMonthIndex;
    private int mDayIndex;
    private int mHourIndex;
    private int mMinuteIndex;
    private int mSecondIndex;


    /**
     * These are captured when initEvent runs, not at construction, so the range starts at the
     * moment build() is called.
     */
    private Calendar mStartCalendar;//开始时间  现在
    private Calendar mEndCalendar;//结束时间   两年后的今日
    /**
     * Working calendar that resetData rewrites from the selected strings; it drives the
     * month-to-second lists and the weekday label.
     */
    private Calendar mCurrentCalendar;//当前时间

    private TextView tvWeek;

    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Read only inside initView, so changing it after build() has no effect on focus or outside
     * touches.
     */
    private boolean isOutside = true;

    /**
     * Stored by build(int, String, String) and only passed through to the listener on submit; the
     * defaults are sent if that method is never called.
     */
    private int phoneId = 0;
    private String phoneNumber = ""; //联系电话
    private String uname = "";

    public AppointmentDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Order matters here: the wheel and label views must be found before initEvent, which loads
     * data into them and reads tvWeek.
     */
    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        window = activity.getWindow();
        view = layoutInflater.inflate(R.layout.popup_appointment, null);
        setContentView(view);
        setHeight(height);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        setAnimationStyle(R.style.PopupStyle);
        etContent = view.findViewById(R.id.etContent);
        yearWheel = view.findViewById(R.id.year_wheel);
        monthWheel = view.findViewById(R.id.month_wheel);
        dayWheel = view.findViewById(R.id.day_wheel);
        hourWheel = view.findViewById(R.id.hour_wheel);
        minuteWheel = view.findViewById(R.id.minute_wheel);
        secondWheel = view.findViewById(R.id.second_wheel);
        tvWeek = view.findViewById(R.id.tvWeek);
        initEvent();
        view.findViewById(R.id.tvDateConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //防止快速重复点击
                if(Common.isNotFastDoubleClick()){
                    submit();
                }

            }
        });
        view.findViewById(R.id.ivDateClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopup();
            }
        });
    }

    /**
     * 所选时间与当前时间相差不足5分钟时返回true
     */
    @SuppressLint("SimpleDateFormat")
    private boolean checkTime(String dateStr) {
        // Any parse failure lands in the empty catch and leaves ret false, so submit() then goes
        // on as if the time were far enough away.
        boolean ret = false;
        try {
            Date nowTime = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date selectTime = sdf.parse(dateStr);
            // The difference is absolute, so times up to five minutes in the past are blocked as
            // well as those ahead. Example: a choice three minutes ahead gives 180000 ms, which is
            // below 300000 ms, so the method returns true.
            long diff = Math.abs(selectTime.getTime() - System.currentTimeMillis());
            if (diff < 1000 * 60 * 5) {
                ret = true;
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    private void submit() {
        //提醒内容不能为空
        String content = etContent.getText().toString().replaceAll(" ", "");
        if (content.isEmpty()) {
            Toasty.warning(view.getContext(), "请输入回访提醒内容！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // The shape matches the "yyyy-MM-dd HH:mm:ss" pattern that checkTime parses.
        String dateStr = mYearStr + "-" + mMonthStr + "-" + mDayStr + " " + mHourStr + ":" + mMinuteStr + ":" + mSecondStr;
        //与当前时间相差不足5分钟时不设置提醒
        if (checkTime(dateStr)) {
            Toasty.warning(view.getContext(), "5分钟以内，无需设置回访提醒！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // The text box is cleared only when a listener is present, but the popup is dismissed in
        // both cases.
        if (submitListener != null) {
            etContent.setText("");
            submitListener.onSubmitClick(dateStr, content, phoneId,phoneNumber,uname);
        }
        dismissPopup();
    }


    //wheel的联动
    private void initEvent() {

        //3.第三步给wheelview设置事件监听，及时联动赋新的值
        yearWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        // The listener field is assigned by its initializer before the constructor body runs, so
        // it is already set here.
        monthWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        dayWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        hourWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        minuteWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        secondWheel.setOnItemSelectedListener(mOnItemSelectedListener);


        mStartCalendar = Calendar.getInstance();
        mEndCalendar = Calendar.getInstance();
        // The end bound is exactly two years after the start, down to the current second.
        mEndCalendar.add(Calendar.YEAR, 2);

        //获取当前的年月日时分秒
        mCurrentCalendar = Calendar.getInstance();
        int mCurrentYear = mCurrentCalendar.get(Calendar.YEAR);
        int mCurrentMonth = mCurrentCalendar.get(Calendar.MONTH) + 1;
        int mCurrentDay = mCurrentCalendar.get(Calendar.DAY_OF_MONTH);
        int mCurrentHour = mCurrentCalendar.get(Calendar.HOUR_OF_DAY);
        int mCurrentMinute = mCurrentCalendar.get(Calendar.MINUTE);
        int mCurrentSecond = mCurrentCalendar.get(Calendar.SECOND);

        //获取年月日集合
        List<String> mYearList = WheelDateUtils.getInitYear(mStartCalendar, mEndCalendar);
        List<String> mMonthList = WheelDateUtils.getMonthList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> mDayList = WheelDateUtils.getDayList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> mHourList = WheelDateUtils.getHourList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> mMinuteList = WheelDateUtils.getMinuteList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> mSecondList = WheelDateUtils.getSecondList(mStartCalendar, mEndCalendar, mCurrentCalendar);

        //默认设置为当前时间
        mYearStr = String.valueOf(mCurrentYear);
        mMonthStr = WheelDateUtils.formatDate(mCurrentMonth);
        mDayStr = WheelDateUtils.formatDate(mCurrentDay);
        mHourStr = WheelDateUtils.formatDate(mCurrentHour);
        mMinuteStr = WheelDateUtils.formatDate(mCurrentMinute);
        mSecondStr = WheelDateUtils.formatDate(mCurrentSecond);

        //设置默认选择
        mYearIndex = mYearList.indexOf(mYearStr);
        mMonthIndex = mMonthList.indexOf(mMonthStr);
        mDayIndex = mDayList.indexOf(mDayStr);
        mHourIndex = mHourList.indexOf(mHourStr);
        mMinuteIndex = mMinuteList.indexOf(mMinuteStr);
        mSecondIndex = mSecondList.indexOf(mSecondStr);

        //1.第一步把集合数据加载wheelview
        yearWheel.setData(mYearList);
        monthWheel.setData(mMonthList);
        dayWheel.setData(mDayList);
        hourWheel.setData(mHourList);
        minuteWheel.setData(mMinuteList);
        secondWheel.setData(mSecondList);


        //2.第二步设置wheelview默认选中的项
        yearWheel.post(() -> {
            yearWheel.setSelectedItemPosition(mYearIndex, false);
            monthWheel.setSelectedItemPosition(mMonthIndex, false);
            dayWheel.setSelectedItemPosition(mDayIndex, false);
            hourWheel.setSelectedItemPosition(mHourIndex, false);
            minuteWheel.setSelectedItemPosition(mMinuteIndex, false);
            secondWheel.setSelectedItemPosition(mSecondIndex, false);
        });

        //重置星期
        setWeekValue();


    }


    /**
     * 重置所有选项的值
     *
     * @param mSelectYearStr 选中的年
     * @param mSelectMonStr  选中的月
     * @param mSelectDayStr  选中的日
     */
    private void resetData(String mSelectYearStr, String mSelectMonStr, String mSelectDayStr, String mSelectHourStr, String mSelectMinuteStr, String mSelectSecondStr) {

        // These strings are provisional; they are overwritten below with the list entries actually
        // chosen.
        mYearStr = mSelectYearStr;
        mMonthStr = mSelectMonStr;
        mDayStr = mSelectDayStr;
        mHourStr = mSelectHourStr;
        mMinuteStr = mSelectMinuteStr;
        mSecondStr = mSelectSecondStr;

        //切换了年月，重置要显示的月日时分秒;
        mCurrentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCurrentCalendar.set(Calendar.YEAR, Integer.parseInt(mSelectYearStr));
        // The calendar is lenient, so the day is clamped to the new month's length to keep it
        // from rolling into the next month. For example, day 31 with February selected becomes
        // the last day of February.
        mCurrentCalendar.set(Calendar.MONTH, Integer.parseInt(mSelectMonStr) - 1);
        mCurrentCalendar.set(Calendar.DAY_OF_MONTH, Math.min(Integer.parseInt(mSelectDayStr),
                mCurrentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        mCurrentCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mSelectHourStr));
        mCurrentCalendar.set(Calendar.MINUTE, Integer.parseInt(mSelectMinuteStr));
        mCurrentCalendar.set(Calendar.SECOND, Integer.parseInt(mSelectSecondStr));


        //设置数据
        List<String> mYearList = WheelDateUtils.getInitYear(mStartCalendar, mEndCalendar);
        List<String> mMonthList = WheelDateUtils.getMonthList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> mDayList = WheelDateUtils.getDayList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> mHourList = WheelDateUtils.getHourList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> mMinuteList = WheelDateUtils.getMinuteList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> mSecondList = WheelDateUtils.getSecondList(mStartCalendar, mEndCalendar, mCurrentCalendar);

        yearWheel.setData(mYearList);
        monthWheel.setData(mMonthList);
        dayWheel.setData(mDayList);
        hourWheel.setData(mHourList);
        minuteWheel.setData(mMinuteList);
        secondWheel.setData(mSecondList);

        //设置重置后默认选择的位置
        mYearIndex = mYearList.indexOf(mYearStr);
        if (mYearIndex == -1) {
            mYearIndex = mYearList.size() - 1;
        }
        mMonthIndex = mMonthList.indexOf(mMonthStr);
        if (mMonthIndex == -1) {
            mMonthIndex = mMonthList.size() - 1;
        }
        mDayIndex = mDayList.indexOf(mDayStr);
        if (mDayIndex == -1) {
            mDayIndex = mDayList.size() - 1;
        }

        mHourIndex = mHourList.indexOf(mHourStr);
        if (mHourIndex == -1) {
            mHourIndex = mHourList.size() - 1;
        }

        mMinuteIndex = mMinuteList.indexOf(mMinuteStr);
        if (mMinuteIndex == -1) {
            mMinuteIndex = mMinuteList.size() - 1;
        }
        mSecondIndex = mSecondList.indexOf(mSecondStr);
        if (mSecondIndex == -1) {
            mSecondIndex = mSecondList.size() - 1;
        }

        // The strings are read back from the lists so they always match what the wheels will show,
        // including any fallback picked above.
        mYearStr = mYearList.get(mYearIndex);
        mMonthStr = mMonthList.get(mMonthIndex);
        mDayStr = mDayList.get(mDayIndex);
        mHourStr = mHourList.get(mHourIndex);
        mMinuteStr = mMinuteList.get(mMinuteIndex);
        mSecondStr = mSecondList.get(mSecondIndex);

        //执行重置
        yearWheel.post(() -> {
            monthWheel.setSelectedItemPosition(mMonthIndex, false);
            dayWheel.setSelectedItemPosition(mDayIndex, false);
            hourWheel.setSelectedItemPosition(mHourIndex, false);
            minuteWheel.setSelectedItemPosition(mMinuteIndex, false);
            secondWheel.setSelectedItemPosition(mSecondIndex, false);
        });

        //重置星期
        setWeekValue();


    }

    /**
     * Calendar numbers DAY_OF_WEEK from 1 for Sunday to 7 for Saturday, and each number maps to
     * the matching Chinese weekday character shown after "星期".
     */
    private void setWeekValue() {
        String weekchar = "";
        // The int is boxed and turned into a string so the switch can match on text.
        String week = ((Integer) (mCurrentCalendar.get(Calendar.DAY_OF_WEEK))).toString();
        switch (week) {
            case "1":
                weekchar = "天";
                break;
            case "2":
                weekchar = "一";
                break;
            case "3":
                weekchar = "二";
                break;
            case "4":
                weekchar = "三";
                break;
            case "5":
                weekchar = "四";
                break;
            case "6":
                weekchar = "五";
                break;
            case "7":
                weekchar = "六";
                break;
            default:
                break;
        }

        tvWeek.setText("星期" + weekchar);
    }


    /**
     * WHeelPicker滑动监听
     */
    private WheelPicker.OnItemSelectedListener mOnItemSelectedListener = (wheelView, item, position) -> {
        String mSelectStr = (String) item;
        if (wheelView.getId() == R.id.year_wheel) {
            resetData(mSelectStr, mMonthStr, mDayStr, mHourStr, mMinuteStr, mSecondStr);
        } else if (wheelView.getId() == R.id.month_wheel) {
            resetData(mYearStr, mSelectStr, mDayStr, mHourStr, mMinuteStr, mSecondStr);

        } else if (wheelView.getId() == R.id.day_wheel) {
            resetData(mYearStr, mMonthStr, mSelectStr, mHourStr, mMinuteStr, mSecondStr);
        } else if (wheelView.getId() == R.id.hour_wheel) {
            resetData(mYearStr, mMonthStr, mDayStr, mSelectStr, mMinuteStr, mSecondStr);
        } else if (wheelView.getId() == R.id.minute_wheel) {
            resetData(mYearStr, mMonthStr, mDayStr, mHourStr, mSelectStr, mSecondStr);
        } else if (wheelView.getId() == R.id.second_wheel) {
            resetData(mYearStr, mMonthStr, mDayStr, mHourStr, mMinuteStr, mSelectStr);
        }


    };

    /**
     * Must be called before the popup is shown; it sets up the view and the window reference.
     */
    public void build() {
        initView();
    }

    /**
     * Only stores the contact values, which are read at submit time; it does not set up the view,
     * so build() is still needed.
     */
    public void build(int phoneId, String phoneNumber,String uname) {
        try{
            this.phoneId = phoneId;
            this.phoneNumber = phoneNumber;
            this.uname = uname;
        }catch (Exception ex) {

        }
    }

    /**
     * Returns this so that it can be chained before build().
     */
    public AppointmentDialog isOutside(boolean isOutside) {
        this.isOutside = isOutside;
        return this;
    }



    public AppointmentDialog popOutShadow(View parent) {
        // Window alpha 0.5 makes the whole activity window half transparent while the popup is
        // open, and the dismiss listener set below restores it to 1.0.
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.5f;
        window.setAttributes(params);
        // Anchored to the bottom centre with no offset; parent only supplies the window token.
        showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = 1.0f;
                window.setAttributes(params);
            }
        });
        return this;
    }

    public AppointmentDialog dismissPopup() {
        // The alpha is restored here as well, so closing through this method undoes the dimming
        // even when no dismiss listener has been set.
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 1.0f;
        window.setAttributes(params);
        dismiss();
        return this;
    }

    public void setSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    /**
     * dateTime has the "yyyy-MM-dd HH:mm:ss" shape built in submit(); content has its spaces
     * removed and is never empty.
     */
    public interface SubmitListener {
        void onSubmitClick(String dateTime, String content,int phoneId,String phoneNumber,String uname);
    }

}
