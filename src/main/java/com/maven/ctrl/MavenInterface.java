/*
 * Subclasses report playback state by calling callStateListener, which passes the code to
 * whichever listener is set at that moment and drops it when none is.
 */
package com.maven.ctrl;

/**
 * Base of the player: holds the state listener that the playback thread reports to.
 * Codes: -1 error, 1 started, 2 completed, 4 reload.
 */
public abstract class MavenInterface
{
	public interface OnStateListener
	{
		void onState(int msg);
	}

	private OnStateListener mStateListener;

	public void setOnStateListener(OnStateListener osl)
	{
		mStateListener = osl;
	}

	protected void callStateListener(int msg)
	{
		// The field is read once into a local, so a listener cleared between the check and the
		// call cannot cause a null dereference.
		OnStateListener osl = mStateListener;
		if(osl != null)
			osl.onState(msg);
	}
}
