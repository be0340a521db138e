/*
 * Wraps short toasts for one context. All five public methods show the same plain toast, so
 * success, error, warning, info and confusing messages look alike. Call them from a thread with a
 * Looper, such as the main thread.
 */
package telritix.soft.dev.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private final Context context;

    public ToastUtil(Context context) {
        this.context = context;
    }

    private void show(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showSuccessToast(String message) {
        show(message);
    }

    public void showErrorToast(String message) {
        show(message);
    }

    public void showWarningToast(String message) {
        show(message);
    }

    public void showInfoToast(String message) {
        show(message);
    }

    public void showConfusingToast(String message) {
        show(message);
    }
}
