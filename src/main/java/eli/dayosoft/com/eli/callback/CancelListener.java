package eli.dayosoft.com.eli.callback;

/**
 * A deferred action. MainActivity.withStoragePermission calls onCancel as the go-ahead once the
 * storage permissions are granted.
 */
public interface CancelListener {
    void onCancel();
}
