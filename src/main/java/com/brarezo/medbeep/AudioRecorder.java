package com.brarezo.medbeep;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Records a voice note into a file on external storage and plays voice notes back.
 */
public class AudioRecorder {

	private static final String EXTENSION = ".3gp";

	private String path;
	private MediaRecorder recorder = null;
	private FileOutputStream output = null;
	private MediaPlayer player = null;

	/**
	 * path is either relative to external storage ("/media/1700000000000"), a path that start()
	 * returned before, or "" for a new note.
	 */
	public AudioRecorder(String path) {
		this.path = path;
	}

	/**
	 * Starts recording from the microphone and returns the file path being recorded to.
	 */
	public String start() throws IOException {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (path == null || path.length() == 0) {
			path = "/media/" + new Date().getTime();
		}
		if (!path.startsWith(root)) {
			path = root + path;
		}
		if (!path.endsWith(EXTENSION)) {
			path += EXTENSION;
		}

		File folder = new File(path).getParentFile();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}

		output = new FileOutputStream(path);
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(output.getFD());
		recorder.prepare();
		recorder.start();

		return path;
	}

	/**
	 * Ends the recording and keeps the file.
	 */
	public void stop() throws IOException {
		recorder.stop();
		recorder.release();
		recorder = null;
		output.close();
	}

	/**
	 * Plays the file at path; a file that is not there throws FileNotFoundException.
	 */
	public void playRecording(String path) throws IOException {
		FileInputStream input = new FileInputStream(path);
		try {
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setDataSource(input.getFD());
			player.prepare();
			player.start();
		} finally {
			input.close();
		}
	}

	/**
	 * The highest amplitude of the recording since the last call.
	 */
	public int getAmplitude() {
		return recorder == null ? 0 : recorder.getMaxAmplitude();
	}

	/**
	 * Length of the clip being played, in ms.
	 */
	public int getLength() {
		return player == null ? 0 : player.getDuration();
	}

	/**
	 * Playback position, in ms.
	 */
	public int getPosition() {
		return player == null ? 0 : player.getCurrentPosition();
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}
}
