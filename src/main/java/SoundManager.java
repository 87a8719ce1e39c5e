/*
 * Keeps all sound state in static fields shared by every caller. load reads tone-format effects
 * from ".bin" resources into Nokia Sound objects and records ".mid" resource paths for MIDI
 * tracks, all in one table with effects first. queueSound and queueMidi add table indices to a
 * four-slot FIFO queue. Each playNext call takes one entry: an effect plays at once, while a MIDI
 * track starts a Player and keeps queueReady false until its END_OF_MEDIA listener resets it. The
 * constructor must run before load, since readResource reads resources through the stored midlet.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class SoundManager
{
	private static MIDlet midlet;
	private static boolean enabled;
	/**
	 * Number of effects, and also the table offset where MIDI tracks begin.
	 */
	private static int soundCount;
	private static int midiCount;
	private static int currentIndex;
	private static Sound[] sounds;
	private static byte[][] soundData;
	private static boolean midiPlaying = false;
	/**
	 * playNext dequeues only while this is true, so a running MIDI track holds back the whole
	 * queue.
	 */
	private static boolean queueReady = true;
	private static Player midiPlayer;
	private static String[] midiPaths;
	/**
	 * Fixed at four slots; enqueue drops anything beyond that.
	 */
	private static int[] queue;
	private static int queueSize = 0;


	/**
	 * Instances hold no state, so each construction replaces the midlet and resets the counters
	 * for every static call.
	 */
	public SoundManager(MIDlet midlet)
	{
		SoundManager.midlet = midlet;
		currentIndex = -1;
		soundCount = 0;
		midiCount = 0;
		enabled = true;
	}


	public static void setEnabled(boolean b)
	{
		enabled = b;
	}


	public static boolean isEnabled()
	{
		return enabled;
	}


	/**
	 * MIDI paths go after the effects, e.g. with 3 effects and 2 tracks the paths sit at 3 and 4.
	 * On an outer exception the counts keep their earlier values, so the queue methods reject
	 * every index.
	 */
	public static void load(String[] sfxNames, int sfxCount, String[] midiNames, int midiCount)
	{
		try
		{
			sounds = new Sound[sfxCount + midiCount];
			soundData = new byte[sfxCount + midiCount][];
			midiPaths = new String[sfxCount + midiCount];
			queue = new int[4];

			for (int i = 0; i < sfxCount; i++)
			{
				soundData[i] = readResource("/" + sfxNames[i] + ".bin");
				sounds[i] = new Sound(soundData[i], Sound.FORMAT_TONE);
			}

			try
			{
				for (int i = 0; i < midiCount; i++)
				{
					midiPaths[sfxCount + i] = "/" + midiNames[i] + ".mid";
				}
			}
			catch (Exception e)
			{
				// This resets only the parameter, which is then copied to the field below, so a
				// short midiNames array leaves no tracks counted.
				midiCount = 0;
			}

			SoundManager.soundCount = sfxCount;
			SoundManager.midiCount = midiCount;
		}
		catch (Exception e)
		{

		}
	}


	public static boolean hasMidi()
	{
		if (midiCount > 0)
		{
			return true;
		}
		return false;
	}


	public static void queueSound(int index)
	{
		if (index < 0 || index >= soundCount)
		{
			return;
		}



		enqueue(index);
	}


	public static void queueMidi(int index)
	{
		if (index < 0 || index >= midiCount)
		{
			return;
		}



		// Converts a track number to its table slot, e.g. track 1 with 3 effects becomes 4.
		enqueue(index + soundCount);
	}


	/**
	 * Empties the queue and sets the flags so the next playNext takes its stop-track branch.
	 */
	public static void beginMidi()
	{
		midiPlaying = true;
		queueReady = false;
		queueSize = 0;
	}


	public static void stopMidi()
	{
		if (midiPlayer != null)
		{
			try
			{
				midiPlayer.stop();
				midiPlayer.close();
			}
			catch (Exception e)
			{

			}
		}

		midiPlayer = null;
		midiPlaying = false;
		queueReady = true;
		queueSize = 0;
		// ends in the same state as beginMidi()
		midiPlaying = true;
		queueReady = false;
	}


	/**
	 * The same index can fill several slots; nothing is queued while disabled.
	 */
	private static void enqueue(int index)
	{
		if (!enabled)
		{
			return;
		}


		if (queueSize < 4)
		{
			queue[queueSize] = index;
			queueSize++;
		}
	}


	/**
	 * Copies the stream byte by byte and returns null on any exception, including a missing
	 * resource whose null stream fails on read.
	 */
	private static byte[] readResource(String name)
	{
		byte[] buffer = null;

		try
		{
			InputStream is = midlet.getClass().getResourceAsStream(name);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try
			{
				for (int b = is.read(); b >= 0; b = is.read())
				{
					baos.write(b);
				}
			}
			finally
			{
				is.close();
			}

			buffer = baos.toByteArray();
		}
		catch (Exception e)
		{

		}

		return buffer;
	}


	public static void playNext()
	{
		// This branch only stops the current track and reopens the queue; it plays nothing.
		if (midiPlaying && !queueReady)
		{
			if (midiPlayer != null)
			{
				try
				{
					midiPlayer.stop();
					midiPlayer.close();
				}
				catch (Exception e)
				{

				}
			}

			midiPlayer = null;
			midiPlaying = false;
			queueReady = true;
			return;
		}

		if (queueSize <= 0 || !queueReady)
		{
			return;
		}

		int index = queue[0];

		if (queueSize > 1)
		{
			// Shifts the queue left, e.g. [5,2,7] with size 3 becomes [2,7,7] with size 2, and the
			// last slot is ignored.
			for (int i = 1; i < queueSize; i++)
			{
				queue[i - 1] = queue[i];
			}
		}

		queueSize--;

		try
		{
			if (index < soundCount)
			{
				if (sounds[index] != null)
				{
					sounds[index].setGain(255);
					// Plays the effect once at full gain without blocking the queue.
					sounds[index].play(1);
					currentIndex = index;
					return;
				}
			}
			else
			{
				// Cleared before the player starts so no later playNext call can dequeue while the
				// track loads or plays.
				queueReady = false;
				midiPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream(midiPaths[index]), "audio/midi");
				midiPlayer.addPlayerListener(new PlayerListener()
				{
					public final void playerUpdate(Player player, String s, Object obj)
					{
						try
						{
							// This runs on the player's callback thread, so it changes state
							// through the static setters.
							if (s.equals(PlayerListener.END_OF_MEDIA))
							{
								try
								{
									getMidiPlayer().stop();
									getMidiPlayer().close();
								}
								catch (Exception e2)
								{

								}


								setMidiPlayer(null);
								setQueueReady(true);
								setMidiPlaying(false);
								setCurrentIndex(-1);
							}
						}
						catch (Exception e)
						{

						}
					}
				});

				midiPlayer.prefetch();
				midiPlayer.start();
				currentIndex = index;

				// re-queue the track so it plays again once it ends
				if (queueSize < 4)
				{
					queue[queueSize] = index;
					queueSize++;
				}
			}
		}
		catch (Exception e)
		{
			// A track that could not start sends no END_OF_MEDIA, so the queue is freed here.
			queueReady = true;
		}
	}


	/**
	 * Closes any open player and makes the queue hold only the last started index, ready for
	 * playNext.
	 */
	public static void repeatCurrent()
	{
		if ((midiPlayer != null) && (midiPlayer.getState() != Player.CLOSED))
		{
			try
			{
				midiPlayer.close();
			}
			catch (Exception e)
			{

			}
		}

		try
		{
			queueReady = true;
			queue[0] = currentIndex;
			queueSize = 1;
			midiPlayer = null;
		}
		catch (Exception e)
		{

		}
	}


	public static Player getMidiPlayer()
	{
		return midiPlayer;
	}


	/**
	 * Each setter returns its argument so it can be used inside an expression.
	 */
	public static Player setMidiPlayer(Player player)
	{
		midiPlayer = player;

		return player;
	}


	public static boolean setQueueReady(boolean v)
	{
		queueReady = v;

		return v;
	}


	public static boolean setMidiPlaying(boolean v)
	{
		midiPlaying = v;

		return v;
	}


	public static int setCurrentIndex(int v)
	{
		currentIndex = v;

		return v;
	}


}
