/*
 * Shows a bottom-anchored popup of up to six wheel pickers, year through second, and reports the
 * chosen moment as one text string. Callers construct it with an activity, a calendar and a mode,
 * apply the text and touch setters, call build() to inflate and wire the views, then call
 * popOutShadow() to load a calendar and show the popup while dimming the activity window. Every
 * wheel selection goes through one shared listener into resetData, which updates the stored value
 * strings, the calendar and all six lists. The confirm button joins the six strings and hands the
 * result to the SubmitListener before closing.
 */
package com.jalnevio.mvc.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnevio.datepicker.utils.DensityUtils;
import com.jalnevio.datepicker.utils.WheelDateUtils;
import com.jalnevio.datepicker.wheel.WheelPicker;
import com.jalnevio.mvc.R;
import com.jalnevio.mvc.util.Common;

import java.util.Calendar;
import java.util.List;

public class DateDialog extends PopupWindow {
    private static final String TAG = "DateDialog";

    private Activity activity;
    /**
     * Assigned only in initView, so build() must run before popOutShadow or dismissPopup. Its
     * alpha is set to 0.5 while the popup shows and back to 1.0 when it closes.
     */
    private Window window;
    private View view;

    // 高度，窗体显示模式，标题，确定按钮文本
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Chooses which wheels are visible and which fields get fixed defaults in checkParams; the
     * values are listed on the constructor.
     */
    private int mMode;
    private String titleText = "请选择";
    private String buttonText = "确定";
    /**
     * Drives both focusability and outside-touch dismissal, and is read only in initView.
     */
    private boolean isOutside = true;

    private LinearLayout monthLl, dayLl, hourLl, minuteLl, secondLl;
    private WheelPicker yearWheel, monthWheel, dayWheel, hourWheel, minuteWheel, secondWheel;

    /**
     * Holds the caller's Calendar object itself, not a copy, so the set calls in resetData change
     * the caller's instance.
     */
    private Calendar mCurrentCalendar;
    /**
     * Range limits created in initEvent from the current clock, 100 years back and 8 years ahead,
     * whatever calendar was passed in.
     */
    private Calendar mStartCalendar;
    private Calendar mEndCalendar;
    /**
     * The selected values that submit joins. After resetData, each one equals an entry of its
     * wheel's list.
     */
    private String mYearStr, mMonthStr, mDayStr, mHourStr, mMinuteStr, mSecondStr;
    /**
     * Positions into the current lists, read later by the runnables posted to yearWheel.
     */
    private int mYearIndex, mMonthIndex, mDayIndex, mHourIndex, mMinuteIndex, mSecondIndex;

    private SubmitListener submitListener;

    public interface SubmitListener {
        void onSubmitClick(String time);
    }

    /**
     * Shared by all six wheels. The branch for the moved wheel swaps in its new value and passes
     * the other five stored values unchanged, so a single resetData call refreshes everything. The
     * cast to String holds because every list set on the wheels is a List<String>.
     */
    private WheelPicker.OnItemSelectedListener mOnItemSelectedListener = new WheelPicker.OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {
            String selectData = (String) data;
            if (picker.getId() == R.id.year_wheel) {
                resetData(selectData, mMonthStr, mDayStr, mHourStr, mMinuteStr, mSecondStr);
            } else if (picker.getId() == R.id.month_wheel) {
                resetData(mYearStr, selectData, mDayStr, mHourStr, mMinuteStr, mSecondStr);
            } else if (picker.getId() == R.id.day_wheel) {
                resetData(mYearStr, mMonthStr, selectData, mHourStr, mMinuteStr, mSecondStr);
            } else if (picker.getId() == R.id.hour_wheel) {
                resetData(mYearStr, mMonthStr, mDayStr, selectData, mMinuteStr, mSecondStr);
            } else if (picker.getId() == R.id.minute_wheel) {
                resetData(mYearStr, mMonthStr, mDayStr, mHourStr, selectData, mSecondStr);
            } else if (picker.getId() == R.id.second_wheel) {
                resetData(mYearStr, mMonthStr, mDayStr, mHourStr, mMinuteStr, selectData);
            }
        }
    };

    /**
     * 构造方法
     *
     * @param activity 所在的Activity
     * @param mode     0:年  1:年月  2:年月日  3:年月日时分  其他:年月日时分秒
     */
    public DateDialog(Activity activity, Calendar calendar, int mode) {
        // checkParams already runs here, before any view exists, so the fields of hidden wheels
        // have defaults from the start.
        this.activity = activity;
        mCurrentCalendar = calendar;
        mMode = mode;
        checkParams();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        window = activity.getWindow();
        view = inflater.inflate(R.layout.dialog_date, null);
        setContentView(view);
        setHeight(height);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // With isOutside false, the popup is neither focusable nor dismissed by touches outside
        // it.
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        setAnimationStyle(R.style.PopupStyle);

        TextView dialogTitle = view.findViewById(R.id.tvDateTitle);
        dialogTitle.setText(titleText);
        TextView submitText = view.findViewById(R.id.tvDateConfirm);
        submitText.setText(buttonText);
        yearWheel = view.findViewById(R.id.year_wheel);
        monthLl = view.findViewById(R.id.month_ll);
        monthWheel = view.findViewById(R.id.month_wheel);
        dayLl = view.findViewById(R.id.day_ll);
        dayWheel = view.findViewById(R.id.day_wheel);
        hourLl = view.findViewById(R.id.hour_ll);
        hourWheel = view.findViewById(R.id.hour_wheel);
        minuteLl = view.findViewById(R.id.minute_ll);
        minuteWheel = view.findViewById(R.id.minute_wheel);
        secondLl = view.findViewById(R.id.second_ll);
        secondWheel = view.findViewById(R.id.second_wheel);
        // Order matters here: the views must be found first, and initEvent must run before
        // initData because it creates the start and end calendars that the list builders read.
        initViewVisibleState();
        initEvent();
        initData();

        view.findViewById(R.id.tvDateConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm presses reach submit only when Common.isNotFastDoubleClick() returns
                // true.
                if (Common.isNotFastDoubleClick()) {
                    submit();
                }
            }
        });
        view.findViewById(R.id.ivDateClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
    }

    private void submit() {
        // Produces year-month-day hour:minute:second, with hyphens, one space and colons. Fields
        // of hidden wheels carry the checkParams defaults, so in mode 2 the time part starts out
        // as 00:00:00.
        String time = mYearStr + "-" + mMonthStr + "-" + mDayStr + " " + mHourStr + ":" + mMinuteStr + ":" + mSecondStr;
        if (submitListener != null) {
            submitListener.onSubmitClick(time);
        }
        dismissPopup();
    }

    private void initEvent() {
        yearWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        monthWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        dayWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        hourWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        minuteWheel.setOnItemSelectedListener(mOnItemSelectedListener);
        secondWheel.setOnItemSelectedListener(mOnItemSelectedListener);

        // The bounds are rebuilt on every build() but not on popOutShadow, so a dialog that stays
        // alive keeps the range from the moment it was built.
        mStartCalendar = Calendar.getInstance();
        mStartCalendar.add(Calendar.YEAR, -100);
        mEndCalendar = Calendar.getInstance();
        mEndCalendar.add(Calendar.YEAR, 8);

    }

    private void initData() {
        int defYear = mCurrentCalendar.get(Calendar.YEAR);
        int defMonth = mCurrentCalendar.get(Calendar.MONTH) + 1;
        int defDay = mCurrentCalendar.get(Calendar.DAY_OF_MONTH);
        int defHour = mCurrentCalendar.get(Calendar.HOUR_OF_DAY);
        int defMinute = mCurrentCalendar.get(Calendar.MINUTE);
        int defSecond = mCurrentCalendar.get(Calendar.SECOND);

        // Every list except the year list also takes the current calendar, so its contents can
        // depend on the selection. That is why resetData rebuilds all of them.
        List<String> yearData = WheelDateUtils.getInitYear(mStartCalendar, mEndCalendar);
        List<String> monthData = WheelDateUtils.getMonthList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> dayData = WheelDateUtils.getDayList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> hourData = WheelDateUtils.getHourList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> minuteData = WheelDateUtils.getMinuteList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> secondData = WheelDateUtils.getSecondList(mStartCalendar, mEndCalendar, mCurrentCalendar);

        // indexOf below matches by string equality, so these strings must use the same format as
        // the list entries.
        mYearStr = String.valueOf(defYear);
        mMonthStr = WheelDateUtils.formatDate(defMonth);
        mDayStr = WheelDateUtils.formatDate(defDay);
        mHourStr = WheelDateUtils.formatDate(defHour);
        mMinuteStr = WheelDateUtils.formatDate(defMinute);
        mSecondStr = WheelDateUtils.formatDate(defSecond);
        // Runs after the formatting so that hidden fields are reset to their defaults instead of
        // taken from the calendar. In mode 1, for example, the day becomes 01 even if the calendar
        // holds a later day.
        checkParams();

        mYearIndex = yearData.indexOf(mYearStr);
        mMonthIndex = monthData.indexOf(mMonthStr);
        mDayIndex = dayData.indexOf(mDayStr);
        mHourIndex = hourData.indexOf(mHourStr);
        mMinuteIndex = minuteData.indexOf(mMinuteStr);
        mSecondIndex = secondData.indexOf(mSecondStr);

        yearWheel.setData(yearData);
        monthWheel.setData(monthData);
        dayWheel.setData(dayData);
        hourWheel.setData(hourData);
        minuteWheel.setData(minuteData);
        secondWheel.setData(secondData);

        // post queues the six selections to run later on the UI thread, after the new lists are in
        // place.
        yearWheel.post(() -> {
            yearWheel.setSelectedItemPosition(mYearIndex, false);
            monthWheel.setSelectedItemPosition(mMonthIndex, false);
            dayWheel.setSelectedItemPosition(mDayIndex, false);
            hourWheel.setSelectedItemPosition(mHourIndex, false);
            minuteWheel.setSelectedItemPosition(mMinuteIndex, false);
            secondWheel.setSelectedItemPosition(mSecondIndex, false);
        });
    }

    /**
     * Mode 0 hides all but the year, 1 keeps year and month, 2 keeps year, month and day, and 3
     * hides only seconds. Any other value leaves all six visible. Modes 1 and 2 also set a 30 dp
     * left margin on the visible month and day columns.
     */
    private void initViewVisibleState() {
        if (mMode == 0) {
            monthLl.setVisibility(View.GONE);
            dayLl.setVisibility(View.GONE);
            hourLl.setVisibility(View.GONE);
            minuteLl.setVisibility(View.GONE);
            secondLl.setVisibility(View.GONE);
        } else if (mMode == 1) {
            ((LinearLayout.LayoutParams) monthLl.getLayoutParams()).leftMargin = DensityUtils.dip2px(30);
            dayLl.setVisibility(View.GONE);
            hourLl.setVisibility(View.GONE);
            minuteLl.setVisibility(View.GONE);
            secondLl.setVisibility(View.GONE);
        } else if (mMode == 2) {
            int marginStart = DensityUtils.dip2px(30);
            ((LinearLayout.LayoutParams) monthLl.getLayoutParams()).leftMargin = marginStart;
            ((LinearLayout.LayoutParams) dayLl.getLayoutParams()).leftMargin = marginStart;
            secondLl.setVisibility(View.GONE);
            hourLl.setVisibility(View.GONE);
            minuteLl.setVisibility(View.GONE);
        } else if (mMode == 3) {
            secondLl.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from the constructor, before any view exists, and again from initData. Modes above 3 leave every field to be
     * filled later.
     */
    private void checkParams() {
        // 未显示的字段使用默认值
        switch (mMode) {
            case 0:
                mMonthStr = "01";
                mDayStr = "01";
                mHourStr = "00";
                mMinuteStr = "00";
                mSecondStr = "00";
                break;
            case 1:
                mDayStr = "01";
                mHourStr = "00";
                mMinuteStr = "00";
                mSecondStr = "00";
                break;
            case 2:
                mHourStr = "00";
                mMinuteStr = "00";
                mSecondStr = "00";
                break;
            case 3:
                mSecondStr = "00";
                break;
            // Negative modes land here too, so they keep every field, matching
            // initViewVisibleState, which shows all six wheels for them.
            default: break;
        }
    }

    /**
     * Stores the six strings, rebuilds the calendar from them, rebuilds every list and finds each
     * stored string's index. It then reads the strings back from the lists so they match what the
     * wheels will show.
     */
    private void resetData(String yearStr, String monthStr, String dayStr, String hourStr, String minuteStr, String secondStr) {
        mYearStr = yearStr;
        mMonthStr = monthStr;
        mDayStr = dayStr;
        mHourStr = hourStr;
        mMinuteStr = minuteStr;
        mSecondStr = secondStr;
        // Moving the day to 1 before changing year and month keeps the lenient Calendar from
        // rolling over. With day 31 still set, switching to a 30-day month would resolve into the
        // following month, and getActualMaximum would read the wrong month.
        mCurrentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCurrentCalendar.set(Calendar.YEAR, Integer.parseInt(mYearStr));
        mCurrentCalendar.set(Calendar.MONTH, Integer.parseInt(mMonthStr) - 1);
        // Clamps the day to the new month's length. For example, day 31 in February of a non-leap
        // year gives min(31, 28) = 28.
        mCurrentCalendar.set(Calendar.DAY_OF_MONTH, Math.min(Integer.parseInt(mDayStr), mCurrentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        mCurrentCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mHourStr));
        mCurrentCalendar.set(Calendar.MINUTE, Integer.parseInt(mMinuteStr));
        mCurrentCalendar.set(Calendar.SECOND, Integer.parseInt(mSecondStr));

        List<String> yearData = WheelDateUtils.getInitYear(mStartCalendar, mEndCalendar);
        List<String> monthData = WheelDateUtils.getMonthList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> dayData = WheelDateUtils.getDayList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> hourData = WheelDateUtils.getHourList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> minuteData = WheelDateUtils.getMinuteList(mStartCalendar, mEndCalendar, mCurrentCalendar);
        List<String> secondData = WheelDateUtils.getSecondList(mStartCalendar, mEndCalendar, mCurrentCalendar);

        yearWheel.setData(yearData);
        monthWheel.setData(monthData);
        dayWheel.setData(dayData);
        hourWheel.setData(hourData);
        minuteWheel.setData(minuteData);
        secondWheel.setData(secondData);

        // A stored value missing from its new list falls back to that list's last entry. For
        // instance, a day of 31 checked against a list ending at 30 selects that final entry.
        mYearIndex = yearData.indexOf(mYearStr);
        if (mYearIndex == -1) {
            mYearIndex = yearData.size() - 1;
        }
        mMonthIndex = monthData.indexOf(mMonthStr);
        if (mMonthIndex == -1) {
            mMonthIndex = monthData.size() - 1;
        }
        mDayIndex = dayData.indexOf(mDayStr);
        if (mDayIndex == -1) {
            mDayIndex = dayData.size() - 1;
        }
        mHourIndex = hourData.indexOf(mHourStr);
        if (mHourIndex == -1) {
            mHourIndex = hourData.size() - 1;
        }
        mMinuteIndex = minuteData.indexOf(mMinuteStr);
        if (mMinuteIndex == -1) {
            mMinuteIndex = minuteData.size() - 1;
        }
        mSecondIndex = secondData.indexOf(mSecondStr);
        if (mSecondIndex == -1) {
            mSecondIndex = secondData.size() - 1;
        }

        // Reading back from the lists makes the fallback choices show up in the stored strings,
        // and so in the output of submit.
        mYearStr = yearData.get(mYearIndex);
        mMonthStr = monthData.get(mMonthIndex);
        mDayStr = dayData.get(mDayIndex);
        mHourStr = hourData.get(mHourIndex);
        mMinuteStr = minuteData.get(mMinuteIndex);
        mSecondStr = secondData.get(mSecondIndex);

        // The year wheel is left out here; getInitYear receives only the bounds, not the current
        // calendar.
        yearWheel.post(() -> {
            monthWheel.setSelectedItemPosition(mMonthIndex, false);
            dayWheel.setSelectedItemPosition(mDayIndex, false);
            hourWheel.setSelectedItemPosition(mHourIndex, false);
            minuteWheel.setSelectedItemPosition(mMinuteIndex, false);
            secondWheel.setSelectedItemPosition(mSecondIndex, false);
        });
    }

    /**
     * Must be called after the title, button and isOutside setters, which initView reads, and
     * before popOutShadow. Each call inflates a fresh layout and resets the range.
     */
    public void build() {
        initView();
    }

    public DateDialog isOutside(boolean isOutside) {
        this.isOutside = isOutside;
        return this;
    }

    // 显示弹窗
    public DateDialog popOutShadow(View view, Calendar calendar) {
        // Replaces the calendar and reruns initData before showing, so each opening reflects the
        // calendar passed in.
        mCurrentCalendar = calendar;
        initData();
        // The dimming to 0.5 alpha is undone by the dismiss listener below, which also covers
        // closes that bypass dismissPopup, such as touches outside the popup.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.5f;
        window.setAttributes(lp);
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.alpha = 1.0f;
                window.setAttributes(lp);
            }
        });
        return this;
    }

    // 关闭弹窗
    public DateDialog dismissPopup() {
        // Restores full opacity itself before dismiss(), so the window is undimmed even if no
        // dismiss listener has been set yet.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1.0f;
        window.setAttributes(lp);
        dismiss();
        return this;
    }

    // 设置标题文本
    public DateDialog setTitleText(String titleText) {
        // Read only in initView, so calls after build() do not change a title already shown.
        this.titleText = titleText;
        return this;
    }

    // 设置按钮文本
    public DateDialog setButtonText(String buttonText) {
        // Follows the same timing as setTitleText and takes effect at the next build().
        this.buttonText = buttonText;
        return this;
    }

    /**
     * Read when confirm is pressed, so it can be set before or after build(). With null, confirm
     * only closes the popup.
     */
    public void setSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

}
