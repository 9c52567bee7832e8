/*
 * Holds two boolean flags as LiveData, a refresh request and a read-only mode, and shares them
 * across an activity. CustomerProcessFragment reads both through an activity-scoped
 * ViewModelProvider.
 */
package com.jalnevio.mvc.ui.customer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CustomerViewModel extends ViewModel {

    // 数据更新（需要刷新）
    private MutableLiveData<Boolean> dataRefresh;
    // 是否只读
    private MutableLiveData<Boolean> isReadOnly;

    /**
     * The fields are still null when the constructor runs, so both flags always start non-null at
     * false; getValue() never yields null for callers unboxing it.
     */
    public CustomerViewModel() {
        if (dataRefresh == null) {
            dataRefresh = new MutableLiveData<>();
            dataRefresh.setValue(false);
        }
        if(isReadOnly == null) {
            isReadOnly = new MutableLiveData<>();
            isReadOnly.setValue(false);
        }
    }

    public void setDataRefresh(Boolean refresh) {
        dataRefresh.setValue(refresh);
    }

    public LiveData<Boolean> getDataRefresh() {
        return dataRefresh;
    }

    public void setIsReadOnly(Boolean isReadOnly) {
        this.isReadOnly.setValue(isReadOnly);
    }

    public LiveData<Boolean> getIsReadOnly() {
        return isReadOnly;
    }
}
