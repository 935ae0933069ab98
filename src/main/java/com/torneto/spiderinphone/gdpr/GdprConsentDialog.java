/*
 * Full-screen, non-cancelable two-button dialog whose texts and click handlers are stored by
 * setters and applied to the views only in onCreate. Because Dialog runs onCreate on the first
 * show(), setPositiveButton, setNegativeButton and setMessages must be called before showing. A
 * button whose text is still null is hidden, and a null message leaves its view as the layout has
 * it.
 */
package com.torneto.spiderinphone.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torneto.spiderinphone.R;

public class GdprConsentDialog extends Dialog
{
	View.OnClickListener positiveListener;
	View.OnClickListener negativeListener;
	String positiveText, negativeText, message, bottomMessage;
    TextView messageView;
	
	public GdprConsentDialog(Activity activity) 
	{
		super(activity);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) 
	{
		this.negativeText = text;
		this.negativeListener = listener;
	}

	public void setPositiveButton(String text, View.OnClickListener listener) 
	{
		this.positiveText = text;
		this.positiveListener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		Window window = getWindow();
		// A transparent window background lets the custom layout supply the whole look, and the
		// MATCH_PARENT layout makes it cover the screen.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Back presses and outside taps cannot close it, so the user has to pick a button.
		setCancelable(false);
		Button okBtn = (Button)findViewById(R.id.dialog_btn_ok);
		if (positiveText != null)
		{
			okBtn.setText(positiveText);
			okBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Each button runs the caller's handler and then dismisses, so one tap both
					// answers and closes.
					positiveListener.onClick(v);
					dismiss();
				}
			});
		}
		else okBtn.setVisibility(View.GONE);
		Button cancelBtn = (Button)findViewById(R.id.dialog_btn_cancel);
		if (negativeText != null)
		{
			cancelBtn.setText(negativeText);
			cancelBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					negativeListener.onClick(v);
					dismiss();
				}
			});
			// The negative choice is underlined like a link, setting it apart from the main
			// button.
			cancelBtn.setPaintFlags(cancelBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		else cancelBtn.setVisibility(View.GONE);
		if (message != null) 
		{
            messageView = (TextView)findViewById(R.id.dialog_msg);
            // The main message is parsed as HTML and LinkMovementMethod makes its links tappable;
            // the bottom message is set as plain text.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setText(Html.fromHtml(message));
		}
		if (bottomMessage != null) ((TextView)findViewById(R.id.dialog_msg_bottom)).setText(bottomMessage);
	}
	public void setMessages(String message, String bottomMessage) 
	{
		this.message = message;
		this.bottomMessage = bottomMessage;
	}
}
