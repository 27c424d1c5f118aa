/* Stand-in for QQ's SDK (see Tencent.java): the listener of a QQ sign-in. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
