/*
 * Copies an SMS verification code into the EditText given at construction, scanning each message
 * in the broadcast for a standalone four-digit number.
 */
package com.briritra.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PengyouRegisterReceiver extends BroadcastReceiver {

	private EditText codeText;

	public PengyouRegisterReceiver(EditText codeText, Button button) {
		this.codeText = codeText;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			// The lookarounds forbid neighbouring digits, so "12345" yields nothing while "code
			// 1234." yields 1234.
			Matcher matcher = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)").matcher(sms.getMessageBody());
			if (matcher.find()) {
				codeText.setText(matcher.group());
				// Stops at the first match, so later messages never overwrite it.
				return;
			}
		}
	}
}
