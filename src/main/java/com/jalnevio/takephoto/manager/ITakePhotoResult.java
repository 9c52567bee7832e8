/*
 * Receives the outcome of a UTakePhoto request: file Uris on success, a TakeException on failure,
 * or a cancel.
 */
package com.jalnevio.takephoto.manager;

import android.net.Uri;

import com.jalnevio.takephoto.exception.TakeException;

import java.util.List;

/**
 * 拍照/选图的结果回调，都在主线程调用.
 */
public interface ITakePhotoResult {
    /** 成功：file:// 形式的Uri，getPath()即本地文件路径 */
    void takeSuccess(List<Uri> result);

    void takeFailure(TakeException ex);

    /** 用户取消了拍照或选图 */
    void takeCancel();
}
