// Stand-in for com.jzxiang.pickerview.TimePickerDialog, written from the app's calls.
// Shows a framework DatePicker in an AlertDialog; wheel styling setters are accepted and ignored.
package com.jzxiang.pickerview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {

    private Builder builder = new Builder();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(builder.current != 0 ? builder.current : System.currentTimeMillis());
        final DatePicker datePicker = new DatePicker(getActivity());
        if (builder.min != 0) {
            datePicker.setMinDate(builder.min);
        }
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        return new AlertDialog.Builder(getActivity())
                .setTitle(builder.title)
                .setView(datePicker)
                .setNegativeButton(builder.cancel, null)
                .setPositiveButton(builder.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 保留初始时间的时分秒，只换年月日
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        if (builder.callBack != null) {
                            builder.callBack.onDateSet(TimePickerDialog.this, calendar.getTimeInMillis());
                        }
                    }
                })
                .create();
    }

    public static class Builder {
        private OnDateSetListener callBack;
        private String cancel = "取消";
        private String sure = "确定";
        private String title;
        private long current;
        private long min;

        public Builder setCallBack(OnDateSetListener listener) {
            callBack = listener;
            return this;
        }

        public Builder setCancelStringId(String text) {
            cancel = text;
            return this;
        }

        public Builder setSureStringId(String text) {
            sure = text;
            return this;
        }

        public Builder setTitleStringId(String text) {
            title = text;
            return this;
        }

        public Builder setYearText(String text) {
            return this;
        }

        public Builder setMonthText(String text) {
            return this;
        }

        public Builder setDayText(String text) {
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            return this;
        }

        public Builder setCurrentMillseconds(long millseconds) {
            current = millseconds;
            return this;
        }

        public Builder setMinMillseconds(long millseconds) {
            min = millseconds;
            return this;
        }

        public Builder setThemeColor(int color) {
            return this;
        }

        /**
         * The type is ignored, so this stub always shows a year-month-day date picker, whereas the
         * library shows the set of wheels that the given type names.
         */
        public Builder setType(Type type) {
            return this;
        }

        public Builder setWheelItemTextNormalColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSelectorColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSize(int size) {
            return this;
        }

        public TimePickerDialog build() {
            TimePickerDialog dialog = new TimePickerDialog();
            dialog.builder = this;
            return dialog;
        }
    }
}
