/*
 * Plays numbered game audio tracks through MIDP Player objects kept in a static array indexed by
 * track number, loading each one from a resource by trying several file extensions in turn.
 * Callers go through queueTrack or playTrack: with useThread the request is left in queuedTrack
 * for a minimum-priority worker thread started by start, and otherwise switchTrack runs at once.
 * switchTrack reloads the prefix-dependent slots when pathPrefix has changed, applies the priority
 * and loop rules, sets the volume and starts the player. All state is static and shared between
 * callers and the worker; reset ends the worker before closing the players and sets players to
 * null, so the next queueTrack or playTrack calls start again. It also issues device vibration
 * with a cooldown.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable{
	static int volume = 100;
	static GameScreen game;

	public SoundPlayer(GameScreen m){
		game = m;
		if(bankInit)
		{
			GameScreen.menuTrack = 6;
		}
	}
	/**
	 * Compares the two strings character by character: two nulls count as equal, and a single null
	 * counts as unequal. switchTrack uses this to detect a bank change.
	 */
	public static boolean sameString(String s1,String s2){
		if((s1 == null || s2 == null))
			return s1 == null && s2 == null;
		if(s1.length()!=s2.length()) return false;
		for(int i=0;i<s1.length();i++) if(s1.charAt(i)!=s2.charAt(i)) return false;
		return true;
	}
	static boolean keepHigherTrack=true;
	static boolean skipPrefetch=true; static boolean bankInit=true;
	static boolean pendingRelease=false;
	static boolean useThread = true;
	/**
	 * Indexed by track number, with length menuTrack+1 once allocated.
	 */
	static Player[] players;
	static int loopTrack = -1;
	static boolean running=false;
	static boolean active = true;
	static int currentTrack = -1;
	static int prevTrack = -1;
	static String pathPrefix = "";
	static String lastPrefix = "";
	/**
	 * queuedTrack carries a request from the calling thread to the worker, which plays it and then
	 * sets it back to -1.
	 */
	static int requestedTrack = -1; static int queuedTrack = -1;
	static int pendingTrack = -1; static boolean forceRestart=false;
	static Thread worker;
	/**
	 * The extension is first forced to .mp3, then replaced in turn with .wav, .amr and .mid until
	 * a non-empty resource is found. For example, index 2 with pathPrefix "/b" tries "/b/2.mp3",
	 * "/b/2.wav", "/b/2.amr" and then "/b/2.mid". Each replacement cuts the last four characters,
	 * so it assumes a four-character extension such as ".mp3".
	 */
	public static void createPlayer(String fileName, int index)
	{
		// Slot 3 and the menuTrack slot always load from the root, never under pathPrefix.
		if(pathPrefix!=null&&index!=3&&index!=GameScreen.menuTrack)
		{
			fileName = pathPrefix+fileName;
		}
		// The slot is cleared first, so a load that fails leaves null there and not a stale
		// player.
		players[index] = null;
		InputStream resourceStream = null;
		try{
			fileName = fileName.substring(0, fileName.length()-4) + ".mp3";
		}
		catch(Exception e){}
		try
		{
		try
		{
			// getResourceSize reads the whole resource to prove it has content before a fresh
			// stream is opened for the player.
			if(getResourceSize(fileName)>0)
			{
				resourceStream = game.getClass().getResourceAsStream(fileName);
			}

		}
		catch(Exception e){}
		//try .mp3
		try
		{
			if(resourceStream==null&&!fileName.endsWith(".mp3"))
			{
				fileName = fileName.substring(0, fileName.length()-4) + ".mp3";
				if(getResourceSize(fileName)>0)
					resourceStream = game.getClass().getResourceAsStream(fileName);
			}
		}
		catch(Exception e){}
		//try .wav
		try
		{
			if(resourceStream==null&&!fileName.endsWith(".wav"))
			{
				fileName = fileName.substring(0, fileName.length()-4) + ".wav";
				if(getResourceSize(fileName)>0)
					resourceStream = game.getClass().getResourceAsStream(fileName);
			}
		}
		catch(Exception e){}
		//try .amr
		try
		{
			if(resourceStream==null&&!fileName.endsWith(".amr"))
			{
				fileName = fileName.substring(0, fileName.length()-4) + ".amr";
				if(getResourceSize(fileName)>0)
					resourceStream = game.getClass().getResourceAsStream(fileName);
			}
		}
		catch(Exception e){}
		} catch (java.lang.OutOfMemoryError err) {}
		int retry = 0;
		boolean fail=true;
		// The loop runs at most four passes. A stream the Manager rejects is closed and set to
		// null, so the next pass falls through to the .mid attempt. Once the .mid branch has been
		// entered, fail stays false and the loop ends after that pass.
		do{
		retry++;
		try
		{
		//try .mid if we must
		try
		{
			if(resourceStream==null&&!fileName.endsWith(".mid"))
			{
				fail=false;
				fileName = fileName.substring(0, fileName.length()-4) + ".mid";
				if(getResourceSize(fileName)>0)
					resourceStream = game.getClass().getResourceAsStream(fileName);
			}
		}
		catch(Exception e){}
		try
		{
			String mediaType = "audio/midi";
			if(fileName.endsWith(".amr")) mediaType = "audio/amr";
			// The ".wav" type is chosen from the content types that checkWavSupport found listed.
			if(fileName.endsWith(".wav")) { if(wavSupported) mediaType = "audio/x-wav"; else mediaType = "audio/wav"; }
			if(fileName.endsWith(".mp3")) mediaType = "audio/mpeg";
			players[index] = Manager.createPlayer(resourceStream, mediaType);
			players[index].realize();
			// skipPrefetch is true by default, so prefetching is left to prepareTrack when the
			// track is actually switched to.
			if(!skipPrefetch) players[index].prefetch();
			fail=false;
		}
		catch(Exception e)
		{
			try{ resourceStream.close(); } catch(Exception x){}
			resourceStream = null;
		}
		} catch (java.lang.OutOfMemoryError err) {}
		if(fail&&retry<=3) continue; else break;
		}while(true);
	}
	public static void loadTrack(int index)
	{
		if(bankInit)
		{
			GameScreen.menuTrack = 6;
		}
		// One extra slot is allocated so that index menuTrack, the /mm.mid track, fits. With
		// bankInit the array has 7 slots, indices 0 to 6.
		if(players==null) players = new Player[GameScreen.menuTrack+1];
		// Any player that has not been closed is reused rather than reloaded.
		if(players[index]!=null&&players[index].getState()!=Player.CLOSED) return;
		String fileName = "/"+index+".mp3";
		// "/mm.mid" is turned into "/mm.mp3" first by createPlayer and reaches .mid only as the
		// last fallback.
		if(index==GameScreen.menuTrack) fileName = "/mm.mid";
		createPlayer(fileName, index);
	}
	public static void start()
	{
		if(instance==null) init(NET_Lizard.game);
		checkWavSupport();
		if(players==null) initPlayers();
		if(useThread) {
		active = true;
		if(worker == null) { worker = new Thread(instance); worker.start(); }
		// The worker is created only once and runs at minimum priority so that polling does not
		// compete with the game.
		if(worker.getPriority()!=Thread.MIN_PRIORITY) worker.setPriority(Thread.MIN_PRIORITY); }
	}
	public static void initPlayers()
	{
		if(players==null)
		{
			players = new Player[GameScreen.menuTrack+1];
		}
		for(int i=0;i<players.length;i++)
			if(players[i]==null) loadTrack(i);
		// Recording lastPrefix here means switchTrack sees no bank change until pathPrefix is
		// altered.
		lastPrefix = pathPrefix;
	}
	
	/**
	 * Counts bytes one read at a time. Because size starts at -1, the final read that returns -1
	 * is cancelled out: a 3-byte resource returns 3, an empty one returns 0, and a missing or
	 * unreadable one returns -1.
	 */
	static final int getResourceSize(final String res)
	{
		int in=0; int size=-1;
		try
		{
			InputStream resStream = game.getClass().getResourceAsStream(res);
			if(resStream==null) return -1;
			while(in!=-1)
			{
				in = resStream.read(); size++;
			}
			resStream.close();
		}
		catch(final Exception ioe)
		{
			size = -1;
		}
		return size;
	}
	public void run(){
		running=true;
		if(players==null) initPlayers();
		int lastPlayed=-1;
		// Polls roughly every 20 ms, made up of a 3 ms sleep and a 17 ms sleep.
		while(active)
		{
			// A requested track is prepared without being started, and only after the previous
			// track has finished.
			if(requestedTrack>=0&&lastPlayed>=0&&lastPlayed!=requestedTrack&&!isPlaying())
			{
				switchTrack(requestedTrack, false);
				currentTrack = requestedTrack;
				lastPlayed = requestedTrack;
			}
			// Once a track has stopped and nothing is requested, its prefetched resources are
			// released.
			if(skipPrefetch&&pendingRelease&&requestedTrack<0&&lastPlayed>=0&&!isPlaying())
			{
				deallocatePlayer(lastPlayed); lastPlayed = -1;
			}
			try{
				Thread.sleep(3);
			} catch (Exception e){}
			if(queuedTrack>=0)
			{
				playTrack(queuedTrack); lastPlayed = queuedTrack;
				queuedTrack = -1;
			}
			try{
				Thread.sleep(17);
			} catch (Exception e){}
		}
		running=false;
	}
	public static final void applyVolume()
	{
		if(isPlaying()){
		try{
			// Only the currently started track has its level set; VolumeControl levels range from
			// 0 to 100.
			VolumeControl vol = (VolumeControl)players[currentTrack].getControl("VolumeControl");
			vol.setLevel(volume);
		}
		catch(final Exception e){}
		}
	}
	public static final void queueTrack(int track)
	{
		if(players==null) start();
		// Requesting the pendingTrack forces a fresh player: the slot is closed and reloaded, and
		// pendingTrack is cleared.
		if(track==pendingTrack)
		{
			closePlayer(track);
			loadTrack(track);
			pendingTrack = -1;
		}
		if(useThread)
		queuedTrack = track;
		else playTrack(track);
	}
	public static final void playTrack(int track)
	{
		if(players==null) start();
		switchTrack(track, true);
	}
	public static final void closePlayer(final int index)
	{
		try{
			if(players[index].getState()==Player.STARTED)
				players[index].stop();
			players[index].close();
		}
		catch(Exception e){}
		// The slot is nulled even when stop or close throws, so loadTrack will reload it.
		players[index] = null;
	}
	/**
	 * Requests are cleared before the worker is stopped, so its final pass finds nothing queued.
	 */
	public static void reset(){
		queuedTrack = -1;
		requestedTrack = -1;
		if(useThread){
			active = false;
			try{
				// Waits until the worker has seen active == false and ended, so players are not
				// closed under it and start starts no second worker beside it.
				worker.join();
			}
			catch(Exception e){}
			worker = null;
		}
		if(players!=null)
		try{
			for(int i=0;i<players.length;i++) closePlayer(i);
		}
		catch(Exception e){}
		players = null;
	}
	/**
	 * Only PREFETCHED players are deallocated, which returns them to REALIZED. An index of -1 or
	 * one out of range is absorbed by the catch.
	 */
	public static final void deallocatePlayer(int t)
	{
		try{
		if(players[t]!=null)
		{
			if(players[t].getState()==Player.PREFETCHED)
			{
				players[t].deallocate();
			}
		}
		}
		catch(Exception e){}
	}
	/**
	 * Moves the player up through its states to PREFETCHED, reloading it first if it is missing or
	 * closed.
	 */
	public static final void prepareTrack(int t)
	{
		try{
		if(players[t]==null)
		{
			loadTrack(t);
		}
		if(players[t]!=null)
		{
			if(players[t].getState()==Player.CLOSED)
			{
				loadTrack(t);
			}
			if(players[t].getState()==Player.UNREALIZED)
			{
				players[t].realize();
			}
			if(players[t].getState()==Player.REALIZED)
			{
				players[t].prefetch();
			}
		}
		} catch(Exception e){}
	}
	public static final void switchTrack(final int t, boolean start){
		//following code unloads samples if the bank is changed
        if(!sameString(pathPrefix,lastPrefix))
        {
        	try
        	{
        		stopAllPlayers();
	            // Only slots below menuTrack depend on pathPrefix, so the menuTrack slot
	            // survives a bank change.
	            for(int i=0;i<GameScreen.menuTrack;i++)
	            {
	            	closePlayer(i);
	            }
	            initPlayers();
        	} catch (Exception e){}
        	lastPrefix = pathPrefix;
        }
		// With closeOnStop, which is true by default, a request for the track already playing is
		// ignored rather than restarted.
		if(forceRestart || closeOnStop){
		  if(isPlaying()&&t==currentTrack)
		  {
			return;
		  }
		}
		// A lower-numbered track does not interrupt a higher one that is playing, unless the
		// current track is 3, 4 or menuTrack.
		if(keepHigherTrack&&isPlaying())
		{
			// For example, if track 5 is playing, a request for 2 is ignored; if track 3 is
			// playing, a request for 2 replaces it.
			if(t<currentTrack
			&&currentTrack!=GameScreen.menuTrack
			&&currentTrack!=3
			&&currentTrack!=4
			) return;
		}
		// With closeOnStop, every started player is also closed here, so prepareTrack's CLOSED
		// check reloads that track the next time it is used.
		stopAllPlayers();
		if(skipPrefetch)
		if(t!=currentTrack)
		{
			deallocatePlayer(currentTrack);
		}
		prepareTrack(t);
		try{ players[t].setMediaTime(-1); } catch (Exception e){}
		if(start){
		try{
			int loopCount =1;
			// Track menuTrack plays three times; loopTrack and pendingTrack repeat 100 times;
			// every other track plays once.
			if(t==GameScreen.menuTrack) loopCount=3;
			if(t==loopTrack||t==pendingTrack) loopCount=100;
			players[t].setLoopCount(loopCount);
		} catch (Exception e){}
		}
		try{
			VolumeControl vol = (VolumeControl)players[t].getControl("VolumeControl");
			vol.setLevel(volume);
		}catch(final Exception e){}
		try{
			if(start)
				players[t].start();
			// currentTrack is updated even when the track is not started, so isPlaying and the
			// priority rule then refer to the prepared track.
			currentTrack = t;
		}catch(Exception e){}
	}
	static SoundPlayer instance;

	public static final void init(GameScreen m)
	{
		instance = new SoundPlayer(m);
		if(bankInit)
		{
			GameScreen.menuTrack = 6;
		}
	}
	static boolean closeOnStop = true;
	/**
	 * Reports true only when the current track's player is in the STARTED state; any exception
	 * counts as not playing.
	 */
	public static final boolean isPlaying()
	{
		try{
			if(currentTrack>=0){
				if(players[currentTrack]!=null){
					if(players[currentTrack].getState()==Player.STARTED){
						return true;
					}
				}
			}
		} catch(Exception e){}
		return false;
	}
	public static void stopPlayer(int t)
	{
		if(t>=0)
		if(players[t]!=null)
		try{
			if(players[t].getState()==Player.STARTED)
				{
					players[t].stop();
					// A closed player cannot be restarted, so the slot has to be reloaded through
					// loadTrack or prepareTrack.
					if(closeOnStop)players[t].close();
				}
		} catch(Exception e){}
	}
	public static void stopAllPlayers()
	{
		if(players!=null)
		try{
			for(int i=0;i<players.length;i++)
				{
					stopPlayer(i);
				}
			return;
		} catch(Exception e){}
	}
	public static void checkWavSupport()
	{
		try{
			// A null protocol asks for every supported content type. The flag is reset before the
			// scan so that a failed query leaves it false.
			String[] types = Manager.getSupportedContentTypes(null);
			wavSupported = false;
			for(int i=0;i<types.length;i++)
			{
				final String type = types[i];
				if(type.equals("audio/x-wav"))
				{
					wavSupported = true;
					break;
				}
			}
		}
		catch(Exception e)
		{}
	}
	static boolean wavSupported = false;
	static String mediaPath = "/mm";
	static long vibrateUntil=0L;
	public static void vibrate(final int freq, final int duration)
	{
		long curt = System.currentTimeMillis();
		// Calls are ignored until duration+7 ms after the last accepted one: vibrateBriefly at
		// time 1000 blocks further calls until 1117. The deadline is set even if the display call
		// throws.
		if(curt<vibrateUntil) return;
		try{
			Display.getDisplay(NET_Lizard.midlet)
			.vibrate(duration);
		}
		catch(Exception e){}
		vibrateUntil = curt + duration +7;
	}
	public static void vibrateBriefly()
	{
		vibrate(35,110);
	}
}
