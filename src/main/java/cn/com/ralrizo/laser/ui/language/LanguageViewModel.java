/*
 * Same shape as GuideViewModel: a MutableLiveData<String> set to a fixed string in the constructor
 * and returned as LiveData by getText.
 */
package cn.com.ralrizo.laser.ui.language;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class LanguageViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public LanguageViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
