/*
 * Shows a six-slide introduction with the AppIntro library. Each slide has a title, a description
 * and a screenshot from ResourceIds, and all share one background colour. Slides are added in
 * onCreate in display order. Both Done and Skip end the activity after the library's own handling.
 */
package com.galnono.common.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

public class TutorialActivity extends AppIntro {

    private IHMain ihMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the application object is a GalnoNoApplication.
        GalnoNoApplication app = (GalnoNoApplication) getApplicationContext();
        ihMain = app.getIhMain();

        // Slides appear in the order of the addSlide calls. Slide n takes tuto_title_n,
        // tuto_desciption_n and tuto_screenshot_n, for n from 1 to 6.
        SliderPage sliderPage0 = new SliderPage();
        sliderPage0.setTitle(getString(ResourceIds.StringIds.tuto_title_1));
        sliderPage0.setDescription(getString(ResourceIds.StringIds.tuto_desciption_1));
        sliderPage0.setImageDrawable(ResourceIds.DrawableIds.tuto_screenshot_1);

        // parseColor turns the "#RRGGBB" string into an opaque ARGB int. The same value is reused
        // for every slide background and for the bar, so they match.
        int myColor = Color.parseColor("#74cbe8");
        sliderPage0.setBgColor(myColor);
        // newInstance builds the page fragment from the SliderPage's settings at this point, so
        // each page must be fully set up before its addSlide call.
        addSlide(AppIntroFragment.newInstance(sliderPage0));

        SliderPage sliderPage1 = new SliderPage();
        sliderPage1.setTitle(getString(ResourceIds.StringIds.tuto_title_2));
        sliderPage1.setDescription(getString(ResourceIds.StringIds.tuto_desciption_2));
        sliderPage1.setImageDrawable(ResourceIds.DrawableIds.tuto_screenshot_2);
        sliderPage1.setBgColor(myColor);
        addSlide(AppIntroFragment.newInstance(sliderPage1));

        SliderPage sliderPage2 = new SliderPage();
        sliderPage2.setTitle(getString(ResourceIds.StringIds.tuto_title_3));
        sliderPage2.setDescription(getString(ResourceIds.StringIds.tuto_desciption_3));
        sliderPage2.setImageDrawable(ResourceIds.DrawableIds.tuto_screenshot_3);
        sliderPage2.setBgColor(myColor);
        addSlide(AppIntroFragment.newInstance(sliderPage2));

        SliderPage sliderPage3 = new SliderPage();
        sliderPage3.setTitle(getString(ResourceIds.StringIds.tuto_title_4));
        sliderPage3.setDescription(getString(ResourceIds.StringIds.tuto_desciption_4));
        sliderPage3.setImageDrawable(ResourceIds.DrawableIds.tuto_screenshot_4);
        sliderPage3.setBgColor(myColor);
        addSlide(AppIntroFragment.newInstance(sliderPage3));

        SliderPage sliderPage4 = new SliderPage();
        sliderPage4.setTitle(getString(ResourceIds.StringIds.tuto_title_5));
        sliderPage4.setDescription(getString(ResourceIds.StringIds.tuto_desciption_5));
        sliderPage4.setImageDrawable(ResourceIds.DrawableIds.tuto_screenshot_5);
        sliderPage4.setBgColor(myColor);
        addSlide(AppIntroFragment.newInstance(sliderPage4));

        SliderPage sliderPage5 = new SliderPage();
        sliderPage5.setTitle(getString(ResourceIds.StringIds.tuto_title_6));
        sliderPage5.setDescription(getString(ResourceIds.StringIds.tuto_desciption_6));
        sliderPage5.setImageDrawable(ResourceIds.DrawableIds.tuto_screenshot_6);
        sliderPage5.setBgColor(myColor);
        addSlide(AppIntroFragment.newInstance(sliderPage5));

        // Override bar/separator color.
        setBarColor(myColor);
        // A white separator keeps the line between the slides and the same-coloured bar visible.
        setSeparatorColor(Color.WHITE);

        // Hides the status bar for the whole tutorial.
        showStatusBar(false);
    }

    /**
     * Done on the last slide closes the tutorial and returns to whatever started it.
     */
    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skip exits the same way as Done, so both paths end the activity without recording
        // anything here.
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Only forwards to the library; slide changes trigger no extra behaviour here.
        super.onSlideChanged(oldFragment, newFragment);
    }

}
