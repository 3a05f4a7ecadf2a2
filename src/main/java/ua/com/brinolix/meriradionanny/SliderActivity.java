package ua.com.brinolix.meriradionanny;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.resources.SmsHelper;
import ua.com.brinolix.meriradionanny.free.R;

/**
 * The first-run tutorial. MainActivity opens it until "isTutorPassed" is stored.
 */
public class SliderActivity extends AppCompatActivity implements SetupPagerAdapter.SetupListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new SetupPagerAdapter(this,
                new int[] {R.layout.slide_welcome, R.layout.slide_app_setup, R.layout.slide_dnd_setup},
                this));
        Button doneButton = findViewById(R.id.btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor =
                        getSharedPreferences(FeatureSettings.prefsName, MODE_PRIVATE).edit();
                editor.putBoolean("isTutorPassed", true);
                editor.apply();
                finish();
            }
        });
    }

    @Override
    public void onAppSetupRequested() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void onDndSetupRequested() {
        SmsHelper.openNotificationPolicySettings(this);
    }
}
