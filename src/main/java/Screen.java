import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// The game's sound player on MMAPI: one music track and one effect. Where the
// host refuses a player (no sound device) the game goes on silently.
public final class Screen {

	/**
	 * -1 while no track plays. It is static, so every Screen shares it, and playMusic treats a
	 * track with this index as already playing.
	 */
	public static int currentSound = -1;
	private static final String[] musicFiles = { "/music0.mid" };
	private static final String[] effectFiles = { "/effect0.mid" };
	private final Player[] music = new Player[musicFiles.length];
	private final Player[] effects = new Player[effectFiles.length];
	private PlayerListener listener;
	private boolean musicOn = true;
	private boolean effectsOn = true;

	/**
	 * Call before load. Only the players that load makes after this get the listener, and effects
	 * never get it.
	 */
	public void attach(Progress progress) {
		listener = progress;
	}

	public void load() {
		for (int i = 0; i < music.length; i++) {
			music[i] = createPlayer(musicFiles[i]);
			if (music[i] != null && listener != null)
				music[i].addPlayerListener(listener);
		}
		for (int i = 0; i < effects.length; i++)
			effects[i] = createPlayer(effectFiles[i]);
	}

	private Player createPlayer(String name) {
		try {
			// Any failure here, a missing resource included, yields null, and every caller treats
			// a null player as silence.
			InputStream in = getClass().getResourceAsStream(name);
			Player player = Manager.createPlayer(in, "audio/midi");
			// Realizing and prefetching at load time leaves start less to do when the sound is
			// wanted.
			player.realize();
			player.prefetch();
			return player;
		} catch (Exception error) {
			return null;
		}
	}

	public void setMusicOn(boolean on) {
		musicOn = on;
		if (!on)
			stopMusic();
	}

	public void setEffectsOn(boolean on) {
		effectsOn = on;
		if (!on)
			stopSounds();
	}

	// loopCount -1 plays for ever; what already plays is not restarted
	public void playMusic(int index, int loopCount) {
		if (!musicOn || currentSound == index || music[index] == null)
			return;
		stopMusic();
		try {
			music[index].setLoopCount(loopCount);
			music[index].start();
			// Set only once start succeeded. If start throws, stopMusic has already left -1, so a
			// later call tries again.
			currentSound = index;
		} catch (Exception error) {
		}
	}

	// 0 for a match, -1 for every other event: both play the one effect
	public void playEffect(int effect) {
		Player player = effects[effect < 0 ? 0 : effect];
		if (!effectsOn || player == null)
			return;
		try {
			// Stopped and rewound first, so an effect asked for while it still plays starts over
			// from the beginning.
			player.stop();
			player.setMediaTime(0);
			player.start();
		} catch (Exception error) {
		}
	}

	public void stopMusic() {
		for (int i = 0; i < music.length; i++)
			stop(music[i]);
		// Cleared so that playMusic can start the same track again.
		currentSound = -1;
	}

	public void stopSounds() {
		for (int i = 0; i < effects.length; i++)
			stop(effects[i]);
	}

	private static void stop(Player player) {
		try {
			if (player != null)
				player.stop();
		} catch (Exception error) {
		}
	}
}
