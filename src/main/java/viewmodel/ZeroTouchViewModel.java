package viewmodel;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

/**
 * Keeps the zero-touch screen's state (enrolling, or the error shown) across recreation, so the
 * screen is restored instead of starting a second enrollment.
 */
public class ZeroTouchViewModel extends ViewModel {
    private static final String KEY_ENROLLING = "enrolling";
    private static final String KEY_ERROR_MESSAGE = "error_message";

    private final SavedStateHandle state;

    public ZeroTouchViewModel(SavedStateHandle state) {
        this.state = state;
    }

    public boolean hasState() {
        return state.contains(KEY_ENROLLING);
    }

    public boolean isEnrolling() {
        Boolean enrolling = state.get(KEY_ENROLLING);
        return enrolling != null && enrolling;
    }

    public void setEnrolling(boolean enrolling) {
        state.set(KEY_ENROLLING, enrolling);
    }

    public CharSequence getErrorMessage() {
        return state.get(KEY_ERROR_MESSAGE);
    }

    public void setErrorMessage(CharSequence message) {
        state.set(KEY_ERROR_MESSAGE, message);
    }
}
