/*
 * Plays MIDI tracks from byte arrays that load places in Resources.midiData, through one MMAPI
 * Player held in a static field. play builds a new player only when none exists or the track
 * changes; while disabled it just records the requested track. stop halts, closes and drops the
 * player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

	public static boolean enabled = false;
	private static int track;
	private static Player player;

	/**
	 * errorLevel is ignored; only the message is forwarded.
	 */
	public static final void logMessage(String msg, byte errorLevel) {
		Resources.log(msg);
	}

	/**
	 * 读入 count 首 MIDI 乐曲到 Resources.midiData；文件中每首为 int 长度 + 该长度的字节。
	 */
	public static final void load(String path, byte count) {
		Resources.midiData = new byte[count][];
		// On failure, entries not yet read stay null and the path is logged.
		try {
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
			for (int i = 0; i < count; i++) {
				Resources.midiData[i] = new byte[in.readInt()];
				in.readFully(Resources.midiData[i]);
			}
			in.close();
		} catch (Exception e) {
			logMessage("乐曲载入失败: " + path, (byte) 1);
		}
	}

	public static final int getTrack() {
		return track;
	}

	public static final void play(int trackIndex, int repeat) {
		// While disabled, only the track number is recorded, so getTrack still reports it.
		if (!enabled) {
			track = trackIndex;
			return;
		} else if (trackIndex < 0) {
			return;
		}
		// Closes any old player before creating the new one; the player is realized before
		// setLoopCount, where -1 loops without end.
		if (player == null || track != trackIndex) {
			stop();
			track = trackIndex;
			ByteArrayInputStream midiStream = new ByteArrayInputStream(Resources.midiData[trackIndex],
				0, Resources.midiData[trackIndex].length);
			try {
				player = Manager.createPlayer(midiStream, "audio/midi");
				player.realize();
				player.setLoopCount(repeat);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		} else if (player.getState() == Player.STARTED) {
			return;
		}
		try {
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void stop() {
		try {
			if (player == null) {
				return;
			} else if (player.getState() == Player.STARTED) {
				player.stop();
			}
			player.close();
			player = null;
			// Asks the VM to reclaim the closed player's memory.
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
