/*
 * Fills an information screen with the app version read through ManifestUtil, the device's Android
 * release, the stored user's name and a fixed contact phone number. Everything is loaded once in
 * onCreate. The only later action is tapping the site image, which opens the site address in a
 * browser.
 */
package com.alteren.osmobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.ManifestUtil;

/**
 * Screen that shows aplication details and contact information.
 */
public class AboutActivity extends BaseActivityAlteRen {

    /**
     * Scheme prefix that goToUrl puts in front of SITE_URL, so that Uri.parse gets a full address
     * a browser can open.
     */
    private static final String SITE_URL_COMPLEMENT = "http://";
    private static final String SITE_URL = "vendor-site.example";
    private static final String CONTACT_PHONE = "+00 00 0000 0000";
    private final static String TEL_STRING_PARSE = "tel:";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        TextView textViewVersion = (TextView) findViewById(R.id.text_view_version);
        TextView textViewOSVersion = (TextView) findViewById(R.id.text_view_version_operating_system);
        ImageView imageViewSite = (ImageView) findViewById(R.id.image_view_prime);
        TextView textViewUsuario = (TextView) findViewById(R.id.text_view_user);
        String versaoSO = Build.VERSION.RELEASE;

        textViewVersion.setText(getVersion());
        textViewOSVersion.setText(versaoSO);
        Authentication authentication = getCurrentAuthentication();
        // Shows the main login when the stored authentication is the default one, and the
        // secondary user name otherwise.
        textViewUsuario
                .setText(authentication.isAuthDefault() ? authentication.getUserLogin() : authentication.getUserSecondary());

        TextView textViewPhone = (TextView) findViewById(R.id.text_view_phone_number);

        textViewPhone.setText(CONTACT_PHONE);

        // Only the image is clickable, and tapping it hands the combined address to whatever app
        // handles ACTION_VIEW.
        imageViewSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToUrl();
            }
        });
    }



    private Authentication getCurrentAuthentication() {
        return RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication();
    }

    private String getVersion() {
        return  ManifestUtil.getAppVersion(this);
    }

    private void goToUrl() {
        // The address is built by plain concatenation of the scheme and host constants, with no
        // path or query added.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL_COMPLEMENT + SITE_URL));
        startActivity(browserIntent);
    }
}
