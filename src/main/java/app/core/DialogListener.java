package app.core;

/** Receives the result of an InputForm under the request id it was opened with. */
public interface DialogListener {
    /** button is InputForm.ACTION_OK or ACTION_CANCEL; value is the field's text, or "". */
    void onDialogResult(int requestId, int button, String value);
}
