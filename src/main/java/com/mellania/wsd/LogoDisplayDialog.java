/*
 * Displays the bitmap in MainMenu.logo, stretched, fading in from transparent to opaque over five
 * seconds. When the fade ends, or when Back is pressed, it calls MainMenu.blankDialogDismiss and
 * then finishes.
 */
package com.mellania.wsd;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

public class LogoDisplayDialog extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.dialog_logo_display);
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setImageBitmap(MainMenu.logo);
		// FIT_XY stretches the logo to the view's bounds, ignoring its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		AlphaAnimation ani = new AlphaAnimation(0, 1);
		ani.setDuration(5000);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				MainMenu.blankDialogDismiss();
				finish();
			}
		});
		imageView.setAnimation(ani);
		
		Button btnDismiss = (Button) findViewById(R.id.buttonDismiss);
		// With the button hidden, the end of the fade and Back are the only ways to close this
		// screen.
		btnDismiss.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the blank dialog behind the logo as well, as the end of the fade does.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			MainMenu.blankDialogDismiss();
			this.finish();
			// Returning true marks the key as handled without passing it on to the superclass.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
