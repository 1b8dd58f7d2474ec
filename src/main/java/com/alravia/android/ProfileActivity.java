/*
 * Shows the signed-in taxi's profile from the data WTService holds: name, contact, license, car,
 * address and billing details. The profile and fleet photos are loaded in background tasks. With
 * no taxi data the screen closes at once. The options menu opens the service history, opens the
 * password page in a browser, or closes with RESULT_CLOSE_SESSION for the caller.
 */
package com.alravia.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alravia.android.bean.AddressBean;
import com.alravia.android.bean.BillingBean;
import com.alravia.android.bean.BusinessBean;
import com.alravia.android.bean.CarBean;
import com.alravia.android.bean.TaxiBean;
import com.alravia.android.photo.PhotoAsyncTask;
import com.alravia.android.photo.PhotoBusinessAsyncTask;
import com.alravia.android.service.WTService;

public class ProfileActivity extends ActionBarActivity {

    // Result codes
    public static final int RESULT_CLOSE_SESSION = 0x00000001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        TaxiBean taxiBean = WTService.getTaxiBean();
        // finish does not stop onCreate, so the else is what keeps the views from being filled
        // without data.
        if (taxiBean == null) {
            this.finish();
        } else {
            BusinessBean businessBean = WTService.getBusinessBean();

            ImageView ivFleet = (ImageView) this.findViewById(R.id.aprofileIVfleet);
            // Without business data the fleet image keeps its layout visibility; with data but no
            // photo it is hidden.
            if (businessBean != null) {
                String fleetPhoto = businessBean.getPhoto();
                if (fleetPhoto != null) {
                    new PhotoBusinessAsyncTask(fleetPhoto, this).execute(ivFleet);
                } else {
                    ivFleet.setVisibility(View.GONE);
                }
            }

            ImageView ivPhoto = (ImageView) this.findViewById(R.id.aprofileIVphoto);
            TextView tvName = (TextView) this.findViewById(R.id.aprofileTVname);
            TextView tvMsisdn = (TextView) this.findViewById(R.id.aprofileTVmsisdn);
            TextView tvEmail = (TextView) this.findViewById(R.id.aprofileTVemail);
            TextView tvLicense = (TextView) this.findViewById(R.id.aprofileTVlicense);
            TextView tvPlate = (TextView) this.findViewById(R.id.aprofileTVplate);
            TextView tvBrand = (TextView) this.findViewById(R.id.aprofileTVbrand);
            TextView tvModel = (TextView) this.findViewById(R.id.aprofileTVmodel);
            TextView tvCreditCard = (TextView) this.findViewById(R.id.aprofileTVcreditcard);
            TextView tvEurotaxi = (TextView) this.findViewById(R.id.aprofileTVeurotaxi);

            TextView tvAddress = (TextView) this.findViewById(R.id.aprofileTVaddress);
            TextView tvAddressCity = (TextView) this.findViewById(R.id.aprofileTVaddresscity);
            TextView tvAddressPC = (TextView) this.findViewById(R.id.aprofileTVaddresspc);

            TextView tvBillingName = (TextView) this.findViewById(R.id.aprofileTVbillingname);
            TextView tvBillingAddress = (TextView) this.findViewById(R.id.aprofileTVbillingaddress);
            TextView tvCif = (TextView) this.findViewById(R.id.aprofileTVcif);
            TextView tvBankAccount = (TextView) this.findViewById(R.id.aprofileTVbankaccount);

            String photo = taxiBean.getPhoto();
            // The tag is set even when the photo is null, and the image view itself is handed to
            // the task to fill.
            ivPhoto.setTag(photo);
            if (photo != null) {
                new PhotoAsyncTask(photo,null, this).execute(ivPhoto);
            }

            tvName.setText(taxiBean.getName());
            // Labels are appended to, not replaced: the layout text stays in front and each value
            // follows a space, e.g. license 123 in city 7 adds " 123 (7)". A null value is
            // appended as the text null.
            tvLicense.append(" " + taxiBean.getLicense());
            tvLicense.append(" (");
            tvLicense.append(String.valueOf(taxiBean.getLicenseCity()));
            tvLicense.append(")");
            tvMsisdn.append(" " + taxiBean.getMsisdn());
            tvEmail.append(" " + taxiBean.getEmail());

            CarBean carBean = taxiBean.getCar();
            // Each nested section is filled only when present; otherwise its labels keep only the
            // layout text.
            if (carBean != null) {
                tvPlate.append(" " + carBean.getPlate());
                tvBrand.append(" " + carBean.getBrand());
                tvModel.append(" " + carBean.getModel());
                // Boolean flags are shown as the localized Yes or No strings.
                tvCreditCard.append(" " + getResources().getText(carBean.isCreditcard() ? R.string.Yes : R.string.No));
                tvEurotaxi.append(" " + getResources().getText(carBean.isEurotaxi() ? R.string.Yes : R.string.No));
            }

            AddressBean addressBean = taxiBean.getAddress();
            if (addressBean != null) {
                tvAddress.append(" " + addressBean.getStreet());
                tvAddressCity.append(" " + addressBean.getCity());
                tvAddressPC.append(" " + addressBean.getPostalCode());
            }

            BillingBean billingBean = taxiBean.getBilling();
            if (billingBean != null) {
                tvBillingName.append(" " + billingBean.getBillingName());
                tvBillingAddress.append(" " + billingBean.getBillingAddress());
                tvCif.append(" " + billingBean.getCif());
                tvBankAccount.append(" " + billingBean.getBankAccount());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_service_history:
                Intent intent = new Intent(this, ServiceHistoryActivity.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.menu_change_password:
                // Opens the password page in the browser and also finishes this screen, so
                // returning lands on the screen before the profile.
                Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.cabapp.example/taxi/mobile.html#t_change_password"));
                startActivity(intentUrl);
                this.finish();
                result = true;
                break;
            case R.id.menu_close_session:
                // The caller receives RESULT_CLOSE_SESSION only if it started this screen for a
                // result.
                this.setResult(RESULT_CLOSE_SESSION);
                this.finish();
                result = true;
                break;
            default:
                // Items not listed here go to the superclass, whose answer is returned unchanged.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
