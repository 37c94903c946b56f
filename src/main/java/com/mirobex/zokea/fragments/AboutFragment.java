/*
 * Builds the about screen at runtime: updateUI sets up the toolbar for the device type, then
 * assembles an AboutView with links, share actions, feedback and help entries and adds it to
 * aboutContent. None of the five fields is set in this class; newInstance returns the
 * AboutFragment_ subclass, which fills the prefs and services in onCreate and the two views once
 * the layout exists, then calls updateUI. updateUI therefore depends on every field being set
 * before it runs, and it needs a MainActivity host on phones and for the Snackbar.
 */
package com.mirobex.zokea.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.material.snackbar.Snackbar;
import com.vansuita.materialabout.builder.AboutBuilder;
import com.vansuita.materialabout.views.AboutView;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.services.RemoteDatabaseService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

public class AboutFragment extends Fragment{

    /**
     * Receives the finished AboutView; the subclass looks it up from R.id.about_content after the
     * view is created.
     */
    FrameLayout aboutContent;

    Toolbar toolbar;

    UtilsService utilsService;

    RemoteDatabaseService remoteDatabaseService;

    Prefs_ prefs;

    /**
     * Returns the AboutFragment_ subclass so the fields get filled; the argument bundle stays
     * empty because this screen takes no parameters.
     */
    public static AboutFragment newInstance(){
        AboutFragment fragment = new AboutFragment_();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AboutFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void updateUI(){

        // On phones the host activity adopts this toolbar; on tablets it is hidden instead, and
        // the cast in the phone branch assumes the host is MainActivity.
        if(!utilsService.isTablet(getActivity())) {
            ((MainActivity) getActivity()).updateToolbar(toolbar);
        }else{
            toolbar.setVisibility(View.GONE);
        }

        // Built before the about view so the share action can launch it, with REQUEST_INVITE.
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invite_title))
                .setMessage(getString(R.string.invite_message))
                .setEmailSubject(getString(R.string.invite_subject))
                .setEmailHtmlContent(getString(R.string.email_invite_template))
                .build();


        // The four link columns match the four link entries added below: tienda suggestion,
        // novedades, email and the Play Store page.
        AboutView view = AboutBuilder.with(getActivity())
                .setAppIcon(R.mipmap.ic_launcher)
                .setAppName(R.string.app_name)
                .setPhoto(R.drawable.logo_z)
                .setCover(R.mipmap.profile_cover)
                .setLinksAnimated(true)
                .setDividerDashGap(13)
                .setName("Zokea")
                .setSubTitle(getString(R.string.about_subtitle))
                .setLinksColumnsCount(4)
                .addLink(R.mipmap.ads, R.string.about_sugerir_tienda, view1 -> {
                        // The input accepts 3 to 64 characters, with the range counter drawn in
                        // orange; the hint is the tienda-name string and the prefill is null, so
                        // the field starts empty.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.about_sugerir_tienda)
                                .inputRangeRes(3, 64, R.color.orange)
                                .content(R.string.about_sugerir_tienda_content)
                                .inputType(InputType.TYPE_CLASS_TEXT)
                                .input(
                                        getString(R.string.about_nombre_tienda),null,(dialog1,sugerido) -> {
                                    // The typed CharSequence is converted to a String before it is
                                    // written; the dialog then closes and a Snackbar anchored on
                                    // the activity's navigationView confirms the suggestion.
                                    remoteDatabaseService.writeSuegerenciaTienda(sugerido.toString());
                                    dialog1.dismiss();
                                    Snackbar.make(((MainActivity) getActivity()).navigationView, R.string.about_sugerir_hecho,Snackbar.LENGTH_LONG).show();
                                })
                                .neutralText(R.string.cerrar)
                                .onNeutral( (dialog, which) -> {
                                    // The neutral button only closes the dialog, so nothing is
                                    // written remotely on this path.
                                    dialog.dismiss();
                                })
                                .show();

                })
                .addLink(R.mipmap.changelog, R.string.about_novedades, view1 -> {
                    // Shows the novedades dialog with the flag set to true.
                    utilsService.showDialogNovedades(getActivity(),true);
                })
                .addEmailLink(prefs.contactMail().get(),getString(R.string.about_email_asunto),"")
                .addLink(R.mipmap.google_play_store, "Zokea en Google Play", "https://play.google.com/store/apps/details?id=com.example.app")
                .setVersionNameAsAppSubTitle()
                .addShareAction(R.string.app_name)
                    .addAction(R.mipmap.google, getString(R.string.about_compartir_sms),
                            view1 -> AboutFragment.this.startActivityForResult(intent, MainActivity.REQUEST_INVITE))
                    .addAction(R.mipmap.website,getString(R.string.about_compartir_web),
                            "http://app.example")
                .setActionsColumnsCount(2)
                .addFeedbackAction(prefs.contactMail().get(),getString(R.string.about_feedback),"")
                .addHelpAction(utilsService.getIntentTutorial(getActivity(),Constantes.TUTORIAL_GROBAL,null))
                .setShowAsCard(false)
                .setWrapScrollView(true)
                .build();

        // addView appends rather than replaces, so each updateUI call adds another AboutView to
        // the container.
        aboutContent.addView(view);

    }

}
