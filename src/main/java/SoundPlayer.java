/*
 * Plays the game's tracks through prefetched MMAPI players, one per track, with at most one
 * current player. playTrack records the track to resume in GameController.pendingTrack even while
 * music is off or paused, so ensurePlaying can restart it later.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final public class SoundPlayer implements PlayerListener {

	private static SoundPlayer instance;
	private static Player[] players;
	private static Player currentPlayer;
	private static int[] trackIds = { 0, 1, 2, 3, 4, 5, 6 };
	private static boolean[] loopEnabled = { 
		true,
		true,
		true,
		true,
		false,
		false,
		true
	};
	private static int[] trackIndex = { 
		0,
		1,
		2,
		3,
		4, 
		5, 
		6 
	};

    /**
     * Must run before initPlayers, which registers this instance as a listener.
     */
    public SoundPlayer() {
        instance = this;
    }
	
	public static final void initPlayers()
	{
		try {
			players = new Player[trackIds.length];
			for (int i = 0; i < players.length; i++) {
				String type = trackIds[i] == 6?"audio/x-wav":"audio/midi";
				players[i] = Manager.createPlayer(new ByteArrayInputStream(GameController.loadData(trackIds[i])), type );
				players[i].realize();
				players[i].prefetch();
                // Only track 6, the WAV track, gets this listener; the rest are MIDI.
                if ( trackIds[i] == 6 ) {
                     players[i].addPlayerListener( instance );
                 
                 }
			}
		} catch (Exception e) {
			
		}
	}
	
	public final void playerUpdate( Player player, String event, Object eventData ) {

        if( event == PlayerListener.END_OF_MEDIA ) {
            try {
                // When a listened player reaches its end, the pending track, if any, is restarted.
                if( GameController.pendingTrack != -1 ) {
                     playTrack( GameController.pendingTrack );
					GameScreen.vibrate(100);
                 }
            } catch ( Exception ex ) {
            }
        
        }

    }
    
    public static final void playTrack( int track ) {

		int trackNum = trackIndex[track];
        // Only looping tracks stay pending; tracks 4 and 5 play once and set it to -1.
        GameController.pendingTrack = loopEnabled[trackNum] ? trackNum : -1;

        if( !GameController.musicEnabled || GameController.paused )
            return;

        try {
            stopCurrent();
            currentPlayer = players[trackNum];
            currentPlayer.setLoopCount( loopEnabled[trackNum] ? -1 : 1 );
            // Players are reused, so each start rewinds to zero; a loop count of -1 repeats
            // without end.
            currentPlayer.setMediaTime( 0 );
            currentPlayer.start();
        } catch ( Exception e ) {
        }

    }
	
	public static final void stopCurrent() {

        try {
              if( currentPlayer != null ) {
                 currentPlayer.stop();
                 currentPlayer = null;
            }
         } catch ( Exception ex ) {
         }

    }

      
     public static final boolean ensurePlaying() {

        // Returns false only when music should play and starting it failed; music off, no pending
        // track or an already started player all give true.
        int track = GameController.pendingTrack;

        // hra ma byt hudba, ale nieje zapnuta
        if ( GameController.musicEnabled && track != -1 ) {
            if ( !isPlayerStarted()) {
                playTrack( track );

                return isPlayerStarted();
            }
          }

        return true;

      }


      private static boolean isPlayerStarted() {

        return currentPlayer != null &&
            currentPlayer.getState() == Player.STARTED;

    }

}
