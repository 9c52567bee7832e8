/*
 * Bottom popup with three SelectorView wheels for year, month and day, filled from a starting
 * Calendar. The constructor builds the year, month and day string lists and the starting
 * positions. The setters only store options, and build() inflates the layout and applies them to
 * the wheels, so style and text setters must be called before build(). Moving a wheel updates the
 * shared selection, value and index fields, and a year or month change rebuilds the day list to
 * fit that month's length. The confirm button passes the joined value to the SubmitListener, and
 * popOutShadow dims the activity window until the popup is dismissed.
 */
package com.jalnevio.mvc.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnevio.mvc.R;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.widget.SelectorView;

import java.util.ArrayList;
import java.util.Calendar;

public class DateDialog1 extends PopupWindow {
    private Activity activity;
    private Window window;
    private View view;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int offset = 1;//偏移量
    private int textSize = 16;
    private int textcolor_selection;
    private int textcolor_unchecked;
    private int gradual_color = 0xFFEAEAEA;
    private boolean isFining = false;
    private boolean isOutside = true;

    private String titleText = "请选择";
    private String buttonText = "确定";

    private Calendar calValue;

    private ArrayList<String> yearList = new ArrayList<>();
    private ArrayList<String> monthList = new ArrayList<>();
    private ArrayList<String> dayList = new ArrayList<>();

    /**
     * Current text of each wheel. The confirm button joins these values, and dayDataChange parses
     * them back to numbers.
     */
    private String valueYear;
    private String valueMonth;
    private String valueDay;

    /**
     * Zero-based positions passed to setSeletion. The move listeners keep them in step with the
     * wheels.
     */
    private int selectionYear;
    private int selectionMonth;
    private int selectionDay;

    /**
     * Each is one more than the matching selection field. The move handlers store the index that
     * SelectorView reports here and get the selection by subtracting one.
     */
    private int indexYear = 1;
    private int indexMonth = 1;
    int indexDay = 1;

    /**
     * Reads the two default text colours from resources and builds the lists immediately. No views
     * exist until build() is called.
     */
    public DateDialog1(Activity activity, Calendar calValue) {
        this.activity = activity;
        this.calValue = calValue;
        this.textcolor_selection = activity.getResources().getColor(R.color.colorPrimary);
        this.textcolor_unchecked = activity.getResources().getColor(R.color.colorTextGray);

        intData();
    }

    /**
     * 初始化日期数据
     */
    private void intData() {
        // Ten years starting two before the given year, so the given year always sits at position
        // 2. For 2024 the list runs from 2022 to 2031 and selectionYear becomes 2.
        for (int i = 0; i < 10; i++) {
            yearList.add(String.valueOf(calValue.get(Calendar.YEAR) - 2 + i));
            if ((calValue.get(Calendar.YEAR) - 2 + i) == calValue.get(Calendar.YEAR)) {
                selectionYear = i;
            }
        }
        valueYear = String.valueOf(calValue.get(Calendar.YEAR));
        for (int i = 0; i < 12; i++) {
            monthList.add(String.valueOf(i + 1));
        }

        // Calendar.MONTH is zero-based, which matches the position in monthList directly. March
        // gives 2, and valueMonth becomes "3".
        selectionMonth = calValue.get(Calendar.MONTH);
        valueMonth = String.valueOf(selectionMonth + 1);

        // The day list length follows the given month, for example 29 entries for February 2024.
        for (int i = 0; i < calValue.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            dayList.add(String.valueOf(i + 1));
        }
        selectionDay = calValue.get(Calendar.DAY_OF_MONTH) - 1;
        valueDay = String.valueOf(calValue.get(Calendar.DAY_OF_MONTH));

        indexYear = selectionYear + 1;
        indexMonth = selectionMonth + 1;
        indexDay = selectionDay + 1;
    }

    /**
     * Called only from build(). It captures the activity window for later dimming and reads every
     * stored option once, so changing an option after this has no effect on the wheels.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        window = activity.getWindow();
        view = inflater.inflate(R.layout.dialog_date1, null);
        setContentView(view);
        setHeight(this.height);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusability and outside touch both follow isOutside, so passing false means outside
        // taps are not set to dismiss the popup.
        setFocusable(isOutside);
        setOutsideTouchable(isOutside);
        setAnimationStyle(R.style.PopupStyle);

        svDateYear = view.findViewById(R.id.svDateYear);
        svDateYear.setOffset(this.offset);
        svDateYear.setTextSize(this.textSize);
        svDateYear.setTextcolor_selection(this.textcolor_selection);
        svDateYear.setTextcolor_unchecked(this.textcolor_unchecked);
        svDateYear.setGradual_color(this.gradual_color);
        svDateYear.setFining(this.isFining);
        svDateYear.setItems(yearList);
        svDateYear.setSeletion(selectionYear);
        // The handler stores the new year before calling dayDataChange, which parses valueYear.
        // This order matters for leap-year February.
        svDateYear.setOnMoveViewListener(new SelectorView.OnMoveViewListener() {
            @Override
            public void onSelected(int index, String value) {
                indexYear = index;

                selectionYear = indexYear - 1;
                valueYear = value;

                if (yearMoverListener != null) {
                    yearMoverListener.onYearMove(index, value);
                }

                dayDataChange();
            }
        });
        svDateYear.setOnClickViewListener(new SelectorView.OnClickViewListener() {
            @Override
            public void onClickView(int index, String value) {
                if (yearClickListener != null) {
                    yearClickListener.onYearClick(index, value);
                }
            }
        });

        svDateMonth = view.findViewById(R.id.svDateMonth);
        svDateMonth.setOffset(this.offset);
        svDateMonth.setTextSize(this.textSize);
        svDateMonth.setTextcolor_selection(this.textcolor_selection);
        svDateMonth.setTextcolor_unchecked(this.textcolor_unchecked);
        svDateMonth.setGradual_color(this.gradual_color);
        svDateMonth.setFining(this.isFining);
        svDateMonth.setItems(monthList);
        svDateMonth.setSeletion(selectionMonth);
        // As with the year, valueMonth must hold the new month before dayDataChange reads it.
        svDateMonth.setOnMoveViewListener(new SelectorView.OnMoveViewListener() {
            @Override
            public void onSelected(int index, String value) {
                indexMonth = index;

                selectionMonth = indexMonth - 1;
                valueMonth = value;

                if (monthMoverListener != null) {
                    monthMoverListener.onMonthMove(index, value);
                }

                dayDataChange();
            }
        });
        svDateMonth.setOnClickViewListener(new SelectorView.OnClickViewListener() {
            @Override
            public void onClickView(int index, String value) {
                if (monthClickListener != null) {
                    monthClickListener.onMonthClick(index, value);
                }
            }
        });

        svDateDay = view.findViewById(R.id.svDateDay);
        svDateDay.setOffset(this.offset);
        svDateDay.setTextSize(this.textSize);
        svDateDay.setTextcolor_selection(this.textcolor_selection);
        svDateDay.setTextcolor_unchecked(this.textcolor_unchecked);
        svDateDay.setGradual_color(this.gradual_color);
        svDateDay.setFining(this.isFining);
        svDateDay.setItems(dayList);
        svDateDay.setSeletion(selectionDay);
        // A day change cannot alter the month length, so this handler only records the choice and
        // notifies the listener, with no rebuild.
        svDateDay.setOnMoveViewListener(new SelectorView.OnMoveViewListener() {
            @Override
            public void onSelected(int index, String value) {
                indexDay = index;

                selectionDay = indexDay - 1;
                valueDay = value;

                if (dayMoverListener != null) {
                    dayMoverListener.onDayMove(index, value);
                }

            }
        });
        svDateDay.setOnClickViewListener(new SelectorView.OnClickViewListener() {
            @Override
            public void onClickView(int index, String value) {
                if (dayClickListener != null) {
                    dayClickListener.onDayClick(index, value);
                }
            }
        });

        TextView tvDateTitle = view.findViewById(R.id.tvDateTitle);
        tvDateTitle.setText(titleText);


        TextView tvDateConfirm = view.findViewById(R.id.tvDateConfirm);
        tvDateConfirm.setText(buttonText);
        tvDateConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (submitListener != null) {
                    // Values are not zero-padded, so 5 March 2024 is sent as "2024-3-5". The popup
                    // is dismissed whether or not a listener is set.
                    submitListener.onSubmitClick(valueYear + "-" + valueMonth + "-" + valueDay);
                }
                dismissPopup();
            }
        });

        view.findViewById(R.id.ivDateClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
    }

    /**
     * 当月/年变化时，修改日数据
     */
    private void dayDataChange() {
        // Builds a date from the three stored values. A lenient Calendar rolls a day that is too
        // large into the next month, and the month check below detects this. Example: year 2023,
        // month 2, day 31 becomes 3 March. The check fails, and stepping back one month lands on 3
        // February. Its maximum is 28, so the day moves to position 27 and valueDay becomes "28".
        Calendar cal = Calendar.getInstance();
        cal.set(Common.parseInt(valueYear), Common.parseInt(valueMonth) - 1, Common.parseInt(valueDay));
        dayList.clear();

        if (cal.get(Calendar.MONTH) != (Common.parseInt(valueMonth) - 1)) {
            cal.add(Calendar.MONTH, -1);
            cal = Common.getLastDayOfMonth(cal);

            selectionDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
            this.valueDay = String.valueOf(selectionDay + 1);
        }

        // When the day still fits, selectionDay is left unchanged, so the wheel keeps the same
        // day. Either way, the list length is the month's actual maximum.
        for (int i = 0; i < cal.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
            dayList.add(String.valueOf(i + 1));
        }
        // svDateDay is assigned by this point, because this method runs only from wheel listeners
        // created in initView.
        svDateDay.setItems(dayList);
        svDateDay.setSeletion(selectionDay);
    }

    /**
     * Must run before popOutShadow, dismissPopup or setYearSeletion, which use the window and
     * wheel fields that only initView assigns.
     */
    public void build() {
        initView();
    }

    /**
     * 设置控件高度(值>0时，单位是dp)
     * @param height 值>0时，输入值为dp
     * @return
     */
    public DateDialog1 setHeights(int height) {
        // Zero or less leaves the height at WRAP_CONTENT. A positive value is converted from dp to
        // pixels at once.
        if (height > 0) {
            this.height = Common.getPixelsFromDp(activity, height);
        }
        return this;
    }

    public DateDialog1 isOutside(boolean isOutside) {
        this.isOutside = isOutside;
        return this;
    }

    public DateDialog1 setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * Forwards the position to the year wheel. This method itself does not change selectionYear or
     * valueYear.
     */
    public void setYearSeletion(int position) {
        svDateYear.setSeletion(position);
    }

    public DateDialog1 setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public DateDialog1 setTextcolor_selection(int textcolor_selection) {
        this.textcolor_selection = textcolor_selection;
        return this;
    }

    public DateDialog1 setTextcolor_unchecked(int textcolor_unchecked) {
        this.textcolor_unchecked = textcolor_unchecked;
        return this;
    }

    public DateDialog1 setGradual_color(int gradual_color) {
        this.gradual_color = gradual_color;
        return this;
    }

    public DateDialog1 setFining(boolean fining) {
        isFining = fining;
        return this;
    }


    public DateDialog1 setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public DateDialog1 setButtonText(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public DateDialog1 popOutShadow(View parent) {
        // Sets the whole activity window to half alpha while the popup shows at the bottom centre.
        // The dismiss listener set here restores full alpha however the popup closes.
        WindowManager.LayoutParams lay = window.getAttributes();
        lay.alpha = 0.5f;
        window.setAttributes(lay);
        showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lay = window.getAttributes();
                lay.alpha = 1f;
                window.setAttributes(lay);
            }
        });
        return this;
    }

    /**
     * Restores the alpha itself as well, so the window brightens even if popOutShadow was not used
     * to show the popup.
     */
    public DateDialog1 dismissPopup() {
        WindowManager.LayoutParams lay = window.getAttributes();
        lay.alpha = 1f;
        window.setAttributes(lay);
        dismiss();
        return this;
    }

    public interface YearClickListener {
        void onYearClick(int index, String value);
    }

    public interface YearMoveListener {
        void onYearMove(int index, String value);
    }

    public interface MonthClickListener {
        void onMonthClick(int index, String value);
    }

    public interface MonthMoveListener {
        void onMonthMove(int index, String value);
    }

    public interface DayClickListener {
        void onDayClick(int index, String value);
    }

    public interface DayMoveListener {
        void onDayMove(int index, String value);
    }

    public void setYearListener(YearClickListener yearClickListener) {
        this.yearClickListener = yearClickListener;
    }

    public void setYearMoverListener(YearMoveListener yearMoverListener) {
        this.yearMoverListener = yearMoverListener;
    }

    public void setMonthListener(MonthClickListener monthClickListener) {
        this.monthClickListener = monthClickListener;
    }

    public void setMonthMoverListener(MonthMoveListener monthMoverListener) {
        this.monthMoverListener = monthMoverListener;
    }

    public void setDayListener(DayClickListener dayClickListener) {
        this.dayClickListener = dayClickListener;
    }

    public void setDayMoverListener(DayMoveListener dayMoverListener) {
        this.dayMoverListener = dayMoverListener;
    }

    public interface SubmitListener {
        void onSubmitClick(String date);
    }

    public void setSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    private YearMoveListener yearMoverListener;
    private MonthMoveListener monthMoverListener;
    private DayMoveListener dayMoverListener;

    private YearClickListener yearClickListener;
    private MonthClickListener monthClickListener;
    private DayClickListener dayClickListener;

    private SelectorView svDateYear;
    private SelectorView svDateMonth;
    private SelectorView svDateDay;

    private SubmitListener submitListener;
}
