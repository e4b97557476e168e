/*
 * Shows the guide screen: its single button starts NavMainActivity with a boolean extra that
 * requests the guide. The host's action-bar custom view gets this screen's title in onAttach, and
 * its back button is made visible in onResume.
 */
package cn.com.ralrizo.laser.ui.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import cn.com.ralrizo.laser.NavMainActivity;
import cn.com.ralrizo.laser.R;

public class GuideFragment extends Fragment {

    private GuideViewModel mGuideViewModel;

    // 跳转到主界面时，请求显示引导的标志KEY
    public static final String FLAG_SHOW_GUIDE = "flag_show_guide";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mGuideViewModel =
                ViewModelProviders.of(this).get(GuideViewModel.class);
        return inflater.inflate(R.layout.fragment_guide, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_guide).setOnClickListener(v -> {
            showGuide();
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity whose support action bar has a custom view
        // containing tv_title. Otherwise the cast throws ClassCastException or the chained calls
        // throw NullPointerException.
        TextView tv_title = ((AppCompatActivity) context).getSupportActionBar().getCustomView().findViewById(R.id.tv_title);
        tv_title.setText(R.string.nav_main_guide);
    }

    @Override
    public void onResume() {
        // The back button is re-shown on every resume because HomeFragment hides it in its own
        // onResume.
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.btn_drawer_back).setVisibility(View.VISIBLE);
    }

    private void showGuide() {
        Intent intent = new Intent(getActivity(), NavMainActivity.class);
        // Only the boolean extra is attached here, with no intent flags, unlike the restart in
        // LanguageFragment.changeLanguage.
        intent.putExtra(FLAG_SHOW_GUIDE, true);
        startActivity(intent);
    }

}
