/*
 * Holds whether the quick-dial keypad is shown as observable LiveData; it starts as true, so
 * observers see the keypad visible until setShowKeyboard changes it.
 */
package com.jalnevio.mvc.ui.quickdial;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * 快拨数据
 */
public class QuickDialViewModel extends ViewModel {

    private MutableLiveData<Boolean> showKeyboard;   //快拨键盘

    public QuickDialViewModel() {
        if (showKeyboard == null){
            showKeyboard = new MutableLiveData<>();
            showKeyboard.setValue(true);
        }
    }

    public void setShowKeyboard(Boolean ShowKeyboard) {
        // setValue has to run on the main thread, and a null argument is stored and delivered to
        // observers as is.
        showKeyboard.setValue(ShowKeyboard);
    }

    public LiveData<Boolean> getShowKeyboard() {
        return showKeyboard;
    }

}
