/*
 * Sends three notifications from one process to another over Binder: cannotPlay with an int,
 * earphoneChange with a boolean, and setScreen with no argument. Stub.asInterface picks between
 * the local object and a Proxy. The Proxy writes the descriptor token plus any argument and sends
 * each call one-way under its own transaction code. On the other side, Stub.onTransact matches the
 * code, checks the token, reads the arguments in the order they were written and calls the method
 * that a Stub subclass implements. Because every call is one-way, no results or exceptions come
 * back to the sender.
 */
package com.maven.player3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IRemoteServiceCallback
  extends IInterface
{
  public abstract void cannotPlay(int errorNum)
    throws RemoteException;

  public abstract void earphoneChange(boolean isOn)
    throws RemoteException;

  public abstract void setScreen()
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements IRemoteServiceCallback
  {
    private static final String DESCRIPTOR = "com.maven.player3.IRemoteServiceCallback";
    /**
     * onTransact picks the method by these numbers alone, so all three must stay distinct and
     * identical in every process that talks over this interface.
     */
    static final int TRANSACTION_cannotPlay = 1;
    static final int TRANSACTION_earphoneChange = 3;
    static final int TRANSACTION_setScreen = 2;

    public Stub()
    {
      attachInterface(this, "com.maven.player3.IRemoteServiceCallback");
    }

    /**
     * Returns null for a null binder, the object itself when it lives in this process, and
     * otherwise a Proxy that parcels each call.
     */
    public static IRemoteServiceCallback asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface("com.maven.player3.IRemoteServiceCallback");
      if ((iin != null) && ((iin instanceof IRemoteServiceCallback)))
        return (IRemoteServiceCallback)iin;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // Answers the descriptor query.
      case INTERFACE_TRANSACTION:
        reply.writeString("com.maven.player3.IRemoteServiceCallback");
        return true;
      case TRANSACTION_cannotPlay:
        data.enforceInterface("com.maven.player3.IRemoteServiceCallback");
        // The int is read right after the token, matching the order in which Proxy.cannotPlay
        // writes it.
        int errorNum = data.readInt();
        cannotPlay(errorNum);
        return true;
      case TRANSACTION_setScreen:
        data.enforceInterface("com.maven.player3.IRemoteServiceCallback");
        setScreen();
        return true;
      // earphoneChange leaves the switch and is handled after it.
      case TRANSACTION_earphoneChange:
      }
      data.enforceInterface("com.maven.player3.IRemoteServiceCallback");
      // The boolean travels as an int: the Proxy sends 1 for true and 0 for false, and any nonzero
      // value reads back as true.
      earphoneChange(data.readInt() != 0);
      return true;
    }

    private static class Proxy
      implements IRemoteServiceCallback
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public void cannotPlay(int errorNum)
        throws RemoteException
      {
        // A pooled Parcel is taken here and returned in the finally block, so it goes back to the
        // pool even if transact throws.
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.maven.player3.IRemoteServiceCallback");
          data.writeInt(errorNum);
          // The call is one-way, so the reply parcel is null and only data needs recycling.
          this.mRemote.transact(TRANSACTION_cannotPlay, data, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public void earphoneChange(boolean isOn)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.maven.player3.IRemoteServiceCallback");
          // Parcel here carries the flag as an int, which onTransact turns back into a boolean.
          data.writeInt(isOn ? 1 : 0);
          this.mRemote.transact(TRANSACTION_earphoneChange, data, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          data.recycle();
        }
      }

      public String getInterfaceDescriptor()
      {
        return "com.maven.player3.IRemoteServiceCallback";
      }

      public void setScreen()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.maven.player3.IRemoteServiceCallback");
          // Only the token is sent, so the receiving onTransact reads nothing after
          // enforceInterface.
          this.mRemote.transact(TRANSACTION_setScreen, data, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
