/*
 * Shows voice-control feedback in a popup, with an icon, a status text and a pulsing circle behind
 * the icon. Callers move it through states: startVoiceControl prompts, startListening starts the
 * looping pulse, and setControlSuccess or controlError stop it and show the outcome. stopListening
 * only stops the pulse. One click listener serves both the close button and the voice icon.
 */
package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quasavo.sentriapp.R;

public class VoiceControlPopupWindow extends PopupWindow {

    private Context mContext;

    private ImageView mVoiceIcon;
    private ImageView mVoiceAnim;
    private TextView mVoiceCtrlText;

    private AnimationSet mAnimation;

    public VoiceControlPopupWindow(Context context, int width, int height){
        // Inflated with no parent, so the popup size comes only from the width and height
        // arguments.
        super( LayoutInflater.from(context).inflate(R.layout.layout_voice_control_popup_screen,null), width, height );

        View view = getContentView();

        mVoiceIcon = (ImageView) view.findViewById( R.id.voice_icon );
        mVoiceAnim = (ImageView) view.findViewById( R.id.voice_icon_anim );
        mVoiceCtrlText = (TextView) view.findViewById( R.id.voice_control_text );

        setContentView(view);

        mContext = context;

        // Loaded with the application context. The cast requires the wave_scale resource's root to
        // be a set, or it throws ClassCastException.
        mAnimation = (AnimationSet ) AnimationUtils.loadAnimation(mContext.getApplicationContext(), R.anim.wave_scale);
    }


    public void startVoiceControl(){

        mVoiceIcon.setImageResource(R.drawable.ic_voice);
        mVoiceCtrlText.setText(R.string.voice_talk_to_me);

    }

    public void startListening(){

        mVoiceIcon.setImageResource(R.drawable.ic_voice);
        mVoiceCtrlText.setText(R.string.voice_listening);


        // The circle stays visible after stopListening, which only clears its animation.
        mVoiceAnim.setVisibility(View.VISIBLE);
        mVoiceAnim.setImageResource(R.drawable.circle);
        mVoiceAnim.setAnimation(mAnimation);

        // Infinite reverse repeat makes the circle grow and shrink until clearAnimation is called.
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        mAnimation.start();
    }

    public void stopListening() {
        mVoiceAnim.clearAnimation();
    }

    public void setControlSuccess( String cmdString, boolean isOn){

        mVoiceAnim.clearAnimation();
        mVoiceIcon.setImageResource(R.drawable.ic_voiceok);

        // Joins the command, the light_is text and on/off without added separators, so any spacing
        // must come from the string resources.
        StringBuffer voiceText = new StringBuffer();
        voiceText.append(cmdString);
        voiceText.append(mContext.getString(R.string.light_is));
        voiceText.append(mContext.getString(isOn? R.string.on: R.string.off));

        mVoiceCtrlText.setText(voiceText.toString());

    }

    public void controlError() {

        mVoiceAnim.clearAnimation();
        mVoiceIcon.setImageResource(R.drawable.btn_voic_selector);
        mVoiceCtrlText.setText(R.string.voice_failed);

    }


    /**
     * Both views get the same listener, so callers tell them apart by view id.
     */
    public void setOnClickListener(View.OnClickListener clickListener){
        View viewToSettingClickListener = getContentView();
        View closePanel = viewToSettingClickListener.findViewById(R.id.close_panel_btn);
        closePanel.setOnClickListener(clickListener);
        mVoiceIcon.setOnClickListener(clickListener);
    }

}
