/*
 * Keeps the task query filters (a status integer, a type string and a refresh flag) as observable
 * LiveData, so every observer of this ViewModel sees each change. The setters replace a value
 * through setValue, which has to be called on the main thread. The getters expose the same holders
 * as read-only LiveData, so only this class can change them.
 */
package com.jalnevio.mvc.ui.task;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * 查询条件数据
 */
public class TaskViewModel extends ViewModel {

    private MutableLiveData<Integer> taskStatusValue;   //状态
    private MutableLiveData<String> taskTypeValue;   //类型
    private MutableLiveData<Boolean> taskDetailRefresh;   //刷新

    public TaskViewModel() {
        if (taskStatusValue == null){
            taskStatusValue = new MutableLiveData<>();
            // The defaults are status 0, type "" and refresh false, and each new observer receives
            // the current value as soon as it subscribes.
            taskStatusValue.setValue(0);
        }

        if (taskTypeValue == null){
            taskTypeValue = new MutableLiveData<>();
            taskTypeValue.setValue("");
        }

        if (taskDetailRefresh == null){
            taskDetailRefresh = new MutableLiveData<>();
            taskDetailRefresh.setValue(false);
        }
    }

    public void setTaskStatusValue(int taskStatus) {
        taskStatusValue.setValue(taskStatus);
    }

    public LiveData<Integer> getTaskStatusValue() {
        return taskStatusValue;
    }

    public void setTaskTypeValue(String taskType) {
        taskTypeValue.setValue(taskType);
    }

    public LiveData<String> getTaskTypeValue() {
        return taskTypeValue;
    }

    public void setTaskDetailRefresh(Boolean refresh) {
        // LiveData notifies observers even when the same value is set again, so calling this with
        // true twice delivers two updates.
        taskDetailRefresh.setValue(refresh);
    }

    public LiveData<Boolean> getTaskDetailRefresh() {
        return taskDetailRefresh;
    }

}
