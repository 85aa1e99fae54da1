/*
 * Reads the microphone as 8 kHz mono 16-bit PCM on its own thread and shows a loudness figure in a
 * progress dialog. It keeps reading until pause() clears the run flag, then stops recording.
 */
package com.briritra.app.logic;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecorderThread extends Thread {
	private AudioRecord audioRecord;
	private int bufferSize;
	private static int SAMPLE_RATE_IN_HZ = 8000;
	private ProgressDialog volumeDialog;
	private Context context;
	/**
	 * volatile so that the loop sees the change when pause() is called from another thread.
	 */
	private volatile boolean isRun = false;
	
	public RecorderThread(Context context, ProgressDialog volumeDialog){
		this.volumeDialog = volumeDialog;
		this.context = context;
		this.bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	public void run() {
		super.run();
		
		this.audioRecord.startRecording();
		byte[] buffer = new byte[bufferSize];
		isRun = true;
		while(isRun) {
			int r = this.audioRecord.read(buffer, 0, bufferSize);
			int v = 0;
			for (int i = 0; i < buffer.length; i++) {
				v += (buffer[i] * buffer[i]);
			}
			// 平方和除以数据总长度，得到音量大小。
			 Float voice = (v / (float)r);
			 // Levels up to 2800 show as zero; above that, every 6 units add one step, so 3400
			 // gives (3400-2800)/6 = 100.
			 if(voice>2800){
				 int voiceProgress =  (int) ((voice-2800)/6);
				 volumeDialog.setProgress(voiceProgress);
			 }else{
				 volumeDialog.setProgress(0);
			 }
		}
		System.out.println("here");
		this.audioRecord.stop();
	}
	
	public void pause(){
		this.isRun = false;
		System.out.println("in pause");
	}
	@Override
	public void start(){
		// The thread is only started while the loop is not marked as running.
		if(!isRun){
			super.start();
		}
			
	}

}
