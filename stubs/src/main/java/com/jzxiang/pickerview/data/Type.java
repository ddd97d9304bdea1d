// Stand-in for com.jzxiang.pickerview's picker type enum, written from the app's calls.
package com.jzxiang.pickerview.data;

public enum Type {
    YEAR_MONTH_DAY
}
