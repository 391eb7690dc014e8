/*
 * Builds the About screen: onCreate inflates the layout, reads the IHMain instance from the
 * application object and then configures each row from it. Depending on the resource ids and flags
 * main returns, it shows or hides the second website, changelog, social, rate and license rows.
 * Click listeners hand off to the private helpers, and each helper either starts another activity
 * through an Intent or shows a dialog: sharing text, opening the follow and store URIs, and
 * listing dependencies from parallel arrays. shareApp and followTwitter read main, so they rely on
 * onCreate having assigned it. Where the code checks a resource id from main, a value of 0 or less
 * means the item is absent.
 */
package com.galnono.common.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.galnono.common.EulaDialog;
import com.galnono.common.ChangeLog;
import com.galnono.common.IHUtils;
import com.galnono.common.NewsletterDialog;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

/**
 * About screen.
 *
 * See activity_about.xml for content.
 */
public class AboutActivity extends BaseActivity {

    /**
     * Application-wide IHMain, assigned in onCreate; it supplies the resource ids, links and
     * feature flags that decide which rows are shown.
     */
    private IHMain main;
    /**
     * Counts logo taps and is never reset, so the 14th tap calls showDeveloperMode and so does
     * every tap after it (15th, 16th, ...).
     */
    private int tapCount = 0;

    //#############################
    //### Private methods
    //#############################

    /**
     * Share the application on other apps.
     */
    private void shareApp() {
        // Plain-text send intent whose subject and body are string resources chosen by main.
        // Wrapping it in a chooser makes the system list the matching apps under the share title.
        final Intent mess = new Intent(Intent.ACTION_SEND);
        mess.setType("text/plain");
        mess.putExtra(Intent.EXTRA_SUBJECT, getString(main.aboutScreen_getShareSubjectResource()));
        mess.putExtra(Intent.EXTRA_TEXT, getString(main.aboutScreen_getShareContentResource()));
        startActivity(Intent.createChooser(mess, getString(R.string.msg_share_title)));
    }

    /**
     * Open the browser to follow us on twitter.
     */
    private void followTwitter() {
        // The account name from main's resource is appended as is as the screen_name query value,
        // so it must be a bare name that needs no escaping.
        final String twitterGoURI = "https://twitter.com/intent/follow?original_referer=AndroidApp&screen_name="
                + getString(main.aboutScreen_getTwitterAccountResource());
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterGoURI));
        startActivity(browserIntent);
    }

    /**
     * Open the browser to follow us on facebook.
     */
    private void followFacebook() {
        // Fixed page URI; unlike the share and follow helpers, this one takes nothing from main.
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapp/"));
        startActivity(browserIntent);
    }

    /**
     * Link to google play for users to rate this app.
     */
    private void rateApp() {
        // The store URI is built from this app's own package name, so the link follows whatever
        // package the app is built as.
        String packageName = this.getPackageName();
        final Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
        startActivity(rate);
    }

    /**
     * Display the dependencies screen.
     */
    private void showDependencies() {
        // dep_name seeds the adapter only to fix the row count and positions. getView then fills
        // the name, license and icon from dep_name, dep_license and dep_icon at the same index,
        // and the click handler reads dep_url at that index, so all four arrays must stay in the
        // same order.
        final ArrayAdapter<Object> foldeAdapter = new ArrayAdapter<Object>(
                this,
                R.layout.dep_selectlist,
                android.R.id.text1,
                getResources().getStringArray(R.array.dep_name)
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                final TextView textName = v.findViewById(android.R.id.text1);
                final TextView textLic = v.findViewById(android.R.id.text2);
                final ImageView imageV = v.findViewById(android.R.id.icon);
                // Obtained for each row and recycled before returning, so no TypedArray is held
                // between calls. The recycle sits outside the try, so it also runs when filling
                // the row fails.
                final TypedArray icons = getResources().obtainTypedArray(R.array.dep_icon);

                // Any failure here, such as an index missing from one of the parallel arrays, is
                // logged. The row is still returned with whatever was set before the failure.
                try {
                    textName.setText(getResources().getStringArray(R.array.dep_name)[position]);
                    textLic.setText(getResources().getStringArray(R.array.dep_license)[position]);
                    // -1 is the fallback returned when the icon entry has no resource id.
                    imageV.setImageResource(icons.getResourceId(position, -1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                icons.recycle();
                return v;
            }
        };

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.button_dependencies)
                .setAdapter(foldeAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row position; it selects the URL at the same index
                        // in dep_url.
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getStringArray(R.array.dep_url)[which]));
                        startActivity(browserIntent);
                    }
                })
                .setNegativeButton(R.string.menu_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        IHUtils.showDialog(builder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        final Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow behaves exactly like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        this.mKioskAllowBack = true;

        // Must run before any main.* call below. The cast requires the application object to be an
        // GalnoNoApplication.
        main = ((GalnoNoApplication) this.getApplicationContext()).getIhMain();

        setTitle(R.string.menu_about);

        final ImageView logo = findViewById(R.id.imageView1);
        logo.setImageResource(main.aboutScreen_getImageResource());
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapCount++;
                if (tapCount >= 14) {
                    main.showDeveloperMode(AboutActivity.this);
                }
            }
        });

        final TextView web1 = findViewById(R.id.website1);
        web1.setText(main.aboutScreen_getWebsite1Resource());

        final TextView web2 = findViewById(R.id.website2);
        // The second website is optional. main returns 0 or less when there is none, and the view
        // is then removed with GONE instead of being left empty.
        if (main.aboutScreen_getWebsite2Resource() > 0)
            web2.setText(main.aboutScreen_getWebsite2Resource());
        else
            web2.setVisibility(View.GONE);

        if (!main.aboutScreen_showNewsLetter())
                ((TableRow)findViewById(R.id.tableRowNewsLetter)).setVisibility(View.GONE);
            TextView textNews = findViewById(R.id.textViewNewsLetter);
            textNews.setText("Newsletter");
            Button btnNews = findViewById(R.id.button_NewsLetter);
            btnNews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsletterDialog nd = new NewsletterDialog(AboutActivity.this);
                    nd.show();
                }
            });


        final ChangeLog changeLog = new ChangeLog(this);
        final TextView version = findViewById(R.id.app_version_text);
        // Shows the version name read through ChangeLog, followed by a fixed second line.
        version.setText(changeLog.getAppVersion() + "\nRelease by Jane Roe");


        final Button viewChangeLogButton = findViewById(R.id.button_viewChangeLog);
        // When the changelog is disabled, the button is removed. Otherwise each click builds a
        // fresh full-changelog dialog from the same ChangeLog instance.
        if (main.isChangelogEnabled()) {
            viewChangeLogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeLog.showFullChangeLog().show();
                }
            });
        } else {
            viewChangeLogButton.setVisibility(View.GONE);
        }

        // Social
        if ((main.aboutScreen_getShareSubjectResource() > 0 || main.aboutScreen_getTwitterAccountResource() > 0)
                && main.displaySocialInAbout()) {
            // The social row appears when share or follow has a resource and main allows social,
            // and each button is then handled on its own. For example, a share id of 0 with a
            // follow id above 0 shows the row with only follow active and share hidden.
            ImageButton shareButton = findViewById(R.id.button_share);
            // findViewById returns null when the layout lacks this id, so each social button is
            // optional.
            if (shareButton != null) {
                if (main.aboutScreen_getShareSubjectResource() > 0) {
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            shareApp();
                        }
                    });
                } else {
                    shareButton.setVisibility(View.GONE);
                }
            }

            ImageButton followButton = findViewById(R.id.button_follow);
            if (followButton != null) {
                if (main.aboutScreen_getTwitterAccountResource() > 0) {
                    followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            followTwitter();
                        }
                    });
                } else {
                    followButton.setVisibility(View.GONE);
                }
            }

            // The fixed-page button and the three link buttons have no resource check; they are
            // wired whenever they exist in the layout.
            ImageButton followFacebook = findViewById(R.id.button_follow_fb);
            if (followFacebook != null) {
                followFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        followFacebook();
                    }
                });
            }

            ImageButton link1Button = findViewById(R.id.button_link1);
            if (link1Button != null) {
                link1Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The link is read from main on each click, not when the listener is set
                        // up.
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(main.aboutScreen_getOtherLink1()));
                        startActivity(browserIntent);
                    }
                });
            }

            ImageButton link2Button = findViewById(R.id.button_link2);
            if (link2Button != null) {
                link2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(main.aboutScreen_getOtherLink2()));
                        startActivity(browserIntent);
                    }
                });
            }

            ImageButton link3Button = findViewById(R.id.button_link3);
            if (link3Button != null) {
                link3Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(main.aboutScreen_getOtherLink3()));
                        startActivity(browserIntent);
                    }
                });
            }

        } else {
            // Neither share nor follow is configured, or main turns social off, so the whole row
            // is removed. tableRow_social is not null-checked, so the layout must contain it.
            final TableRow tableRowSocial = findViewById(R.id.tableRow_social);
            tableRowSocial.setVisibility(View.GONE);
        }
        final Button button_rate = findViewById(R.id.button_rate);
        if (button_rate != null) {
            // main decides whether the rate button is wired or removed; the null check covers
            // layouts without it.
            if (main.aboutScreen_showRateLink()) {
                button_rate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        rateApp();
                    }
                });
            } else {
                button_rate.setVisibility(View.GONE);
            }
        }

        final TextView debugId = findViewById(R.id.debugid);
        if (debugId != null) {
            // Shows the stored debugid preference, or the literal text unknown when none has been
            // saved.
            debugId.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("debugid", "unknown"));
        }

        // This button is not null-checked, so the layout must contain it.
        final Button button_dependencies = findViewById(R.id.button_dependencies);
        button_dependencies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDependencies();
            }
        });

        // Hide the license row when there is no EULA resource.
        if (main.licencePopup_getEulaRawResource() > 0) {
            final Button button_license = findViewById(R.id.button_license);
            button_license.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    EulaDialog.showEulaReadOnly(AboutActivity.this);
                }
            });
        } else {
            // tableRow_Licence is looked up without a null check, so the layout must contain it
            // whenever no EULA resource is configured.
            final TableRow tableRow_Licence = findViewById(R.id.tableRow_Licence);
            tableRow_Licence.setVisibility(View.GONE);
        }

        Bundle extras = getIntent().getExtras();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
