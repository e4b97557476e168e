/*
 * Holds a single LiveData string for the wifi screen, seeded with fixed text on creation; getText
 * exposes it read-only.
 */
package cn.com.ralrizo.laser.ui.wifi;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class WifiViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public WifiViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
