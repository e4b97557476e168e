/*
 * Exposes the installed version name and code as LiveData for the version screen, each read from
 * APKVersionCodeUtils when its getter is called.
 */
package cn.com.ralrizo.laser.ui.version;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cn.com.ralrizo.laser.utils.APKVersionCodeUtils;

public class VersionViewModel extends ViewModel {
    private MutableLiveData<String> mText;

    private MutableLiveData<Integer> mVersionCode;

    public VersionViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
        mVersionCode = new MutableLiveData<>();
        mVersionCode.setValue(0);
    }

    /**
     * Each call reads the name again, sets it with setValue, and returns the same LiveData,
     * replacing the constructor's placeholder. setValue must be called on the main thread.
     */
    public MutableLiveData<String> getVerName(Context con) {
        mText.setValue(APKVersionCodeUtils.getVerName(con));
        return mText;
    }

    /**
     * Same pattern for the code, which replaces the initial 0.
     */
    public MutableLiveData<Integer> getVerCode(Context con) {
        mVersionCode.setValue(APKVersionCodeUtils.getVersionCode(con));

        return mVersionCode;
    }
}
