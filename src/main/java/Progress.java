import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Listens to the music players: a track that reaches its end plays no more.
public final class Progress implements PlayerListener {

	public void playerUpdate(Player player, String event, Object eventData) {
		if (PlayerListener.END_OF_MEDIA.equals(event))
			Screen.currentSound = -1;
	}
}
