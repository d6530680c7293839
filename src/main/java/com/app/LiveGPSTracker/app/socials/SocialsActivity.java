/*
 * Shows one switch per social and keeps the saved link list in step with those switches. onCreate
 * turns on each switch whose social id is already among the stored links. After that, any toggle
 * rebuilds the whole list from all switches and stores it in place of the old one.
 */
package com.app.LiveGPSTracker.app.socials;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.socials.linkclasses.SocialLink;

import java.util.ArrayList;

/**
 * The socials settings: VK, Instagram and Facebook, each switched on or off.
 */
public class SocialsActivity extends AppCompatActivity {
    /**
     * Index i means the same social here, in switchIds and in switches, so the three arrays must
     * keep the same order.
     */
    private static final int[] SOCIAL_IDS = {SocialsApi.VK, SocialsApi.INSTAGRAM, SocialsApi.FACEBOOK};
    private final CompoundButton[] switches = new CompoundButton[SOCIAL_IDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.socials_activity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        setTitle(R.string.socials_title);

        int[] switchIds = {R.id.vk_switch, R.id.instagram_switch, R.id.facebook_switch};
        ArrayList<SocialLink> links = SocialsApi.getSocialLinks(this);
        for (int i = 0; i < SOCIAL_IDS.length; i++) {
            switches[i] = (CompoundButton) findViewById(switchIds[i]);
            // contains goes through SocialLink.equals, which compares only the social id, so a
            // link with an empty name still matches a stored link of the same social.
            switches[i].setChecked(links.contains(new SocialLink(SOCIAL_IDS[i], "")));
            switches[i].setOnCheckedChangeListener((button, checked) -> saveLinks());
        }
    }

    private void saveLinks() {
        ArrayList<SocialLink> links = new ArrayList<>();
        for (int i = 0; i < SOCIAL_IDS.length; i++) {
            if (switches[i].isChecked()) {
                // The switch's label becomes the link name, and the new link's post id starts at
                // 0.
                links.add(new SocialLink(SOCIAL_IDS[i], switches[i].getText().toString()));
            }
        }
        SocialsApi.setSocialLinks(this, links);
    }
}
