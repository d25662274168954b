/*
 * Plays an audio file through an Android AudioTrack, using a decoder shared by every instance and
 * a chain of effects. setDataSource checks the codec, builds a stereo 16-bit track and resets the
 * state for one song. Play then starts a worker that decodes blocks in a loop; the blocks can go
 * through the speed-control queue (myQueue and MavenRecorderPSC), then mono-to-stereo upmixing,
 * downsampling and the effects, before they are written to the track. Pause and Stop set volatile
 * flags and join the worker, which fades out and sleeps while the track drains. After a pause it
 * only flushes; after a stop, the end of the song or an error it releases the decoder and the
 * track and reports through callStateListener, so setDataSource must run again before the next
 * Play.
 */
package com.maven.ctrl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.maven.Decoder.Decoder;
import com.maven.Maven.ArmChecker;
import com.maven.Maven.MavenEffect;

import maven.recorder.jnis.MavenRecorderPSC;

public class MavenMediaPlayer extends MavenInterface
{
	private boolean DEBUG = true; 
	private final String TAG		= "TTTT";
	private final String HEAD		= " MavenMediaPlayer";
	/**
	 * Static because the decoder is static: every decoder call in every instance, and the static
	 * queue in myQueue, are run under this one lock.
	 */
	private static final Object MutexDecoder = new Object();
	private final int BYTE_PER_SAMPLE_INT 	= 4;
	private final int EFFECT_MAX_SIZE		= 2048;
	private static final int BYTE_PER_SAMPLE_SHORT 	= 2;
	private static final int BYTE_PER_SAMPLE_BYTE	= 1;
  
	public static final boolean INIT_FADEOUT = true;
	public static final float FADE_SECOND = 0.5f; // SECOND
	private boolean useFadeOut = INIT_FADEOUT; // 페이드 아웃을 사용할 것인가?
	/**
	 * Overwritten when each worker starts, from FADE_SECOND and the content format, and measured
	 * in the same units as bufferLength.
	 */
	private int FADE_INOUT_SAMPLE_LENGTH = 176400;
	/**
	 * Fade budget that stop and pause count down by each block's bufferLength. While it still
	 * equals FADE_INOUT_SAMPLE_LENGTH, no fade-out has started.
	 */
	private int fadeOutBufferLength = FADE_INOUT_SAMPLE_LENGTH;
	
	/**
	 * Sizes every work array: 288000 shorts or 144000 ints. A decoder return of exactly
	 * STORAGE_SIZE/2 is treated as a block to skip.
	 */
	private static final int STORAGE_SIZE = 576000;
	/**
	 * Set in readyAudioTrack from the track's minimum buffer. It is the length of the sleep after
	 * fading and the offset that getCurrentPosition subtracts.
	 */
	private float FADE_OUT_SECOND = 0.0f; // SECOND
	private final int MIN_BUFFER_SIZE_MULTI = 2;
	
	private int bytePerSamples = BYTE_PER_SAMPLE_SHORT;
 
	private AudioTrack track;
	private int minBufferSize;
	private int overallBytes = 0;
	/**
	 * The content's own rate and channel count, not the values adjusted for the track. The
	 * downsampler and the fade length use these.
	 */
	private int mFrequency, mChannels;
	
	private final int MAX_SAMPLERATE = 48000;
	private boolean overSampleRate 	= false;
	private boolean is16BitContent 	= true;
	private boolean init 			= false;
	private boolean isStart 		= false;
	private volatile boolean isPause 		= false;
	private volatile boolean isStop			= false;
	private boolean isEnd			= false;
	private boolean hasError		= false;
    private boolean isCompletion	= false;
    
	private long 	mDuration	= 0;
	private int 	mCurrentPosition = 0;
	private Thread 	mPlayer;
	/**
	 * Written by seekTo on the caller's thread and cleared by the worker once decoder.seekTo has
	 * run; seekingStamp holds the target in microseconds.
	 */
	private volatile boolean seekingOrder = false;
	private long 	seekingStamp = 0;
	private static Decoder decoder = new Decoder();
  
	private short[] bufferShort;
	private int[] bufferInt;
	private short[] temp;

	
// PSC
	 private boolean isPSC;
	 private boolean isPSCOn;
	 private int speed;
/**
 * Static queue state used by myQueue: buffer takes each raw decode, outDatas collects samples
 * until a full speed-control block exists, and datatempRealLen counts the shorts held there.
 */
static int result;
	 private final int PSC_level = 13;
static	 int datatempRealLen = 0;
	 private int bufferLen = MavenRecorderPSC.getInitBufSize();
static	 short[] buffer = new short[STORAGE_SIZE / BYTE_PER_SAMPLE_SHORT];
static	 short[] outDatas = new short[STORAGE_SIZE / BYTE_PER_SAMPLE_SHORT];
static	 boolean myQueueIsEnd = false;

	 private MavenEffect mavenEffect;
	 
	/**
	 * setThreadPriority acts on the thread that calls the constructor; the worker sets its own
	 * Java priority in PlayerThread.
	 */
	public MavenMediaPlayer(MavenEffect effect)
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	    
        mavenEffect = effect;
	}
	
	/**
	 * Log and Loge discard their messages, so the log calls in this class produce no output.
	 */
	private void Log(String msg)
	{
	}
	private void Loge(String msg)
	{
	}
	
	@Override
	public void setOnStateListener(OnStateListener osl)
	{
		super.setOnStateListener(osl);
	}
	
	/**
	 * Builds the track from the decoder's format. Every path leaves channel at 2, so the track is
	 * always stereo and mono content is upmixed in the loop. A rate outside 8000..48000 is
	 * replaced: 96000 (a multiple of 4000) becomes 48000, 88200 (a multiple of 22050) becomes
	 * 44100, and anything else becomes 48000.
	 */
	private boolean readyAudioTrack()
	{
		boolean init_fre = false;
		int frequency; 
		int channel;
		
		synchronized(MutexDecoder)
		{
			frequency = decoder.getFrequency();
			channel = decoder.getChannels();
		}
		
		if( frequency < 8000 || frequency > MAX_SAMPLERATE )
		{
			init_fre = true;
			if( frequency % 4000 == 0) 	frequency = 48000;
			else if( frequency % 22050 == 0) frequency = 44100;
			else 						frequency = 48000;
		}
		if( channel != 1 && channel != 2 )
		{
			channel = 2;	init_fre = true; 
		}
		else if(channel==1)
		{
			channel = 2; init_fre = true;
		}
		if(init_fre)
			Log("readyAudioTrack Tuning fre:" + frequency +",ch:"+channel);
		else
			Log("readyAudioTrack fre:" + frequency +",ch:"+channel);

		minBufferSize = AudioTrack.getMinBufferSize( frequency, decoder.getChannelsForAudioTrack(channel), AudioFormat.ENCODING_PCM_16BIT);
		if(minBufferSize == AudioTrack.ERROR_BAD_VALUE || minBufferSize == AudioTrack.ERROR)
		{                              
			return false;
		} 
		
		// Example: minBufferSize 14144 at 44100 Hz stereo gives 14144/88200 = 0.1604 s, that is
		// 160.4 ms, which rounds to 180 ms. An exact 160 ms also rises to 180 ms, because the full
		// remainder 20 is added.
		FADE_OUT_SECOND = (float)(minBufferSize) / (float)(frequency * channel);

		// round up to the next multiple of 20 ms
		FADE_OUT_SECOND = (1000.0f*FADE_OUT_SECOND + (20.0f-(1000.0f*FADE_OUT_SECOND)%20.0f))/1000.0f;

		// The track is always 16-bit PCM with twice the minimum buffer, so 24-bit content has to
		// reach bufferShort through the downsampler before it is written.
		track = new AudioTrack( AudioManager.STREAM_MUSIC, frequency, decoder.getChannelsForAudioTrack(channel), AudioFormat.ENCODING_PCM_16BIT, minBufferSize*MIN_BUFFER_SIZE_MULTI, AudioTrack.MODE_STREAM );
															
		if( track == null ) return false;
		else
		{
			synchronized(MutexDecoder)
			{
				decoder.initPacket();
			}
		}

		return true;
	}
	
	/**
	 * Called only by setDataSource after the track exists. It clears every state flag, reads the
	 * content format, configures the effects for it and allocates new work buffers for the song.
	 */
	private synchronized void readyPlay() 
	{
		isCompletion = false;
		hasError = false;
		isEnd = false;
		isStop = false;
		isPause = false;
		isStart = false;
		overallBytes = 0;
		mCurrentPosition = 0;
			
		//prepare.
		synchronized(MutexDecoder)
		{
			mFrequency = decoder.getFrequency();
			mChannels = decoder.getChannels();
		}
	
		if(mFrequency > MAX_SAMPLERATE)
			overSampleRate = true;
		else
			overSampleRate = false;
	
		synchronized(MutexDecoder)
		{
			bytePerSamples = decoder.getBytesPerSample();
		}
		// Any sample width other than 2 bytes takes the int-buffer (24-bit) path in the worker.
		if(bytePerSamples == BYTE_PER_SAMPLE_SHORT)
			is16BitContent = true;
		else // 24bit
			is16BitContent = false;
	
		mavenEffect.MavenInit();
		mavenEffect.MavenContentProperty(mFrequency, mChannels);
		bufferShort 	= new short[STORAGE_SIZE/BYTE_PER_SAMPLE_SHORT];
		bufferInt		= new int[STORAGE_SIZE/BYTE_PER_SAMPLE_INT];
		temp 			= new short[STORAGE_SIZE/BYTE_PER_SAMPLE_SHORT];

	}

	/**
	 * Returns -1 if the decoder fails to initialise, -2 if the source fails, -3 for a rejected
	 * codec, -4 if no track could be built, and 0 on success. Only on success does it set init.
	 */
	public synchronized int setDataSource(String songPath)
	{
		// The queue state is static and shared by all instances, so it is reset for each new
		// source, the end flag of a song stopped after its last padded block included.
		datatempRealLen = 0;
		myQueueIsEnd = false;
		
		int ret = -3;
		
		synchronized(MutexDecoder)
		{
			if(decoder.initDecoder() < 0)	return -1;
		}
		
		Log("setDataSource() songPath:"+songPath);
		int retDS;
		synchronized(MutexDecoder)
		{
			retDS = decoder.setDataSource(songPath);
		}
		if(retDS < 0)  return -2;
		
		String codecName;
		synchronized(MutexDecoder)
		{
			codecName = decoder.getCodecName();
		}
		Log("setDataSource() codecName:"+codecName);
		
		// An empty branch means the codec is accepted. The WMA codecs need ArmChecker.isNeon() to
		// return 1; wmapro and every unlisted codec are rejected.
		if( codecName.equals("mp3") || codecName.equals("vorbis") || codecName.equals("pcm_s16le") || codecName.equals("flac") || codecName.equals("alac") ||
			codecName.equals("mp1") || codecName.equals("mp2") || codecName.equals("aac") || codecName.equals("pcm_s24le"))
		{
		}
		else if( codecName.equals("wmav1") || codecName.equals("wmav2") || codecName.equals("wmavoice"))
		{
			if(ArmChecker.isNeon() != 1)	return -3;
		}
		else if( codecName.equals("wmapro"))
			return -3;
		else
			return -3;

		synchronized(MutexDecoder)
		{
			mDuration = decoder.getDuration();
		}
	
		if( readyAudioTrack() == false )
			return -4;
		else
		{	
			readyPlay();
	
			Log("setDataSource() Success.");
			init = true;
			ret = 0;
		}
		return ret;
	}
	
	/**
	 * Holding oPlayerMake while the thread is built means its run blocks on the same monitor until
	 * wait() releases it, so the notify cannot come before the wait. Play returns only once the
	 * worker is running.
	 */
	public boolean Play()
	{
		boolean ret = false;
		synchronized(this)
		{
			Log("MavenMediaPlayer Play() init:" + init+ " PYH");
			// A second Play while the worker runs starts no second worker on the same track.
			if(init && mPlayer != null && mPlayer.isAlive())
				return true;
			if(init)
			{
				isPause = false;
				isStop = false;
				synchronized(oPlayerMake)
				{
					try
					{
						mPlayer = new PlayerThread();
						oPlayerMake.wait();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}

				ret = true;
			}
		}
		return ret;
	}
	/**
	 * The instance lock stays held during join, so the synchronized getters and setters on other
	 * threads wait until the worker has faded out and exited. The decoder keeps its position, so
	 * the next Play resumes from there.
	 */
	public boolean Pause()
	{
		boolean ret = false;
		synchronized(this)
		{
			if(init)
			{
				isPause = true;
				try
				{
					synchronized(oPlayerMake)
					{
						oPlayerMake.notify();
					}
					// join() blocks until the loop has finished its fade-out and the trailing
					// sleep. Before the first Play there is no worker.
					if(mPlayer != null)
						mPlayer.join();
				}
				catch(InterruptedException e)
				{
					Loge("MavenMediaPlayer Pause() join Error:" + e.toString());
					return ret;
				}
	
				ret = true;
			}
		}
		return ret;
	}
	/**
	 * join waits until the worker has finished its fade-out and its release. The released flag is
	 * read before isStop is set, so that the flag's new value does not count as an earlier
	 * release.
	 */
	public boolean Stop()
	{
		boolean ret = false;
		synchronized(this)
		{	
			Log("MavenMediaPlayer Stop() init:" + init);
			if(init )
			{
				// Stop, completion and an error have already released the decoder and the track.
				boolean released = isStop || isCompletion || hasError;
				isPause = false;
				isStop = true;
				try
				{
					synchronized(oPlayerMake)
					{
						oPlayerMake.notify();
					}
					if(mPlayer != null && mPlayer.isAlive())
						mPlayer.join();
					else if(!released)
					{
						// Paused or never played: no worker is left to release them.
						synchronized(MutexDecoder)
						{
							decoder.clean();
						}
						track.flush();
						track.stop();
						track.release();
					}
				}
				catch(InterruptedException e)
				{
					Loge("MavenMediaPlayer Stop() join Error:" + e.toString());
					return ret;
				}
				ret = true;
			}
		}
		return ret;
	}	
	
	/**
	 * Collects decoded samples until pscNeedSize shorts are available, hands exactly that many to
	 * bufferShort and returns their size in bytes. Example: with pscNeedSize 2048 and a decode of
	 * 4608 bytes (2304 shorts), 2048 shorts go out and 256 stay queued. It relies on the caller
	 * holding MutexDecoder.
	 */
	public static int myQueue(short[] bufferShort, int pscNeedSize) 
	{
		int myQueueSize = -2;

		if(!myQueueIsEnd) 
		{
			while (datatempRealLen < pscNeedSize) 
			{
				// Any negative result other than -2 is passed straight back to the caller.
				result = decoder.getDecodedShortBuffer(buffer);
				if (result > 0) 
				{
					if (result != STORAGE_SIZE / BYTE_PER_SAMPLE_SHORT) 
					{
						System.arraycopy(buffer, 0, outDatas, datatempRealLen, result / BYTE_PER_SAMPLE_SHORT);
						//result/2의 이유는 라이브러리에서 넘어오는 디코딩 바이트 크기는 바이트 이기 때문이다. 
						//따라서 Short로 음악의 양자화 비트를 변경 하기 위해 2로 나눈다.
						
						datatempRealLen += result / BYTE_PER_SAMPLE_SHORT;
					}
				} 
				else 
				{
					// At the end of decoding, the remaining samples are padded with zeros to a
					// full block and the end flag is set. The next call clears the flag and
					// returns -2, so the last partial block is played before the worker stops.
					if (result == -2) 
					{
						if (datatempRealLen < pscNeedSize) 
						{
							// pad the last block with silence once decoding has ended
							myQueueIsEnd = true;
							for (int i = 0; i < pscNeedSize; i++) 
							{
								if (i >= datatempRealLen)
									bufferShort[i] = 0;
								else
									bufferShort[i] = outDatas[i];
							}
							return pscNeedSize * BYTE_PER_SAMPLE_SHORT;
						}
					} 
					else 
					{
						return result;
					}
				}
			}
			System.arraycopy(outDatas, 0, bufferShort, 0, pscNeedSize);
			// Moves the leftover samples to the front, so the next call appends at index
			// datatempRealLen.
			System.arraycopy(outDatas, pscNeedSize, outDatas, 0,outDatas.length - pscNeedSize);
			datatempRealLen -= pscNeedSize;
			

			return pscNeedSize * BYTE_PER_SAMPLE_SHORT;
		} 
		else 
		{
			myQueueIsEnd = false;
			return myQueueSize;
		}
	}
	
	private void doSleep(long timeStamp)
	{
		try 
		{
			Thread.sleep(timeStamp);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * True only while the worker is RUNNABLE. A worker in its trailing Thread.sleep is
	 * TIMED_WAITING, so this reads false during the fade sleep.
	 */
	public boolean isPlaying()
	{
		synchronized(this)
		{
			if(mPlayer != null)
			{
				if(mPlayer.getState() == Thread.State.RUNNABLE)
					return true;
				else
					return false;
			}
			else
				return false;
		}
	}
	
	public boolean isPause()
	{
		synchronized(this)
		{
			return isPause;
		}
	}

	public boolean isStop()
	{
		synchronized(this)
		{
			return isStop;
		}
	}
	
	public boolean isCompletion()
	{
		synchronized(this)
		{
			return isCompletion;
		}
	}
	
	public void setFade(boolean values)
	{
		synchronized(this)
		{
			useFadeOut = values;
		}
	}
	
	/**
	 * The position is set at once, and the worker's position updates are skipped while
	 * seekingOrder is set, so callers see the target right away. The seek itself runs on the
	 * worker's next loop pass, or on the first pass of the next Play.
	 */
	public void seekTo(int msec)
	{
		synchronized(this)
		{
			seekingStamp = msec * 1000L;
			seekingOrder = true;
			mCurrentPosition = msec;
		}
	}
	
	public long getDuration()
	{
		synchronized(this)
		{
			return mDuration;
		}
	}
	
	/**
	 * Example: mCurrentPosition 5000 ms with FADE_OUT_SECOND 0.18 gives 4.82 seconds. The result
	 * is clamped at 0 near the start.
	 */
	public float getCurrentPosition()
	{
		synchronized(this)
		{
			float tempCurrent = mCurrentPosition/1000.0f - FADE_OUT_SECOND; // shifted back by the fade-out time
			if (tempCurrent < 0) 
			{
				tempCurrent = 0;
			}
			return tempCurrent;
		}
	}
	/**
	 * The monitor for the start handshake between Play and PlayerThread.run.
	 */
	private Object oPlayerMake = new Object();



	 /**
	  * SetSpeed returns the number of input frames needed per block, and setInSize stores it. The
	  * worker later reads it back with getInSize times mChannels as the queue's block size in
	  * shorts.
	  */
	 public void initSpeed(int beforeSpeed) 
	 {
		MavenRecorderPSC.Init(mFrequency, (short) mChannels, (short) MavenRecorderPSC.getInitBufSize());
		int speedNeedFrameSize = MavenRecorderPSC.SetSpeed((short) beforeSpeed);
		
		MavenRecorderPSC.setInSize(speedNeedFrameSize);
	 }
	 /**
	  * Takes effect on the worker's next pass, which calls SetSpeed again whenever isPSC is set.
	  */
	 public void setPSCSpeed(int PSCspeed) 
	 {
		 synchronized(this)
		{
			 speed = PSCspeed;
		}
	 }
	 public void setSpeedControlEnable(boolean isTimes) 
	 {
		 synchronized(this)
		{
			 isPSC = isTimes;
		}
	 }
	 /**
	  * Chooses whether 16-bit blocks come from the speed-control queue or straight from the
	  * decoder.
	  */
	 public synchronized void setPSCOnOff(boolean isSpeedOn)
	 {
		 isPSCOn = isSpeedOn;
	 }
	 
	/**
	 * The constructor starts the thread itself, so building a PlayerThread launches it.
	 */
	private class PlayerThread extends Thread
	{
		public PlayerThread()
		{
			Log("PlayerThread Create!");
			
			setPriority(MAX_PRIORITY); // 쓰레드의 우선순위를 최대로 올린다.
			start();
		}
		
		@Override
		public void run()
		{
			synchronized(oPlayerMake)
			{
				oPlayerMake.notify();
			}
		
			Log("PlayerThread Start! start:" + isStart +",pause:"+isPause+",stop:"+isStop+",end:"+isEnd+",err:"+hasError+",complete:"+isCompletion+",overallBytes:"+overallBytes+",min:"+minBufferSize);

			// Example: 44100 Hz stereo 16-bit gives 0.5 × 88200 × 2 = 88200, the fade budget
			// counted down by each block's bufferLength.
			FADE_INOUT_SAMPLE_LENGTH = (int)(FADE_SECOND*(float)(mFrequency*mChannels) * ((bytePerSamples==BYTE_PER_SAMPLE_SHORT)?BYTE_PER_SAMPLE_SHORT:BYTE_PER_SAMPLE_INT));
			fadeOutBufferLength = FADE_INOUT_SAMPLE_LENGTH;
			Log("Fade Need Samples : " + fadeOutBufferLength);
		
			
			int bufferLength = 0, bufferHalfLength = 0;
			int retTrackWrittenSamples = 0;
			mavenEffect.MavenFadeInit();
			
			// Mode (1,1) is used on a fresh start with fading on. Mode (0,1) is used when fading
			// is off or a seek is waiting, and the seek branch itself sets (1,0).
			if(useFadeOut == true && !seekingOrder)
				mavenEffect.setFadeSetMode(1, 1);
			else
				mavenEffect.setFadeSetMode(0, 1);
			
			while(true)
			{
				// Without NEON, 24-bit content or content above 48 kHz ends the worker with an
				// error before any output.
				if( !ArmChecker.bIsNeon() && ( is16BitContent == false || overSampleRate == true ) )		//지원하지 않는컨텐츠
				{
					hasError = true; 
					break;
				}
				else if(isStop)
				{
					Log("While State:isStop");
					// With fading on, a stop does not leave at once: blocks keep being decoded and
					// written while the effect fades, until the budget is spent. With fading off,
					// the loop exits immediately.
					if(useFadeOut == true && fadeOutBufferLength > 0)
					{
						if(fadeOutBufferLength == FADE_INOUT_SAMPLE_LENGTH)		//맨처음 들어오는상태
						{
							mavenEffect.MavenFadeInit();
							mavenEffect.setFadeSetMode(2, 1);
							fadeOutBufferLength -= bufferLength;
						}
						else
						{
							fadeOutBufferLength -= bufferLength;
						}
					}
					else
					{
						mCurrentPosition = 0;
						mavenEffect.MavenFadeInit();
						break;
					}
				}
				if(isPause)
				{
					Log("While State:isPause");

					// A pending seek skips the pause fade, so a pause during a seek exits at once.
					if(useFadeOut == true && fadeOutBufferLength > 0 && !seekingOrder)
					{
						if(fadeOutBufferLength == FADE_INOUT_SAMPLE_LENGTH)		//맨처음 들어오는상태
						{
							mavenEffect.MavenFadeInit();
							mavenEffect.setFadeSetMode(2, 1);
							fadeOutBufferLength -= bufferLength;
						}
						else
						{
							fadeOutBufferLength -= bufferLength;
						}
					}
					else
					{
						mavenEffect.MavenFadeInit();
						break;
					}
				}
				if(seekingOrder)
				{
					synchronized(MutexDecoder)
					{
						mavenEffect.MavenFadeInit();
						mavenEffect.setFadeSetMode(1, 0);
						decoder.seekTo(seekingStamp);
					}
					seekingOrder = false;
				}

				
				//PSC 코드
				 if (isPSC) 
				 {
					 int speedNeedFrameSize = MavenRecorderPSC.SetSpeed((short) speed);
					 MavenRecorderPSC.setInSize(speedNeedFrameSize);
					
				}
				
				synchronized(MutexDecoder)
				{
					if(!is16BitContent)	// 24비트 컨텐츠 일 경우
					{
						bufferLength = decoder.getDecodedIntBuffer(bufferInt);
						bufferHalfLength = bufferLength/BYTE_PER_SAMPLE_INT;
					}
					else				// 16비트 컨텐츠 일 경우
					{
						if (!isPSCOn)
						{
							bufferLength = decoder.getDecodedShortBuffer(bufferShort);
							bufferHalfLength = bufferLength/BYTE_PER_SAMPLE_SHORT;
						}
						else
						{
							// pscNeedSize is in shorts, input frames times channels. The processed
							// output, initBufSize frames times channels, is written into
							// bufferShort.
							int pscNeedSize = MavenRecorderPSC.getInSize() * mChannels;
							bufferLength = myQueue(temp, pscNeedSize);
							if(bufferLength > 0)
							{
								bufferHalfLength = MavenRecorderPSC.getInitBufSize() * mChannels;
								MavenRecorderPSC.Process(temp, 0, bufferLength, bufferShort, 0, bufferHalfLength);
							}
						}
					}
				}
				
				boolean is_decode = true;

				// -2 ends the song. -1..-10 and values of -16 or below are fatal. -11..-15 are
				// skipped, and nothing is written on that pass.
				if(bufferLength < 0)
				{
					if(bufferLength == -2)		//EndDecode
					{
						isEnd = !isStop; // a stop that fades out over the end is no completion
						break;
					}
					else if(bufferLength <= -16 || bufferLength >= -10)	//중간중간 에러들의 예외처리 부분 
					{
						hasError = true;
						break;
					}

					bufferLength = 0;
					is_decode = false;
				}
				else if(bufferLength >= 4)
				{
					if(bufferLength == STORAGE_SIZE / BYTE_PER_SAMPLE_SHORT)
					{
						bufferHalfLength = 0;
						is_decode = false;
					}
					int effectChannels = mChannels;
					
					// Channel
					if(effectChannels == 1)
					{
						if(is_decode)
						{
							if(is16BitContent)
								bufferHalfLength = mavenEffect.MonoToStereoByShort(bufferShort, bufferHalfLength);
							else
								bufferHalfLength = mavenEffect.MonoToStereoByInt(bufferInt, bufferHalfLength);
						}
						effectChannels = 2;
					}

					// DownSampling
					if(is_decode && ( is16BitContent == false || overSampleRate == true ))
					{
						if(is16BitContent)
							bufferHalfLength = mavenEffect.Maven16BitDownSamplingSoundProcess(bufferShort, bufferShort, bufferHalfLength/effectChannels, effectChannels, mFrequency);
						else
							bufferHalfLength = mavenEffect.Maven24BitDownSamplingSoundProcess(bufferInt, bufferShort, bufferHalfLength/effectChannels, effectChannels, mFrequency);
					}

					// Process in chunks of at most EFFECT_MAX_SIZE samples.
					if(is_decode)
					{
						// Example: 5000 samples are processed at offsets 0 (2048), 2048 (2048) and
						// 4096 (904).
						int remainBufferLength = bufferHalfLength;
						while (remainBufferLength != 0) {
							
							if (remainBufferLength > EFFECT_MAX_SIZE) {
								mavenEffect.MavenSoundProcess(bufferShort, bufferHalfLength-remainBufferLength, EFFECT_MAX_SIZE, effectChannels);
								remainBufferLength -= EFFECT_MAX_SIZE;
							}else {
								mavenEffect.MavenSoundProcess(bufferShort, bufferHalfLength-remainBufferLength, remainBufferLength, effectChannels);
								remainBufferLength = 0;
							}
						}
					}
				}
				
				if(is_decode)
				{
					if(track != null)
					{
						// overallBytes adds up the shorts written. Playback starts only once that
						// count reaches minBufferSize, so the track already holds data when play()
						// begins; the unwritten rest of that first partial write is then written
						// once.
						retTrackWrittenSamples = track.write(bufferShort, 0, bufferHalfLength);
						if(retTrackWrittenSamples >= 0)
							overallBytes += retTrackWrittenSamples;
					}
					
					// play.
					if( isStart == false && overallBytes >= minBufferSize )
					{
						track.play();
						isStart = true;
						// Listener codes: 1 when playback starts, 2 on completion, -1 on error.
						callStateListener(1);

						if(retTrackWrittenSamples != bufferHalfLength)
						{
							int remainWriteBuffer = track.write(bufferShort, retTrackWrittenSamples, bufferHalfLength-retTrackWrittenSamples);
							if(remainWriteBuffer > 0)
							{
								retTrackWrittenSamples += remainWriteBuffer;	
								overallBytes += remainWriteBuffer;
							}
						}
					}		
				}
				
				
				int tempPosition;
				synchronized(MutexDecoder)
				{
					tempPosition = decoder.getCurrentPosition();
				}
				// Only positive positions are taken, and none while a seek is pending, so the
				// target set by seekTo is not replaced by a position from before the seek.
				if(tempPosition > 0 && seekingOrder == false)
					mCurrentPosition = tempPosition;
			} // while end.
			
			// pause or stop or end.
			if(useFadeOut == true && (isPause || isStop || isEnd))
			{
				if(FADE_OUT_SECOND <= 0)
					Log("Error FadeOutTime.");
				else
					doSleep((long)(FADE_OUT_SECOND*1000.0f));
			}
			
			Log("PlayerThread WhileEnd! end:" + isEnd +" (hasErr:" + hasError +",isPause:"+isPause+",stop:"+isStop+") ");
			
			// The pause keeps the decoder and the track. flush drops the queued audio, and
			// clearing isStart makes the next worker buffer minBufferSize again before it calls
			// play().
			if(isPause && !hasError)	//잠시 멈추는신호
			{
				isStart = false;
				track.flush();
				
			}
			else
			{
				// Stop, end and an error release the decoder and track, so setDataSource must run
				// again before the next Play.
				synchronized(MutexDecoder)
				{
					decoder.clean();
				}
				if(track != null)
				{
					track.flush();
					track.stop();
					track.release();
				}
				if( hasError == true )
				{
					callStateListener(-1);
				}
				else if(isEnd)
				{
					isCompletion = true;
					callStateListener(2);
				}
			}
			
			Log("PlayerThread Destory!");
			super.run();
		}
	}
}
