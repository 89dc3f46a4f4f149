/*
 * Records microphone audio as AMR narrowband into a file under external storage. start builds and
 * prepares a fresh MediaRecorder, getAmplitude polls it while recording, and stop releases it so
 * that start can run again.
 */
package com.cn.renmeto;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * AMR录音到SD卡上的文件（路径相对SD卡根目录）
 */
public class AudioRecorder {

	private final File file;
	private MediaRecorder recorder;

	public AudioRecorder(String path) {
		file = new File(Environment.getExternalStorageDirectory(), path);
	}

	public void start() throws IOException {
		// Creates any missing parent folders so that prepare can open a new path.
		file.getParentFile().mkdirs();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(file.getAbsolutePath());
		// MediaRecorder requires source, format, encoder and output file to be set before prepare,
		// in this order.
		recorder.prepare();
		recorder.start();
	}

	/**
	 * 停止并释放；可重复调用。录音过短（无有效数据）时抛出IOException
	 */
	public void stop() throws IOException {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			throw new IOException(e);
		} finally {
			// Runs in finally so the recorder is freed even when stop fails. Nulling it makes
			// later stop calls return at once.
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * 上次取值以来的最大振幅 0-32767
	 */
	public double getAmplitude() {
		return recorder == null ? 0 : recorder.getMaxAmplitude();
	}
}
